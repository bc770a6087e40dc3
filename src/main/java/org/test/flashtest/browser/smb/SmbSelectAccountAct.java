/*
 * Android screen for choosing a saved SMB server account and then connecting with it, adding one,
 * editing it or deleting it. Every time the screen resumes, a background task reloads all accounts
 * from AccountStore into the shared accountList Vector. When the task finishes, it builds the
 * spinner adapter over that Vector, restores the previous selection and enables the buttons. The
 * static currentAccount is the shared selection: the spinner listener, the buttons and the reload
 * all read or replace it, and connect hands it to AccountManager before opening the file browser.
 */
package org.test.flashtest.browser.smb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import app.ui.dialog.DialogHelper;

import accountdb.AccountStore;
import settings.AppSettings;
import smbfile.AccountManager;
import smbaccount.ServerAccount;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.smb.tutorial.SmbTutorialAct;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.Util;

public class SmbSelectAccountAct extends MyAppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

    private Spinner serverSpinner;
    private Button connectBtn;
    private Button addBtn, editBtn, deleteBtn;
    /**
     * Replaced wholesale by each load; the adapter has no copy of its own and reads this field
     * directly, so the spinner always shows whichever Vector is current.
     */
    private Vector<ServerAccount> accountList;
    private AccountAdapter accountAdapter;
    /**
     * Also serves as a busy flag: a non-null dialog means a load is in progress, and
     * dismissProgressDialog clears it when the load completes.
     */
    private ProgressDialog progressDialog = null;
    private LoadAccountsTask loadTask;

    /**
     * Public and static, so it outlives this activity instance; a reload uses its id to find the
     * matching freshly loaded entry.
     */
    public static ServerAccount currentAccount;

    /**
     * If a dialog already exists, this call does nothing and the existing message is kept;
     * setCancelable(false) stops the user from backing out of the wait.
     */
    private void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // Cleared even if dismiss threw, so that the next onResume can start a new load.
            progressDialog = null;
        }
    }

    private void loadAccounts() {
        // onResume calls this every time, so the check keeps a second task from starting while one
        // is still running; loadTask then refers only to the newest task, which is the one
        // onDestroy stops.
        if (progressDialog == null) {
            showProgressDialog(getString(R.string.msg_wait_a_moment));
            loadTask = new LoadAccountsTask();
            loadTask.startTask(new Void[]{null});
        }
    }

    private void showTutorialIfFirstRun() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean launchedTutprialAct = pref.getBoolean("pref_launched_smb_tutorial_act", false);
        if (launchedTutprialAct == false) {
            // start tutorial activity
            Intent intent = new Intent(this, SmbTutorialAct.class);
            startActivity(intent);

            // The flag is written only after the tutorial is started, so the tutorial appears
            // once, on the first visit; apply saves it asynchronously.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref_launched_smb_tutorial_act", true);
            editor.apply();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    public void showConfirmDialog(Context context, String title, String msg, final Runnable runnable) {
        AlertDialog.Builder adBuilder = new RoundCornerDialogBuilder(context).setTitle(title).setMessage(msg);
        android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button runs the action; Cancel and dismissing the dialog both do
                // nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    runnable.run();
                }
            }
        };
        adBuilder.setPositiveButton(R.string.ok, listener);
        adBuilder.setNegativeButton(R.string.cancel, listener);

        adBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // do nothing
            }
        });
        int resid = DialogHelper.getIconResId(0);
        if (ThemeUtil.isUsingLightTheme(context)) {
            resid = DialogHelper.getIconResId(2);
        }
        adBuilder.setIcon(resid);
        adBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // connect button
        if (connectBtn == v) {
            // When the helper returns true it has already redirected the user, so the connect is
            // abandoned.
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) {
                return;
            }
            // An account with a null or empty name makes the click do nothing, and the screen
            // stays open.
            if (currentAccount != null && !TextUtils.isEmpty(currentAccount.getName())) {
                AccountManager.getInstance().setCurrentAccount(currentAccount);
                Intent intent = new Intent(this, SmbFileBrowserWrapperAct.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, and the isFinishing check in
                // onResume then skips any reload.
                finish();
            }
            return;
        }
        // add button
        else if (addBtn == v) {
            // open the account input screen in add mode
            currentAccount = new ServerAccount();
            Intent intent = new Intent(this, SmbInputAccountAct.class);
            intent.putExtra("extra_mode_type", 0);
            // Request codes 0 and 1 are not checked anywhere; the result is picked up by the
            // reload in onResume.
            startActivityForResult(intent, 0);
            return;
        }
        // edit button
        else if (editBtn == v) {
            if (currentAccount != null) {
                // open the account input screen in edit mode
                Intent intent = new Intent(this, SmbInputAccountAct.class);
                intent.putExtra("extra_mode_type", 1);
                startActivityForResult(intent, 1);
            }
            return;
        }
        // delete button
        else if (deleteBtn == v) {
            if (currentAccount != null) {
                showConfirmDialog(SmbSelectAccountAct.this, getString(R.string.notice_caption), getString(R.string.msg_delete_qustion), new Runnable() {
                    @Override
                    public void run() {
                        // The spinner's selected item is removed, not currentAccount itself; the
                        // two are normally the same because the selection listener keeps
                        // currentAccount up to date.
                        if (accountList.size() != 0) {
                            ServerAccount account = (ServerAccount) serverSpinner.getSelectedItem();
                            if (account != null) {
                                accountList.remove(account);
                                accountAdapter.notifyDataSetChanged();
                                // The in-memory list is updated first and the stored copy second,
                                // so the spinner changes right away.
                                new AccountStore(ImageViewerApp.appContext).remove(account);
                                if (accountList.size() == 0) {
                                    editBtn.setEnabled(false);
                                    deleteBtn.setEnabled(false);
                                    serverSpinner.setEnabled(false);
                                    connectBtn.setEnabled(false);
                                }
                                // Re-read after removal; when the list is now empty, the adapter's
                                // getItem returns null for an out-of-range position, and edit and
                                // delete then do nothing.
                                currentAccount = (ServerAccount) serverSpinner.getSelectedItem();
                            }
                        }
                    }
                });
            }
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // change language
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance();
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        if (settings.themeType == 1) {
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smb_select_account);
        connectBtn = (Button) findViewById(R.id.connectBtn);
        serverSpinner = (Spinner) findViewById(R.id.serverListSpn);
        addBtn = (Button) findViewById(R.id.addServerBtn);
        editBtn = (Button) findViewById(R.id.editServerBtn);
        deleteBtn = (Button) findViewById(R.id.delServerBtn);
        connectBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        // Everything, including Add, stays disabled until LoadAccountsTask finishes, so no button
        // acts on a list that has not been loaded.
        serverSpinner.setEnabled(false);
        connectBtn.setEnabled(false);
        addBtn.setEnabled(false);
        editBtn.setEnabled(false);
        deleteBtn.setEnabled(false);

        // show tutorial if it's the first run
        showTutorialIfFirstRun();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stopTask only sets a flag and calls cancel(false); a load already running still
        // completes, but onPostExecute then returns early and does not touch this destroyed
        // activity's views.
        if (loadTask != null) {
            loadTask.stopTask();
        }
        dismissProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        // read server list
        loadAccounts();
    }

    /**
     * Holds no items itself: getItem and getCount delegate to the enclosing accountList, so edits
     * to that Vector show after notifyDataSetChanged.
     */
    class AccountAdapter extends ArrayAdapter {
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public AccountAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public ServerAccount getItem(int position) {
            try {
                // An out-of-range position returns null instead of throwing; getView then leaves
                // the row text unchanged.
                return accountList.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getCount() {
            return accountList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView == null) {
                int rid = android.R.layout.simple_spinner_item;
                // A new simple_spinner_item TextView is inflated only when there is no recycled
                // view to reuse.
                view = (TextView) inflater.inflate(rid, parent, false);
            } else {
                view = (TextView) convertView;
            }
            ServerAccount account = getItem(position);
            if (account != null) {
                String name = account.getName();
                if (name != null) {
                    view.setText(name);
                }
            }
            return view;
        }
    }

    /**
     * Loads accounts off the UI thread and wires up the spinner on completion; stopTask and the
     * checks in __isStop let onDestroy stop the task from updating the activity.
     */
    private class LoadAccountsTask extends CommonTask<Void, Void, Void> {
        boolean stopped = false;
        private Vector<ServerAccount> loadedList;

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        private boolean __isStop() {
            // True once stopTask has run or the framework has cancelled the task.
            if (this.stopped || isCancelled())
                return true;
            else
                return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (__isStop())
                return null;
            // The accounts are loaded into a separate Vector; onPostExecute empties the old one and
            // replaces the field on the UI thread before the new adapter reads it.
            AccountStore sd = new AccountStore(ImageViewerApp.appContext);
            loadedList = sd.loadAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (__isStop())
                return;
            if (accountList != null) {
                accountList.clear();
            }
            accountList = loadedList;
            // A fresh adapter is built on every load rather than reusing the previous one.
            accountAdapter = new AccountAdapter(SmbSelectAccountAct.this, android.R.layout.simple_spinner_item);
            accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            serverSpinner.setAdapter(accountAdapter);
            serverSpinner.setSelection(0);

            // The listener is attached after setSelection(0), so currentAccount is kept in step
            // with later selection changes made by the user or by code.
            serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Guards against positions beyond the list, for example after a delete has
                    // shortened it.
                    if (position < accountList.size()) {
                        currentAccount = accountList.get(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            accountAdapter.notifyDataSetChanged();

            // Checked again in case the task was stopped while the spinner was being set up.
            if (__isStop())
                return;
            if (accountAdapter.getCount() > 0) {
                if (currentAccount != null) {
                    // For a stored account, the entry with the same id is located and
                    // currentAccount is replaced by the newly loaded object. For example, with ids
                    // [3, 7, 9] and a current id of 7, the loop selects position 1. If no id
                    // matches, the spinner stays at 0 and the old object is kept.
                    if (currentAccount.getId() > -1) {
                        for (int i = 0; i < accountList.size(); i++) {
                            ServerAccount account = accountList.get(i);
                            if (currentAccount.getId() == account.getId()) {
                                currentAccount = account;
                                serverSpinner.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        // an account without an id was just added: select the last entry
                        int size = serverSpinner.getAdapter().getCount();
                        if (size > 0) {
                            serverSpinner.setSelection(size - 1);
                            currentAccount = accountList.get(size - 1);
                        }
                    }
                } else {
                    // With no previous selection, the first entry is used, which matches
                    // setSelection(0) above.
                    currentAccount = accountList.get(0);
                }
                serverSpinner.setEnabled(true);
                connectBtn.setEnabled(true);
                editBtn.setEnabled(true);
                deleteBtn.setEnabled(true);
            }
            // Add is enabled even when the list is empty, so the first account can be created; the
            // progress dialog is dismissed only on this path, which also clears the busy flag for
            // loadAccounts.
            addBtn.setEnabled(true);
            dismissProgressDialog();
        }
    }

}
