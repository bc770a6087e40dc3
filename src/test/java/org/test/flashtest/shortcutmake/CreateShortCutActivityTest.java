/*
 * Robolectric tests for the shortcut maker's first screen, CreateShortCutActivity. Before each
 * test, setUp registers three fake packages with the shadow package manager and then builds the
 * activity. Two packages have a MAIN/LAUNCHER activity each; the third has no launcher and two
 * activities, only one of them exported. The lists fill in over several looper turns, so every
 * test first polls with waitFor. The first page (appListview) is checked for launcher apps and
 * search marking. The second page (activityListview) is checked for per-package groups of exported
 * activities. A row click should start CreateShortCutEditActivity, and each test reads the extras
 * on the intent it recorded.
 */
package org.test.flashtest.shortcutmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import appitems.AppGroupItem;
import appmodel.AppItem;

/** Jobs 11 and 12: the shortcut maker's two pages, started as the start page starts it (tool 33). */
@RunWith(RobolectricTestRunner.class)
public class CreateShortCutActivityTest {
    /**
     * The shared Robolectric application; install fills its package manager, and the activity and
     * the expected title string come from the same context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 3000 rounds. Each round runs the main looper's pending tasks, then sleeps 20 ms
     * so other threads can post results. That is about 60 s in all before the test fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Re-evaluates the condition once more, so a condition that became true in the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Installs an app with the given activities (class name, exported); a launcher one gets MAIN/LAUNCHER. */
    private void install(String pkg, String label, String launcher, String[] classes, boolean[] exported) throws Exception {
        // The shadow package manager lets packages and activities be registered without any APK.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        for (int i = 0; i < classes.length; i++) {
            // Each activity is labelled with the app label plus its index, so Helper's second
            // class is "Helper 1". Each shares the package's ApplicationInfo and gets its exported
            // flag from the matching array slot.
            ActivityInfo a = pm.addActivityIfNotPresent(new ComponentName(pkg, classes[i]));
            a.nonLocalizedLabel = label + " " + i;
            a.exported = exported[i];
            a.applicationInfo = info.applicationInfo;
        }
        // A blank 8x8 bitmap gives every package an icon drawable. The first test later checks
        // that the icon file handed to the editor is non-empty.
        pm.setApplicationIcon(pkg, new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // A MAIN/LAUNCHER filter is added only when a launcher class is given. Helper passes null,
        // which is why the first page must leave it out.
        if (launcher != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(new ComponentName(pkg, launcher), filter);
        }
    }

    /**
     * The activity under test, rebuilt by setUp before each test.
     */
    private CreateShortCutActivity host;

    @Before
    public void setUp() throws Exception {
        install("com.example.camera", "Camera", "com.example.camera.Main", new String[]{"com.example.camera.Main"}, new boolean[]{true});
        install("com.example.webcam", "WebCam", "com.example.webcam.Start", new String[]{"com.example.webcam.Start"}, new boolean[]{true});
        // Helper has Hidden (not exported) and Open (exported) and no launcher activity, so only
        // the second page lists it.
        install("com.example.service", "Helper", null, new String[]{"com.example.service.Hidden", "com.example.service.Open"}, new boolean[]{false, true});
        // setup() runs the create, start and resume steps, so the views exist before any
        // findViewById.
        host = Robolectric.buildActivity(CreateShortCutActivity.class, new Intent(context, CreateShortCutActivity.class)).setup().get();
    }

    @Test
    public void launcherAppsAreListedSearchedAndOpenTheEditor() throws Exception {
        ListView list = host.findViewById(R.id.appListview);
        // At least two rows are expected, one for each launcher app.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list collects package names, not display labels.
            labels.add(((AppItem) list.getAdapter().getItem(i)).getPackageName());
        }
        assertTrue(labels.toString(), labels.contains("com.example.camera") && labels.contains("com.example.webcam"));
        assertFalse(labels.toString(), labels.contains("com.example.service"));
        assertEquals(context.getString(R.string.create_cut_appname), host.getTitle().toString());

