/*
 * Base for screens that need storage access, with one request path for each permission model.
 * hasManageStoragePermission and requestManageStoragePermission cover all-files access.
 * hasStoragePermission and requestStoragePermission cover the runtime permission. Each result
 * callback matches its own request code, re-reads the current state, and posts the grant event
 * only when access is now held.
 */
package org.test.flashtest;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.LogUtil;

/**
 * A screen that needs the storage: it checks and requests access (all-files access from Android
 * 11 on, the storage permission before) and, once granted, posts GrantedWriteExternalStorage on
 * the bus.
 */
public abstract class PermissionBaseActivity extends MyAppCompatActivity {

    /**
     * Request codes let the two result callbacks tell their own replies from other requests.
     */
    private static final int REQUEST_STORAGE = 0x5701;
    private static final int REQUEST_MANAGE_STORAGE = 0x5702;

    /** The page the screen opens on. */
    public abstract int getDefaultPage();

    /**
     * Only the write permission is checked, though both are requested.
     */
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        // Both permissions go in one dialog; the answer arrives in onRequestPermissionsResult with
        // REQUEST_STORAGE.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    public boolean hasManageStoragePermission() {
        // Below API 30 all-files access does not exist, so it counts as granted; from 30 on, the
        // system is asked.
        return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
    }

    /** Opens the system screen where the user grants this app access to all files. */
    public void requestManageStoragePermission() {
        try {
            // Tries this app's own settings page first, then the general list of all apps; if
            // neither exists the failure is only logged, no result comes back and no event is
            // posted.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_MANAGE_STORAGE);
        } catch (ActivityNotFoundException e) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_MANAGE_STORAGE);
            } catch (ActivityNotFoundException e2) {
                LogUtil.e(e2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The live permission state is re-read instead of grantResults; a denial posts nothing.
        if (requestCode == REQUEST_STORAGE && hasStoragePermission()) {
            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.GrantedWriteExternalStorage));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted; whether access is now held is read directly.
        if (requestCode == REQUEST_MANAGE_STORAGE && hasManageStoragePermission()) {
            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.GrantedWriteExternalStorage));
        }
    }
}
