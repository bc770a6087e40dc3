/*
 * Robolectric tests that open the map tools' main activity and drive its fragments from end to
 * end. They cover downloaded zip and 7z map archives listed with the level names read from their
 * level.dat, and installing one into the worlds folder with a rename on a name clash. They also
 * cover listing, deleting and zipping installed worlds, the menu's cache and launch items, and
 * posting on the talk board served by a local GameTalkBoard. setUp marks storage as mounted,
 * clears the static database handle, stores the preferences the screens read, and empties the
 * download and worlds folders so each test sees only the files it makes. world, zippedWorld and
 * sevenZipWorld build those files; fragment, rows and group read the screens; answer clicks the
 * latest dialog; and waitFor polls while advancing the main looper's clock.
 */
package org.test.flashtest.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.dalvero.zipperplus7.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.minecraft.db.CraftDao;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import app.minecraft.maps.GameTalkFragment;
import app.minecraft.maps.MapFileFragment;
import app.minecraft.maps.MapFileFragment2;
import board.GameTalkBoard;
import model.MapEntry;
import prefs.PrefUtil;
import settings.AppSettings;
import storage.AppPaths;

/** The map tools' jobs through MineCraftUtilMainActivity, started as the start page's tool 39 starts it. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsJobsTest {
    private Context context;
    private File download;
    private File worlds;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Storage reads as mounted before any folder under it is made or listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the static handle an earlier test may have left; the tests read it only after
        // start() has run.
        ImageViewerApp.craftDbControl = null;
        PrefUtil.putBoolean(context, "pref_min_checked_intro_msg", true);
        download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        FileUtils.deleteDirectory(download);
        // Emptied and recreated so no archive from an earlier test is listed.
        download.mkdirs();
        PrefUtil.putBoolean(context, "pref_mine_use_download_folder", false);
        // The map list is pointed at this download folder through the folder list, with the plain
        // download-folder option turned off.
        PrefUtil.putString(context, "pref_mine_download_folders", download.getAbsolutePath());
        worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
        FileUtils.deleteDirectory(worlds);
        // Installed worlds go here; the folder is emptied for the same reason.
        worlds.mkdirs();
    }

    @After
    public void tearDown() {
        // showGameTalk lives on a shared singleton, so the talk test's true is put back to false
        // for the tests that run after it.
        AppSettings.getInstance().showGameTalk = false;
    }

    /** A world folder: its level.dat, and an incompressible file so that its archive passes 10 KB. */
    private static File world(File parent, String name, String levelName) throws Exception {
        File dir = new File(parent, name);
        new File(dir, "db").mkdirs();
        MapToolsTest.Nbt nbt = new MapToolsTest.Nbt().tag(10, "").tag(8, "LevelName").str(levelName).tag(3, "GameType").le(1, 4);
        nbt.out.write(0);
        // This level.dat carries LevelName, which the list shows as "LevelName: ...".
        nbt.save(new File(dir, "level.dat"));
        byte[] pad = new byte[12 * 1024];
        // 12 × 1024 = 12288 random bytes don't compress, which keeps the archive past 10 KB;
        // seeding with the name's hash gives the same bytes on every run.
        new Random(name.hashCode()).nextBytes(pad);
        Files.write(new File(dir, "db/000001.ldb").toPath(), pad);
        return dir;
    }

    private File zippedWorld() throws Exception {
        File zip = new File(download, "ZipWorld.zip");
        try (ZipFile zf = new ZipFile(zip)) {
            // zip4j stores the folder under its own name, so the entries start with ZipWorld/.
            zf.addFolder(world(context.getCacheDir(), "ZipWorld", "Zip World"));
        }
        return zip;
    }

    private File sevenZipWorld() throws Exception {
        File src = world(context.getCacheDir(), "SevenWorld", "Seven World");
        File archive = new File(download, "SevenWorld.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            for (String name : new String[]{"level.dat", "db/000001.ldb"}) {
                File f = new File(src, name);
                // Entry names carry the SevenWorld/ prefix, so this archive holds one top folder
                // as the zip does; only the two files are stored, with no folder entries.
                out.putArchiveEntry(out.createArchiveEntry(f, "SevenWorld/" + name));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeArchiveEntry();
            }
        }
        return archive;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // idleFor moves the main looper's clock 20 ms each round, so delayed messages fall due
            // as well as queued ones, and the sleep lets worker threads go on. The limit is 60
            // seconds of wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    private MineCraftUtilMainActivity start() {
        return Robolectric.buildActivity(MineCraftUtilMainActivity.class, new Intent(context, MineCraftUtilMainActivity.class)).setup().get();
    }

    private static <T extends Fragment> T fragment(MineCraftUtilMainActivity activity, Class<T> type) throws Exception {
        // Waits until a fragment of the type is attached and has a view, so its views can be
        // looked up.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Reached only if the fragment went away between the wait and the loop.
        return null;
    }

    private static ExpandableListView mapList(Fragment f) {
        return f.getView().findViewById(R.id.mapFileList);
    }

    /** The map rows shown: name, then its info lines. */
    private static List<String> rows(ExpandableListView list) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            MapEntry e = (MapEntry) a.getGroup(g);
            // Header groups are skipped, so rows lists maps only.
            if (e.isHeader()) {
                continue;
            }
            StringBuilder row = new StringBuilder(e.getFile().getName());
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                // A row reads like "ZipWorld.zip | LevelName: Zip World | ...": the file name,
                // then each child line joined by " | ".
                row.append(" | ").append(a.getChild(g, c));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static int group(ExpandableListView list, String fileName) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            MapEntry e = (MapEntry) a.getGroup(g);
            if (!e.isHeader() && e.getFile().getName().equals(fileName)) {
                return g;
            }
        }
        // Returns -1 when the file isn't listed; the tests wait for a non-negative index before
        // using it.
        return -1;
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown last; the test fails here if none was shown.
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        // Runs what the click posted, such as the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedMapsAreListedWithTheirLevelNames() throws Exception {
        zippedWorld();
        sevenZipWorld();
        MapFileFragment maps = fragment(start(), MapFileFragment.class);
        ExpandableListView list = mapList(maps);
        waitFor(() -> rows(list).size() == 2);
        List<String> rows = rows(list);
        // The SevenWorld archive is expected first, so the rows must be in file-name order.
        assertTrue(rows.get(0), rows.get(0).startsWith("SevenWorld.7z") && rows.get(0).contains("LevelName: Seven World"));
        assertTrue(rows.get(1), rows.get(1).startsWith("ZipWorld.zip") && rows.get(1).contains("LevelName: Zip World"));
        // both verdicts are cached
        assertEquals(2, new CraftDao(ImageViewerApp.craftDbControl).GetTotalCount());

        // search by name: the matching row is highlighted, the other is not
        maps.showSearch();
        ((EditText) maps.getView().findViewById(R.id.edtSearchWord)).setText("seven");
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // The highlight shows as a background on the row view the adapter builds. The search takes
        // effect later, so the check has to wait.
        waitFor(() -> a.getGroupView(group(list, "SevenWorld.7z"), false, null, list).getBackground() != null);
        assertEquals(null, a.getGroupView(group(list, "ZipWorld.zip"), false, null, list).getBackground());
    }

    @Test
    public void applyInstallsTheMapAndAsksWhenTheNameIsTaken() throws Exception {
        zippedWorld();
        MineCraftUtilMainActivity activity = start();
        ExpandableListView list = mapList(fragment(activity, MapFileFragment.class));
        waitFor(() -> group(list, "ZipWorld.zip") >= 0);

        int g = group(list, "ZipWorld.zip");
        // getGroupView builds a fresh row view whose apply button carries the row's click handler.
        list.getExpandableListAdapter().getGroupView(g, false, null, list).findViewById(R.id.applyBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.minecraft_succeed_install_mapfile).equals(ShadowToast.getTextOfLatestToast()));
        // The archive's top folder, ZipWorld, becomes the world folder.
        assertTrue(new File(worlds, "ZipWorld/level.dat").isFile());
        assertTrue(new File(worlds, "ZipWorld/db/000001.ldb").isFile());

        // again: the name is taken, the user picks rename
        ShadowToast.reset();
        // The same row and the same archive again, while the world folder ZipWorld now exists.
        list.getExpandableListAdapter().getGroupView(g, false, null, list).findViewById(R.id.applyBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Waits for the clash dialog, recognised by its neutral button, which reads the rename
            // text.
            return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_NEUTRAL) != null
                    && activity.getString(R.string.copytype_for_exist_rename).equals(d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        });
        answer(DialogInterface.BUTTON_NEUTRAL);
        // Rename puts the copy in "ZipWorld (2)". Checking the full 12288-byte length shows that
        // the copy has finished, not just begun.
        waitFor(() -> new File(worlds, "ZipWorld (2)/level.dat").isFile() && new File(worlds, "ZipWorld (2)/db/000001.ldb").length() == 12 * 1024);
    }

    @Test
    public void installedWorldsAreListedDeletedAndZipped() throws Exception {
        File alpha = world(worlds, "Alpha", "Alpha World");
        File beta = world(worlds, "Beta", "Beta World");
        // Installed worlds are on the second map fragment.
        ExpandableListView list = mapList(fragment(start(), MapFileFragment2.class));
        waitFor(() -> rows(list).size() == 2);
        // Alpha is expected first, by folder name.
        assertTrue(rows(list).get(0).contains("LevelName: Alpha World"));
        assertTrue(rows(list).get(1).contains("LevelName: Beta World"));

        // delete Alpha with its row's button: confirm, then the delete dialog
        ExpandableListAdapter a = list.getExpandableListAdapter();
        a.getGroupView(group(list, "Alpha"), false, null, list).findViewById(R.id.deleteBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The second answer goes to the delete dialog that the confirmation opens.
        answer(DialogInterface.BUTTON_POSITIVE);
        // The folder must be gone from disk and the list reloaded to one row.
        waitFor(() -> !alpha.exists() && rows(list).size() == 1);
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("Beta") && rows(list).get(0).contains("LevelName: Beta World"));

        // zip Beta with the Send button among its child rows
        int g = group(list, "Beta");
        View send = null;
        // Scans the child rows for the first Send button that is visible; if none is, send stays
        // null and the click below throws.
        for (int c = 0; c < a.getChildrenCount(g) && send == null; c++) {
            View v = a.getChildView(g, c, false, null, list).findViewById(R.id.sendBtn);
            send = v.getVisibility() == View.VISIBLE ? v : null;
        }
        send.performClick();
        // Kept so the wait below can tell a newer dialog from this one.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        // once zipped, the send dialog asks
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != asked && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Beta's archive is expected in AppPaths.zipOutputDir, under the folder's name.
        File zip = new File(AppPaths.zipOutputDir, "Beta.zip");
        File out = new File(context.getCacheDir(), "unzipped");
        try (ZipFile zf = new ZipFile(zip)) {
            zf.extractAll(out.getAbsolutePath());
        }
        for (String name : new String[]{"level.dat", "db/000001.ldb"}) {
            // Each file must come back from the archive under Beta/ with the same bytes it had in
            // the world folder.
            assertTrue(name, Arrays.equals(Files.readAllBytes(new File(beta, name).toPath()), Files.readAllBytes(new File(out, "Beta/" + name).toPath())));
        }
    }

    @Test
    public void menuForgetsCachedVerdictsAndStartsTheGame() throws Exception {
        zippedWorld();
        MineCraftUtilMainActivity activity = start();
        ExpandableListView list = mapList(fragment(activity, MapFileFragment.class));
        // One archive gives one row and one cached verdict.
        waitFor(() -> rows(list).size() == 1);
        CraftDao dao = new CraftDao(ImageViewerApp.craftDbControl);
        assertEquals(1, dao.GetTotalCount());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_delete_search_result));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Checked with no wait, so the clear is expected to be done once answer() has run the
        // looper.
        assertEquals(0, dao.GetTotalCount());

        // the game is not installed here: the launch fails with a toast
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Cleared so that the toast read below comes from the launch.
        ShadowToast.reset();
        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_launch_minecraft));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostWrittenAppearsInTheBoardList() throws Exception {
        // A local board server, stopped in finally so it doesn't outlive the test.
        GameTalkBoard board = new GameTalkBoard();
        try {
            PrefUtil.putString(context, "pref_gametalk_list_url", board.url(GameTalkBoard.LIST_PATH));
            PrefUtil.putString(context, "pref_gametalk_write_url", board.url(GameTalkBoard.WRITE_PATH));
            PrefUtil.putBoolean(context, "pref_agreed_service_term_for_gametalk", true);
            // Turns the talk tab on; tearDown turns it off again.
            AppSettings.getInstance().showGameTalk = true;
            MineCraftUtilMainActivity activity = start();
            GameTalkFragment talk = fragment(activity, GameTalkFragment.class);
            ListView list = talk.getView().findViewById(R.id.talkListView);
            // The list is ready once it has an adapter and the progress layout is gone.
            waitFor(() -> list.getAdapter() != null && talk.getView().findViewById(R.id.progressStatusLayout).getVisibility() == View.GONE);

            talk.getView().findViewById(R.id.writeBtn).performClick();
            // The write screen is started for a result. Its intent is captured both to build that
            // screen and, later, to hand the result back.
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(MineCraftGameTalkWriteActivity.class.getName(), started.getComponent().getClassName());
            MineCraftGameTalkWriteActivity write = Robolectric.buildActivity(MineCraftGameTalkWriteActivity.class, started).setup().get();
            ((EditText) write.findViewById(R.id.writerEd)).setText("Steve");
            ((EditText) write.findViewById(R.id.titleEd)).setText("Sky island seed");
            ((EditText) write.findViewById(R.id.contentEd)).setText("Try seed 1234");
            write.findViewById(R.id.saveBtn).performClick();
            // Saving posts to the board and, on success, finishes the write screen.
            waitFor(write::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
            // The writer's name is stored for the next post.
            assertEquals("Steve", PrefUtil.getString(context, "pref_saved_writer_name"));

            // Delivering RESULT_OK to the main activity is expected to reload the list; the wait
            // looks for the new post in the first row, by title and writer.
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
            waitFor(() -> {
                ListAdapter a = list.getAdapter();
                if (a == null || a.getCount() == 0) {
                    return false;
                }
                View row = a.getView(0, null, list);
                return "Sky island seed".equals(((TextView) row.findViewById(R.id.titleTv)).getText().toString())
                        && ((TextView) row.findViewById(R.id.writerTv)).getText().toString().contains("Steve");
            });
        } finally {
            // Stops the server even when an assertion has failed.
            board.stop();
        }
    }

    @Test
    public void aPostTheBoardDoesNotTakeStaysOnTheWriteScreen() throws Exception {
        GameTalkBoard board = new GameTalkBoard();
        try {
            // the list page answers without SUCCESS, as a board that refuses the post does
            PrefUtil.putString(context, "pref_gametalk_write_url", board.url(GameTalkBoard.LIST_PATH));
            // Built with no intent.
            MineCraftGameTalkWriteActivity write = Robolectric.buildActivity(MineCraftGameTalkWriteActivity.class).setup().get();
            ((EditText) write.findViewById(R.id.writerEd)).setText("Steve");
            ((EditText) write.findViewById(R.id.titleEd)).setText("Sky island seed");
            ((EditText) write.findViewById(R.id.contentEd)).setText("Try seed 1234");
            // Cleared so that a toast can only come from this save.
            ShadowToast.reset();
            write.findViewById(R.id.saveBtn).performClick();
            // Waits for either outcome: the screen finishing or a toast appearing.
            waitFor(() -> write.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
            assertFalse(write.isFinishing());
            // The typed text stays in place for another try.
            assertEquals("Try seed 1234", ((EditText) write.findViewById(R.id.contentEd)).getText().toString());
        } finally {
            board.stop();
        }
    }
}