        // the search item opens the bar; a typed word marks the matching rows
        shadowOf(host).clickMenuItem(R.id.menu_search);
        EditText search = host.findViewById(R.id.edtSearchWord);
        // The word is typed in upper case, while neither "WebCam" nor the package name contains
        // "WEBC", so a marked WebCam row shows that matching ignores case.
        search.setText("WEBC");
        int webcam = labels.indexOf("com.example.webcam");
        // getView with a null convertView builds a fresh row. Its background must be a
        // ColorDrawable in AppListAdapter.MATCH_COLOR.
        waitFor(() -> list.getAdapter().getView(webcam, null, list).getBackground() != null
                && ((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(webcam, null, list).getBackground()).getColor() == AppListAdapter.MATCH_COLOR);
        // A row that doesn't match keeps colour 0, which is fully transparent.
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(labels.indexOf("com.example.camera"), null, list).getBackground()).getColor());

        // Clicks by position only. The view argument is null and the id is 0.
        list.performItemClick(null, webcam, 0);
        // getNextStartedActivity takes the recorded intent off the shadow's queue, so a second
        // call would not return it again.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CreateShortCutEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.webcam", started.getStringExtra("extra_package_name"));
        assertEquals("com.example.webcam.Start", started.getStringExtra("extra_class_path"));
        // The image path extra must name a file with content, meaning the app's icon was written
        // out before the editor starts.
        assertTrue(new java.io.File(started.getStringExtra("extra_image_file_path")).length() > 0);
    }

    /** Stepping to the next match and clearing the word before the list's delayed jump leaves the list unmarked. */
    @Test
    public void clearingTheWordRightAfterAStepToTheNextMatch() throws Exception {
        ListView list = host.findViewById(R.id.appListview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // Stays -1 if no row has the WebCam package.
        int webcam = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("com.example.webcam".equals(((AppItem) list.getAdapter().getItem(i)).getPackageName())) {
                webcam = i;
            }
        }
        // A final copy is needed because the lambda below captures it.
        final int row = webcam;
        shadowOf(host).clickMenuItem(R.id.menu_search);
        EditText search = host.findViewById(R.id.edtSearchWord);
        search.setText("WEBC");
        waitFor(() -> list.getAdapter().getView(row, null, list).getBackground() != null
                && ((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor() == AppListAdapter.MATCH_COLOR);
        // Lets the marking settle before stepping, so the forward click starts from a marked
        // state.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        host.findViewById(R.id.btnForward).performClick();
        // The word is cleared right after the forward step, while the list's delayed jump to the
        // match is still pending.
        search.setText("");
        // Advancing the looper clock by 200 ms lets the delayed jump run. The row must still end
        // up with colour 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor());
    }

    @Test
    public void installedAppsGroupTheirExportedActivities() throws Exception {
        // Page 1 of the view pager is the activity list.
        host.getViewPager().setCurrentItem(1);
        ExpandableListView list = host.findViewById(R.id.activityListview);
        // Three groups are expected, one per installed package, including the one without a
        // launcher.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() >= 3);
        int group = -1;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if ("com.example.service".equals(((AppGroupItem) list.getExpandableListAdapter().getGroup(g)).getPackageName())) {
                group = g;
            }
        }
        assertTrue(group >= 0);
        // Clicking the group's flat position expands it.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        final int g = group;
        waitFor(() -> list.isGroupExpanded(g) && list.getExpandableListAdapter().getChildrenCount(g) > 0);
        // Exactly one child is listed: the exported Open activity, with Hidden left out.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(group));

        // Child 0 is Open, so the editor must receive its package and class.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CreateShortCutEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.service", started.getStringExtra("extra_package_name"));
        assertEquals("com.example.service.Open", started.getStringExtra("extra_class_path"));
    }
}
