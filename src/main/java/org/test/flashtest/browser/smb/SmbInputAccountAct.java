/*
 * Builds a ServerAccount from six text fields, prefilling them from the shared
 * SmbSelectAccountAct.currentAccount in edit mode and writing back into that same object on save.
 * In add mode, or when no current account is set, a new ServerAccount is filled instead and then
 * becomes the current account.
 */
package org.test.flashtest.browser.smb;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import accountdb.AccountStore;
import smbaccount.ServerAccount;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * Form for one SMB server account. Opened by SmbSelectAccountAct with "extra_mode_type" 0 (add) or
 * 1 (edit); it edits SmbSelectAccountAct.currentAccount, saves it in AccountStore and closes, and
 * the select screen reloads the list when it resumes.
 */
public class SmbInputAccountAct extends MyAppCompatActivity implements View.OnClickListener {
    private EditText nameEt, hostEt, shareEt, domainEt, userEt, passwordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smb_input_account);
        nameEt = (EditText) findViewById(R.id.accountNameEt);
        hostEt = (EditText) findViewById(R.id.hostEt);
        shareEt = (EditText) findViewById(R.id.shareEt);
        domainEt = (EditText) findViewById(R.id.domainEt);
        userEt = (EditText) findViewById(R.id.userEt);
        passwordEt = (EditText) findViewById(R.id.passwordEt);
        findViewById(R.id.saveBtn).setOnClickListener(this);
        ServerAccount account = SmbSelectAccountAct.currentAccount;
        // onClick reads the mode the same way with the same default of 0, so a missing extra
        // counts as add and both methods agree on which object is edited.
        if (getIntent().getIntExtra("extra_mode_type", 0) == 1 && account != null) {
            nameEt.setText(account.name);
            hostEt.setText(account.host);
            shareEt.setText(account.share);
            domainEt.setText(account.domain);
            userEt.setText(account.user);
            passwordEt.setText(account.password);
        }
    }

    @Override
    public void onClick(View v) {
        // The host is the only required field: a blank one saves nothing, keeps the form open and
        // moves focus to it.
        String host = hostEt.getText().toString().trim();
        if (host.length() == 0) {
            hostEt.requestFocus();
            return;
        }
        ServerAccount account = SmbSelectAccountAct.currentAccount;
        if (getIntent().getIntExtra("extra_mode_type", 0) != 1 || account == null) {
            account = new ServerAccount();
        }
        String name = nameEt.getText().toString().trim();
        // A blank name falls back to the host, e.g. host "fileserver" with an empty name field
        // saves the name "fileserver".
        account.name = name.length() > 0 ? name : host;
        account.host = host;
        account.share = shareEt.getText().toString().trim();
        account.domain = domainEt.getText().toString().trim();
        account.user = userEt.getText().toString().trim();
        // The password alone is not trimmed, so spaces at its ends are kept.
        account.password = passwordEt.getText().toString();
        new AccountStore(this).save(account);
        // Setting the shared field passes the saved account, including a newly created one, back
        // to the select screen.
        SmbSelectAccountAct.currentAccount = account;
        setResult(RESULT_OK);
        finish();
    }
}
