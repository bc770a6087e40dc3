/*
 * Lists the user-installed apps and copies or shares the APK files of the checked ones. onCreate
 * gathers the entries into apps and sorts them, so row i of the adapter, checked[i] and
 * apps.get(i) all name the same app. Each tap toggles one flag, then starts or ends the selection
 * mode from the new count. The action item snapshots the flags and the list for a confirmation
 * dialog. copyOrSendSelected then turns the snapshot into APK files and either shares them or
 * copies each one to Apk/<package>.apk, reporting how many copies succeeded.
 */
package org.sellatec.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import storage.AppPaths;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

/**
 * The installed apps (not the system's) by name. Checking apps opens the selection mode, whose
 * action asks whether to copy the apps' APK files into the Apk folder of the app's data folder or
 * to send them to another app.
 */
public class ApplicationManager extends BaseApplicationActivity {
    /**
     * Menu id added by populateActionMenu; handleActionItem ignores any item without it.
     */
    private static final int ACTION_ID = 1;
    /**
     * Filled and sorted once in onCreate; indexes must stay aligned with the adapter rows and the
     * checked array.
     */
    private final List<AppEntry> apps = new ArrayList<AppEntry>();

    static class AppEntry implements Comparable<AppEntry> {
        final String label;
        final ApplicationInfo info;

        AppEntry(String label, ApplicationInfo info) {
            this.label = label;
            this.info = info;
        }

        @Override
        public int compareTo(AppEntry other) {
            // Case-insensitive, so "camera" sorts before "Gallery" even though 'G' < 'c' in plain
            // ordering.
            return label.compareToIgnoreCase(other.label);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    class AppAdapter extends SelectionAdapter {
        /**
         * One flag per row, parallel to the adapter's items; starts empty so getSelectedCount is 0
         * before setApps runs.
         */
        boolean[] checked = new boolean[0];

        AppAdapter() {
            super(ApplicationManager.this, android.R.layout.simple_list_item_multiple_choice);
        }

        void setApps(List<AppEntry> list) {
            clear();
            addAll(list);
            // A fresh array, so every row starts unchecked whenever the list is replaced.
            checked = new boolean[list.size()];
        }

        @Override
        int getSelectedCount() {
            int count = 0;
            for (boolean c : checked) {
                count += c ? 1 : 0;
            }
            return count;
        }

        @Override
        void clearSelection() {
            // Allocating a new array of the same length clears all flags at once; the notify
            // redraws the checkmarks.
            checked = new boolean[checked.length];
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
            // The layout's rows are CheckedTextViews; setting the state on each bind stops a
            // recycled row from keeping another row's checkmark.
            row.setChecked(checked[position]);
            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_manager);
        PackageManager pm = getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // Skips apps flagged as system and this app itself.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !getPackageName().equals(info.packageName)) {
                apps.add(new AppEntry(String.valueOf(info.loadLabel(pm)), info));
            }
        }
        Collections.sort(apps);
        final AppAdapter appAdapter = new AppAdapter();
        appAdapter.setApps(apps);
        // Stored in the inherited field so handleActionItem can reach the flags later.
        adapter = appAdapter;
        ListView listView = (ListView) findViewById(R.id.appListView);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appAdapter.checked[position] = !appAdapter.checked[position];
                appAdapter.notifyDataSetChanged();
                int count = appAdapter.getSelectedCount();
                // No checked rows left ends the selection mode; otherwise the title shows the new
                // count, e.g. checking a second app sets it to 2.
                if (count == 0) {
                    finishActionMode();
                } else {
                    startActionMode();
                    updateActionTitle(count);
                }
            }
        });
    }

    @Override
    protected void populateActionMenu(Menu menu) {
        menu.add(Menu.NONE, ACTION_ID, Menu.NONE, R.string.actions);
    }

    @Override
    protected boolean handleActionItem(MenuItem item) {
        if (item.getItemId() != ACTION_ID) {
            return false;
        }
        // A copy, so taps while the dialog is open do not change which apps the chosen action
        // covers.
        boolean[] checked = ((AppAdapter) adapter).checked.clone();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                names.add(apps.get(i).label);
            }
        }
        // The message lists the checked apps' labels one per line; Cancel does nothing and leaves
        // the selection.
        new RoundCornerDialogBuilder(this)
                .setTitle(R.string.actions)
                .setMessage(TextUtils.join("\n", names))
                .setPositiveButton(R.string.actions, new ActionChooserListener(this, checked, new ArrayList<AppEntry>(apps)))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Consumes the item so no other handler sees it.
        return true;
    }

    /** list: the AppEntry rows that checked indexes; copy true copies the APKs, false sends them */
    public void copyOrSendSelected(boolean[] checked, List list, boolean copy) {
        ArrayList<File> apks = new ArrayList<File>();
        // Bounded by both lengths so a flags array longer than the list cannot index past its end.
        for (int i = 0; i < checked.length && i < list.size(); i++) {
            if (checked[i]) {
                apks.add(new File(((AppEntry) list.get(i)).info.sourceDir));
            }
        }
        // Leaves the selection mode before the work starts.
        finishActionMode();
        if (!copy) {
            // The APK MIME type lets receiving apps recognise the files as packages.
            Util.sendFileToOtherApp(this, apks, "application/vnd.android.package-archive");
            return;
        }
        File folder = new File(AppPaths.dataDir, "Apk");
        folder.mkdirs();
        int copied = 0;
        for (int i = 0; i < checked.length && i < list.size(); i++) {
            if (checked[i]) {
                AppEntry app = (AppEntry) list.get(i);
                // Named by package, so copying the same app again overwrites the earlier copy;
                // only successful copies are counted, e.g. 3 checked with 1 failure reports 2.
                if (copyFile(new File(app.info.sourceDir), new File(folder, app.info.packageName + ".apk"))) {
                    copied++;
                }
            }
        }
        // Reports the success count and the absolute destination folder.
        ToastUtil.show(this, getString(R.string.apk_copied, copied, folder.getAbsolutePath()), Toast.LENGTH_LONG);
    }

    private static boolean copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            // 64 KiB chunks; read returns -1 at the end of the stream, which ends the loop.
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(e);
            return false;
        }
    }
}
