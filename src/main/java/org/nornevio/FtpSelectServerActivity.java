/*
 * Lists the rows of FtpServerInfoTable through a SimpleCursorAdapter showing name and host. It
 * re-queries the whole table, sorted by name, after every insert, update or delete. The row id the
 * list reports is passed as the server id to FtpRemoteSiteActivity, and after a long tap to
 * showEditor and to the delete statement. showEditor builds one form for both new and existing
 * entries: it fills the form from the row when the id is not negative, and on save the same test
 * chooses update or insert. The database is opened in onCreate and closed in onDestroy after the
 * cursor is released.
 */
package org.nornevio;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import app.ftp.db.FtpDatabase;
import app.ftp.schema.FtpServerInfoTable;
import app.ui.dialog.DialogHelper;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ToastUtil;

/**
 * The FTP client's saved servers (FtpDatabase): a tap connects (FtpRemoteSiteActivity), a long
 * tap edits or deletes the entry, the button adds one. An entry without a host is refused.
 */
public class FtpSelectServerActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private FtpDatabase database;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftp_select_server);
        database = new FtpDatabase(this).open();
        // Starts with no cursor; reload() below supplies the first one. CursorAdapter requires the
        // query to include an _id column, which becomes the id passed to the click handlers.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{FtpServerInfoTable.NAME, FtpServerInfoTable.HOST}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView listView = (ListView) findViewById(R.id.serverListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        findViewById(R.id.addServerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditor(-1);
            }
        });
        reload();
    }

    @Override
    protected void onDestroy() {
        // Detaching the cursor closes it before the database it came from is closed.
        adapter.changeCursor(null);
        database.close();
        super.onDestroy();
    }

    private void reload() {
        // changeCursor closes the previous cursor, so each reload replaces the old result instead
        // of leaking it.
        adapter.changeCursor(database.getDatabase().query(FtpServerInfoTable.TABLE, null, null, null, null, null, FtpServerInfoTable.NAME));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, FtpRemoteSiteActivity.class).putExtra(FtpRemoteSiteActivity.EXTRA_SERVER_ID, id));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        // Item 0 is edit and item 1 is delete; delete asks again before the row is removed.
        new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.edit), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showEditor(id);
                    return;
                }
                DialogHelper.showConfirm(FtpSelectServerActivity.this, getString(R.string.delete), getString(R.string.msg_delete_qustion), new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean yes) {
                        // Boolean.TRUE.equals treats a null answer as no.
                        if (Boolean.TRUE.equals(yes)) {
                            database.getDatabase().delete(FtpServerInfoTable.TABLE, FtpServerInfoTable.ID + "=?", new String[]{String.valueOf(id)});
                            reload();
                        }
                    }
                });
            }
        }).show();
        // Returning true consumes the long tap, so no ordinary click, which would connect,
        // follows.
        return true;
    }

    /** The entry's form, empty for a new one (id -1); Save stores it. */
    private void showEditor(final long id) {
        final View form = getLayoutInflater().inflate(R.layout.ftp_server_edit, null);
        final EditText name = (EditText) form.findViewById(R.id.accountNameEt);
        final EditText host = (EditText) form.findViewById(R.id.hostEt);
        final EditText port = (EditText) form.findViewById(R.id.portEt);
        final EditText user = (EditText) form.findViewById(R.id.userEt);
        final EditText password = (EditText) form.findViewById(R.id.passwordEt);
        final Spinner encoding = (Spinner) form.findViewById(R.id.encodingSpn);
        final CheckBox passive = (CheckBox) form.findViewById(R.id.passiveCb);
        final EditText startFolder = (EditText) form.findViewById(R.id.startFolderEt);
        // New entries skip the query and open with an empty form; an id with no row also leaves
        // the form empty.
        if (id >= 0) {
            Cursor c = database.getDatabase().query(FtpServerInfoTable.TABLE, null, FtpServerInfoTable.ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            if (c.moveToFirst()) {
                name.setText(c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.NAME)));
                host.setText(c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.HOST)));
                port.setText(String.valueOf(c.getInt(c.getColumnIndexOrThrow(FtpServerInfoTable.PORT))));
                user.setText(c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.USER)));
                password.setText(c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.PASSWORD)));
                String[] encodings = getResources().getStringArray(R.array.ftpencoding);
                // indexOf gives -1 for an encoding not in the array, so Math.max falls back to the
                // first entry.
                encoding.setSelection(Math.max(0, java.util.Arrays.asList(encodings).indexOf(c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.ENCODING)))));
                passive.setChecked(c.getInt(c.getColumnIndexOrThrow(FtpServerInfoTable.PASSIVE)) != 0);
                startFolder.setText(c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.START_FOLDER)));
            }
            c.close();
        }
        new AlertDialog.Builder(this).setView(form).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.smb_account_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String h = host.getText().toString().trim();
                        // The dialog's buttons dismiss it, so after this message the typed values
                        // are gone and the form must be opened again.
                        if (h.length() == 0) {
                            ToastUtil.show(FtpSelectServerActivity.this, R.string.ftp_server_no_host, Toast.LENGTH_SHORT);
                            return;
                        }
                        String n = name.getText().toString().trim();
                        String p = port.getText().toString().trim();
                        // An empty or non-numeric port becomes 21; for example 'abc' gives 21 and
                        // '2121' gives 2121.
                        int portNo = 21;
                        try {
                            if (p.length() > 0) portNo = Integer.parseInt(p);
                        } catch (NumberFormatException e) {
                            // not a valid number: keep the default port
                        }
                        ContentValues values = new ContentValues();
                        // Without a name the host stands in, so the list's first line is never
                        // empty.
                        values.put(FtpServerInfoTable.NAME, n.length() > 0 ? n : h);
                        values.put(FtpServerInfoTable.HOST, h);
                        values.put(FtpServerInfoTable.PORT, portNo);
                        values.put(FtpServerInfoTable.USER, user.getText().toString().trim());
                        // The password is stored as typed, without trimming, while the other text
                        // fields are trimmed.
                        values.put(FtpServerInfoTable.PASSWORD, password.getText().toString());
                        values.put(FtpServerInfoTable.ENCODING, (String) encoding.getSelectedItem());
                        values.put(FtpServerInfoTable.PASSIVE, passive.isChecked() ? 1 : 0);
                        values.put(FtpServerInfoTable.START_FOLDER, startFolder.getText().toString().trim());
                        // The same id test as above chooses update or insert, so -1 always adds a
                        // row.
                        if (id >= 0) {
                            database.getDatabase().update(FtpServerInfoTable.TABLE, values, FtpServerInfoTable.ID + "=?", new String[]{String.valueOf(id)});
                        } else {
                            database.getDatabase().insert(FtpServerInfoTable.TABLE, null, values);
                        }
                        // Re-querying shows the change at once, in name order.
                        reload();
                    }
                }).show();
    }
}
