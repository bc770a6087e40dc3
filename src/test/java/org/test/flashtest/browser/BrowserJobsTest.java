/*
 * Drives the file browser through Robolectric as a user would. Each test writes files under a
 * JUnit temporary folder and opens the browser on a folder through BrowserHostTest.browse. It
 * reaches a job through longPress, choose, bar, menu or the copy bar's buttons, answers the dialog
 * with pick, ok or BrowserHostTest.answer, then checks the files on disk or what the list shows.
 * Most helpers act on the dialog Robolectric recorded last, so each must run right after the step
 * that opens that dialog. Background jobs post their end to the main looper, so results are
 * awaited with waitFor, which advances the looper and real time until the condition holds or sixty
 * seconds pass.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.BrowserHostTest.answer;
import static org.test.flashtest.browser.BrowserHostTest.browse;
import static org.test.flashtest.browser.BrowserHostTest.shown;
import static org.test.flashtest.browser.BrowserHostTest.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import net.lingala.zip4j.ZipFile;

import org.dalvero.zipperplus7.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.serviceback.UnZipServiceTest;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.Callable;

import app.ui.dialog.ContextMenuItem;
import folderstate.FolderStateStore;
import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;
import pincode.PinCodeManager;
import settings.AppSettings;

/**
 * The file browser's jobs as a user reaches them in ScrollMain: a long press on a row (its menu
 * or the selection bar), the options menu, the selection bar at the bottom and the copy bar; the
 * dialogs are answered and the files on disk checked. Files live in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so no test sees another
     * test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in setUp to the temporary folder; every path the tests build hangs off it.
     */
    File root;

    @Before
    public void setUp() {
        root = tmp.getRoot();
        // AppSettings is a process-wide singleton that outlives a single test, so the fields the
        // tests rely on are set here before every test rather than left to whatever an earlier
        // test wrote.
        AppSettings settings = AppSettings.getInstance();
        settings.viewMode = 0;
        // a long press opens the row's menu or the selection bar, it does not pick the row up
        settings.dragAndDrop = false;
        settings.copyType = 0;
        settings.copyMoveMode = 0;
        // the first-use guides of moving and extracting were seen
        settings.fileMoveGuideShown = true;
        settings.zipGuideShown = true;
    }

    /**
     * JUnit runs this after a test whether it passed or failed, so an archive type chosen through
     * archive() does not carry over into later tests.
     */
    @After
    public void tearDown() {
        // the type chosen in the archive dialog stays in the settings
        AppSettings.getInstance().archiveType = "zip";
    }

    /**
     * Runs the tasks already due on the paused main looper; clicks and dialogs post their work
     * there, so a helper that skips this would look at the screen before the work ran.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A long press on the row; the first one asks what long presses do: the row's menu or the
     * selection bar.
     */
    static void longPress(FileBrowserActivity browser, String name, boolean menu) {
        AbsListView view = BrowserHostTest.view(browser);
        int pos = BrowserHostTest.row(browser, name);
        // Calls the list's long-click listener directly with a null row view, passing the position
        // as the id too.
        view.getOnItemLongClickListener().onItemLongClick(view, null, pos, pos);
        idle();
        // The question appears only on the first long press, so an older dialog may be the latest
        // one; it counts as the question only if it is still showing and holds the popup-menu
        // layout. Otherwise the long press has already opened the menu or the bar.
        Dialog ask = ShadowDialog.getLatestDialog();
        if (ask != null && ask.isShowing() && ask.findViewById(R.id.popupMenuLayout) != null) {
            // Answers the question with the row's menu when menu is true and with the selection
            // bar when it is false; that answer also decides what later long presses do.
            ask.findViewById(menu ? R.id.popupMenuLayout : R.id.bottomMenuLayout).performClick();
            idle();
        }
    }

    /** The entry of that action code in the browser's menu. */
    static void choose(int code) {
        // Reads the list of the latest dialog, which must be the menu a long press or an
        // options-menu item just opened.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their ContextMenuItem id rather than by position, so the test
            // keeps working if the menu's order or contents change.
            if (((ContextMenuItem) list.getAdapter().getItem(i)).id == code) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails here, naming the code, instead of letting a later step fail on the wrong dialog.
        throw new AssertionError("no menu entry " + code);
    }

    /** The entry of the selection bar at the bottom with that label. */
    static void bar(FileBrowserActivity browser, int label) throws Exception {
        String text = browser.getString(label);
        ViewGroup bar = browser.bottomMenuBar.findViewById(R.id.menuContainer);
        // The bar's entries are added after the bar is shown, so this waits for the first child
        // before searching.
        waitFor(() -> bar.getChildCount() > 0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView t = bar.getChildAt(i).findViewById(R.id.menuText);
            // Children without a menuText view are skipped; the label is compared as plain
            // characters with the string resource.
            if (t != null && text.contentEquals(t.getText())) {
                bar.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no bar entry " + text);
    }

    /**
     * Fires the options-menu item of that id through the shadow activity, as a tap on it would,
     * then runs the work it posted.
     */
    static void menu(FileBrowserActivity browser, int id) {
        shadowOf(browser).clickMenuItem(id);
        idle();
    }

    /** The item of that place in the list dialog that shows (how to copy: 0 copy screen, 1 copy bar). */
    static void pick(int which) {
        // Clicks the list item at that position of the latest AlertDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    /**
     * The latest dialog must be an AlertDialog, otherwise the cast throws; its positive button is
     * clicked and the posted work is run.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Takes the next intent the app started off Robolectric's queue, so a second call returns the
     * intent after it, or null when none is left.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void back(FileBrowserActivity browser) {
        // Sends only the key-up of BACK straight to onKeyUp, which in these tests moves the
        // browser up to the parent folder.
        browser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aSelectionIsCopiedIntoTheFolderPickedOnTheCopyScreen() throws Exception {
        File src = new File(root, "src");
        // Eleven files, one more than ten. Each file holds its own index as text, so a copy
        // written under the wrong name fails the content check below.
        String[] names = new String[11];
        for (int i = 0; i < names.length; i++) {
            names[i] = "f" + i + ".txt";
            write(new File(src, names[i]), "" + i);
        }
        new File(root, "dest").mkdirs();
        FileBrowserActivity browser = browse(src);

        // Turns on multi-selection and then selects every row, so the copy takes all eleven files.
        menu(browser, R.id.multisel);
        menu(browser, R.id.selectall);
        bar(browser, R.string.popup_menitem_copy);
        // Chooses the copy screen (position 0) rather than the copy bar.
        pick(0);
        // more than ten names travel to the copy screen in a cache file
        Intent request = nextStarted();
        // Robolectric does not start the requested activity itself, so the copy screen is built
        // from the captured intent.
        FileCopyMoveActivity screen = Robolectric.buildActivity(FileCopyMoveActivity.class, request).setup().get();
        // The copy screen starts in src, so ".." leads up to the temporary root, and from there
        // the test opens dest.
        tapRow(screen, "..");
        tapRow(screen, "dest");
        screen.findViewById(android.R.id.button1).performClick();
        waitFor(screen::isFinishing);
        // Robolectric does not route results between activities either, so the copy screen's
        // result is handed to the browser for the request it answered.
        shadowOf(browser).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        File dest = new File(root, "dest");
        // The browser is expected to switch to dest and list every copied name there.
        waitFor(() -> dest.equals(browser.currentFolder) && shown(browser).containsAll(Arrays.asList(names)));
        for (int i = 0; i < names.length; i++) {
            assertEquals("" + i, read(new File(dest, names[i])));
            // The sources stay in place, because this job copies rather than moves.
            assertTrue(new File(src, names[i]).exists());
        }
    }

    @Test
    public void aMoveOnTheCopyBarIsRefusedInsideTheSelectionAndDoneInAnotherFolder() throws Exception {
        write(new File(root, "a/b/c/x.txt"), "X");
        new File(root, "dest").mkdirs();
        FileBrowserActivity browser = browse(root);
        tap(browser, "a");
        waitFor(() -> shown(browser).contains("b"));

        // Opens the row's menu for folder b, the folder that will be put on the copy bar.
        longPress(browser, "b", true);
        choose(17);
        // Position 1 puts the job on the copy bar, which then stays visible while the user
        // browses.
        pick(1);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.copyInfoBar).getVisibility());
        // Goes into b itself, so the target folder lies inside the selection.
        tap(browser, "b");
        waitFor(() -> shown(browser).contains("c"));
        // Pasting into the selection is refused with a toast and the tree is left as it was.
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitFor(() -> browser.getString(R.string.msg_paste_otherfolder).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(root, "a/b/c/x.txt").exists());

        // Two backs lead from a/b up to the root, where dest is listed.
        back(browser);
        waitFor(() -> shown(browser).contains("b"));
        back(browser);
        waitFor(() -> shown(browser).contains("dest"));
        tap(browser, "dest");
        waitFor(() -> new File(root, "dest").equals(browser.currentFolder));
        // a second tap on the bar's button within 600 ms is dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        browser.findViewById(R.id.copyOkBtn).performClick();
        // The folder moves with its contents, dest/b/c/x.txt, and a/b is gone from its old place.
        waitFor(() -> new File(root, "dest/b/c/x.txt").exists() && !new File(root, "a/b").exists());
        assertEquals("X", read(new File(root, "dest/b/c/x.txt")));
    }

    @Test
    public void aPasteKeepsATakenNameAndRenamesTheNewFileWhenChosenOnTheCopyBar() throws Exception {
        // The same name is given to both files, with different contents, so the checks can tell
        // which file ended up under which name.
        write(new File(root, "from/n.txt"), "new");
        write(new File(root, "to/n.txt"), "old");
        FileBrowserActivity browser = browse(root);
        tap(browser, "from");
        waitFor(() -> shown(browser).contains("n.txt"));

        longPress(browser, "n.txt", true);
        choose(16);
        // Puts the file on the copy bar and leaves the folder, so the paste can be made in to.
        pick(1);
        back(browser);
        waitFor(() -> shown(browser).contains("to"));
        tap(browser, "to");
        waitFor(() -> new File(root, "to").equals(browser.currentFolder));
        // Opens the copy bar's option list; the test picks its third choice and expects the new
        // file as "n (2).txt" with the old n.txt untouched.
        browser.findViewById(R.id.copyOptionBtn).performClick();
        pick(2);
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitFor(() -> new File(root, "to/n (2).txt").exists() && read(new File(root, "to/n (2).txt")).equals("new"));
        assertEquals("old", read(new File(root, "to/n.txt")));
    }

    @Test
    public void deleteOnTheSelectionBarRemovesFilesAndWholeFolders() throws Exception {
        write(new File(root, "one.txt"), "1");
        write(new File(root, "tree/x/y/z.txt"), "z");
        write(new File(root, "kept.txt"), "k");
        FileBrowserActivity browser = browse(root);

        // With menu false the long press opens the selection bar with one.txt selected, and the
        // tap that follows adds the folder tree.
        longPress(browser, "one.txt", false);
        tap(browser, "tree");
        bar(browser, R.string.popup_menitem_delete);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(android.R.id.checkbox)).setChecked(false);
        ok();
        waitFor(() -> !new File(root, "one.txt").exists() && !new File(root, "tree").exists());
        // An unselected file in the same folder must survive.
        assertTrue(new File(root, "kept.txt").exists());
    }

    @Test
    public void deleteFromTheMenuMovesTheFileToTheTrashAndKeepsWhereItCameFrom() throws Exception {
        // The trash folder is a fixed location outside the temporary folder.
        File trash = MoveTrashCanProgressDialog2.TRASH_DIR;
        // A file of the same name is already in the trash, so the deleted file has to take the
        // numbered name "t (2).txt".
        write(new File(trash, "t.txt"), "already in the trash");
        File f = write(new File(root, "t.txt"), "mine");
        FileBrowserActivity browser = browse(root);

        longPress(browser, "t.txt", true);
        choose(19);
        ok();
        waitFor(() -> !f.exists() && new File(trash, "t (2).txt").exists());
        assertEquals("mine", read(new File(trash, "t (2).txt")));
        // The trash keeps a Properties file, .index, that maps each name in the trash to the
        // absolute path the file came from.
        Properties index = new Properties();
        try (FileInputStream in = new FileInputStream(new File(trash, ".index"))) {
            index.load(in);
        }
        assertEquals(f.getAbsolutePath(), index.getProperty("t (2).txt"));
    }

    @Test
    public void renameFromTheMenuRenamesTheFile() throws Exception {
        write(new File(root, "old.txt"), "o");
        FileBrowserActivity browser = browse(root);

        // The new name is typed through BrowserHostTest.answer after the menu opens the rename
        // dialog.
        longPress(browser, "old.txt", true);
        choose(20);
        answer("new.txt");
        waitFor(() -> shown(browser).contains("new.txt"));
        assertEquals("o", read(new File(root, "new.txt")));
        assertFalse(new File(root, "old.txt").exists());
    }

    @Test
    public void batchRenameNumbersTheSelectedFilesAndLeavesATakenNameAlone() throws Exception {
        // Worked case: with the base name "trip", a.jpg becomes trip_001.jpg and b.txt becomes
        // trip_002.txt, each keeping its extension. c.txt would be trip_003.txt, but that name is
        // taken, so c.txt keeps its old name and the existing file is not overwritten.
        write(new File(root, "a.jpg"), "a");
        write(new File(root, "b.txt"), "b");
        write(new File(root, "c.txt"), "c");
        write(new File(root, "trip_003.txt"), "taken");
        FileBrowserActivity browser = browse(root);

        // The selection is made in multi-select mode, and the batch job is then reached through
        // the edit menu.
        menu(browser, R.id.multisel);
        tap(browser, "a.jpg");
        tap(browser, "b.txt");
        tap(browser, "c.txt");
        menu(browser, R.id.edit);
        choose(54);
        answer("trip");
        // trip_002.txt is the last file expected to be renamed, so once it exists the renaming has
        // finished.
        waitFor(() -> new File(root, "trip_002.txt").exists());
        assertEquals("a", read(new File(root, "trip_001.jpg")));
        assertEquals("b", read(new File(root, "trip_002.txt")));
        assertEquals("taken", read(new File(root, "trip_003.txt")));
        assertEquals("c", read(new File(root, "c.txt")));
    }

    @Test
    public void theFilterMarksTheNamesThatHoldTheTypedText() throws Exception {
        write(new File(root, "report.txt"), "r");
        write(new File(root, "old_report.doc"), "o");
        write(new File(root, "photo.jpg"), "p");
        // The match mode is set before the browser opens, so the filter runs in that mode from the
        // start.
        AppSettings.getInstance().filterMatchMode = 1;
        FileBrowserActivity browser = browse(root);

        browser.findViewById(R.id.filterIv).performClick();
        ((EditText) browser.findViewById(R.id.filterEd)).setText("report");
        waitFor(() -> marked(browser).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("report.txt", "old_report.doc")), marked(browser));
    }

    /**
     * Reads the adapter's items rather than the views, because the filter marks rows and leaves
     * them in the list. A set is used, so the order of the rows does not matter.
     */
    static HashSet<String> marked(FileBrowserActivity browser) {
        HashSet<String> names = new HashSet<>();
        for (app.filelist.FileItem item : browser.listAdapter.items) {
            if (item.marked) {
                names.add(item.file.getName());
            }
        }
        return names;
    }

    @Test
    public void sendHandsTheFileToAnotherApp() throws Exception {
        File f = write(new File(root, "note.txt"), "n");
        FileBrowserActivity browser = browse(root);

        longPress(browser, "note.txt", true);
        choose(23);
        ok();
        // The started intent is a chooser, which carries the actual send intent in EXTRA_INTENT.
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file goes along as a stream extra, not as text.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void detailsShowTheNameAndSizeOfTheFile() throws Exception {
        // The file is five bytes long, so its size shown in the dialog contains "5".
        write(new File(root, "data.bin"), "12345");
        FileBrowserActivity browser = browse(root);

        longPress(browser, "data.bin", true);
        choose(21);
        // The details dialog may appear only after work posted to the main looper, so this waits
        // until the latest dialog is a showing AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String text = allText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("data.bin") && text.contains("5"));
    }

    /**
     * Collects the text of every TextView under v, depth first, one per line; buttons and edit
     * fields count as TextViews. Other views that are not ViewGroups add nothing.
     */
    static String allText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(allText(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void mediaScanOfAFolderHandsOnItsVisibleFiles() throws Exception {
        File folder = new File(root, "media");
        write(new File(folder, "a.jpg"), "a");
        // Each file tests one rule: a.jpg is handed on, a dot file is not, a file in a subfolder
        // is, and a file in a folder holding .nomedia is not.
        write(new File(folder, ".hidden.jpg"), "h");
        write(new File(folder, "sub/b.mp3"), "b");
        write(new File(folder, "quiet/c.jpg"), "c");
        write(new File(folder, "quiet/.nomedia"), "");
        FileBrowserActivity browser = browse(root);

        longPress(browser, "media", true);
        choose(88);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.dialogCheckBox)).setChecked(true);
        ok();
        // the system scanner answers on a device; here it only records what it was handed
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() >= 2);
        assertEquals(new HashSet<>(Arrays.asList(new File(folder, "a.jpg").getAbsolutePath(),
                new File(folder, "sub/b.mp3").getAbsolutePath())), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void theHiddenZoneAsksForAPinFirstAndThenTakesTheFile() throws Exception {
        // the hidden zone is offered for folders of the shared storage
        File folder = new File(Environment.getExternalStorageDirectory(), "hz" + System.nanoTime());
        File f = write(new File(folder, "secret.txt"), "s");
        // With no pin set, the first try has to send the user to SetupPasswordActivity instead of
        // moving the file.
        PinCodeManager.getInstance().setPinCode(null);
        FileBrowserActivity browser = browse(folder);

        longPress(browser, "secret.txt", true);
        choose(62);
        ok();
        assertEquals(SetupPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Sets the pin directly instead of going through the setup screen, so the second try can
        // go ahead.
        PinCodeManager.getInstance().setPinCode("1234");
        Thread.sleep(500); // a menu action within half a second of the previous one is dropped

        longPress(browser, "secret.txt", true);
        choose(62);
        ok();
        waitFor(() -> !f.exists());
        // Only the name prefix is checked, because the file may be stored in the hidden zone under
        // a changed name.
        File[] hidden = MoveToHiddenZoneProgressDialog2.HIDDEN_DIR.listFiles((d, n) -> n.startsWith("secret"));
        assertTrue(hidden.length > 0);
    }

    @Test
    public void aBookmarkedFolderIsOpenedFromTheBookmarkList() throws Exception {
        new File(root, "music").mkdirs();
        write(new File(root, "photos/p.jpg"), "p");
        FileBrowserActivity browser = browse(root);

        longPress(browser, "photos", true);
        choose(29);
        ok();
        // The bookmark is read back through the app's shared store, which must hold exactly this
        // one bookmark.
        BookmarkStore store = ImageViewerApp.getInstance().getImageDataHelper();
        waitFor(() -> store.getCount() == 1);
        // the command bar now holds the bookmarks
        // the bar switches to the bookmarks once the browser has taken the new bookmark in
        waitFor(() -> {
            // Each try opens the command bar's menu and keeps it only if it is a new AlertDialog
            // with a list, which is the bookmark list. Any other new dialog is dismissed, so
            // dialogs do not pile up before the next try.
            Dialog before = ShadowDialog.getLatestDialog();
            browser.findViewById(R.id.popupMenuBtn).performClick();
            idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown instanceof android.app.AlertDialog && shown != before && findList(shown.getWindow().getDecorView()) != null) {
                return true;
            }
            if (shown != null && shown != before) {
                shown.dismiss();
            }
            return false;
        });
        ListView list = findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // Only one bookmark exists, so position 0 is photos.
        list.performItemClick(null, 0, 0);
        waitFor(() -> shown(browser).contains("p.jpg"));
        assertEquals(new File(root, "photos"), browser.currentFolder);
    }

    @Test
    public void aSortOrderChosenForOneFolderIsKeptForIt() throws Exception {
        File a = write(new File(root, "a.txt"), "a");
        File b = write(new File(root, "b.txt"), "b");
        // b.txt is made an hour (3,600,000 ms) older than a.txt, so a sort by date puts b.txt
        // first.
        a.setLastModified(System.currentTimeMillis());
        b.setLastModified(System.currentTimeMillis() - 3600_000);
        FileBrowserActivity browser = browse(root);

        menu(browser, R.id.filesort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.sortDate)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.sortThisFolderChk)).setChecked(true);
        ok();
        waitFor(() -> shown(browser).indexOf("b.txt") < shown(browser).indexOf("a.txt"));
        // The per-folder state is read through a new FolderStateStore over the app's storage root,
        // so the choice must have been written there and not only held in memory.
        assertEquals(33, new FolderStateStore(ImageViewerApp.storageRoot).getFolderState(root.getAbsolutePath()).kind);
    }

    /** The archive of the row, of that type (as the type list names it), made while the user waits. */
    static void archive(FileBrowserActivity browser, String name, String type) throws Exception {
        longPress(browser, name, true);
        choose(24);
        // Waits for the archive dialog, recognised by its type spinner.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.typeSpinner) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.backGroundChkbx)).setChecked(false);
        Spinner types = dialog.findViewById(R.id.typeSpinner);
        // The type is found by the item's toString. If no item matches, the spinner keeps its
        // current selection; if several match, the last one is used.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (type.equals(types.getAdapter().getItem(i).toString())) {
                types.setSelection(i);
            }
        }
        // Lets the spinner's selection reach the dialog before OK is pressed.
        idle();
        ok();
    }

    @Test
    public void aZipOfTheFileIsMadeBesideIt() throws Exception {
        write(new File(root, "a.txt"), "alpha");
        FileBrowserActivity browser = browse(root);

        archive(browser, "a.txt", "zip");
        // The archive is named after the file without its extension and is written into the same
        // folder.
        waitFor(() -> shown(browser).contains("a.zip"));
        try (ZipFile zip = new ZipFile(new File(root, "a.zip"))) {
            assertTrue(zip.isValidZipFile());
            assertNotNull(zip.getFileHeader("a.txt"));
        }
    }

    @Test
    public void a7zOfTheFileIsMadeAndItsPreviewListsTheEntries() throws Exception {
        write(new File(root, "a.txt"), "alpha");
        FileBrowserActivity browser = browse(root);

        archive(browser, "a.txt", "7zip");
        // the file is listed while it is still written: wait until it reads as a whole archive
        waitFor(() -> {
            try (org.apache.commons.compress.archivers.sevenz.SevenZFile z = org.apache.commons.compress.archivers.sevenz.SevenZFile.builder()
                    .setFile(new File(root, "a.7z")).get()) {
                // Opening the archive throws while it is incomplete; the catch turns that into
                // another wait instead of a failure.
                return shown(browser).contains("a.7z") && z.getEntries().iterator().hasNext();
            } catch (Exception e) {
                return false;
            }
        });

        // the second menu action comes after the half second in which the browser drops repeated actions
        // (System.currentTimeMillis in the app's code, the real clock)
        Thread.sleep(1000);
        longPress(browser, "a.7z", true);
        choose(81);
        // the preview's list, among the dialogs shown
        waitFor(() -> {
            // The preview's list is searched among all dialogs shown, because it need not be the
            // latest one.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                ListView l = d.isShowing() ? findList(d.getWindow().getDecorView()) : null;
                // The single entry is expected as the name, two spaces and the size in
                // parentheses; "alpha" is five bytes.
                if (l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1 && "a.txt  (5)".equals(l.getAdapter().getItem(0))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aTappedZipIsExtractedIntoANewFolderByTheBackgroundService() throws Exception {
        // zip4j stores the file under its own name, so the archive holds a.txt at its top level.
        try (ZipFile zip = new ZipFile(new File(root, "pack.zip"))) {
            zip.addFile(write(new File(tmp.newFolder("in"), "a.txt"), "alpha"));
        }
        // The unzip service is started through UnZipServiceTest's helper before the browser hands
        // it the job.
        UnZipServiceTest.startService(RuntimeEnvironment.getApplication());
        FileBrowserActivity browser = browse(root);

        tap(browser, "pack.zip");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asks for a new folder in the extract dialog; its name, out, is typed through
        // BrowserHostTest.answer, and OK then starts the extraction into it.
        dialog.findViewById(R.id.createFolder).performClick();
        answer("out");
        dialog.findViewById(R.id.okBtn).performClick();
        idle();
        waitFor(() -> new File(root, "out/a.txt").exists() && read(new File(root, "out/a.txt")).equals("alpha"));
    }

    @Test
    public void severalSelectedArchivesAreExtractedEachIntoAFolderOfItsName() throws Exception {
        for (String name : new String[]{"one", "two"}) {
            try (ZipFile zip = new ZipFile(new File(root, name + ".zip"))) {
                // Each archive holds a file named after the archive whose content is that same
                // name, so a mix-up between the two shows in the content checks.
                zip.addFile(write(new File(tmp.newFolder("in" + name), name + ".txt"), name));
            }
        }
        UnZipServiceTest.startService(RuntimeEnvironment.getApplication());
        FileBrowserActivity browser = browse(root);

        menu(browser, R.id.multisel);
        tap(browser, "one.zip");
        tap(browser, "two.zip");
        menu(browser, R.id.edit);
        choose(56);
        ok();
        // Each archive is expected to be unpacked into a folder named after it without ".zip".
        waitFor(() -> new File(root, "one/one.txt").exists() && read(new File(root, "one/one.txt")).equals("one")
                && new File(root, "two/two.txt").exists() && read(new File(root, "two/two.txt")).equals("two"));
    }

    @Test
    public void tappedSplitPartsAreJoinedOnce() throws Exception {
        // Three parts whose contents joined in the order of their numbers give "one-two-three", so
        // a wrong order shows in the content check.
        write(new File(root, "big.bin.001"), "one-");
        write(new File(root, "big.bin.002"), "two-");
        write(new File(root, "big.bin.003"), "three");
        FileBrowserActivity browser = browse(root);

        tap(browser, "big.bin.001");
        ok();
        // The joined file takes the name of the parts without the ".001" suffix.
        File joined = new File(root, "big.bin");
        waitFor(() -> joined.exists() && read(joined).equals("one-two-three"));
    }

    @Test
    public void aFileShortcutIsPinnedForTheLauncher() throws Exception {
        File f = write(new File(root, "notes.xyz"), "n");
        FileBrowserActivity browser = browse(root);

        longPress(browser, "notes.xyz", true);
        choose(28);
        // Robolectric's ShortcutManager records pinned shortcuts, so exactly one is expected, with
        // the file's absolute path as its id.
        java.util.List<ShortcutInfo> pinned = browser.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(f.getAbsolutePath(), pinned.get(0).getId());
    }

    /**
     * Creates any missing parent folders and overwrites an existing file; it returns f so callers
     * can keep the File.
     */
    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (background jobs post their end to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline counts real time, sixty seconds from the call.
        long end = System.currentTimeMillis() + 60000;
        // The condition is checked before each wait, so a condition that already holds costs no
        // time. An exception it throws is not caught, so conditions that read a file check
        // exists() first.
        while (!condition.call() && System.currentTimeMillis() < end) {
            // the clock goes on with the time waited, for the screens' delayed steps
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives background threads time to run, while the looper clock above
            // only moves the app's delayed main-thread steps.
            Thread.sleep(10);
        }
        // One last idle and check after the loop, so a job that ended in the final step still
        // passes; otherwise the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** Taps the copy screen's folder row of that name. */
    static void tapRow(Activity screen, String name) {
        // Matches only rows whose adapter item equals the given string, so the copy screen's items
        // are compared as plain names.
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Depth-first search that returns the first ListView under v, or null if there is none.
     */
    static ListView findList(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
