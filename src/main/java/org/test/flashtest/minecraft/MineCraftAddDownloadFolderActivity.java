/*
 * Lets the user choose which folders count as download folders and saves that choice to
 * preferences. On create, FolderScanTask fills the shared folders list in the background. It reads
 * the system Download folder, an "MCPE STORE" folder under external storage and a "/##/"-joined
 * path list stored in preferences, then binds FolderAdapter2 to the list view. The add button
 * opens a folder browser whose pick is appended to the same list, and each row's toggle edits its
 * entry in memory. Nothing is persisted until the back key starts FolderSaveTask, which writes the
 * preferences and then finishes the activity.
 */
package org.test.flashtest.minecraft;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;

import callback.ResultCallback;
import prefs.PrefUtil;

public class MineCraftAddDownloadFolderActivity extends MyActivity implements View.OnClickListener
{
    /**
     * Shared by the scan task, the add callback, the adapter and the save task. List order is row
     * order, with built-in entries first. Paths are compared case-insensitively to keep duplicates
     * out.
     */
    private ArrayList<FolderEntry> folders = new ArrayList<FolderEntry>();
    private FolderScanTask scanTask;
    private FolderSaveTask saveTask;
    private ListView listView;
    private Button addBtn;
    private FolderAdapter2 adapter;

    /**
     * Does not call super, so back never closes the screen directly; FolderSaveTask finishes the
     * activity once the preferences are written. A save already running is stopped first, so only
     * the newest run can finish the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (saveTask != null)
        {
            saveTask.stopTask();
        }
        saveTask = new FolderSaveTask();
        saveTask.startTask(new Void[] { null });
    }

    @Override
    public void onClick(View v)
    {
        if (addBtn == v)
        {
            // The browser starts at the external storage root. Its result arrives through the
            // callback below as a String array whose first element is the chosen folder.
            CmdBrowserDialog.showDialog(this, getString(R.string.fav_select_folder), Environment.getExternalStorageDirectory()
                    .getAbsolutePath(), 4, "", Environment.getExternalStorageDirectory(), false,
                    new ResultCallback()
                    {
                        @Override
                        public void run(Object o)
                        {
                            // The generic callback casts its argument to String[] and forwards it
                            // to the typed overload.
                            run((String[]) o);
                        }

                        public void run(String[] folders)
                        {
                            if (folders == null || folders.length < 1)
                            {
                                return;
                            }

                            // The dialog may return after the activity has started finishing, and
                            // then the list is left alone.
                            if (isFinishing())
                            {
                                return;
                            }

                            if (StringUtils.isNotNull(folders[0]))
                            {
                                File f = new File(folders[0]);
                                if (f.exists() && f.isDirectory())
                                {
                                    // The Minecraft worlds folder under external storage is
                                    // refused; FileUtil.isEqualsFolder decides whether the pick
                                    // matches it.
                                    File skipFolder = new File(Environment.getExternalStorageDirectory(), "/games/com.mojang/minecraftWorlds");
                                    if (FileUtil.isEqualsFolder(skipFolder, f))
                                    {
                                        return;
                                    }

                                    for (FolderEntry entry : MineCraftAddDownloadFolderActivity.this.folders)
                                    {
                                        // 같은 이름이 있을때는 skip
                                        if (entry.path.equalsIgnoreCase(f.getAbsolutePath()))
                                        {
                                            return;
                                        }
                                    }

                                    // A picked folder has no name and no prefKey, so
                                    // FolderSaveTask stores it in the joined path list. It starts
                                    // enabled.
                                    FolderEntry fe = new FolderEntry(f.getAbsolutePath(), true, true);
                                    MineCraftAddDownloadFolderActivity.this.folders.add(fe);

                                    try
                                    {
                                        // adapter is assigned only when FolderScanTask completes,
                                        // so a failure here is logged rather than propagated. The
                                        // new entry stays in the list and is shown once the
                                        // adapter is bound.
                                        adapter.notifyDataSetChanged();
                                    }
                                    catch (Exception e)
                                    {
                                        LogUtil.e(e);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be chosen before super.onCreate builds the window. The window feature
        // has to be requested before setContentView, which is why these calls come first.
        if (settings.AppSettings.getInstance().themeType == 1)
        {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mine_craft_add_download_folder);

        addBtn = (Button) findViewById(R.id.addBtn);
        listView = (ListView) findViewById(R.id.downloadListview);
        addBtn.setOnClickListener(this);

        // The scan starts at once, and the list view has no adapter until it completes.
        scanTask = new FolderScanTask();
        scanTask.startTask(new Void[] { null });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stopping the scan here keeps its completion from touching the views of a destroyed
        // activity.
        if (scanTask != null)
        {
            scanTask.stopTask();
        }
    }


    /**
     * One row in the list. name and prefKey are set only for the built-in Download and MCPE Store
     * entries. A non-null prefKey tells FolderSaveTask to save enabled as a boolean under that key
     * instead of adding the path to the joined list.
     */
    class FolderEntry
    {
        String name;
        String path;
        String prefKey;
        boolean removable;
        /**
         * Mirrors the row's toggle; FolderAdapter2.onClick keeps it in step.
         */
        boolean enabled;

