/*
 * Shows the service terms for the game talk feature and records whether the user agrees.
 * TermsLoadTask reads a text asset in the background behind a progress dialog, then puts the text
 * into the view. Agreeing requires the check box to be ticked; it then stores a boolean
 * preference, sets RESULT_OK and finishes. Rejecting finishes without setting a result, which
 * leaves the platform default RESULT_CANCELED.
 */
package org.test.flashtest.minecraft;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import prefs.PrefUtil;

public class MineCraftGameTalkServiceTermsActivity extends MyAppCompatActivity implements View.OnClickListener
{
    private TermsLoadTask termsTask;
    private TextView termsView;
    private CheckBox termsCheck;
    private Button agreeBtn;
    private Button rejectBtn;
    /**
     * Path relative to the app's assets, opened through getAssets.
     */
    private final String termsPath = "gametalk/tems_of_use.txt";

    // 약관 파일을 읽어 화면에 표시한다.
    class TermsLoadTask extends CommonTask
    {
        private boolean stopped = false;
        private String assetPath;
        private CharSequence termsText;
        private String errorMessage;
        private boolean showError = false;
        private ProgressDialog progressDialog;

        public TermsLoadTask(String assetPath)
        {
            this.assetPath = assetPath;
        }

        private boolean __isStop()
        {
            return stopped || isCancelled();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onPostExecute((Void) result);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // When the task is already stopped or the activity is finishing, no dialog is created;
            // onPostExecute's null check covers that case.
            if (__isStop() || isFinishing())
            {
                return;
            }

            progressDialog = ProgressDialogX.show(MineCraftGameTalkServiceTermsActivity.this, "",
                    getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back cancels the dialog, which stops the task so the text is never applied. The
            // screen itself stays open.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // back key 누름에 의해서 취소시 호출됨.
                    if (isFinishing())
                    {
                        return;
                    }
                    stopTask();
                }
            });
        }

        // 외부에서 강제로 작업을 중지할때 호출한다.
        public void stopTask()
        {
            // cancel(false) does not interrupt the read; the loop notices the stop at its next
            // line.
            if (!stopped)
            {
                stopped = true;
                this.cancel(false);
            }
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }

        /**
         * Reads the asset line by line through an 8 KB buffer and adds the platform line separator
         * after each line, so the text ends with a separator. A failure to open or read is logged,
         * and whatever was read, possibly nothing, still becomes termsText. A stop during the read
         * ends the loop early.
         */
        protected Void doInBackground(Void... params)
        {
            if (__isStop())
            {
                return null;
            }
            if (isFinishing())
            {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            try
            {
                BufferedReader br = null;
                InputStream is = getAssets().open(this.assetPath);
                br = new BufferedReader(new InputStreamReader(is), 8 * 1024);
                try
                {
                    String line = null;
                    while ((line = br.readLine()) != null)
                    {
                        if (__isStop())
                        {
                            break;
                        }

                        sb.append(line);
                        sb.append(newLine);
                    }
                }
                finally
                {
                    // Closing the reader also closes the asset stream it wraps.
                    br.close();
                }
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }

            this.termsText = sb.toString();

            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (isFinishing())
            {
                return;
            }

            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // A stopped task still dismisses its dialog above, but leaves the text view untouched.
            if (__isStop())
            {
                return;
            }

            if (showError)
            {
                if (StringUtils.isNotNull(errorMessage))
                {
                    ToastUtil.show(MineCraftGameTalkServiceTermsActivity.this, errorMessage, Toast.LENGTH_SHORT);
                    finish();
                }
            }
            else
            {
                termsView.setText(this.termsText);
            }

            stopped = true;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (agreeBtn == v)
        {
            if (!termsCheck.isChecked())
            {
                ToastUtil.show(this, R.string.minecraft_game_talk_require_check_terms, Toast.LENGTH_SHORT);
                return;
            }

            // The agreement is recorded in this preference only after the check box test passes.
            PrefUtil.putBoolean(this, "pref_agreed_service_term_for_gametalk", true);
            setResult(RESULT_OK);
            finish();
        }
        else if (rejectBtn == v)
        {
            finish();
        }
    }

    /**
     * Must run after setContentView, because it looks up views in the inflated layout.
     */
    private void __buildUp()
    {
        termsView = (TextView) findViewById(R.id.serviceTermsTv);
        termsCheck = (CheckBox) findViewById(R.id.serviceTermsChk);
        agreeBtn = (Button) findViewById(R.id.agreeBtn);
        rejectBtn = (Button) findViewById(R.id.rejectBtn);

        agreeBtn.setOnClickListener(this);
        rejectBtn.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mine_craft_util_talk_service_terms_activity);
        __buildUp();

        termsTask = new TermsLoadTask(termsPath);
        termsTask.startTask(new Void[] { null });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (termsTask != null)
        {
            // Stopping here keeps a late completion from writing into the views of a destroyed
            // activity.
            termsTask.stopTask();
        }
    }
}
