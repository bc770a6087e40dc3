/*
 * Shows the to-do widget settings screen: a tabbed pager with a preferences page and a sizes page,
 * a navigation drawer holding the full note list, and a floating button that exports the notes to
 * a text file. About 100 ms after onCreate, a delayed runnable attaches the pager adapter and
 * starts LoadNotesTask. That task reads every note from NoteDatabase in the background and hands
 * the list to NoteAdapter. Row buttons call back into the activity to copy a note or to delete it;
 * a delete also redraws every placed to-do widget. Exporting goes through a save dialog, an
 * optional overwrite confirmation and then ExportTask.
 */
package org.test.flashtest.todo.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.dalvero.myedit.R;

import callback.ResultCallback;
import clipboard.ClipboardUtil;
import database.NoteDatabase;
import app.ui.dialog.DialogHelper;
import model.TextItem;
import app.todo.ToDoSizesConfigFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
import org.test.flashtest.todo.ToDoWidget1x1;
import org.test.flashtest.todo.ToDoWidget1x2;
import org.test.flashtest.todo.ToDoWidget1x3;
import org.test.flashtest.todo.ToDoWidget1x4;
import org.test.flashtest.todo.ToDoWidget2x1;
import org.test.flashtest.todo.ToDoWidget2x2;
import org.test.flashtest.todo.ToDoWidget2x3;
import org.test.flashtest.todo.ToDoWidget2x4;
import org.test.flashtest.todo.ToDoWidget3x1;
import org.test.flashtest.todo.ToDoWidget3x2;
import org.test.flashtest.todo.ToDoWidget3x3;
import org.test.flashtest.todo.ToDoWidget3x4;
import org.test.flashtest.todo.ToDoWidget4x1;
import org.test.flashtest.todo.ToDoWidget4x2;
import org.test.flashtest.todo.ToDoWidget4x3;
import org.test.flashtest.todo.ToDoWidget4x4;
import org.test.flashtest.todo.fragment.PreferenceFrag;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

public class ToDoWidgetConfigTab2 extends MyAppCompatActivity implements View.OnClickListener {
    private final String tag = "ToDoWidgetConfigTab2";
    private ViewPager pager;
    private SlidingTabLayout tabs;

    private NoteAdapter noteAdapter;
    private LoadNotesTask loadTask;
    /**
     * Folder used to prefill the save dialog. It is replaced by the parent folder of the last
     * chosen file, so the next export starts there.
     */
    private File saveDir;
    /**
     * Kept so that a new export can stop the one still running before it starts.
     */
    private ExportTask exportTask;

    private DrawerLayout drawerLayout;

    private ListView noteListView;
    private ProgressBar loadingProgress;
    private TextView emptyText;
    private FloatingActionButton addButton;
    private ActionBarDrawerToggle drawerToggle;

    class LoadNotesTask extends CommonTask<Void, Void, Void> {
        /**
         * Left null when the database read throws, which tells onPostExecute to keep the adapter's
         * current rows.
         */
        private ArrayList notes;
        /**
         * Set by stopTask or at the end of onPostExecute. Once set, a later stopTask call skips
         * cancel.
         */
        private boolean stopped = false;

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each step checks isStopped first, so a task stopped before it runs never shows the
            // spinner or touches the views.
            if (isStopped()) {
                return;
            }

            loadingProgress.setVisibility(View.VISIBLE);
        }

        public void stopTask() {
            if (stopped == false) {
                stopped = true;
                // Passing false means a running database read is not interrupted. The isStopped
                // checks in the later steps are what keep its result off the screen.
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }
            try {
                // A new NoteDatabase is opened on the application context rather than the
                // activity.
                NoteDatabase noteDb = new NoteDatabase(getApplicationContext());
                notes = noteDb.loadAll();
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A task stopped after its load finished still reaches here. It returns without
            // touching the views, which may belong to a destroyed activity.
            if (isStopped()) {
                stopped = true;
                return;
            }

            if (notes != null) {
                noteAdapter.setItems(notes);
            }

            // The empty message follows the adapter's count, not the loaded list. After a failed
            // load, the rows left from before still decide it.
            if (noteAdapter.getCount() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }

            loadingProgress.setVisibility(View.GONE);

            // Marks the task finished, so a later stopTask from onDestroy does nothing.
            stopped = true;
        }
    }

