/*
 * Opens RootFileActGroup with an intent that carries no extras and works the RootFileBrowserAct it
 * embeds. setUp writes a small tree (a folder, two files and a symbolic link to b.txt) in a
 * canonical temporary folder, then clicks down from "/" one path part at a time until the path
 * label shows that folder. The helpers read the list's FileInfo names, click rows, fire the bar's
 * views by id and answer the latest AlertDialog. The tests check the listing order, the details
 * text of a long press, the files on disk, root mode and the intent that opens the normal
 * explorer. It reuses write and waitFor from BrowserJobsTest.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.BrowserJobsTest.waitFor;
import static org.test.flashtest.browser.BrowserJobsTest.write;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.browser.root.RootFileBrowserAct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import filemodel.FileInfo;

/**
 * The root explorer as the start page opens it (RootFileActGroup, no extras), embedding its
 * browser, which starts at "/"; each test opens the folders down to a tree it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class RootBrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File top;
    RootFileActGroup group;
    RootFileBrowserAct browser;
    ListView list;

    @Before
    public void setUp() throws Exception {
        // The canonical path is used so the folder names clicked from "/" are the real ones even
        // when the temporary folder lies under a symbolic link.
        top = tmp.getRoot().getCanonicalFile();
        write(new File(top, "docs/a.txt"), "hello");
        write(new File(top, "b.txt"), "0123456789");
        write(new File(top, "c.txt"), "abc");
        // The link points at b.txt by its absolute path, which is the text the row and the details
        // are expected to show.
        Files.createSymbolicLink(new File(top, "link").toPath(), new File(top, "b.txt").toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootFileActGroup.class);
        group = Robolectric.buildActivity(RootFileActGroup.class, intent).setup().get();
        browser = group.getBrowser();
        list = browser.findViewById(R.id.fileList);
        assertEquals("/", text(R.id.pathTv));
        // substring(1) drops the leading slash. For "/tmp/junit1" the parts "tmp" and "junit1" are
        // clicked in turn, and each must be listed in the folder opened before it.
        for (String part : top.getPath().substring(1).split("/")) {
            click(part);
        }
        assertEquals(top.getPath(), text(R.id.pathTv));
    }

    String text(int id) {
        return ((TextView) browser.findViewById(id)).getText().toString();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileInfo) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Fails the test, naming the row, when it is not listed, instead of returning -1.
     */
    int position(String name) {
        int i = names().indexOf(name);
        assertTrue(name + " not listed", i >= 0);
        return i;
    }

    void click(String name) {
        int i = position(name);
        list.performItemClick(null, i, i);
    }

    void tab(int id) {
        browser.findViewById(id).performClick();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    String details(String name) throws Exception {
        // Forgets the dialogs shown so far, so the wait below sees only the dialog of this long
        // press.
        ShadowAlertDialog.reset();
        int i = position(name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void browsesFoldersWithDetailsAndSorts() throws Exception {
        // Folders come first, then the files by name, with the link among them.
        assertEquals(Arrays.asList("docs", "b.txt", "c.txt", "link"), names());
        View row = list.getAdapter().getView(position("link"), null, list);
        assertTrue(((TextView) row.findViewById(R.id.file_info)).getText().toString()
                .endsWith("-> " + new File(top, "b.txt").getPath()));

        File b = new File(top, "b.txt");
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(b.lastModified()));
        // "-" marks a regular file, followed by the owner, group and other rights as rwx letters.
        String perms = "-" + PosixFilePermissions.toString(Files.getPosixFilePermissions(b.toPath()));
        // The whole message is compared, so any change to a label, the order of lines or the date
        // format breaks this check.
        assertEquals("Folder: " + top.getPath() + "\nName: b.txt\nModified: " + date + "\nSize: "
                + Formatter.formatFileSize(browser, 10) + "\nPermissions: " + perms, details("b.txt"));
        String link = details("link");
        // A link's details add a "Link to:" line, and its permissions begin with "l".
        assertTrue(link, link.contains("\nLink to: " + b.getPath() + "\nPermissions: l"));
        assertTrue(details("docs").startsWith("Folder: " + top.getPath() + "\nName: docs"));

        // sort by size: folders first, then the smaller files
        tab(14);
        // The second item is sort by size: c.txt (3 bytes) comes before b.txt (10 bytes), with the
        // folder still first.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(Arrays.asList("docs", "c.txt", "b.txt", "link"), names());

        click("docs");
        assertEquals(new File(top, "docs").getPath(), text(R.id.pathTv));
        assertEquals(Arrays.asList("a.txt"), names());
        // Back on the group returns the embedded browser to the parent folder.
        group.onBackPressed();
        assertEquals(top.getPath(), text(R.id.pathTv));

        // the normal explorer opens on the folder shown
        tab(11);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), started.getComponent().getClassName());
        // The folder shown is handed to ScrollMain in the "startpath" extra.
        assertEquals(top.getPath(), started.getStringExtra("startpath"));
    }

    /**
     * Opens the dialog of that bar view, types the name into its input field and confirms it.
     */
    void answer(int tabId, String name) {
        tab(tabId);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.inputEt)).setText(name);
        ok(d);
    }

    void ok(AlertDialog d) {
        // Idles after the click, so the work the dialog posted has run before the next check.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsDeletesAndRefreshes() throws Exception {
        answer(16, "newdir");
        answer(17, "new.txt");
        assertTrue(new File(top, "newdir").isDirectory());
        assertTrue(new File(top, "new.txt").isFile());
        // New entries are sorted in with the rest: newdir among the folders, new.txt among the
        // files.
        assertEquals(Arrays.asList("docs", "newdir", "b.txt", "c.txt", "link", "new.txt"), names());

        tab(12);
        // After tab(12), these clicks mark docs and link instead of opening them, as the deletion
        // of exactly these two shows.
        click("docs");
        click("link");
        tab(15);
        ok(dialog());
        assertFalse(new File(top, "docs").exists());
        // NOFOLLOW_LINKS checks that the link itself is gone, and the next line checks that its
        // target b.txt was kept.
        assertFalse(Files.exists(new File(top, "link").toPath(), LinkOption.NOFOLLOW_LINKS));
        assertTrue(new File(top, "b.txt").exists());
        assertEquals(Arrays.asList("newdir", "b.txt", "c.txt", "new.txt"), names());

        // A file written outside the browser shows up only after the refresh that tab(13) fires.
        write(new File(top, "d.txt"), "x");
        tab(13);
        assertTrue(names().contains("d.txt"));
    }

    @Test
    public void asksForRootAndShowsTheAnswer() throws Exception {
        boolean rooted;
        // Root is probed by running "su -c id". Any failure, including a missing su binary, counts
        // as not rooted.
        try {
            Process su = new ProcessBuilder("su", "-c", "id").start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = su.getInputStream();
            for (int n; (n = in.read()) >= 0; ) {
                out.write(n);
            }
            // Counts as rooted only when su exits with 0 and its output reports uid=0.
            rooted = su.waitFor() == 0 && out.toString().contains("uid=0");
        } catch (Exception e) {
            rooted = false;
        }
        assertEquals(browser.getString(R.string.root_mode_off), text(R.id.modeTv));
        tab(10);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The request runs behind a progress dialog, so the answer is checked once that dialog has
        // closed.
        waitFor(() -> !progress.isShowing());
        if (rooted) {
            assertEquals(browser.getString(R.string.root_mode_on), text(R.id.modeTv));
        } else {
            assertEquals(browser.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
            assertEquals(browser.getString(R.string.root_mode_off), text(R.id.modeTv));
        }
        // the app's own rights still browse
        assertEquals(Arrays.asList("docs", "b.txt", "c.txt", "link"), names());
    }
}
