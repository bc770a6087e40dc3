/*
 * Shows a list of ContextMenuItem entries in a rounded-corner dialog and passes the tapped item's
 * value to a callback.ResultCallback, or null on cancel. Setters may run before or after creation.
 * Before, they store values in fields that onCreate applies; after, once created is true, they
 * update the views directly. onCreate hands the pending item list to the adapter and then drops
 * its own reference, so later lists go straight to the adapter. Item taps are throttled to one per
 * second and dismiss the dialog before the callback runs.
 */
package fc.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.ui.dialog.ContextMenuItem;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;

public class FCContextMenuDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {
    private ItemAdapter adapter;
    private ListView listView;
    private callback.ResultCallback callback;
    private Context context;
    /**
     * Pending list, held only until onCreate passes it to the adapter; null afterwards.
     */
    private List items;
    private Object tag;
    private ImageView logoView;
    private TextView titleView;
    private Drawable icon;
    private RelativeLayout titleBar;
    private LayoutInflater inflater;
    private int sourceIndex;
    /**
     * Set at the end of onCreate. Setters test it to decide whether the views exist yet.
     */
    private boolean created = false;
    private boolean titleBarVisible = true;
    private String title = "";
    /**
     * Time of the last accepted tap in milliseconds, shared by all item clicks for throttling.
     */
    private long lastClickTime = 0;

    /**
     * Only stores the arguments; nothing is inflated until show() triggers onCreate.
     */
    public FCContextMenuDialog(Context context, List items, callback.ResultCallback callback) {
        super(context);
        this.context = context;
        this.items = items;
        this.callback = callback;

        setOnCancelListener(this);
    }

    /**
     * Called when the dialog is canceled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The back key or an outside touch reports null, while a tapped item reports its value
        // instead.
        this.callback.run(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_context_menu_dialog);

        // set the layout width
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        listView = (ListView) findViewById(R.id.listview);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logoView = (ImageView) findViewById(R.id.logo);
        titleView = (TextView) findViewById(R.id.titleTv);

        adapter = new ItemAdapter();
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        setOnCancelListener(this);

        // Applies the visibility stored by setTitleBarVisible before creation. The icon is set
        // only when one was given, otherwise the layout's image stays.
        if (titleBarVisible) {
            titleBar.setVisibility(View.VISIBLE);
            if (icon != null) {
                logoView.setImageDrawable(icon);
            }
        } else {
            titleBar.setVisibility(View.GONE);
        }

        // Shows text stored by setTitleText before creation. Selecting the view lets a marquee
        // title scroll.
        titleView.setText(title);
        titleView.setSelected(true);
        // Fetched before the list lays out any rows, since getView inflates with it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        created = true;
        // Drops the pending list because the adapter now holds it. With created true, setItems
        // sends later lists to the adapter.
        items = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Before creation only the flag is stored, and onCreate applies it. Afterwards the view
     * changes at once and the flag is kept in step.
     */
    public void setTitleBarVisible(boolean visible) {
        if (created) {
            if (visible) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        }
        this.titleBarVisible = visible;
    }

    /**
     * return the tag.
     */
    public Object getTag() {
        return this.tag;
    }

    /**
     * reset
     */
    public void reset() {
        // Uses adapter, which exists only after onCreate, so the dialog must have been created. It
        // empties the list and clears callback extras, tag, icon and sourceIndex so the instance
        // can be shown again.
        adapter.setItems(null);
        callback.removeExtras();
        this.tag = null;
        icon = null;
        sourceIndex = 0;
    }

    /**
     * set the tag.
     *
     * @param tag
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * set the menu items; kept until the dialog is created.
     */
    public void setItems(List list) {
        // After creation the adapter gets the list and refreshes. Before it, the list waits in
        // items for onCreate.
        if (created) {
            adapter.setItems(list);
        } else {
            this.items = list;
        }
    }

    /**
     * scroll to top
     */
    public void scrollToTop() {
        if (created) {
            // Selecting position 0 scrolls the list back to its first row; this is a no-op before
            // creation.
            listView.setSelection(0);
        }
    }

    public void setTitleText(String text) {
        // Kept in the field as well, so text set before creation appears when onCreate runs.
        this.title = text;
        if (created) {
            titleView.setText(text);
        }
    }

    private class ItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List items;
        private TextView messageView;

        @Override
        public int getCount() {
            // A null list gives an empty menu, as after reset.
            return items == null ? 0 : items.size();
        }

        @Override
        public ContextMenuItem getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return (ContextMenuItem) items.get(position);
            }
            return null;
        }

        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = (ViewGroup) inflater.inflate(R.layout.fc_context_menu_item, parent, false);
            }
            // Looked up on every call because rows keep no holder. A null item leaves a recycled
            // row's old label in place.
            messageView = (TextView) convertView.findViewById(R.id.messageTv);
            ContextMenuItem ci = getItem(position);
            if (ci != null) {
                messageView.setText(ci.title);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // ignore clicks within one second of the previous one
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastClickTime;
            // Taps under 1000 ms after the last accepted one are dropped without updating
            // lastClickTime. With an accepted tap at 4500, a tap at 5000 (diff 500) is ignored and
            // one at 5600 (diff 1100) is accepted.
            if (diff < 1000) {
                return;
            }
            lastClickTime = currentTime;

            ContextMenuItem cmi = getItem(position);
            if (cmi != null) {
                // The dialog closes before the callback runs. Dismiss does not fire onCancel, so
                // null is not reported as well.
                FCContextMenuDialog.this.dismiss();
                callback.run(cmi.id);
            }
        }
    }
}
