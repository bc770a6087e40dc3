/*
 * Each openText saves the old text's position, closes its loader and split task, empties the split
 * folder, then builds one TextLoader shared by a new TextListAdapter and a new TextSplitTask, and
 * starts the task on the app executor. onLinesLoaded and onLoadFinished are where the visible row
 * count and a pending line are applied, and reports for a loader the adapter no longer holds are
 * dropped. Positions live in a private SharedPreferences file keyed by path or Uri as "row offset
 * time", which getRecentTexts sorts by time. Print waits for splitFinished, and go to line uses
 * the rows loaded so far.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.print.TextPrinter;
import app.ui.dialog.DialogHelper;
import ca.UriPathResolver;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;
import org.test.flashtest.viewer.text.LongText.control.CustomSeekbarImageView;

/**
 * The long-text viewer. It opens the text of the start intent's Uri (or asks for one through the
 * open dialog), splits it into 1000-line chunk files with TextSplitTask while the first pages
 * show, and offers from its floating icons the seek panel, go to line, open and print. The row
 * and offset of each text are kept when the screen pauses and restored when the text is opened
 * again; an int extra "lno" opens the text at that line instead.
 */
public class ActText extends MyAppCompatActivity {

    public enum PickSource {File, Album}

    /**
     * Read only when the start intent carries a data Uri; 0 or absent means no line was asked.
     */
    static final String EXTRA_LINE_NO = "lno";
    /**
     * Every key in this preferences file is a text key, so getRecentTexts can treat all entries as
     * positions.
     */
    private static final String POSITIONS = "long_text_positions";
    private static final int REQUEST_PICK_TEXT = 301;

    ListView listView;
    TextListAdapter listAdapter;
    /**
     * 1-based; reset to 1 on each open and offered as the default in the go-to-line dialog.
     */
    int currentLineNo = 1;
    Intent startIntent;
    /**
     * Holds the chunk files, named by chunk number, that TextListAdapter reads; each open deletes
     * them, so only the current text's chunks remain.
     */
    File splitDir;
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared on each open; the print dialog refuses to run until it is true.
     */
    final AtomicBoolean splitFinished = new AtomicBoolean(false);
    volatile long splitFinishedTime;
    View seekPanel;
    SeekBar seekBar;
    Handler hideHandler;
    Runnable hideTask;

    private TextView lineInfoTv;
    private CustomHiddenMenuImageView menuIcon;
    private TextLoader loader;
    private TextSplitTask splitTask;
    /** The path (or Uri) of the open text: the key of its saved position. */
    private String textKey;
    private String textName;
    /** A line asked by the start intent, shown once the split has finished. */
    private int pendingLineNo;

    /**
     * One open text: the reader that TextSplitTask consumes and how many lines are on disk.
     */
    static class TextLoader {
        /**
         * TextListAdapter reaches splitDir through this reference.
         */
        final ActText actText;
        final BufferedReader reader;
        /**
         * volatile so values written on one thread are seen on another without locking.
         */
        volatile int linesDone;
        volatile boolean finished;

        TextLoader(ActText actText, BufferedReader reader) {
            this.actText = actText;
            this.reader = reader;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_text);
        listView = findViewById(R.id.textListView);
        lineInfoTv = findViewById(R.id.lineInfoTv);
        seekPanel = findViewById(R.id.seekPanel);
        seekBar = findViewById(R.id.seekBar);
        menuIcon = findViewById(R.id.menuIcon);
        CustomSeekbarImageView seekIcon = findViewById(R.id.seekIcon);
        splitDir = new File(getCacheDir(), "longtext");