        FolderEntry(String path, boolean removable, boolean enabled1)
        {
            this.path = path;
            this.removable = removable;
            this.enabled = enabled1;
        }

        FolderEntry(String name1, String path, String prefKey,
                boolean removable, boolean enabled1)
        {
            this.name = name1;
            this.path = path;
            this.prefKey = prefKey;
            this.removable = removable;
            this.enabled = enabled1;
        }

    }

    /**
     * Caches a row's child views in the row's tag, so getView skips findViewById when a row is
     * recycled.
     */
    class ViewHolder
    {
        TextView nameView;
        TextView pathView;
        ToggleButton useToggle;
        ViewGroup nameLayout;
    }

    // 다운로드 폴더 정보를 읽어 리스트에 추가한다.
    class FolderScanTask extends CommonTask
    {
        private boolean stopped = false;
        private ProgressDialog progressDialog;

        public FolderScanTask()
        {
        }

        /**
         * True once stopTask or onPostExecute has set stopped, or once the task was cancelled some
         * other way.
         */
        private boolean __isStop()
        {
            return stopped || isCancelled();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The untyped overrides only cast and forward to the typed Void versions below.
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

            if (isFinishing())
            {
                return;
            }

            setProgressBarIndeterminateVisibility(true);

            progressDialog = ProgressDialogX.show(MineCraftAddDownloadFolderActivity.this, "",
                    getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back may cancel this dialog. Doing so stops the scan and closes the activity, since
            // there is no list to edit without it.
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
                    finish();
                }
            });
        }

        // 외부에서 강제로 작업을 중지할때 호출한다.
        public void stopTask()
        {
            // The stopped guard makes repeated calls do nothing. cancel(false) does not interrupt
            // a running doInBackground; the run stops at its next __isStop check.
            if (!stopped)
            {
                setProgressBarIndeterminateVisibility(false);
                stopped = true;
                this.cancel(false);
            }
        }

        /**
         * Fills folders in a fixed order: Download first, then MCPE Store, then the saved user
         * folders. Each built-in entry reads its toggle from its own boolean preference, which
         * defaults to true. Every path is checked with isDirectory, so folders that no longer
         * exist are dropped.
         */
        protected Void doInBackground(Void... params)
        {
            if (__isStop())
            {
                return null;
            }

            StringBuilder errorMsgBuf = new StringBuilder();
            String downloadFolder = findDownloadFolder(errorMsgBuf);
            if (StringUtils.isNotNull(downloadFolder))
            {
                File df = new File(downloadFolder);
                if (df.isDirectory())
                {
                    boolean usefolder = PrefUtil.getBoolean(MineCraftAddDownloadFolderActivity.this,
                            "pref_mine_use_download_folder", true);
                    FolderEntry fe = new FolderEntry(getString(R.string.startpage_download), df.getAbsolutePath(),
                            "pref_mine_use_download_folder", false, usefolder);
                    folders.add(fe);
                }
            }

            File storeFolder = new File(Environment.getExternalStorageDirectory(), "MCPE STORE");
            if (storeFolder.isDirectory() && storeFolder.exists())
            {
                boolean usefolder = PrefUtil.getBoolean(MineCraftAddDownloadFolderActivity.this,
                        "pref_mine_use_mcpestore_folder", true);

                FolderEntry fe = new FolderEntry("MCPE Store", storeFolder.getAbsolutePath(),
                        "pref_mine_use_mcpestore_folder", false, usefolder);
                folders.add(fe);
            }

            if (__isStop())
            {
                return null;
            }
            // This is the string FolderSaveTask writes. It holds only the enabled user folders,
            // joined by "/##/".
            String downloadFolderStr = PrefUtil.getString(MineCraftAddDownloadFolderActivity.this, "pref_mine_download_folders", "");
            if (StringUtils.isNotNull(downloadFolderStr))
            {
                textutil.StringSplitter st = new textutil.StringSplitter(downloadFolderStr, "/##/");
                while (st.hasMoreTokens())
                {
                    String folderPath = st.nextToken();
                    if (StringUtils.isNotNull(folderPath))
                    {
                        File folder = new File(folderPath);
                        if (folder.isDirectory() && folder.exists())
                        {
                            // A saved path equal, ignoring case, to an entry already present is
                            // skipped. That entry may be the Download folder or an earlier saved
                            // path.
                            boolean dup = false;
                            for (FolderEntry entry : folders)
                            {
                                // 같은 이름이 있을때는 skip
                                if (entry.path.equalsIgnoreCase(folder.getAbsolutePath()))
                                {
                                    dup = true;
                                    break;
                                }
                            }
                            if (!dup)
                            {
                                // Restored user folders always start enabled, because
                                // FolderSaveTask writes only enabled ones.
                                FolderEntry fe = new FolderEntry(folder.getAbsolutePath(), true, true);
                                folders.add(fe);
                            }
                        }
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (isFinishing())
            {
                return;
            }

            // The dialog is dismissed before the stop check, so a stopped scan does not leave it
            // on screen.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            if (__isStop())
            {
                return;
            }

            // Because the adapter is bound only here, the list is never drawn while the background
            // thread is still adding to folders.
            adapter = new FolderAdapter2();
            listView.setAdapter(adapter);

            setProgressBarIndeterminateVisibility(false);
            // Marking the task stopped turns the later stopTask call from onDestroy into a no-op.
            stopped = true;
        }

        /**
         * Returns the download folder path, or an empty result with a message appended to
         * errorMsgBuf. When storage is not mounted it returns "" at once. Otherwise it takes
         * FileUtil's public Downloads path. If that is empty, it tries "download", "Download" and
         * "DOWNLOAD" under the storage root in that order. Last, it lists the root for any name
         * that lowercases to "download".
         */
        private String findDownloadFolder(StringBuilder errorMsgBuf)
        {
            // mount상태를 검사한다.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                boolean exist = false;
                // 안드로이드 버전별로 Download folder의 경로가 다를수 있으므로 모든 버전에 대해 Download folder path를 조사한다.
                String downloadFolder = FileUtil.getExternalStoragePublicDirectoryEx(Environment.DIRECTORY_DOWNLOADS, "");
                if (TextUtils.isEmpty(downloadFolder))
                {
                    String[] downloadfolders = new String[] { "download", "Download", "DOWNLOAD" };
                    // 추측에 의해서 Download folder가 있는지 검사한다.
                    for (int i = 0; i < downloadfolders.length; i++)
                    {
                        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                + downloadfolders[i]);
                        if (f.exists())
                        {
                            // Download folder를 찾았으므로
                            exist = true;
                            downloadFolder = f.getAbsolutePath();
                            break;
                        }
                    }
                    if (!exist)
                    {
                        File[] fs = Environment.getExternalStorageDirectory().listFiles(new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File dir, String filename)
                            {
                                if (filename.toLowerCase().equals("download"))
                                {
                                    return true;
                                }
                                else
                                {
                                    return false;
                                }
                            }
                        });
                        // The listing is used only when it finds exactly one match. With none, or
                        // with two such as "DownLoad" and "dOWNLOAD", nothing is picked. A single
                        // match is returned directly, skipping the error message.
                        if (fs != null && fs.length == 1)
                        {
                            String dnFolder = fs[0].getAbsolutePath();
                            return dnFolder;
                        }
                    }

                    // Reached only when nothing matched. The message names the lowercase
                    // "download" path, and the empty value from FileUtil is returned.
                    if (!exist)
                    {
                        // return error
                        String msg = String.format(getString(R.string.msg_noexist_folder),
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + downloadfolders[0]);
                        errorMsgBuf.append(msg);
                    }
                }
                return downloadFolder;
            }
            else
            {
                errorMsgBuf.append(getString(R.string.error_sdcard));
                return "";
            }
        }
    }

    // 폴더 설정을 저장하는 비동기 task
    class FolderSaveTask extends CommonTask
    {
        private boolean stopped = false;
        private ProgressDialog progressDialog;

        public FolderSaveTask()
        {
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

            if (isFinishing())
            {
                return;
            }

            setProgressBarIndeterminateVisibility(true);

            progressDialog = ProgressDialogX.show(MineCraftAddDownloadFolderActivity.this, "",
                    getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The save dialog cannot be cancelled with back, so the writes run to completion and
            // end in finish.
            progressDialog.setCancelable(false);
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
            if (!stopped)
            {
                setProgressBarIndeterminateVisibility(false);
                stopped = true;
                this.cancel(false);
            }
        }

        /**
         * Walks folders once. Built-in entries write their toggle to their own boolean key.
         * Enabled user entries are appended to the joined list; disabled ones are left out, so
         * they are gone on the next scan. With an empty list nothing is written at all.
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

            if (folders.size() > 0)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < folders.size(); i++)
                {
                    FolderEntry entry = folders.get(i);
                    if (StringUtils.isNotNull(entry.prefKey))
                    {
                        if (entry.prefKey.equals("pref_mine_use_download_folder"))
                        {
                            PrefUtil.putBoolean(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_download_folder", entry.enabled);
                        }
                        if (entry.prefKey.equals("pref_mine_use_mcpestore_folder"))
                        {
                            PrefUtil.putBoolean(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_mcpestore_folder", entry.enabled);
                        }
                    }
                    else
                    {
                        if (entry.enabled)
                        {
                            if (sb.length() > 0)
                            {
                                // The separator goes only between paths. /sdcard/a and /sdcard/b
                                // become "/sdcard/a/##//sdcard/b", the form FolderScanTask
                                // tokenizes.
                                sb.append("/##/");
                            }
                            sb.append(entry.path);
                        }
                    }
                }
                // The joined string is written even when empty, so disabling every user folder
                // clears the saved list.
                if (sb.length() >= 0)
                {
                    PrefUtil.putString(MineCraftAddDownloadFolderActivity.this, "pref_mine_download_folders", sb.toString());
                }
            }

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

            if (__isStop())
            {
                return;
            }

            setProgressBarIndeterminateVisibility(false);
            stopped = true;

            // Finishing here completes the back press that started the save. A stopped save leaves
            // the activity open.
            finish();
        }
    }

    /**
     * Presents folders and turns toggle clicks into changes of FolderEntry.enabled. It keeps no
     * copy of the list and reads the activity field on every call.
     */
    class FolderAdapter2 extends BaseAdapter implements View.OnClickListener
    {
        private AtomicBoolean needsRefresh = new AtomicBoolean(false);

        @Override
        public int getCount()
        {
            if (needsRefresh.get())
            {
                needsRefresh.set(false);
                notifyDataSetChanged();
            }
            return MineCraftAddDownloadFolderActivity.this.folders.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Out-of-range positions return null, which getView treats as nothing to bind.
            if (position < 0 || position >= MineCraftAddDownloadFolderActivity.this.folders.size())
            {
                return null;
            }
            return MineCraftAddDownloadFolderActivity.this.folders.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewGroup viewgroup;
            ViewHolder holder;
            if (convertView == null)
            {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // 리스트뷰에 보여줄 행을 만든다.
                viewgroup = (ViewGroup) mInflater.inflate(R.layout.mine_craft_add_download_folder_listrow, parent, false);

                holder = new ViewHolder();
                holder.nameLayout = (ViewGroup) viewgroup.findViewById(R.id.nameLayout);
                holder.nameView = (TextView) viewgroup.findViewById(R.id.nameTv);
                holder.pathView = (TextView) viewgroup.findViewById(R.id.pathTv);
                holder.useToggle = (ToggleButton) viewgroup.findViewById(R.id.useToggleBtn);

                // Tag viewgroup's holder with the viewholder for later use
                viewgroup.setTag(holder);
            }
            else
            {
                viewgroup = (ViewGroup) convertView;
                holder = (ViewHolder) viewgroup.getTag();
            }

            FolderEntry item = (FolderEntry) getItem(position);
            if (item != null)
            {
                if (StringUtils.isNotNull(item.name))
                {
                    holder.nameLayout.setVisibility(View.VISIBLE);
                    holder.nameView.setText(item.name);
                }
                else
                {
                    holder.nameLayout.setVisibility(View.GONE);
                }
                holder.pathView.setText(item.path);

                holder.useToggle.setChecked(item.enabled);
                // One listener serves every toggle; it tells rows apart by the position tag.
                holder.useToggle.setOnClickListener(this);
                // The tag is reset on every bind, because a recycled row's toggle may still carry
                // an older row's position.
                holder.useToggle.setTag(Integer.valueOf(position));
            }

            return viewgroup;
        }

        /**
         * Finds the entry through the toggle's position tag and copies the checked state into it.
         * The change stays in memory until FolderSaveTask runs.
         */
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.useToggleBtn)
            {
                Object obj = v.getTag();
                if (v instanceof ToggleButton && obj != null && obj instanceof Integer)
                {
                    FolderEntry item = (FolderEntry) getItem(((Integer) obj).intValue());
                    if (item != null)
                    {
                        item.enabled = ((ToggleButton) v).isChecked();
                    }
                }
            }
        }
    }
}
