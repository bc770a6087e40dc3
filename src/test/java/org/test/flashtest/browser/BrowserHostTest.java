package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import app.filelist.FileItem;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * The browser with ScrollMain's extras ("startpath", "browserroot"): it lists the folder, opens a
 * sub-folder on a tap and climbs back to the parent.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserHostTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static ArrayList<String> names(FileBrowserActivity browser) {
        ArrayList<String> names = new ArrayList<>();
        if (browser.listAdapter != null && browser.listAdapter.items != null) {
            for (FileItem item : browser.listAdapter.items) {
                names.add(item.file.getName());
            }
        }
        return names;
    }

    @Test
    public void listsTheStartFolderAndOpensASubFolder() throws Exception {
        File root = tmp.getRoot();
        BrowserJobsTest.write(new File(root, "b.txt"), "b");
        BrowserJobsTest.write(new File(root, "a.txt"), "a");
        BrowserJobsTest.write(new File(root, "sub/c.txt"), "c");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // ScrollMain embeds the browser through LocalActivityManager, whose launch asks the package
        // manager for the SDK sandbox package, which Robolectric does not answer: the browser is
        // started with the extras that ScrollMain hands on
        Intent intent = new Intent(app, FileBrowserActivity.class).putExtra("startpath", root.getPath()).putExtra("browserroot", root.getPath());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        BrowserJobsTest.waitFor(() -> names(browser).containsAll(java.util.Arrays.asList("a.txt", "b.txt", "sub")));
        ArrayList<String> shown = names(browser);
        assertTrue(shown.toString(), shown.indexOf("a.txt") < shown.indexOf("b.txt"));

        ListView list = browser.findViewById(R.id.list);
        list.performItemClick(null, shown.indexOf("sub") + list.getHeaderViewsCount(), 0);
        BrowserJobsTest.waitFor(() -> names(browser).contains("c.txt"));
        assertEquals(new File(root, "sub").getAbsolutePath(), browser.currentFolder.getAbsolutePath());

        browser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        BrowserJobsTest.waitFor(() -> names(browser).contains("a.txt"));
        assertEquals(root.getAbsolutePath(), browser.currentFolder.getAbsolutePath());
    }
}
