/*
 * Reads one server row by the id in the intent and hands its host, port, account, encoding and
 * passive flag to an FtpSession, which connects on its worker thread. The session calls back here
 * on the UI thread: onMessage after sign-in starts the first listing, onError shows failures, and
 * onTransferResult lists the folder again after each job. Each listing replaces the adapter's
 * FTPFile list and shows the session's current path. The selected flag on those FTPFile objects
 * marks rows as chosen; a file tap or a row's check box sets it.
 */
package org.nornevio;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.ftp.db.FtpDatabase;
import app.ftp.db.StatusListener;
import app.ftp.db.TransferListener;
import app.ftp.schema.FtpServerInfoTable;
import app.ftp.transfer.TransferInfo;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.nornevio.com.enterprisedt.net.ftp.FTPFile;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ToastUtil;

/**
 * The remote site of one saved FTP server (extra EXTRA_SERVER_ID, a FtpDatabase row): connects
 * over FtpSession, lists the current remote folder, a folder tap opens it, Up and the back key
 * climb, a file tap or a row's check box selects it. Download, Upload and Delete go through
 * FtpActions; after each job the folder is listed again.
 */
public class FtpRemoteSiteActivity extends MyAppCompatActivity implements StatusListener, TransferListener, View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String EXTRA_SERVER_ID = "extra_server_id";

    final int maxListedNames = 5;
    final String downloadPathPrefKey = "pref_ftp_download_path";
    final String uploadPathPrefKey = "pref_ftp_upload_path";
    FtpSession session;
    RemoteAdapter adapter;
    FTPFile pendingFile;
    private ListView listView;
    private TextView statusTv;
    private String startFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftp_remote_site);
        statusTv = (TextView) findViewById(R.id.statusTv);
        listView = (ListView) findViewById(R.id.remoteList);
        adapter = new RemoteAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        for (int id : new int[]{R.id.upBtn, R.id.downloadBtn, R.id.uploadBtn, R.id.deleteBtn}) {
            findViewById(id).setOnClickListener(this);
        }
        session = new FtpSession(this, this, this);
        FtpDatabase database = new FtpDatabase(this).open();
        // A missing extra gives id -1, which matches no row, so the screen closes.
        Cursor c = database.getDatabase().query(FtpServerInfoTable.TABLE, null, FtpServerInfoTable.ID + "=?",
                new String[]{String.valueOf(getIntent().getLongExtra(EXTRA_SERVER_ID, -1))}, null, null, null);
        if (c.moveToFirst()) {
            setTitle(c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.NAME)));
            startFolder = c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.START_FOLDER));
            // connect() only queues the sign-in; the cursor can be closed below because every
            // value is read here first.
            session.connect(c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.HOST)), c.getInt(c.getColumnIndexOrThrow(FtpServerInfoTable.PORT)),
                    c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.USER)), c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.PASSWORD)),
                    c.getString(c.getColumnIndexOrThrow(FtpServerInfoTable.ENCODING)), c.getInt(c.getColumnIndexOrThrow(FtpServerInfoTable.PASSIVE)) != 0);
        } else {
            finish();
        }
        c.close();
        database.close();
    }

    @Override
    protected void onDestroy() {
        // disconnect() queues the logout behind any pending command and shuts the session's
        // worker, so nothing can be queued on it afterwards.
        session.disconnect();
        super.onDestroy();
    }

    /** Lists the folder (relative, absolute, or null for the current one). */
    void open(String path) {
        session.open(path, new ResultCallback<Object>() {
            @Override
            @SuppressWarnings("unchecked")
            public void run(Object list) {
                // A null list means the folder could not be changed to or read; the previous rows
                // and path stay, and the session reports the error through onError.
                if (list != null) {
                    adapter.items = (ArrayList<FTPFile>) list;
                    adapter.notifyDataSetChanged();
                    statusTv.setText(session.currentPath());
                }
            }
        });
    }

    /** Drops the list's highlighted row; the ticked rows stay the selection. */
    void clearSelection() {
        listView.clearChoices();
    }

    /** Signed in: the server's greeting, then the start folder's listing. */
    @Override
    public void onMessage(String message) {
        statusTv.setText(message);
        // An empty or missing start folder lists the folder the server signed in to.
        open(startFolder == null || startFolder.length() == 0 ? null : startFolder);
    }

    @Override
    public void onError(String message) {
        statusTv.setText(message);
        ToastUtil.show(this, message, Toast.LENGTH_LONG);
    }

    @Override
    public void onTransferResult(String message, boolean success, TransferInfo ti) {
        // The folder is listed again whether or not the job succeeded, so the rows show what the
        // server now holds.
        if (!success) {
            onError(message);
        }
        open(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.upBtn) {
            open("..");
        } else if (id == R.id.downloadBtn) {
            FtpActionsKt.confirmDownload(this, null);
        } else if (id == R.id.uploadBtn) {
            FtpActionsKt.confirmUpload(this);
        } else if (id == R.id.deleteBtn) {
            FtpActionsKt.confirmDelete(this, null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FTPFile f = adapter.getItem(position);
        if (f.isDir()) {
            // The name is relative to the current folder, so this descends one level.
            open(f.getName());
        } else {
            // The selection lives on the FTPFile itself and is lost when the folder is listed
            // again, since each listing builds new FTPFile objects.
            f.selected = !f.selected;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Before sign-in completes, or at the root, back leaves the screen; anywhere else it goes
        // up one folder.
        if (session.isReady() && session.currentPath() != null && !session.currentPath().equals("/")) {
            open("..");
        } else {
            super.onBackPressed();
        }
    }

    class RemoteAdapter extends BaseAdapter {
        ArrayList<FTPFile> items = new ArrayList<FTPFile>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FTPFile getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ftp_remote_item, parent, false);
            }
            final FTPFile f = items.get(position);
            // Rows are recycled, so each bind sets the listener anew to point at this row's
            // FTPFile; the listener updates only the flag, without a redraw.
            final CheckBox check = (CheckBox) convertView.findViewById(R.id.checkCb);
            check.setChecked(f.selected);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    f.selected = check.isChecked();
                }
            });
            ((TextView) convertView.findViewById(R.id.nameTv)).setText(f.isDir() ? f.getName() + "/" : f.getName());
            return convertView;
        }
    }
}
