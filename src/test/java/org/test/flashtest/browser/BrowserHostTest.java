/*
 * Each test resets two AppSettings fields in setUp: list view and no drag and drop. browse grants
 * storage permissions, starts ScrollMain on a temporary folder, takes the embedded browser from
 * the host's LocalActivityManager under the id "browser", and waits until that folder is fully
 * listed. Helpers turn a row name into a view position and tap it, and answer fills a dialog's
 * text field. Polling, file writing and started-intent lookups reuse BrowserJobsTest's helpers.
 * Results are read from the browser's fields, from the next started activity or from the host's
 * result.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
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
import org.test.flashtest.ScrollMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.filelist.FileItem;
import settings.AppSettings;

/**
 * The file browser in its host, as the start page opens it: ScrollMain started with "startpath"
 * and "browserroot" embeds FileBrowserActivity. Browsing, opening a file, picking one for another
 * app and the host's tab button.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserHostTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // AppSettings is a shared instance, and theGridOpensASubFolderOnATap sets viewMode to 1
        // (grid), so each test puts it back to 0 (list).
        AppSettings.getInstance().viewMode = 0;
        AppSettings.getInstance().dragAndDrop = false;
    }

    /** ScrollMain as the start page starts it on a folder; the browser it embeds, once listed. */
    static FileBrowserActivity browse(Intent intent, File folder) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the host is built, so it starts with them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both extras point at the same folder. The intent's own action, such as
        // ACTION_GET_CONTENT, is kept.
        intent.setClass(app, ScrollMain.class).putExtra("startpath", folder.getAbsolutePath()).putExtra("browserroot", folder.getAbsolutePath());
        ScrollMain host = Robolectric.buildActivity(ScrollMain.class, intent).setup().get();
        FileBrowserActivity browser = (FileBrowserActivity) host.getLocalActivityManager().getActivity("browser");
        // Waits until the browser's current folder is the start folder and every entry on disk is
        // shown. folder.list() is called again on each poll.
        BrowserJobsTest.waitFor(() -> folder.equals(browser.currentFolder) && shown(browser).containsAll(Arrays.asList(folder.list())));
        return browser;
    }

    /**
     * Plain browsing, with an intent that has no action.
     */
    static FileBrowserActivity browse(File folder) throws Exception {
        return browse(new Intent(), folder);
    }

    /** The rows the browser shows (list or grid), by name. */
    static ArrayList<String> shown(FileBrowserActivity browser) {
        ArrayList<String> names = new ArrayList<>();
        // Reads the adapter that matches viewMode. An adapter not made yet gives an empty list, so
        // waitFor keeps polling instead of throwing.
        ArrayList<FileItem> items = browser.viewMode == 0 ? (browser.listAdapter == null ? null : browser.listAdapter.items)
                : (browser.gridAdapter == null ? null : browser.gridAdapter.items);
        if (items != null) {
            for (FileItem item : items) {
                names.add(item.file.getName());
            }
        }
        return names;
    }

    /**
     * The list or the grid, whichever viewMode shows.
     */
    static AbsListView view(FileBrowserActivity browser) {
        return browser.findViewById(browser.viewMode == 0 ? R.id.list : R.id.grid_list);
    }

    /** The view position of the row of that name (headers included). */
    static int row(FileBrowserActivity browser, String name) {
        // Click positions count ListView header views, so they are added; a grid has none. With
        // one header, the third name (index 2) is at position 3.
        int pos = shown(browser).indexOf(name);
        assertTrue(name + " not in " + shown(browser), pos >= 0);
        AbsListView v = view(browser);
        return pos + (v instanceof ListView ? ((ListView) v).getHeaderViewsCount() : 0);
    }

    /** A tap on the row of that name. */
    static void tap(FileBrowserActivity browser, String name) {
        AbsListView v = view(browser);
        int pos = row(browser, name);
        // A freshly built row view is passed as the clicked view, and the position is also used as
        // the id.
        v.performItemClick(v.getAdapter().getView(pos, null, v), pos, pos);
    }

    /** The text a dialog asks for is typed and OK pressed. */
    static void answer(String text) {
        // Expects the newest dialog to be an AlertDialog with the inputEt field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.inputEt);
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheStartFolderOpensASubFolderAndClimbsBack() throws Exception {
        File root = tmp.getRoot();
        BrowserJobsTest.write(new File(root, "b.txt"), "b");
        BrowserJobsTest.write(new File(root, "a.txt"), "a");
        BrowserJobsTest.write(new File(root, "sub/c.txt"), "c");

        FileBrowserActivity browser = browse(root);
        assertTrue(browser.getParent() instanceof ScrollMain);
        ArrayList<String> names = shown(browser);
        // b.txt is written first, yet a.txt is listed before it, so the list is sorted by name.
        assertTrue(names.toString(), names.indexOf("a.txt") < names.indexOf("b.txt"));

        tap(browser, "sub");
        BrowserJobsTest.waitFor(() -> shown(browser).contains("c.txt"));
        assertEquals(new File(root, "sub"), browser.currentFolder);

        // Back goes through the browser's onKeyUp and climbs to the parent folder.
        browser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        BrowserJobsTest.waitFor(() -> shown(browser).contains("a.txt"));
        assertEquals(root, browser.currentFolder);
    }

    @Test
    public void theHostsTabButtonCreatesAFolderInTheFolderShown() throws Exception {
        File root = tmp.getRoot();
        BrowserJobsTest.write(new File(root, "a.txt"), "a");
        FileBrowserActivity browser = browse(root);

        // The host's tab button asks for a name and creates a folder of that name in the folder
        // shown.
        browser.getScrollMain().getTabButton().performClick();
        answer("made");
        BrowserJobsTest.waitFor(() -> shown(browser).contains("made"));
        assertTrue(new File(root, "made").isDirectory());
    }

    @Test
    public void theGridOpensASubFolderOnATap() throws Exception {
        File root = tmp.getRoot();
        BrowserJobsTest.write(new File(root, "sub/c.txt"), "c");
        AppSettings.getInstance().viewMode = 1;
        FileBrowserActivity browser = browse(root);
        assertTrue(view(browser) instanceof GridView);

        tap(browser, "sub");
        BrowserJobsTest.waitFor(() -> shown(browser).contains("c.txt"));
        assertEquals(new File(root, "sub"), browser.currentFolder);
    }

    @Test
    public void aTappedFileOpensInTheViewerOfItsType() throws Exception {
        File root = tmp.getRoot();
        // BrowserJobsTest.write returns the file, which is used below to check the viewed path.
        File text = BrowserJobsTest.write(new File(root, "note.txt"), "n");
        BrowserJobsTest.write(new File(root, "paper.pdf"), "%PDF");
        FileBrowserActivity browser = browse(root);

        tap(browser, "note.txt");
        // The started intent wraps the view intent in EXTRA_INTENT, and the MIME type comes from
        // the extension: text/plain for .txt and application/pdf for .pdf.
        Intent view = BrowserJobsTest.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().getPath().endsWith(text.getAbsolutePath()));

        Thread.sleep(1000); // taps within a second of an opened file are dropped
        tap(browser, "paper.pdf");
        assertEquals("application/pdf", ((Intent) BrowserJobsTest.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void aFilePickedForAnotherAppIsTheHostsResult() throws Exception {
        File root = tmp.getRoot();
        File f = BrowserJobsTest.write(new File(root, "pick.jpg"), "p");
        // With ACTION_GET_CONTENT, tapping a file makes it the host's result: the host finishes
        // with RESULT_OK and the file's URI instead of opening the file.
        FileBrowserActivity browser = browse(new Intent(Intent.ACTION_GET_CONTENT), root);

        tap(browser, "pick.jpg");
        ScrollMain host = browser.getScrollMain();
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertTrue(shadowOf(host).getResultIntent().getData().getPath().endsWith(f.getAbsolutePath()));
    }
}