        ActTextFacade.bindSeekBar(this);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        seekIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActTextFacade.showProgressIfLong(ActText.this);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActTextFacade.hideMenu(ActText.this);
            }
        });

        startIntent = getIntent();
        Uri uri = startIntent.getData();
        if (uri != null) {
            // Stored before openText so that the line can be applied once the split finishes.
            pendingLineNo = startIntent.getIntExtra(EXTRA_LINE_NO, 0);
            openText(uri);
        } else {
            showOpenDialog();
        }
    }

    private void showMenu() {
        ActTextFacade.hideMenu(this);
        PopupMenu popup = new PopupMenu(this, menuIcon);
        popup.inflate(R.menu.act_text);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false for an unknown id leaves the item unhandled by the popup.
                return onMenuSelected(item.getItemId());
            }
        });
        popup.show();
    }

    private boolean onMenuSelected(int id) {
        if (id == R.id.act_text_open) {
            showOpenDialog();
        } else if (id == R.id.act_text_goto_line) {
            showGotoLineDialog();
        } else if (id == R.id.act_text_print) {
            showPrintDialog();
        } else {
            return false;
        }
        return true;
    }

    private void showOpenDialog() {
        // The first callback receives the chosen PickSource and launches a picker; the second
        // receives a path or Uri string and opens it directly.
        ActTextFacade.openTextSource(this, new ResultCallback<Object>() {
            @Override
            public void run(Object source) {
                Intent intent = new Intent(source == PickSource.File ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(source == PickSource.File ? "text/*" : "*/*");
                try {
                    startActivityForResult(intent, REQUEST_PICK_TEXT);
                } catch (Exception e) {
                    LogUtil.e(e);
                    // Reached when starting the picker throws, for example when no app can handle
                    // it.
                    ToastUtil.show(ActText.this, R.string.msg_no_found_launcher, Toast.LENGTH_SHORT);
                }
            }
        }, new ResultCallback<Object>() {
            @Override
            public void run(Object path) {
                String key = (String) path;
                // Strings starting with "content:" are parsed as Uris and any other string is a
                // file path; these are the two forms textKey takes, so a key from getRecentTexts
                // can be reopened.
                openText(key.startsWith("content:") ? Uri.parse(key) : Uri.fromFile(new File(key)));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_TEXT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            openText(data.getData());
        }
    }

    /**
     * Shows the text behind uri from its first line, splitting it in the background.
     */
    void openText(Uri uri) {
        // Order matters: the position is saved while the list and textKey still belong to the old
        // text, and closeText stops the old split before its chunk files are deleted below.
        savePosition();
        closeText();
        // When no file path resolves, the stream comes from the content resolver instead.
        String path = UriPathResolver.getPath(this, uri);
        InputStream in;
        try {
            in = path != null ? new java.io.FileInputStream(path) : getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            LogUtil.e(e);
            showMessage(getString(R.string.long_text_open_failed, uri.toString()), true);
            return;
        }
        textKey = path != null ? path : uri.toString();
        textName = path != null ? new File(path).getName() : uri.getLastPathSegment();
        // listFiles returns null when the folder does not exist yet, so the mkdirs call after it
        // creates the folder.
        File[] old = splitDir.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        splitDir.mkdirs();

        // The text is always decoded as UTF-8.
        loader = new TextLoader(this, new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        // The adapter and the split task share this loader; onLinesLoaded compares it by identity
        // to drop stale reports.
        listAdapter = new TextListAdapter(this, loader);
        listView.setAdapter(listAdapter);
        currentLineNo = 1;
        splitFinished.set(false);
        updateLineInfo();
        splitTask = new TextSplitTask(loader);
        ImageViewerApp.getExecutor().execute(splitTask);
    }

    private void closeText() {
        // Both references are nulled, so a second call does nothing.
        if (splitTask != null) {
            splitTask.cancel();
            splitTask = null;
        }
        if (loader != null) {
            try {
                loader.reader.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
            loader = null;
        }
    }

    private void showGotoLineDialog() {
        if (listAdapter == null) {
            return;
        }
        // The hint shows how many lines are loaded so far, which may be fewer than the whole text
        // while splitting runs.
        DialogHelper.showInputDialog(this, getString(R.string.long_text_goto_line),
                getString(R.string.long_text_line_range, listAdapter.getCount()), String.valueOf(currentLineNo), null,
                new ResultCallback<String>() {
                    @Override
                    public void run(String text) {
                        // A cancel (null) or non-numeric input scrolls nowhere.
                        Integer lineNo = parseLineNo(text);
                        if (lineNo != null) {
                            new ScrollToLineTask(ActText.this).run(new Integer[]{lineNo});
                        }
                    }
                });
    }

    /**
     * Prints the lines "first-last" (1-based) that the user enters; the whole text is offered.
     */
    private void showPrintDialog() {
        // Printing waits for the split, so the adapter's count covers the whole text.
        if (listAdapter == null || !splitFinished.get()) {
            showMessage(getString(R.string.long_text_wait_loading), false);
            return;
        }
        DialogHelper.showInputDialog(this, getString(R.string.long_text_print),
                getString(R.string.long_text_print_range), "1-" + listAdapter.getCount(), null,
                new ResultCallback<String>() {
                    @Override
                    public void run(String text) {
                        if (text == null) {
                            return;
                        }
                        // Examples: "10-20" gives 10 and 20; "15" has one part, so first and last
                        // are both 15; "a-5" gives a null first and nothing prints.
                        String[] range = text.split("-", 2);
                        Integer first = parseLineNo(range[0]);
                        Integer last = range.length > 1 ? parseLineNo(range[1]) : first;
                        if (first != null && last != null) {
                            // PrintAttributes.Margins are in thousandths of an inch, so 500 is
                            // half an inch on each side.
                            new TextPrinter().printText(ActText.this, textName, new PrintAttributes.Margins(500, 500, 500, 500),
                                    listView, listAdapter, first, last);
                        }
                    }
                });
    }

    private static Integer parseLineNo(String text) {
        try {
            // Trims spaces, so " 7 " gives 7; zero and negative numbers are not rejected here.
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Called on the UI thread as chunks reach the disk.
     */
    void onLinesLoaded(int lines) {
        // Ignores reports when no text is open or the loader has since been replaced by another
        // open.
        if (listAdapter == null || listAdapter.getData() != loader) {
            return;
        }
        // The count changes only here, on the UI thread, before notifying the list.
        listAdapter.setCount(lines);
        listAdapter.notifyDataSetChanged();
        updateLineInfo();
    }

    /**
     * Called on the UI thread once the whole text is split; the line asked by the start intent is
     * shown then, where a kept position would otherwise be restored.
     */
    void onLoadFinished() {
        if (pendingLineNo > 0) {
            new ScrollToLineTask(this).run(new Integer[]{pendingLineNo});
            // Reset so the asked line is applied only once.
            pendingLineNo = 0;
        }
    }

    void updateLineInfo() {
        int total = listAdapter == null ? 0 : listAdapter.getCount();
        lineInfoTv.setText(getString(R.string.long_text_line_info, currentLineNo, total));
    }

    /**
     * May be called off the UI thread.
     */
    void showMessage(final String message, final boolean longDuration) {
        // runOnUiThread runs the toast at once on the UI thread, or posts it from any other
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(ActText.this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Fills rowAndOffset with the row and pixel offset saved for the open text, if any.
     */
    void loadLastPosition(int[] rowAndOffset) {
        String saved = getSharedPreferences(POSITIONS, Context.MODE_PRIVATE).getString(textKey, null);
        if (saved == null) {
            return;
        }
        // Parses savePosition's "row offset time" form, e.g. "120 -35" followed by the time gives
        // row 120 and offset -35; the time is ignored here.
        String[] parts = saved.split(" ");
        rowAndOffset[0] = Integer.parseInt(parts[0]);
        rowAndOffset[1] = Integer.parseInt(parts[1]);
    }

    private void savePosition() {
        // An empty list or no open text saves nothing, so a failed open cannot overwrite a kept
        // position.
        if (textKey == null || listAdapter == null || listAdapter.getCount() == 0) {
            return;
        }
        View top = listView.getChildAt(0);
        // The top child's getTop is negative when the first row is partly scrolled off, so
        // restoring it keeps the exact pixel position.
        String value = listView.getFirstVisiblePosition() + " " + (top == null ? 0 : top.getTop()) + " " + System.currentTimeMillis();
        getSharedPreferences(POSITIONS, Context.MODE_PRIVATE).edit().putString(textKey, value).apply();
    }

    /**
     * The texts read last, newest first: the paths (or Uris) whose position was kept.
     */
    public static List<String> getRecentTexts(Context context, int max) {
        SharedPreferences prefs = context.getSharedPreferences(POSITIONS, Context.MODE_PRIVATE);
        final Map<String, ?> all = prefs.getAll();
        List<String> keys = new ArrayList<String>(all.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // b is compared before a, so the sort is descending, newest first; values without
                // a time count as 0 and sort last.
                return Long.compare(savedTime(all.get(b)), savedTime(all.get(a)));
            }
        });
        // subList returns a view of the sorted keys; when max is at least the size, all keys are
        // returned.
        return keys.size() > max ? keys.subList(0, max) : keys;
    }

    private static long savedTime(Object value) {
        String[] parts = String.valueOf(value).split(" ");
        // Example: "120 -35 5000" gives 5000, while "120 -35" gives 0.
        return parts.length > 2 ? Long.parseLong(parts[2]) : 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the position even if the activity is never reopened with this
        // text.
        savePosition();
    }

    @Override
    protected void onDestroy() {
        ActTextFacade.cancelHideTimer(this);
        // Stops the split and closes the reader before the activity goes away.
        closeText();
        super.onDestroy();
    }
}
