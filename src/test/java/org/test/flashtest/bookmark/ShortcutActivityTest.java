/*
 * Tests ShortcutActivity's static helpers and its relay. createShortcutIntent builds a home-screen
 * shortcut intent from a browser row and also fills a one-slot holder array with a descriptor.
 * addPinnedShortcut turns that descriptor into a pinned shortcut through ShortcutManager. Starting
 * ShortcutActivity with the pinned shortcut's intent plays the launcher's part: the relay forwards
 * startpath, browserroot and the file name to ScrollMain. Further cases show that the row's kind
 * picks the icon and the target, and that the relay finishes without opening anything when
 * browserroot is missing.
 */
package org.test.flashtest.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.filelist.FileItem;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Job 13: a home-screen shortcut to a file or folder, made as the file browser makes it, and opening it. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context; the pinned shortcuts are read from its ShortcutManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A row of the browser's list: depth 1 a file (its type code from its name), depth 2 a folder. */
    private FileItem item(File f, int depth) {
        // For files, the type code is stored in itemCount; folders keep whatever FileItem gives
        // them.
        FileItem item = new FileItem(f);
        item.depth = depth;
        if (f.isFile()) {
            item.itemCount = FileUtil.getMediaTypeOfFile(f);
        }
        return item;
    }

    @Test
    public void fileShortcutIsPinnedAndOpensTheBrowserOnTheFile() throws Exception {
        File root = tmp.getRoot();
        File folder = tmp.newFolder("docs");
        // An unknown extension, so the shortcut gets the generic file icon, shortcut_file.
        File file = new File(folder, "notes.xyz");
        assertTrue(file.createNewFile());

        // The one-element array works as an out parameter; createShortcutIntent puts the
        // descriptor in slot 0.
        ShortcutActivity.ShortcutDescriptor[] holder = new ShortcutActivity.ShortcutDescriptor[1];
        Intent shortcut = ShortcutActivity.createShortcutIntent(context, item(file, 1), root.getAbsolutePath(), holder);

        assertEquals("notes.xyz", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(context.getResources().getResourceName(R.drawable.shortcut_file), icon.resourceName);
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutActivity.class.getName(), launch.getComponent().getClassName());
        // The start path is the file's parent folder and the browser root is passed separately.
        // The key "lauchfile", spelled as it is, carries the name of the file to select.
        assertEquals(folder.getAbsolutePath(), launch.getStringExtra("startpath"));
        assertEquals(root.getAbsolutePath(), launch.getStringExtra("browserroot"));
        assertEquals("notes.xyz", launch.getStringExtra("lauchfile"));

        // the browser hands the descriptor on for a pinned shortcut
        ShortcutActivity.ShortcutDescriptor d = holder[0];
        assertNotNull(d);
        assertNotNull(d.icon);
        ShortcutActivity.addPinnedShortcut(context, d.label, d.icon, d.filePath, d.intent);
        // One pinned shortcut, whose id is the file's absolute path and whose short label is the
        // file name.
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(file.getAbsolutePath(), pinned.get(0).getId());
        assertEquals("notes.xyz", pinned.get(0).getShortLabel().toString());

        // the launcher fires the shortcut: the relay opens the browser there and selects the file
        Activity relay = Robolectric.buildActivity(ShortcutActivity.class, pinned.get(0).getIntent()).setup().get();
        // The relay passes the three extras on unchanged to the ScrollMain it starts.
        Intent browser = shadowOf(relay).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath(), browser.getStringExtra("startpath"));
        assertEquals(root.getAbsolutePath(), browser.getStringExtra("browserroot"));
        assertEquals("notes.xyz", browser.getStringExtra("lauchfile"));
    }

    @Test
    public void typeCodesPickTheIconAndTheTarget() throws Exception {
        File root = tmp.getRoot();
        File folder = tmp.newFolder("pics");

        // a folder starts the browser in itself, with no file to select
        Intent shortcut = ShortcutActivity.createShortcutIntent(context, item(folder, 2), root.getAbsolutePath(),
                new ShortcutActivity.ShortcutDescriptor[1]);
        // A depth-2 row (a folder) makes the folder itself the start path, leaves out the
        // "lauchfile" key and uses the open-folder icon.
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(folder.getAbsolutePath(), launch.getStringExtra("startpath"));
        assertFalse(launch.hasExtra("lauchfile"));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(context.getResources().getResourceName(R.drawable.shortcut_open_folder), icon.resourceName);

        // an image opens in the app's own viewer and carries its thumbnail
        File image = new File(folder, "photo.png");
        // A real 300x200 PNG is written so that a thumbnail can be decoded from it.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shortcut = ShortcutActivity.createShortcutIntent(context, item(image, 1), root.getAbsolutePath(),
                new ShortcutActivity.ShortcutDescriptor[1]);
        launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // For an image, the shortcut carries an implicit ACTION_VIEW intent with the file's URI
        // and an image MIME type and no component. Its icon is a bitmap extra instead of a
        // resource.
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertTrue(launch.getType().startsWith("image/"));
        assertNotNull(launch.getData());
        assertNull(launch.getComponent());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    @Test
    public void relayWithoutPathsClosesWithoutOpeningTheBrowser() {
        // Only startpath is given, with no browserroot, so the relay finishes at once and starts
        // nothing.
        Intent intent = new Intent(context, ShortcutActivity.class).putExtra("startpath", "/sdcard");
        Activity relay = Robolectric.buildActivity(ShortcutActivity.class, intent).setup().get();
        assertTrue(relay.isFinishing());
        assertNull(shadowOf(relay).getNextStartedActivity());
    }
}
