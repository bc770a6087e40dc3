/*
 * Lists installed apps that declare activities as groups of an expandable list, loads a group's
 * exported activities only when it is first expanded, and on a child click writes the app icon to
 * a temp file and opens the shortcut editor with that activity's names. Search over group labels
 * runs in SearchTask, which fills matchedGroups with group positions; the adapter holds the same
 * Vector, and the forward and back buttons cycle matchIndex through it. onCreateView must run
 * first to bind views, then onActivityCreated builds the handler and adapter and starts the
 * installed-apps load, whose progress ProgressHandler shows in the host activity's title. The host
 * must be a CreateShortCutActivity, and onDestroyView stops all three tasks.
 */
package applist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.shortcutmake.ActivityListAdapter;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.shortcutmake.CreateShortCutEditActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

import appitems.ActivityItem;
import appitems.AppGroupItem;
import storage.AppPaths;

/**
 * One onClick serves the close, forward, back and clear-text views, told apart by comparing the
 * clicked view's identity.
 */
public class ActivityListFragment extends Fragment implements View.OnClickListener {
    private final String logTag = "ActivityListFragment";
    /**
     * One fixed name is reused for every child click; the file is deleted before each write, so
     * each click replaces the previous icon image.
     */
    private final String tempFileName = "shortcut_tmp.dat";

    /**
     * True only after a SearchTask has shown its results; while false, forward and back start a
     * new search instead of moving between matches.
     */
    private boolean searchReady = false;
    /**
     * Index into matchedGroups, not a group position; stepSearch wraps it at both ends.
     */
    private int matchIndex = 0;
    /**
     * Group positions whose label contains the query, added in ascending order. It is written from
     * SearchTask's background thread and read on the UI thread, and the adapter receives this same
     * instance, so changes reach it on notifyDataSetChanged.
     */
    private Vector<Integer> matchedGroups = new Vector<Integer>();
    /**
     * Text of the last search started; afterTextChanged compares against it so setting the same
     * text again does not start another search.
     */
    private String lastQuery = "";
    /**
     * Positions whose children have already been loaded; nothing removes entries, so collapsing
     * and expanding a group again reuses its children without reloading.
     */
    private HashSet<Integer> expandedGroups = new HashSet<Integer>();

    private ExpandableListView activityListView;
    private ProgressBar loadingBar;
    private ViewGroup searchLayout;
    private EditText searchEdit;
    private ImageView searchIconView, filterDelView;
    private ImageButton forwardButton, backwardButton, closeButton;
    private ActivityListAdapter adapter;

    private ProgressHandler progressHandler;
    private InstalledAppsTask installedAppsTask;
    private AppActivitiesTask activitiesTask;
    private SearchTask searchTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so activityListView already exists for setAdapter; the host is
        // cast to CreateShortCutActivity here and in the tasks.
        super.onActivityCreated(savedInstanceState);

        // 핸들러 생성
        progressHandler = new ProgressHandler((CreateShortCutActivity) getActivity());

        // 어탭터 생성
        adapter = new ActivityListAdapter(getActivity(), matchedGroups);
        activityListView.setAdapter(adapter);
        // 설치된 앱 목록을 불러온다.
        installedAppsTask = new InstalledAppsTask();
        // The load starts with the loading bar shown; showSearch refuses to open the search bar
        // while that bar is visible.
        installedAppsTask.startTask((Void)null);

