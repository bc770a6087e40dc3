/*
 * Checks the app manager's actions on selected apps under Robolectric. install writes a temporary
 * file as a fake APK and registers a package with the shadow package manager whose sourceDir
 * points at it. Each test checks rows to start action mode, runs the selection's action (menu id
 * 1), confirms the apps dialog and then picks from the actions list: item 0 copies the APKs under
 * AppPaths.dataDir/Apk and item 1 starts a send.
 */
package org.sellatec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import storage.AppPaths;

import org.dalvero.zipperplus7.R;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {
    /**
     * Holds the fake APK files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each package gets distinct bytes, so a copy can be matched to its source. The label set as
     * nonLocalizedLabel is the text the list shows.
     */
    private File install(String pkg, String label, byte[] apk) throws Exception {
        File file = tmp.newFile(pkg + ".apk");
        Files.write(file.toPath(), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = file.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return file;
    }

    @Test
    public void selectedAppsApkIsCopiedThroughTheActionsDialogs() throws Exception {
        // Beta is installed first, yet Alpha is at position 0, so the list is ordered by label and
        // not by install order.
        install("com.example.beta", "Beta", new byte[]{2});
        install("com.example.alpha", "Alpha", new byte[]{1, 1});
        ApplicationManager activity = Robolectric.buildActivity(ApplicationManager.class).setup().get();
        ListView list = activity.findViewById(R.id.appListView);
        assertEquals("Alpha", list.getItemAtPosition(0).toString());

        // check Beta, then the selection's action, the apps dialog's "Actions" and "Copy"
        list.performItemClick(null, 1, 0);
        // The action-mode title counts checked apps over all apps: 1 of 2.
        assertEquals("1/2", activity.actionMode.getTitle().toString());
        activity.actionMode.getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work, so the actions dialog opened after the confirm is the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);

        // The copy is named after the package. Only Beta was checked, so Alpha's copy must not
        // exist.
        File copied = new File(AppPaths.dataDir, "Apk/com.example.beta.apk");
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(copied.toPath()));
        assertFalse(new File(AppPaths.dataDir, "Apk/com.example.alpha.apk").exists());
    }

    @Test
    public void sendHandsTheSelectedApksToAnotherApp() throws Exception {
        install("com.example.alpha", "Alpha", new byte[]{1});
        ApplicationManager activity = Robolectric.buildActivity(ApplicationManager.class).setup().get();
        ((ListView) activity.findViewById(R.id.appListView)).performItemClick(null, 0, 0);
        activity.actionMode.getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);

        // The send intent may be wrapped in a chooser under EXTRA_INTENT. If it is not, the
        // started intent itself is checked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, (send == null ? chooser : send).getAction());
        assertEquals("application/vnd.android.package-archive", (send == null ? chooser : send).getType());
    }
}
