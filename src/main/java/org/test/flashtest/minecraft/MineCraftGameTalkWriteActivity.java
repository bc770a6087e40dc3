/*
 * Collects a writer name, title and body, checks them, and posts them as form fields to a fixed
 * board endpoint on a background task, then closes the screen with RESULT_OK. initViews wires the
 * two buttons, refills the writer box from preferences and focuses it. The save button runs
 * submitPost, which validates the fields, remembers the writer and replaces any running PostTask.
 * PostTask shows a cancelable progress dialog, sends the post, looks for SUCCESS in the reply, and
 * on return shows a toast and finishes. writeTask holds the one current task, which is stopped on
 * resubmit and in onDestroy.
 */
package org.test.flashtest.minecraft;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.archive.HttpPostClient;
import prefs.PrefUtil;

public class MineCraftGameTalkWriteActivity extends MyAppCompatActivity implements View.OnClickListener {

    /**
     * Receives the MTITLE, MCONT and MINSERTUSER fields that doInBackground builds.
     */
    final String postUrl = "http://appboard.example/board/board_writeProc_json.php";

    /**
     * Read in initViews to refill the writer box, and written in submitPost only after all three
     * fields pass validation.
     */
    final String writerPrefKey = "pref_saved_writer_name";

    private EditText writerEdit, titleEdit, contentEdit;

    private Button saveButton, cancelButton;

    /**
     * Most recent task, or null before the first submit; submitPost stops the old one before
     * replacing it, and onDestroy stops it so its dialog is dismissed and its stop flag is set.
     */
    private PostTask writeTask;

    private void initViews() {
        writerEdit = (EditText) findViewById(R.id.writerEd);
        titleEdit = (EditText) findViewById(R.id.titleEd);
        contentEdit = (EditText) findViewById(R.id.contentEd);
        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The synthetic touch runs 200 ms later on the view's queue; the isFinishing check skips
        // it if the activity began closing in that window.
        writerEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                dispatchTouch(writerEdit, 0, 0);
            }
        }, 200);

        // A name saved by an earlier valid submit is put back, so a returning writer need not type
        // it again.
        String savedName = PrefUtil.getString(this, writerPrefKey);
        if (StringUtils.isNotNull(savedName)) {
            writerEdit.setText(savedName);
        }
    }

    // Sends a synthetic touch-up event to the view so it takes focus
    private void dispatchTouch(View v, float x, float y) {
        // Both times come from uptimeMillis, with the event time set 100 ms after the down time;
        // only an ACTION_UP is sent, with no matching down, at (0,0) in the view's own
        // coordinates.
        long downTime1 = SystemClock.uptimeMillis();
        MotionEvent mev = MotionEvent.obtain(downTime1, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(mev);
    }

    /**
     * Fields are checked in the order writer, title, content, and the first empty one gets the
     * keyboard and a toast before the method returns. Writer and title are trimmed before sending.
     * The content is only trimmed for the check and is sent as typed, so content "  hi \n" passes
     * and is posted with its spaces and newline.
     */
    private void submitPost() {
        String writer = writerEdit.getText().toString();
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        writer = writer.trim();
        title = title.trim();
        if (writer.length() == 0) {
            KeyboardUtil.showKeyBoard(this, writerEdit, true);
            ToastUtil.show(this, R.string.minecraft_game_talk_input_writer_name, Toast.LENGTH_LONG);
            return;
        }
        if (title.length() == 0) {
            KeyboardUtil.showKeyBoard(this, titleEdit, true);
            ToastUtil.show(this, R.string.minecraft_game_talk_input_title, Toast.LENGTH_LONG);
            return;
        }
        if (content.trim().length() == 0) {
            KeyboardUtil.showKeyBoard(this, contentEdit, true);
            ToastUtil.show(this, R.string.minecraft_game_talk_input_content, Toast.LENGTH_LONG);
            return;
        }

        // The name is stored before the request starts, so it is kept even if the post later
        // fails.
        PrefUtil.putString(this, writerPrefKey, writer);
        // Stopping the old task sets its stopped flag, so its onPostExecute neither toasts nor
        // finishes the activity.
        if (writeTask != null) {
            writeTask.stopTask();
        }
        writeTask = new PostTask(title, content, writer);
        writeTask.startTask((Void) null);
    }

    @Override
    public void onClick(View v) {
        if (saveButton == v) {
            submitPost();
        } else if (cancelButton == v) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_craft_util_talk_write_activity);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (writeTask != null) {
            writeTask.stopTask();
        }
    }

    /**
     * Runs onPreExecute on the UI thread, doInBackground off it, then onPostExecute on it. The
     * stopped flag together with isCancelled decides whether the result is shown. succeeded is
     * written in the background and read afterwards in onPostExecute.
     */
    class PostTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        private boolean stopped = false;
        private String title, content, writerName;
        private boolean succeeded = false;
        private String errorMessage;

        public PostTask(String title, String content, String writerName) {
            this.title = title;
            this.content = content;
            this.writerName = writerName;
        }

        private boolean isStopRequested() {
            return stopped || isCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When the activity is closing, no dialog is made; progressDialog stays null and the
            // later dismiss calls skip it.
            if (isFinishing()) {
                return;
            }

            progressDialog = ProgressDialogX.show(MineCraftGameTalkWriteActivity.this,
                    getString(R.string.loading),
                    getString(R.string.msg_wait_a_moment));
            progressDialog.setCanceledOnTouchOutside(false);
            // The back key can cancel the dialog, but a touch outside it cannot; cancelling runs
            // stopTask.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isFinishing()) {
                        return;
                    }

                    stopTask();
                }
            });

        }

        /**
         * The stopped check makes repeat calls do nothing. The first call dismisses the dialog and
         * sets the flag that isStopRequested reads, so onPostExecute skips its toast and finish.
         */
        public void stopTask() {
            if (!stopped) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopRequested()) {
                return null;
            }

            if (isFinishing()) {
                return null;
            }

            try {
                HashMap<String, String> params2 = new HashMap<String, String>();
                params2.put("MTITLE", title);
                params2.put("MCONT", content);
                params2.put("MINSERTUSER", writerName);
                HttpPostClient poster = new HttpPostClient();
                String postData = poster.request(PrefUtil.getString(MineCraftGameTalkWriteActivity.this, "pref_gametalk_write_url", postUrl), params2);
                LogUtil.d(postData);
                if (StringUtils.isNotNull(postData)) {
                    // The check ignores case, so a reply such as {"result":"success"} becomes
                    // uppercase, contains SUCCESS, and sets succeeded.
                    String chk = postData.trim().toUpperCase();
                    if (chk.contains("SUCCESS")) {
                        succeeded = true;
                    }
                }
                if (isStopRequested()) {
                    return null;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // For a stopped task the dialog is gone, but there is no toast and the screen stays
            // open for editing.
            if (isStopRequested()) {
                return;
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                ToastUtil.show(MineCraftGameTalkWriteActivity.this, errorMessage, Toast.LENGTH_SHORT);
                return;
            }

            // Without SUCCESS in the reply an error toast is shown and the screen stays open;
            // otherwise the success toast appears and the activity returns RESULT_OK with an empty
            // Intent and closes.
            if (!succeeded) {
                ToastUtil.show(MineCraftGameTalkWriteActivity.this, "Posting failed.", Toast.LENGTH_SHORT);
                return;
            }
            ToastUtil.show(MineCraftGameTalkWriteActivity.this,
                    R.string.minecraft_game_talk_succeed_in_writing, Toast.LENGTH_SHORT);
            Intent _data = new Intent();
            setResult(RESULT_OK, _data);
            finish();
        }
    }
}
