/*
 * Shows a list of menu entries in a rounded dialog with an optional title bar; a tap reports the
 * chosen entry's id through the callback, and cancelling reports null. Setters called before
 * onCreate only store their values, and onCreate applies them. After onCreate sets created, the
 * setters also update the views. onCreate hands the item list to the adapter and drops its own
 * reference, so later changes go through the adapter. A down arrow fades in while entries remain
 * below the visible ones, and a tap within one second of the last accepted tap is ignored.
 */
package org.test.flashtest.browser.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import callback.ResultCallback;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import app.ui.dialog.ContextMenuItem;
import org.test.flashtest.util.LogUtil;

public class ContextMenuDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {

    /**
     * Used for the inflater, the file size text and the context given to the dialog.
     */
    private Context context;
    private ResultCallback<Integer> callback;
    /**
     * Holds the list only until onCreate gives it to the adapter; it is null afterwards.
     */
    private List<? extends ContextMenuItem> items;

    /**
     * Becomes true at the end of onCreate; the setters check it to know whether the views exist
     * yet.
     */
    private boolean created = false;

    private ListView listView;
    private RelativeLayout titleBar;
    private ImageView logoView;
    private TextView titleView;
    private ImageView downArrowView;
    private boolean titleVisible = true;
    /**
     * Title as last set; setFile appends to it.
     */
    private String title = "";
    private LayoutInflater inflater;

    /**
     * Time in milliseconds of the last accepted tap; taps that are ignored do not move it.
     */
    private long lastClickTime = 0;

    private Object tag;
    private boolean closeOnSelect = true;
    private Drawable icon;
    /**
     * Only stored and read back through getSelectedId; the dialog itself does not use it.
     */
    private int selectedId;
    private MenuItemAdapter adapter;


    public ContextMenuDialog(Context context, List<? extends ContextMenuItem> items, ResultCallback<Integer> callback) {
        super(context);
        this.context = context;
        this.items = items;
        this.callback = callback;

        // Registered again in onCreate; both calls set the same listener.
        setOnCancelListener(this);
    }