        ((CreateShortCutActivity) getActivity()).setActivityListFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.quick_shortcut_make_actlist_activity, container, false);
        this.loadingBar = (ProgressBar) v.findViewById(R.id.loadingPb);
        this.activityListView = (ExpandableListView) v.findViewById(R.id.activityListview);
        this.searchLayout = (ViewGroup) v.findViewById(R.id.searchLayout);
        this.searchIconView = (ImageView) v.findViewById(R.id.searchIconIv);
        this.searchEdit = (EditText) v.findViewById(R.id.edtSearchWord);
        this.filterDelView = (ImageView) v.findViewById(R.id.filterDelIv);
        this.filterDelView.setOnClickListener(this);
        this.forwardButton = (ImageButton) v.findViewById(R.id.btnForward);
        this.forwardButton.setOnClickListener(this);
        this.backwardButton = (ImageButton) v.findViewById(R.id.btnBackward);
        this.backwardButton.setOnClickListener(this);
        this.closeButton = (ImageButton) v.findViewById(R.id.btnClose);
        this.closeButton.setOnClickListener(this);

        // listview configi
        this.activityListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The later expandGroup call from AppActivitiesTask fires this listener again, and
                // this check keeps it from starting a second load.
                if (!expandedGroups.contains(groupPosition)) {//중복확장 방지

                    //멀티사용 방지
                    if (activitiesTask != null) {
                        // Only one child load runs at a time; expanding another group while one is
                        // pending stops the pending one.
                        activitiesTask.stopTask();
                    }
                    AppGroupItem appGroup = (AppGroupItem) adapter.getGroup(groupPosition);
                    if (appGroup != null) {
                        // The constructor shows a progress dialog right away on the UI thread,
                        // before the task starts.
                        activitiesTask = new AppActivitiesTask(groupPosition, appGroup.getPackageName());
                        activitiesTask.startTask();
                    }
                }
            }
        });
        // setOnChildClickListener
        this.activityListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    ActivityItem item = (ActivityItem) adapter.getChild(groupPosition, childPosition);
                    if (item != null) {
                        // The temp directory is created on demand; the icon is written there and
                        // its path passed to the editor.
                        File tmpFolder = new File(AppPaths.tempDir);
                        if (!tmpFolder.exists()) {
                            tmpFolder.mkdirs();
                        }
                        File tmpf = new File(tmpFolder, tempFileName);
                        tmpf.delete();
                        // The editor opens only when the icon file was written; extras carry the
                        // item's label, package, class name and the icon file's absolute path.
                        if (ImageUtils.makeImageFile(getActivity(), tmpf, item.getIcon(), false, false)) {
                            Intent data = new Intent(getActivity(), CreateShortCutEditActivity.class);
                            data.putExtra("extra_app_name", item.getLabel());
                            data.putExtra("extra_package_name", item.getPackageName());
                            data.putExtra("extra_class_path", item.getClassName());
                            data.putExtra("extra_image_file_path", tmpf.getAbsolutePath());

                            startActivity(data);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // Always consumes the click, even when nothing opened or an exception was logged.
                return true;
            }
        });

        // Pressing the keyboard's search action acts like the forward button, so Enter jumps to
        // the next match or starts the search.
        this.searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    forwardButton.performClick();
                    return true;
                }
                return false;
            }
        });
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // Each edit with new text restarts the search; an emptied field clears the matches
                // without a task.
                if (!lastQuery.equals(query)) {
                    startSearch(query);
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // All tasks are stopped and the shared match list cleared before the views are torn down,
        // since the tasks' callbacks touch these views.
        if (installedAppsTask != null) {
            installedAppsTask.stopTask();
        }
        if (activitiesTask != null) {
            activitiesTask.stopTask();
        }
        if (searchTask != null) {
            searchTask.stopTask();
        }

        matchedGroups.clear();

        super.onDestroyView();
    }

    /**
     * Runs once per view: the background step builds the sorted app groups, and onPostExecute
     * hands them to the adapter in one step, so nothing is listed until the whole scan ends.
     */
    class InstalledAppsTask extends CommonTask3<Void, Void, Void> {
        private ArrayList<AppGroupItem> appItems = new ArrayList<>();//앱 그룹 리스트
        private HashMap<String, String> iconsByPackage = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips showing the loading bar if the task was stopped before it began.
            if (__isStop()) {
                return;
            }
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (__isStop()) {
                return null;
            }
            // getActivity() is used by loadInstalledApps, so the load is skipped once the fragment
            // has no activity or is detached.
            if (isFragmentGone()) {
                return null;
            }
            loadInstalledApps();
            return null;
        }

        @Override
        protected void onPostExecute(Void i) {
            super.onPostExecute(i);
            try {
                if (__isStop()) {
                    return;
                }
                if (isFragmentGone()) {
                    return;
                }

                loadingBar.setVisibility(View.GONE);
                // Replaces the adapter's groups with the finished list; iconsByPackage is passed
                // along as it stands.
                adapter.setGroupItems(appItems, iconsByPackage);

                ((CreateShortCutActivity)getActivity()).setTitleText(getString(R.string.create_cut_appname));
            }finally{
                // Set in finally so it holds on every exit, including both early returns above.
                mUserCancelled.set(true);
            }
        }

        /**
         * Reads all installed applications, sorts them by label, and adds a group only for
         * packages that declare at least one activity, each with a bitmap of its icon.
         */
        private void loadInstalledApps() {
            // 설치된 앱 검색
            final PackageManager pm = getActivity().getPackageManager();

            List<ApplicationInfo> directPlayAppList = pm.getInstalledApplications(0);
            // Labels are loaded again on every comparison and compared with String.compareTo,
            // which is case-sensitive: "Zoo" sorts before "apple" because uppercase letters have
            // lower code points.
            Collections.sort(directPlayAppList, new Comparator<ApplicationInfo>() {
                @Override
                public int compare(ApplicationInfo o1, ApplicationInfo o2) {
                    return pm.getApplicationLabel(o1).toString().compareTo(pm.getApplicationLabel(o2).toString());
                }
            });
            // Checked after the sort, which can take a while with many apps, and again for each
            // app inside the loop.
            if (__isStop()) {
                return;
            }
            if (directPlayAppList != null && directPlayAppList.size() > 0) {
                for (int i = 0; i < directPlayAppList.size(); i++) {
                    try {
                        if (__isStop()) {
                            break;
                        }
                        ApplicationInfo info = directPlayAppList.get(i);

                        // Message what 1 carries arg1 as the total and arg2 as the 1-based count;
                        // for the third of 50 apps arg1 is 50 and arg2 is 3, shown as "(3/50)".
                        progressHandler.sendMessage(Message.obtain(progressHandler, 1, directPlayAppList.size(), i + 1));//position는 0 base

                        LogUtil.d(logTag, "* " + info.packageName);

                        // GET_ACTIVITIES fills pInfo.activities; packages where it is null or
                        // empty are left out of the list entirely.
                        PackageInfo pInfo = pm.getPackageInfo(info.packageName, PackageManager.GET_ACTIVITIES);

                        ActivityInfo[] ainfos = pInfo.activities;

                        if (ainfos != null && ainfos.length > 0) {
                            String packageName = info.packageName;
                            // The ApplicationInfo name, not an activity name; it is stored in the
                            // group as its class name.
                            String className = info.name;
                            // Newlines are stripped so multi-line labels fit one list row and sort
                            // consistently.
                            String appLabel = pm.getApplicationLabel(info).toString().replaceAll("\n", "");
                            //application icon
                            Drawable iconDrawable = null;
                            Bitmap iconBitmap = null;
                            try {
                                // OutOfMemoryError is an Error, not an Exception, so it needs its
                                // own catch; the group is then still added with a null icon.
                                iconDrawable = pm.getApplicationIcon(info);
                            } catch (OutOfMemoryError e) {
                                //out of memory error는 exception이 아니다
                                LogUtil.e(e);
                            }

                            if (iconDrawable != null) {
                                //drawable to Bitmap
                                if (iconDrawable instanceof BitmapDrawable) {
                                    // A BitmapDrawable's bitmap is used directly; any other
                                    // drawable is drawn into a new ARGB_8888 bitmap at its
                                    // intrinsic size.
                                    iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                                } else {
                                    int w = iconDrawable.getIntrinsicWidth();
                                    int h = iconDrawable.getIntrinsicHeight();
                                    // Bitmap.createBitmap throws for a width or height of zero or
                                    // less, as from a drawable without intrinsic size; the catch
                                    // below then leaves that app out.
                                    iconBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(iconBitmap);
                                    iconDrawable.setBounds(0, 0, w, h);
                                    iconDrawable.draw(canvas);
                                }
                            }

                            AppGroupItem group = new AppGroupItem(className, appLabel, packageName, iconBitmap);
                            appItems.add(group);
                        }
                    } catch (Exception e) {
                        // A failure for one app, such as a package removed during the scan, skips
                        // only that app and the loop goes on.
                        LogUtil.e(e);
                    }
                }
                // Drops progress messages still queued so none is handled after onPostExecute has
                // set the final title.
                progressHandler.removeMessages(1);//진행 메시지 삭제
            }
        }
    }

    /**
     * Loads the exported activities of one package for the expanded group at groupIndex, then
     * stores them in the adapter and expands the group.
     */
    class AppActivitiesTask extends CommonTask3<Void, Void, List<ActivityItem>> {

        private int groupIndex;
        private String packageName;
        private ProgressDialog progressDialog;

        AppActivitiesTask(int groupIndex, String packageName) {
            this.groupIndex = groupIndex;
            this.packageName = packageName;
            // Built from getContext() in the constructor, so the task must be created on the UI
            // thread while attached; onPostExecute dismisses it.
            progressDialog = ProgressDialogX.createProgressDialog(getContext());
            progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ActivityItem> doInBackground(Void... voids) {
            return loadActivities(packageName);
        }

        @Override
        protected void onPostExecute(List<ActivityItem> i) {
            super.onPostExecute(i);
            try {
                // Dismissed before the stop and detach checks, so the dialog closes even when the
                // result is discarded.
                progressDialog.dismiss();

                if (__isStop()) {
                    return;
                }
                if (isFragmentGone()) {
                    return;
                }

                // A null list means the load was stopped; an empty list is still stored, and the
                // group is marked as loaded.
                if (i != null) {
                    // Marked before expandGroup so the listener, fired again by that call, does
                    // not start another load.
                    expandedGroups.add(groupIndex);
                    adapter.setChildItems(groupIndex, i);
                    // Posted so the expansion runs after the list has taken the new children from
                    // setChildItems.
                    activityListView.post(new Runnable() {
                        @Override
                        public void run() {
                            activityListView.expandGroup(groupIndex);
                        }
                    });
                }
            }finally{
                mUserCancelled.set(true);
            }
        }

        /**
         * Returns the package's exported activities sorted by label and class name, all carrying
         * the app's icon; returns null if the task was stopped, and any failure is logged and
         * yields whatever was collected so far.
         */
        private List<ActivityItem> loadActivities(String packageName) {

            List<ActivityItem> tslist = new ArrayList<ActivityItem>();

            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            final PackageManager pm = activity.getPackageManager();
            ApplicationInfo info = null;
            try {
                // A missing package is only logged here; info stays null.
                info = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.e(e);
            }

            LogUtil.d(logTag, "* " + packageName);

            PackageInfo pInfo = null;
            try {
                pInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

                ActivityInfo[] ainfos = pInfo.activities;
                if (ainfos != null && ainfos.length > 0) {
                    // The ApplicationInfo name is stored in every item as the app name; the
                    // activity's own class comes from activityInfo.name.
                    String appName = info.name;

                    String appLabel = pm.getApplicationLabel(info).toString().replaceAll("\n", "");
                    //application icon
                    Drawable iconDrawable = null;
                    Bitmap iconBitmap = null;
                    try {
                        iconDrawable = pm.getApplicationIcon(info);
                    } catch (OutOfMemoryError e) {
                        //out of memory error는 exception이 아니다
                        LogUtil.e(e);
                    }

                    if (iconDrawable != null) {
                        //drawable to Bitmap
                        if (iconDrawable instanceof BitmapDrawable) {
                            iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                        } else {
                            int w = iconDrawable.getIntrinsicWidth();
                            int h = iconDrawable.getIntrinsicHeight();
                            iconBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(iconBitmap);
                            iconDrawable.setBounds(0, 0, w, h);
                            iconDrawable.draw(canvas);
                        }
                    }

                    // Every activity's label is loaded, but only exported ones are kept, as only
                    // those can be started by another app.
                    for (ActivityInfo activityInfo : ainfos) {
                        String activityLabel = activityInfo.loadLabel(pm).toString().replaceAll("\n", "");
                        if (activityInfo.exported) {
                            LogUtil.d(logTag, activityInfo.name);

                            // Items share one icon bitmap, the application's, not each activity's
                            // own icon.
                            ActivityItem ae = new ActivityItem(appName, activityInfo.name, activityLabel, packageName, iconBitmap);

                            tslist.add(ae);
                        }
                    }
                }

            } catch (Exception e) {
                LogUtil.e(e);
            }
            // Checked once after all the work, so a stop during loading still finishes the package
            // scan before the result is dropped.
            if (__isStop()) {
                return null;
            }

            if (tslist.size() > 0) {
                // The key is label, "_", class name, so activities with the same label are ordered
                // by class name: "Main_com.a.B" comes before "Main_com.a.C".
                Collections.sort(tslist, new Comparator<ActivityItem>() {
                    public int compare(ActivityItem object1, ActivityItem object2) {
                        try {
                            return (object1.getLabel() + "_" + object1.getClassName()).compareTo(object2.getLabel() + "_" + object2.getClassName());
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                        return 0;
                    }
                });
            }

            return tslist;
        }
    }

    /**
     * Scans group labels for the query on a background thread and selects the first match on the
     * UI thread when done.
     */
    class SearchTask extends CommonTask<String, Void, Boolean> {
        /**
         * Set by stopTask; onPreExecute checks it, while the background step checks isCancelled
         * instead.
         */
        private boolean stopped = false;
        private String query = "";

        @Override
        protected void onPreExecute() {
            if (stopped) {
                return;
            }
            // 초기화
            matchedGroups.clear();
            // The match list is cleared and the adapter refreshed before scanning, so old matches
            // disappear at once.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A task cancelled before it ran reports done without scanning.
            if (isCancelled()) {
                return Boolean.TRUE;
            }
            try {
                query = params[0];
                String word = query.toLowerCase();

                // An empty query adds no matches.
                if (word.length() > 0) {
                    int cnt = adapter.getGroupCount();
                    AppGroupItem item;
                    String value;

                    // Case-insensitive substring match over every group label; "cam" matches both
                    // "Camera" and "OpenCamera".
                    for (int i = 0; i < cnt; i++) {
                        item = (AppGroupItem) adapter.getGroup(i);

                        if (item == null || item.getLabel() == null) {
                            continue;
                        }
                        value = item.getLabel().toLowerCase();

                        if (value.contains(word)) {
                            synchronized (matchedGroups) {
                                if (isCancelled()) {
                                    break;
                                }
                                matchedGroups.add(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // Reports TRUE whether or not the scan threw.
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResults(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation goes through showResults too, which sees isCancelled() and clears the
            // matches only while this task is still the current search.
            showResults(Boolean.FALSE);
        }

        /**
         * Clears the matches if cancelled while still the current search; otherwise selects the
         * first match and marks the search ready for stepping.
         */
        private void showResults(Boolean result) {
            if (isCancelled()) {
                if (searchTask == this) {
                    matchedGroups.clear();
                }
                return;
            }
            try {
                if (matchedGroups.size() > 0) {
                    matchIndex = 0;
                    adapter.notifyDataSetChanged();
                    // Selected once now and again 100 ms later, after the list has laid out the
                    // data refreshed by notifyDataSetChanged.
                    activityListView.setSelection(matchedGroups.get(matchIndex));
                    activityListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFragmentGone()) {
                                return;
                            }
                            // Bounds are checked again because a new search may have cleared the
                            // list during the 100 ms delay.
                            if (matchIndex < matchedGroups.size()) {
                                activityListView.setSelection(matchedGroups.get(matchIndex));
                            }
                        }
                    }, 100);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // Ready even with no matches; stepping then only moves matchIndex and selects nothing,
            // because the size checks in stepSearch fail.
            searchReady = true;
        }

        /**
         * cancel(false) does not interrupt a running scan; query is reset to "" so getQuery no
         * longer matches, and stepSearch searches again.
         */
        public void stopTask() {
            stopped = true;
            query = "";
            synchronized (matchedGroups) {
                if (!isCancelled()) {
                    cancel(false);
                }
            }
        }

        public String getQuery() {
            return query;
        }
    }

    /**
     * Stops any running search, records the query, and runs a new SearchTask for non-empty text;
     * empty text only clears the matches.
     */
    private void startSearch(String query) {
        try {
            if (searchTask != null) {
                searchTask.stopTask();
            }

            searchReady = false;
            lastQuery = query;

            if (query.length() > 0) {
                matchedGroups.clear();
                searchTask = new SearchTask();
                searchTask.startTask(query);
            } else {
                matchedGroups.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Forward and back share this: with a different query or no ready results it searches again
     * and selects the first match; otherwise it moves matchIndex with wrap-around and selects that
     * group.
     */
    private void stepSearch(String query, boolean isDown) {
        try {
            // 검색어가 달라졌으면 다시 검색한다.
            if (searchTask != null && !searchTask.getQuery().equals(query)) {
                searchReady = false;
            }
            // 검색이 가능하지 않으면 검색후 해당부분으로 움직인다.
            if (!searchReady) {
                if (searchTask != null) {
                    searchTask.stopTask();
                }

                lastQuery = query;
                // An empty query starts nothing and searchReady stays false.
                if (query.length() > 0) {
                    matchedGroups.clear();
                    searchTask = new SearchTask();
                    searchTask.startTask(query);
                }
            } else {
                // 이동
                if (isDown) {
                    // Wraps at both ends: with 3 matches, forward from index 2 goes to 0, and back
                    // from 0 goes to 2.
                    if ((matchIndex + 1) >= matchedGroups.size()) {
                        matchIndex = 0;
                    } else {
                        matchIndex += 1;
                    }
                } else {
                    if ((matchIndex - 1) < 0) {
                        matchIndex = matchedGroups.size() - 1;
                    } else {
                        matchIndex -= 1;
                    }
                }
                // Stepping only changes the selection; matches are not recomputed.
                if (matchedGroups.size() > 0) {
                    if (matchedGroups.size() > matchIndex) {
                        adapter.notifyDataSetChanged();

                        activityListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFragmentGone()) {
                                    return;
                                }
                                if (matchIndex < matchedGroups.size()) {
                                    activityListView.setSelection(matchedGroups.get(matchIndex));
                                }
                            }
                        }, 100);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
            // After any failure the next press searches again instead of stepping.
            searchReady = false;
        }
    }

    @Override
    public void onClick(View v) {
        // closeButton hides the search bar; the text field's clear view only empties the text and
        // leaves the bar open.
        if (closeButton == v) {
            clearSearch();
        } else if (forwardButton == v) {
            String query = searchEdit.getEditableText().toString();
            stepSearch(query, true);
        } else if (backwardButton == v) {
            String query = searchEdit.getEditableText().toString();
            stepSearch(query, false);
        } else if (filterDelView == v) {
            searchReady = false;
            if (searchTask != null) {
                searchTask.stopTask();
            }
            // Emptying the text fires afterTextChanged, which clears the matches through
            // startSearch("") when lastQuery was not already empty.
            searchEdit.setText("");
        }
    }

    /**
     * Hides the bar and keyboard and resets all search state; the match list is cleared directly,
     * since it is not certain the text watcher will run.
     */
    public void clearSearch() {
        searchLayout.setVisibility(View.GONE);
        KeyboardUtil.hideKeyBoard(getActivity(), searchEdit);
        searchReady = false;
        if (searchTask != null) {
            searchTask.stopTask();
        }
        matchedGroups.clear();
        adapter.notifyDataSetChanged();
        // Reset before setText("") so the watcher sees "" equal to lastQuery and starts no search.
        lastQuery = "";
        searchEdit.setText("");
        KeyboardUtil.hideKeyBoard(getActivity(), searchEdit);
    }

    /**
     * True when the fragment has no activity or is detached; tasks and delayed runnables check it
     * before touching views or getActivity().
     */
    public boolean isFragmentGone() {
        if (getActivity() == null) {
            return true;
        } else if (isDetached()) {
            return true;
        }
        return false;
    }

    public boolean isSearchVisible() {
        if (searchLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Ignored while the initial app list is still loading; otherwise it shows the bar and opens
     * the keyboard on the search field.
     */
    public void showSearch() {
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            return;
        }
        searchLayout.setVisibility(View.VISIBLE);
        KeyboardUtil.showKeyBoard(getActivity(), searchEdit, true);
    }

    /**
     * Static, holding the activity only through a WeakReference, so queued progress messages do
     * not keep a finished activity in memory.
     */
    static class ProgressHandler extends Handler {
        WeakReference activityRef;

        ProgressHandler(CreateShortCutActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be gone or finishing when a queued message arrives; both
            // cases are ignored.
            Context context = (Context) activityRef.get();
            if (context == null) {
                return;
            }
            if (context instanceof Activity) {
                if (((Activity) context).isFinishing()) {
                    return;
                }
            }
            try {
                // Only message what 1 updates the title, and only while the view pager shows page
                // 1, e.g. "<app name label> (3/50)" from arg2 over arg1.
                if (msg.what == 1 && ((CreateShortCutActivity) context).getViewPager().getCurrentItem()==1) {
                    ((CreateShortCutActivity) context).setTitleText(String.format("%s (%d/%d)",context.getString(R.string.create_cut_appname),msg.arg2,msg.arg1));
                }

            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

}
