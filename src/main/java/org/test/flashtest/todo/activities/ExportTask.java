/*
 * Exports either a TextItem list or a MemoWidgetItem list into the given file as UTF-8 text, one
 * item per line. The constructor stores the list in one of two fields, chosen by a class token,
 * and doInBackground writes whichever list is non-empty. A spinner dialog is shown before the
 * write; cancelling it or calling stopTask sets the shared stopped flag and cancels the task.
 * onPostExecute dismisses the dialog, shows a toast and runs the callback unless stopped, then
 * clears the stored state.
 */
package org.test.flashtest.todo.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import memo.MemoWidgetItem;
import model.TextItem;

public class ExportTask extends CommonTask<Void, Void, Void> {
    private Context context = null;

    private ProgressDialog progressDialog = null;

    private boolean stopped = false;

    private ArrayList<TextItem> textItems = null;

    private ArrayList<MemoWidgetItem> todoItems = null;

    private File file = null;

    private Runnable completionCallback = null;

    private boolean saved = false;

    /**
     * Any class other than the two handled ones leaves both lists null, so nothing is written and
     * no toast appears.
     */
    public ExportTask(Context _context, File file, Class<?> cls, ArrayList<?> todoArr, Runnable completionCallBack) {
        context = _context;
        this.file = file;
        if (cls == TextItem.class) {
            textItems = (ArrayList<TextItem>) todoArr;
        } else if (cls == MemoWidgetItem.class) {
            todoItems = (ArrayList<MemoWidgetItem>) todoArr;
        }
        this.completionCallback = completionCallBack;
    }

    /**
     * stopped covers the dialog's cancel and stopTask; isCancelled also catches cancellation
     * requested elsewhere.
     */
    private boolean __isStop() {
        return (stopped || isCancelled());
    }

    /**
     * An item of widgetType 1 with title "milk" becomes "(M) milk"; type 2 gets "(D) ", and any other
     * type gets no prefix. saved turns true only after both closes succeed; a failure is logged
     * and leaves it false.
     */
    private void writeTodoItems() {
        OutputStream out = null;
        try {
            out = FileMgr.getOutputStreamForFileCopy(context, file);
            if (out != null) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                for (MemoWidgetItem item : todoItems) {
                    if (StringUtils.isNotNull(item.title)) {
                        // Prefix each line with a marker for the item's type
                        String t = "";
                        if (item.widgetType == 2) {
                            t = "(D) ";
                        } else if (item.widgetType == 1) {
                            t = "(M) ";
                        }
                        writer.write(t + item.title + "\n");
                    }
                }
                writer.close();
                out.close();
                saved = true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    /**
     * Same steps as writeTodoItems, but each line is the item text alone with no prefix.
     */
    private void writeTextItems() {
        OutputStream out = null;
        try {
            out = FileMgr.getOutputStreamForFileCopy(context, file);
            if (out != null) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                for (TextItem item : textItems) {
                    if (StringUtils.isNotNull(item.text)) {
                        writer.write(item.text + "\n");
                    }
                }
                writer.close();
                out.close();
                saved = true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = ProgressDialogX.createProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.saving));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopped = true;
                // Passing false asks for cancellation without interrupting a write already in
                // progress.
                ExportTask.this.cancel(false);
            }
        });
        progressDialog.show();
    }

    public void stopTask() {
        // Repeated calls return here, so the dialog is dismissed and cancel is requested at most
        // once.
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        cancel(false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Stop is checked only before writing starts; a stop during the write does not halt it.
        if (__isStop()) return null;

        // Text items win when both lists are set; empty lists write nothing, so saved stays false.
        if (textItems != null && textItems.size() > 0) {
            writeTextItems();
        } else if (todoItems != null && todoItems.size() > 0) {
            writeTodoItems();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            try {
                // A stopped run gets no toast and no callback, even if the file was saved.
                if (__isStop())
                    return;
                if (saved) {
                    ToastUtil.show(context, R.string.saved, Toast.LENGTH_SHORT);
                }
                if (completionCallback != null) {
                    completionCallback.run();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } finally {
            // Runs even after the early return above; setting stopped makes any later stopTask
            // call a no-op.
            stopped = true;
            textItems = null;
            todoItems = null;
            completionCallback = null;
        }
    }
}