    @TargetApi(12)
    private void fadeView(final View view, final boolean fadeIn) {

        if (fadeIn) {
            view.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // fade in에서는 마지막 설정값을 고정한다.
                    view.setAlpha(1.0f);
                }
            });
        } else {
            view.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Fade-out pins alpha at 0 in the same way.
                    view.setAlpha(0.0f);
                }
            });
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Whether choosing an entry closes the menu (the default).
     */
    public void setCloseOnSelect(boolean closeOnSelect) {
        this.closeOnSelect = closeOnSelect;
    }

    /**
     * The file the menu is for: its size follows the title.
     */
    public void setFile(File file) {
        // The size is appended to the current title and the result becomes the new title, so set
        // the plain title first; a second call appends the size again. File.length() returns 0 for
        // a missing file.
        setTitleText(title + " (" + Formatter.formatFileSize(context, file.length()) + ")");
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        // Before creation the icon is only stored; onCreate shows it if the title bar is visible.
        if (created && icon != null) {
            logoView.setImageDrawable(icon);
        }
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public void setItems(List<? extends ContextMenuItem> items) {
        // After creation the dialog's own list is null, so changes must go to the adapter.
        if (created) {
            adapter.setItems(items);
        } else {
            this.items = items;
        }
    }

    public void scrollToTop() {
        if (created) {
            listView.setSelection(0);
        }
    }

    public void setTitleText(String title) {
        this.title = title;
        if (created) {
            titleView.setText(title);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A null id tells the caller nothing was chosen.
        callback.run(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.context_menu_dialog);
        listView = (ListView) findViewById(R.id.listview);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logoView = (ImageView) findViewById(R.id.logo);
        titleView = (TextView) findViewById(R.id.titleTv);
        downArrowView = (ImageView) findViewById(R.id.downArrowIv);

        adapter = new MenuItemAdapter();
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        if (Build.VERSION.SDK_INT >= 12) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The arrow shows while the last visible position is before the last entry:
                    // with 10 entries and positions 0 to 6 visible, 6 < 9, so it fades in. The
                    // check runs only when scrolling comes to rest.
                    int lastItem = view.getLastVisiblePosition();
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (adapter.getCount() > 0 && lastItem < adapter.getCount() - 1) {
                            fadeView(downArrowView, true);
                        } else {
                            fadeView(downArrowView, false);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            // The first check waits 500 ms because before layout the last visible position is not
            // yet known.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        int lastItem = listView.getLastVisiblePosition();
                        if (adapter.getCount() > 0 && lastItem < adapter.getCount() - 1) {
                            fadeView(downArrowView, true);
                        } else {
                            fadeView(downArrowView, false);
                        }
                    } catch (Exception ex) {
                        LogUtil.error(ex);
                    }
                }
            }, 500);
        }
        setOnCancelListener(this);

        if (Build.VERSION.SDK_INT >= 12) {
            // The arrow starts hidden; the first check or scroll decides whether it appears.
            downArrowView.setAlpha(0.0f);
        } else {
            // Below API 12 this is ImageView's integer alpha, on a 0 to 255 scale.
            downArrowView.setAlpha(0);
        }
        if (titleVisible) {
            titleBar.setVisibility(View.VISIBLE);
            if (icon != null) {
                logoView.setImageDrawable(icon);
            }
        } else {
            titleBar.setVisibility(View.GONE);
        }
        titleView.setText(title);
        titleView.setSelected(true);
        // getView uses this inflater; rows are built only after onCreate returns, so it is ready
        // in time.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        created = true;
        items = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setTitleVisible(boolean visible) {
        // Before creation only the flag is stored; onCreate applies it.
        if (created) {
            if (visible == true) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        }
        titleVisible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Needs onCreate to have run, because the adapter does not exist before then. Title,
     * close-on-select and the title bar state are kept.
     */
    public void reset() {
        adapter.setItems(null);
        callback.removeExtras();
        tag = null;
        icon = null;
        selectedId = 0;
    }

    private class MenuItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private List<? extends ContextMenuItem> items;
        /**
         * setItems notifies right away and marks the adapter dirty, so the next getCount call
         * clears the mark and notifies a second time.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);
        /**
         * These three hold the views of the row bound most recently; each getView call overwrites
         * them.
         */
        private ImageView iconView;
        private TextView labelView;
        private ImageView arrowView;

        public ContextMenuItem getItem(int position) {
            // Out-of-range positions give null, which getView and onItemClick both skip. Note that
            // calling getCount may trigger the second notification.
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return items.get(position);
        }

        public void setDirty(boolean dirty) {
            this.dirty.set(dirty);
        }

        public void setItems(List<? extends ContextMenuItem> items) {
            this.items = items;
            notifyDataSetChanged();
            setDirty(true);
        }

        public int getCount() {
            if (dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            return items != null ? items.size() : 0;
        }

        public long getItemId(int position) {
            // The row id is just its position; entry ids come from item.id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view;
            // All rows share one layout, so a recycled row is reused as it is.
            if (convertView == null) {
                view = (RelativeLayout) inflater.inflate(R.layout.context_menu_item, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }
            iconView = (ImageView) view.findViewById(androidx.loader.R.id.icon);
            labelView = (TextView) view.findViewById(R.id.label);
            arrowView = (ImageView) view.findViewById(androidx.loader.R.id.right_icon);
            ContextMenuItem item = getItem(position);
            if (item != null) {
                // The icon is cleared when absent because a recycled row still shows its previous
                // drawable.
                if (item.icon != null) {
                    iconView.setImageDrawable(item.icon);
                } else {
                    iconView.setImageDrawable(null);
                }
                // The right icon is hidden for the same reason when the entry has none.
                if (item.rightIcon != null) {
                    arrowView.setVisibility(View.VISIBLE);
                    arrowView.setImageDrawable(item.rightIcon);
                } else {
                    arrowView.setVisibility(View.GONE);
                }
                labelView.setText(item.title);
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long currentClickTime = System.currentTimeMillis();
            // Example: taps at 1000 ms and 1800 ms; the second is ignored and lastClickTime stays
            // 1000, so a tap at 2100 ms is accepted.
            if (currentClickTime - lastClickTime < 1000) {
                // 최근 1초내에 클릭 시도는 cancel 시킨다.
                return;
            }
            lastClickTime = currentClickTime;
            ContextMenuItem item = getItem(position);
            if (item != null) {
                // With closeOnSelect false the dialog stays open, and further taps keep reporting
                // ids after the one-second gap.
                if (closeOnSelect) {
                    ContextMenuDialog.this.dismiss();
                }
                callback.run(item.id);
            }
        }
    }

}