    private void startExport(File file) {
        // Only one export runs at a time; the previous one is stopped first, even if no new one
        // starts below.
        if (exportTask != null) {
            exportTask.stopTask();
        }
        if (noteAdapter != null && noteAdapter.getCount() > 0) {
            // Passes the adapter's own list, not a copy, together with TextItem.class and a null
            // last argument.
            exportTask = new ExportTask(this, file, TextItem.class, noteAdapter.getItems(), null);
            exportTask.startTask(new Void[]{null});
        }
    }

    /**
     * Backs the drawer's ListView and also acts as the click listener for every row's copy and
     * delete buttons.
     */
    class NoteAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        private ArrayList items;
        private LayoutInflater inflater = null;

        public NoteAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = new ArrayList();
        }

        public ArrayList getItems() {
            return items;
        }

        public void removeItem(TextItem item) {
            items.remove(item);
            notifyDataSetChanged();
        }

        /**
         * Copies the given elements into the adapter's own list and then empties the caller's
         * list, which is the parameter here because it shadows the field. Afterwards the caller's
         * list no longer holds the notes.
         */
        public void setItems(ArrayList items) {
            this.items.clear();
            this.items.addAll(items);
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null outside 0..size-1, and getView then leaves a recycled row showing its
            // old text.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift when a row above is removed.
            return position;
        }

        class NoteViewHolder {
            TextView contentView;
            ImageButton copyButton;
            ImageButton deleteButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoteViewHolder viewHolder;
            // Standard holder pattern: child views are looked up once per inflated row and cached
            // in the view's tag. Later, recycled rows reuse them.
            if (convertView == null) {
                viewHolder = new NoteViewHolder();
                // The row is inflated with a null parent, so layout parameters come from the
                // ListView when the row is attached.
                convertView = inflater.inflate(org.dalvero.zipperplus7.R.layout.todo_all_note_list_item, null);

                viewHolder.contentView = (TextView) convertView.findViewById(org.dalvero.zipperplus7.R.id.noteContentTv);
                viewHolder.copyButton = (ImageButton) convertView.findViewById(org.dalvero.zipperplus7.R.id.copyBtn);
                viewHolder.deleteButton = (ImageButton) convertView.findViewById(org.dalvero.zipperplus7.R.id.deleteBtn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (NoteViewHolder) convertView.getTag();
            }

            final TextItem item = (TextItem) getItem(position);
            if (item != null) {
                // The tags are set again on every bind, so a recycled row's buttons always point
                // at the note now shown, not at the one it was first built for.
                viewHolder.copyButton.setTag(item);
                viewHolder.copyButton.setOnClickListener(this);

                viewHolder.deleteButton.setTag(item);
                viewHolder.deleteButton.setOnClickListener(this);

                viewHolder.contentView.setText(item.text);

            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The same listener serves both buttons. The view id picks the action and the tag
            // supplies the note.
            int id = v.getId();

            if (id == org.dalvero.zipperplus7.R.id.copyBtn) {
                Object obj = v.getTag();
                if (obj != null && obj instanceof TextItem) {
                    final TextItem item = (TextItem) obj;
                    showCopyDialog(item);
                }
            } else if (id == org.dalvero.zipperplus7.R.id.deleteBtn) {
                Object obj = v.getTag();
                if (obj != null && obj instanceof TextItem) {
                    final TextItem item = (TextItem) obj;

                    confirmDelete(item);
                }
            }

        }

    }

    /**
     * Asks before deleting and shows the note's text under the question.
     */
    private void confirmDelete(final TextItem item) {
        DialogHelper.showConfirm(this, getString(org.dalvero.zipperplus7.R.string.confirm), getString(org.dalvero.zipperplus7.R.string.msg_delete_qustion) + "\n" + item.text, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                // Work starts only on a positive answer, and never once the activity is finishing.
                if (result != null && result == true) {
                    if (!isFinishing()) {
                        // The row leaves the list only after the database call. If that call
                        // throws, the error is only logged and the note stays listed.
                        try {
                            NoteDatabase noteDb = new NoteDatabase(getApplicationContext());
                            noteDb.delete(item);
                        } catch (Exception e) {
                            LogUtil.e(e);
                            return;
                        }
                        noteAdapter.removeItem(item);
                        // Widgets are redrawn after the delete so they no longer show the removed
                        // note.
                        refreshWidgets();
                        ToastUtil.show(ToDoWidgetConfigTab2.this, "Deleted", 0);
                    }
                }

            }
        });
    }

    private void showSaveDialog() {
        // Nothing is offered when there are no notes to export.
        if (noteAdapter != null && noteAdapter.getCount() > 0) {
            if (saveDir == null || !saveDir.exists()) {
                // The default folder is Temp under the external storage root. It is created on
                // first use, or again if it has since been deleted.
                saveDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
            }

            // The default name holds a two-digit month and day joined by an underscore. Every
            // export on the same day proposes the same file, so a second one reaches the overwrite
            // confirmation below.
            SimpleDateFormat sdf = new SimpleDateFormat("MM_dd");
            String fileName = "ZipperTodo_" + sdf.format(new Date()) + ".txt";
            File defaultFile = new File(saveDir, fileName);

            // The callback gets the chosen paths. Only an answer with exactly one path is acted
            // on.
            HexFileSaveDialog.show(this, getString(org.dalvero.zipperplus7.R.string.save_batch_file), defaultFile.getAbsolutePath(), 14, getString(R.string.save), true, new ResultCallback<String[]>() {
                @Override
                public void run(String[] files) {
                    if (files != null && files.length == 1) {
                        try {
                            final File selectedFile = new File(files[0]);
                            // The chosen file's folder is remembered only when it exists as a
                            // directory.
                            if (selectedFile.getParentFile() != null && selectedFile.getParentFile().isDirectory()) {
                                saveDir = selectedFile.getParentFile();
                            }

                            // An existing file is overwritten only after a second confirmation. A
                            // null or negative answer drops the export.
                            if (selectedFile.exists()) {
                                DialogHelper.showConfirm(ToDoWidgetConfigTab2.this, getString(org.dalvero.zipperplus7.R.string.confirm), getString(org.dalvero.zipperplus7.R.string.recyclebin_move_type_when_exist), new ResultCallback<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        if (result != null && result == true) {
                                            if (!isFinishing()) {
                                                startExport(selectedFile);
                                            }
                                        }
                                    }
                                });
                            } else {
                                startExport(selectedFile);
                            }
                        } catch (Exception e) {
                            // Any failure while handling the chosen path is logged, and no export
                            // starts.
                            LogUtil.e(e);
                        }

                    }

                }
            });
        }
    }

    /**
     * withRef chooses ClipboardUtil.copyWithRef over copyPlain. In this class, the only caller
     * always passes true.
     */
    private void copyText(String s, boolean withRef) {
        if (withRef) {
            ClipboardUtil.copyWithRef(s, this);
        } else {
            ClipboardUtil.copyText(s, this);
        }
    }

    private void showCopyDialog(final TextItem item) {
        // The dialog shows the full note as its message. Its cancel action is an empty runnable,
        // which simply closes it.
        DialogHelper.showTwoButtonDialog(this, getString(R.string.copy), item.text, getString(R.string.copy),
                new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            copyText(item.text, true);
                        }
                    }
                }, getString(org.dalvero.zipperplus7.R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start-edge drawer, and only leaves the screen when no drawer
        // is open.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The floating button starts an export, not a new note.
            case org.dalvero.zipperplus7.R.id.fab:
                showSaveDialog();
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle's indicator in step after rotation or other configuration
        // changes.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(org.dalvero.zipperplus7.R.layout.todo_tabs2);

        pager = (ViewPager) findViewById(org.dalvero.zipperplus7.R.id.viewpager);
        tabs = (SlidingTabLayout) findViewById(org.dalvero.zipperplus7.R.id.tabs);

        drawerLayout = (DrawerLayout) findViewById(org.dalvero.zipperplus7.R.id.drawer_layout);

        noteListView = (ListView) findViewById(org.dalvero.zipperplus7.R.id.noteLv);
        loadingProgress = (ProgressBar) findViewById(org.dalvero.zipperplus7.R.id.loadingPb);
        emptyText = (TextView) findViewById(org.dalvero.zipperplus7.R.id.emptyTv);

        addButton = (FloatingActionButton) findViewById(org.dalvero.zipperplus7.R.id.fab);
        addButton.setOnClickListener(this);

        // The adapter begins empty. Rows appear only once the delayed load below finishes.
        noteAdapter = new NoteAdapter(this);
        noteListView.setAdapter(noteAdapter);

        tabs.setDistributeEvenly(true);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        // The toggle must exist before onPostCreate, onConfigurationChanged and
        // onOptionsItemSelected run, since all three call it without a null check.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, org.dalvero.zipperplus7.R.string.drawer_open,
                org.dalvero.zipperplus7.R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // These enable the home button that the drawer toggle turns into its open and close
        // control.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Attaching the pager and starting the load is deferred by 100 ms. The finishing check
        // drops this work if the screen closes within that delay.
        tabs.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                PagerAdapter2 adapter = new PagerAdapter2(getSupportFragmentManager());
                pager.setAdapter(adapter);
                tabs.setViewPager(pager);

                loadTask = new LoadNotesTask();
                loadTask.startTask(new Void[]{null});
            }
        }, 100);

    }

    class PagerAdapter2 extends FragmentPagerAdapter {
        /**
         * Titles are read when the adapter is built. Their count fixes the number of pages, two
         * here, which matches the cases in getItem.
         */
        private String[] titles = {getString(org.dalvero.zipperplus7.R.string.todo_preference), getString(org.dalvero.zipperplus7.R.string.todo_size)};

        public PagerAdapter2(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the preference page and position 1 the size page. Any other position
            // returns null.
            switch (position) {
                case 0:
                    return PreferenceFrag.newInstance(0);
                case 1:
                    return ToDoSizesConfigFragment.newInstance(1);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes titles directly, so a position outside 0..1 throws.
            return titles[position];
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the load keeps its callback from updating views of a destroyed activity. The
        // field is null when the screen closes within the 100 ms delay in onCreate.
        if (loadTask != null) {
            loadTask.stopTask();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button press first, and only other items reach the
        // default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's indicator in line with the drawer's restored open or closed state.
        drawerToggle.syncState();
    }

    private void refreshWidgets() {
        // A failure for any one widget class is logged and skips the classes after it in this
        // list.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            refreshWidgetsOfClass(appWidgetManager, ToDoWidget2x2.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget2x4.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget2x3.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget2x1.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget1x1.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget1x2.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget1x3.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget1x4.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget3x1.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget3x2.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget3x3.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget3x4.class);

            refreshWidgetsOfClass(appWidgetManager, ToDoWidget4x1.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget4x2.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget4x3.class);
            refreshWidgetsOfClass(appWidgetManager, ToDoWidget4x4.class);
        } catch (Exception e) {
            LogUtil.e(e);
        }

    }

    // Redraws every placed widget of the given provider class.
    private void refreshWidgetsOfClass(AppWidgetManager appWidgetManager, Class<?> cls) {
        int[] ids = null;
        ComponentName thiswidget = new ComponentName(getApplicationContext(), cls);
        // Returns the ids of every placed instance of that provider class. With none placed, the
        // loop below does nothing.
        ids = appWidgetManager.getAppWidgetIds(thiswidget);
        for (int id : ids) {
            ToDoWidget2x2.updateWidget(getApplicationContext(),
                    appWidgetManager, id, ToDoWidget2x2.UpdateMode.NONE);
        }
    }

}
