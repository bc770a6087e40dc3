/*
 * Robolectric tests drive the start page through its launch, buttons, popups, drawer, shortcut
 * links and back key, and check which screen each one starts and with what extras. setUp mounts a
 * temporary folder with fixed block counts as external storage, grants all-files access and resets
 * the shared AppSettings fields that tests change. start() builds the activity while holding back
 * its background startup work, releases that work only after the main looper has advanced, then
 * polls until the pager has an adapter. Tests read the recorded starts one at a time through
 * nextStarted, and opens() builds and draws each started screen.
 */
package org.dalvero.zipperplus7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dalvero.myedit.MyEditActivity;
import vg.FavoriteRepository;
import he.DrawerDataLoader;
import settings.AppSettings;
import storage.AppPaths;
import tools.AccessoryEditActivity;
import tools.ruler.RulerMainActivity;

import org.test.flashtest.ScrollMain;
import org.test.flashtest.calc.CalcMain;

/**
 * The start page as the launcher starts it, with all-files access granted and a storage of 1000
 * blocks of which 250 are free.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {
    /**
     * Each test gets a new empty folder, which setUp mounts as external storage; the folder is
     * deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Root of the mounted storage; tests build expected paths such as the download folder and
     * favorite folders under it.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage = tmp.newFolder("storage");
        // The external storage directory, the listed external dirs and the public directory all
        // resolve to the same temporary folder, and the state reads mounted.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // 1000 total, 250 free and 250 available blocks leave 750 used, which is the 75% that the
        // bar assertions expect.
        ShadowStatFs.registerStats(storage, 1000, 250, 250);
        // The data directory is also 75% used: 300 of its 400 blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 400, 100, 100);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Tests set fields on this shared instance before starting, so setUp resets theme 2, start
        // mode 0, download folder choice -1 and the exit flag each time.
        AppSettings settings = AppSettings.getInstance();
        settings.themeType = 2;
        settings.startMode = 0;
        settings.downloadFolderChoice = -1;
        AppSettings.exitRequested.set(false);
    }

    /**
     * started as Android starts it; the startup work runs in the background and ends after the
     * window's first frame, as the storage work does on a device; the pager comes after it
     */
    private StartPageActivity start(Intent intent) throws InterruptedException {
        // Collects the AsyncTask runnables submitted while the activity is set up, so they do not
        // run yet.
        List<Runnable> startup = new ArrayList<>();
        // While the override is set, each AsyncTask run through the paused shadow hands its
        // runnable to the list.
        ShadowPausedAsyncTask.overrideExecutor(startup::add);
        // setup() runs create, start, resume and visible, so the window exists before any startup
        // work runs.
        ActivityController<StartPageActivity> controller = Robolectric.buildActivity(StartPageActivity.class,
                intent.setClass(app, StartPageActivity.class)).setup();
        // 100 ms of main-looper time lets first-frame work that was posted run before the held
        // tasks are released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Clears the override before the held work is released, so later tasks are not collected.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks now run on the real thread pool; their results post back to the main
        // looper, which waitMain then idles.
        startup.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        // Returns even if the adapter never appears within waitMain's limit;
        // startupWaitsForStorageAccessThenBuildsThePager relies on this to assert a null adapter.
        waitMain(() -> pager.getAdapter() != null);
        return controller.get();
    }

    private StartPageActivity startFromLauncher() throws InterruptedException {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** a user's tap: after the half second in which ClickUtil drops repeated taps */
    private static void tap(View view) {
        // Advances the paused main looper's clock by one second before the click, then runs
        // whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, sleeping 10 ms of real time and idling the main looper between
        // checks, so it waits about two seconds at most. On timeout it returns quietly and leaves
        // the failure to the caller's assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent nextStarted(StartPageActivity activity) {
        // Removes and returns the oldest activity start the shadow recorded, so each call gives
        // the next start and null once all have been read.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherStartsStartPageWithStorageBarsAndPager() throws Exception {
        // Resolving the launcher intent within the app's own package shows that the manifest makes
        // this activity the launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(StartPageActivity.class.getName(), info.activityInfo.name);

        StartPageActivity activity = startFromLauncher();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // 750 of 1000 blocks used
        String sdcardText = ((TextView) activity.findViewById(R.id.sdcard_tv)).getText().toString();
        // The message argument shows the whole label whenever either the prefix or the percent
        // suffix does not match.
        assertTrue(sdcardText, sdcardText.startsWith(activity.getString(R.string.startpage_sdcard)) && sdcardText.endsWith(" 75%"));
        assertEquals(75, ((android.widget.ProgressBar) activity.findViewById(R.id.sdcard_pb)).getProgress());
    }

    @Test
    public void startupWaitsForStorageAccessThenBuildsThePager() throws Exception {
        android.app.AppOpsManager appOps = app.getSystemService(android.app.AppOpsManager.class);
        // With the all-files app op set to ignored, startup stops before building the pager, as
        // the null adapter shows, even though setUp granted the permission.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        StartPageActivity activity = startFromLauncher();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertNull(pager.getAdapter());

        // the access screen is asked for after 1.5 s; the user grants access there and comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The settings intent started after the wait is passed back as the request in
        // receiveResult below.
        Intent settings = nextStarted(activity);
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Access is allowed before the result arrives, so when the activity handles the result it
        // builds the pager with two pages.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void storagePanelThemeShowsUsageAndOpensTheStorage() throws Exception {
        // Theme 3 lays out the storage panel whose usage label, bar and storage buttons are read
        // below.
        AppSettings.getInstance().themeType = 3;
        StartPageActivity activity = startFromLauncher();
        TextView usage = activity.findViewById(R.id.interanl_usage_tv);
        // The usage text grows past the bare label once the background size work has filled it in,
        // so the wait ends then.
        waitMain(() -> usage.getText().length() > activity.getString(R.string.internal_stroage).length());
        assertTrue(usage.getText().toString().startsWith(activity.getString(R.string.internal_stroage) + " ("));
        // Either registered stat gives 75% used: 750 of 1000 blocks, or 300 of 400.
        assertEquals(75, ((android.widget.ProgressBar) activity.findViewById(R.id.interanl_usage_pb)).getProgress());
        // no SD card, no USB drive
        assertEquals(View.GONE, activity.findViewById(R.id.sdcardStorageBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.usbStorageBtn).getVisibility());

        // Clicked directly rather than through tap(), so no looper time passes before the start is
        // read.
        activity.findViewById(R.id.primaryStorageBtn).performClick();
        assertEquals(storage.getAbsolutePath(), nextStarted(activity).getStringExtra("startpath"));
    }

    @Test
    public void firstRunTutorialLeadsToTheStorageListShowcaseWhichBackClosesFirst() throws Exception {
        StartPageActivity activity = startFromLauncher();
        // The first-run tutorial popup is already showing right after startup.
        android.widget.PopupWindow tutorial = shadowOf(app).getLatestPopupWindow();
        assertTrue(tutorial.isShowing());
        tutorial.getContentView().findViewById(R.id.tutorialOkBtn).performClick();
        // One second lets whatever the OK button posted appear before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The first back closes the showcase rather than the activity; only the second back
        // finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageRootAndDownloadsOpenInTheBrowser() throws Exception {
        // Only the path is built; the folder is not created, because the assertion compares paths
        // only.
        File download = new File(storage, Environment.DIRECTORY_DOWNLOADS);
        StartPageActivity activity = startFromLauncher();

        tap(activity.findViewById(R.id.sdcard_layout));
        Intent browser = nextStarted(activity);
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        assertEquals(storage.getAbsolutePath(), browser.getStringExtra("browserroot"));
        assertEquals(storage.getAbsolutePath(), browser.getStringExtra("startpath"));

        tap(activity.findViewById(R.id.download_tv));
        browser = nextStarted(activity);
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        assertEquals(download.getAbsolutePath(), browser.getStringExtra("startpath"));

        // The system entry roots the browser at the file-system root instead of the storage.
        tap(activity.findViewById(R.id.system_tv));
        assertEquals("/", nextStarted(activity).getStringExtra("browserroot"));
    }

    @Test
    public void blackThemeToolPopupOpensItsScreen() throws Exception {
        // Theme 1 builds the page without a drawer layout, so the tool item opens a popup list.
        AppSettings.getInstance().themeType = 1;
        // Saves tool ids 30 and 41, which everyDrawerToolOpensItsScreen maps to the calculator and
        // the ruler.
        DrawerDataLoader.saveIds(app, Arrays.asList(30, 41));
        StartPageActivity activity = startFromLauncher();
        assertNull(activity.findViewById(R.id.drawer_layout));

        tap(activity.findViewById(R.id.funItem_Layout));
        // Waits until the latest popup is the list one, not just any popup.
        waitMain(() -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().getContentView() instanceof ListView);
        ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // the two tools and the list editor
        assertEquals(3, rows.getAdapter().getCount());
        // Position 1 is the second saved id, 41, so the ruler starts.
        rows.performItemClick(null, 1, 0);
        assertEquals(RulerMainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void editedToolListReloadsTheDrawerWithTheNewToolMarked() throws Exception {
        // Only the ruler is saved and no id is marked new, so a new mark seen later can only come
        // from the edit.
        DrawerDataLoader.saveIds(app, Arrays.asList(41));
        DrawerDataLoader.clearNewIds(app);
        StartPageActivity activity = startFromLauncher();
        tap(activity.findViewById(R.id.drawerEditBtn));
        Intent edit = nextStarted(activity);
        assertEquals(AccessoryEditActivity.class.getName(), edit.getComponent().getClassName());

        // the editor: check the calculator as well, then OK
        AccessoryEditActivity editor = Robolectric.buildActivity(AccessoryEditActivity.class, edit).setup().get();
        ListView tools = editor.findViewById(R.id.toolListView);
        int calc = -1;
        // Finds the calculator row by its label; calc stays -1 when no row carries that label.
        for (int i = 0; i < tools.getCount(); i++) {
            if (activity.getString(R.string.tool_calculator).equals(tools.getItemAtPosition(i))) {
                calc = i;
            }
        }
        tools.performItemClick(null, calc, 0);
        editor.findViewById(R.id.okBtn).performClick();
        // OK must finish the editor with RESULT_OK before that result is handed to the start page.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The result is delivered with the original request intent, after which the drawer is
        // reloaded.
        shadowOf(activity).receiveResult(edit, android.app.Activity.RESULT_OK, null);
        // The reloaded adapter is set on the main thread, so the test idles until it exists.
        waitMain(() -> activity.drawerAdapter != null);
        // Two rows: the ruler, then the added calculator, id 30, flagged as checked.
        assertEquals(2, activity.drawerAdapter.getCount());
        org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem added =
                (org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem) activity.drawerAdapter.getItem(1);
        assertEquals(30, added.extra);
        assertTrue(added.checked);
        // Clicking the new row starts the calculator.
        activity.drawerListView.performItemClick(null, 1, 0);
        assertEquals(CalcMain.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void favoriteOpensItsFolder() throws Exception {
        File music = new File(storage, "Songs");
        music.mkdirs();
        // The folder exists and is saved under the name Songs before startup, so the popup lists
        // it.
        new FavoriteRepository(app).save("Songs", music.getAbsolutePath());
        StartPageActivity activity = startFromLauncher();

        tap(activity.findViewById(R.id.favoriate_tv));
        ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // photo, music, then the saved favorite and the edit row
        assertEquals(4, rows.getAdapter().getCount());
        // Opens the browser rooted at the storage and starting inside the favorite folder.
        rows.performItemClick(null, 2, 0);
        Intent browser = nextStarted(activity);
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        assertEquals(storage.getAbsolutePath(), browser.getStringExtra("browserroot"));
        assertEquals(music.getAbsolutePath(), browser.getStringExtra("startpath"));

        // a favorite whose folder is gone is reported by name
        music.delete();
        // tap() waits a second first, so this second tap on the same view is not dropped.
        tap(activity.findViewById(R.id.favoriate_tv));
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 0);
        assertNull(nextStarted(activity));
        assertEquals(activity.getString(R.string.msg_noexist_folder, "Songs"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutLinkOpensItsTool() throws Exception {
        // The number after ? in the shortcut link picks the tool; 16 starts MyEditActivity, the
        // same screen the drawer mapping pairs with 16.
        StartPageActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("zipper://app_shortcut?16")));
        assertEquals(MyEditActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // 41, the ruler in the drawer mapping, starts nothing when it comes from a shortcut link.
        StartPageActivity other = start(new Intent(Intent.ACTION_VIEW, Uri.parse("zipper://app_shortcut?41")));
        assertNull(nextStarted(other));
    }

    @Test
    public void clearCacheShortcutAsksThenDeletesTheCachedFiles() throws Exception {
        // the cache folders hold only this file (screens of earlier tests may have left theirs)
        for (File dir : new File[]{app.getCacheDir(), app.getExternalCacheDir(), new File(AppPaths.tempDir)}) {
            // Null or missing cache folders are skipped; cleanDirectory empties a folder but keeps
            // it.
            if (dir != null && dir.isDirectory()) {
                org.apache.commons.io.FileUtils.cleanDirectory(dir);
            }
        }
        // A single 100-byte file, so the reported total is formatted as 100 B.
        File cached = new File(app.getCacheDir(), "thumbs/1.dat");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[100]);
        StartPageActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("zipper://app_shortcut?19")));

        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until any toast has been shown, which marks the end of the deletion.
        waitMain(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(cached.exists());
        // The toast carries the size that was removed, and 100 bytes is formatted as "100 B".
        assertEquals(activity.getString(R.string.clear_cache_done, "100 B"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesTheAppAndEndsTheProcess() throws Exception {
        StartPageActivity activity = startFromLauncher();
        // Back on the start page finishes it, kills the app's own process and clears the app's
        // running flag for the start page.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(org.test.flashtest.ImageViewerApp.startPageRunning.get());
    }

    /** the screen that an entry started opens under Robolectric, as Android would open it */
    private static void opens(Intent started) throws Exception {
        // The class named in the intent is loaded by name and built with that intent, so the
        // screen gets the intent's extras.
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> screen = (Class<? extends android.app.Activity>) Class.forName(started.getComponent().getClassName());
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(screen, started).setup();
        // the first frame, which Android draws when the screen opens
        View decor = controller.get().getWindow().getDecorView();
        // The bitmap is at least 1 by 1, because a view not yet laid out reports size 0 and
        // createBitmap rejects a size of zero.
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        // Two seconds of looper time let the opened screen's delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // what that screen starts in turn (a first-run guide) is not the start page's
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
        }
    }

    /**
     * Clicks one of the latest AlertDialog's buttons, given as a DialogInterface BUTTON_ constant,
     * then runs whatever the click posted.
     */
    private static void answer(int button) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyDrawerToolOpensItsScreen() throws Exception {
        // Maps each drawer tool id to the screen it must start; ids 14, 19 and 27 have no entry
        // because the loop below expects no start from them.
        java.util.Map<Integer, Class<?>> screens = new java.util.HashMap<>();
        Object[][] expected = {{11, org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity.class},
                {12, dranoto.activity.GifChooserActivity.class}, {15, org.test.flashtest.resizeimg.ImagePreViewActivity.class},
                {16, MyEditActivity.class}, {17, org.test.flashtest.viewer.comic.ComicViewerFastActivity.class},
                {20, org.test.flashtest.viewer.text.LongText.ActText.class}, {21, com.transport.TransportMainActivity.class},
                {22, fc.app.FolderCompareWrapperAct.class}, {23, org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity.class},
                {24, org.test.flashtest.fingerpainter.FingerPaintListActivity.class}, {25, org.test.flashtest.widgetmemo.MemoWidgetMainAct.class},
                {26, org.test.flashtest.browser.smb.SmbSelectAccountAct.class}, {28, org.dalvero.appperm.AppPermActivity.class},
                {29, org.test.flashtest.todo.activities.ToDoWidgetConfigTab2.class}, {30, CalcMain.class},
                {31, org.test.flashtest.stopwatch.UltimateStopwatchActivity.class}, {32, org.test.flashtest.datecalculator.DateCalcMainActivity.class},
                {33, org.test.flashtest.shortcutmake.CreateShortCutActivity.class}, {34, org.test.flashtest.compass.CompassActivity.class},
                {35, org.test.flashtest.level.LevelActivity.class}, {36, org.test.flashtest.unitconverter.ConverterMainActivity.class},
                {37, org.test.flashtest.netscan.NetScanActivity.class}, {38, org.test.flashtest.sdcardcleaner.SDCardOptimizerAct.class},
                {39, org.test.flashtest.minecraft.MineCraftUtilMainActivity.class}, {40, tools.protractor.ProtactorActivity.class},
                {41, RulerMainActivity.class}, {42, org.test.flashtest.convertimgformat.ConvertImgFormatActivity.class}};
        for (Object[] e : expected) {
            screens.put((Integer) e[0], (Class<?>) e[1]);
        }
        StartPageActivity activity = startFromLauncher();
        // Tapping the tool item opens the drawer; the loop below steps it 60 times by 20 ms, 1.2 s
        // in all, calling computeScroll so the slide settles.
        tap(activity.findViewById(R.id.funItem_Layout));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        waitMain(() -> activity.drawerAdapter != null);
        ListView list = activity.drawerListView;
        // The drawer lists one row for every entry in FEATURES.
        assertEquals(startpage.DrawerItemBuilder.FEATURES.length, activity.drawerAdapter.getCount());
        for (int i = 0; i < activity.drawerAdapter.getCount(); i++) {
            // extra holds the tool id that picks the expected screen.
            int id = ((org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem) activity.drawerAdapter.getItem(i)).extra;
            // As in tap(), a second passes before each click so that repeated clicks are not
            // dropped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            list.performItemClick(null, i, 0);
            shadowOf(Looper.getMainLooper()).idle();
            if (id == 14 || id == 27 || id == 19) {
                // another app of the maker that is not installed offers its store page; clearing the cache asks first
                answer(android.content.DialogInterface.BUTTON_NEGATIVE);
                // Cancelling the dialog leaves no start recorded.
                assertNull("tool " + id, nextStarted(activity));
                continue;
            }
            if (id == 21) {
                // the transport notice, until its box is ticked
                answer(android.content.DialogInterface.BUTTON_POSITIVE);
            }
            // Each remaining tool must start exactly its mapped screen, and that screen must open.
            Intent started = nextStarted(activity);
            assertNotNull("tool " + id, started);
            assertEquals("tool " + id, screens.get(id).getName(), started.getComponent().getClassName());
            opens(started);
        }
    }

    @Test
    public void pageButtonsPopupsAndMenuOpenTheirScreens() throws Exception {
        StartPageActivity activity = startFromLauncher();
        Object[][] buttons = {{R.id.app_layout, org.sellatec.app.ApplicationManager.class},
                {R.id.systeminfo_tv, org.test.flashtest.systeminfo.SystemInfoAct.class},
                {R.id.httpserver_tv, org.jalvovia.ui.HttpServerActivity.class},
                {R.id.processmgr_tv, org.sellatec.app.ProcessManager.class},
                {R.id.sdcarduse_tv, org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity.class},
                {R.id.defaultapp_tv, org.sellatec.appmgr.DefaultAppTabActivity.class},
                {R.id.recyclebin_tv, trashcan.activities.RecycleBinActivity.class},
                {R.id.system_tv, ScrollMain.class}};
        // Each button is tapped in turn, and the screen it starts is opened before the next tap.
        for (Object[] b : buttons) {
            tap(activity.findViewById((Integer) b[0]));
            Intent started = nextStarted(activity);
            assertNotNull(((Class<?>) b[1]).getName(), started);
            assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
            opens(started);
        }

        // the FTP popup: client and server
        Class<?>[] ftp = {org.nornevio.FtpSelectServerActivity.class, org.ftp.FTPServerControlActivity.class};
        for (int row = 0; row < 2; row++) {
            tap(activity.findViewById(R.id.ftpserver_tv));
            android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            // The popup content is either the list itself or a group whose first child is the
            // list.
            ListView rows = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                    : (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
            // Row 0 starts the client and row 1 the server, matching the order of the ftp array.
            rows.performItemClick(null, row, 0);
            Intent started = nextStarted(activity);
            assertEquals(ftp[row].getName(), started.getComponent().getClassName());
            opens(started);
        }

        // the root explorer: its notice, then the root check, then the browser
        tap(activity.findViewById(R.id.rootexplorer_tv));
        // Accepts the notice; the root check follows.
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent root = null;
        // Polls up to 3000 times at 20 ms, about a minute, until the browser start is recorded.
        for (int i = 0; i < 3000 && root == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            root = nextStarted(activity);
        }
        assertEquals(org.test.flashtest.browser.root.RootFileActGroup.class.getName(), root.getComponent().getClassName());
        opens(root);

        // the hidden zone asks for a PIN first
        tap(activity.findViewById(R.id.hiddenzone_tv));
        // Accepting the dialog leads to setting up a PIN.
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent pin = nextStarted(activity);
        assertEquals(pelmelix.activities.SetupPasswordActivity.class.getName(), pin.getComponent().getClassName());
        opens(pin);

        // the options menu: search, settings
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        Intent search = nextStarted(activity);
        assertEquals(org.test.flashtest.mediafiles.MediaFileListActivity.class.getName(), search.getComponent().getClassName());
        // The search item opens the media list straight at its search page through the
        // go_search_page extra.
        assertTrue(search.getBooleanExtra("go_search_page", false));
        opens(search);
        shadowOf(activity).clickMenuItem(R.id.preference);
        Intent settings = nextStarted(activity);
        assertEquals(org.test.flashtest.pref.AllPreferences.class.getName(), settings.getComponent().getClassName());
        opens(settings);
    }

    @Test
    public void storagePanelButtonsOpenTheirScreens() throws Exception {
        AppSettings.getInstance().themeType = 3;
        StartPageActivity activity = startFromLauncher();
        // media[i] and categories[i] pair by index; each button must start the media list with
        // media_type set to the ordinal of its category.
        int[] media = {R.id.photoBtn, R.id.musicBtn, R.id.movieBtn, R.id.documentBtn};
        String[] categories = {"Photo", "Music", "Video", "Document"};
        for (int i = 0; i < media.length; i++) {
            tap(activity.findViewById(media[i]));
            Intent started = nextStarted(activity);
            assertEquals(org.test.flashtest.mediafiles.MediaFileListActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(org.test.flashtest.mediafiles.MediaType.MediaCategory.valueOf(categories[i]).ordinal(), started.getIntExtra("media_type", -1));
            opens(started);
        }
        // The remaining panel buttons, each paired with the screen it starts.
        Object[][] buttons = {{R.id.appBtn, org.sellatec.app.ApplicationManager.class}, {R.id.systemBtn, ScrollMain.class},
                {R.id.ftpClientBtn, org.nornevio.FtpSelectServerActivity.class}, {R.id.ftpServerBtn, org.ftp.FTPServerControlActivity.class},
                {R.id.httpServerBtn, org.jalvovia.ui.HttpServerActivity.class},
                {R.id.sdcardStatusBtn, org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity.class},
                {R.id.systemInfoBtn, org.test.flashtest.systeminfo.SystemInfoAct.class},
                {R.id.trashCanBtn, trashcan.activities.RecycleBinActivity.class},
                {R.id.launcherBtn, org.sellatec.appmgr.DefaultAppTabActivity.class}};
        for (Object[] b : buttons) {
            tap(activity.findViewById((Integer) b[0]));
            Intent started = nextStarted(activity);
            assertNotNull(((Class<?>) b[1]).getName(), started);
            assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
            opens(started);
        }
    }

}
