/*
 * USB (OTG) drives from Android 6 on cannot be read with File; they are reached through a
 * storage-access (SAF) tree that the user grants once per drive. A drive path is
 * /storage/VOLUME/... or /mnt/media_rw/VOLUME/..., and the grant's tree id is "VOLUME:dir".
 */
package org.test.flashtest.util.otg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

import java.io.File;

public class OTGFileUtils {
    private static final int REQUEST_OTG_TREE = 7310;
    private static final String[] VOLUME_PARENTS = {"/storage/", "/mnt/media_rw/"};

    /**
     * True from Android 6 on for a path on a drive other than the internal storage whose root
     * cannot be listed with File.
     */
    public static boolean isMarshMallowOTGPath(String path) {
        if (Build.VERSION.SDK_INT < 23 || path == null) {
            return false;
        }
        String[] volume = splitVolumePath(path);
        if (volume == null) {
            return false;
        }
        File root = new File(volume[2]);
        return !root.canRead() || root.list() == null;
    }

    /**
     * The document for the path (folder or file) inside a granted tree, or null when no grant
     * covers it or it does not exist.
     */
    public static DocumentFile getDocumentFolder(Context context, File file) {
        String[] volume = splitVolumePath(file.getAbsolutePath());
        if (volume == null) {
            return null;
        }
        for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
            String treeRel = coveredRel(perm, volume);
            if (treeRel == null) {
                continue;
            }
            DocumentFile doc = DocumentFile.fromTreeUri(context, perm.getUri());
            for (String name : volume[1].substring(treeRel.length()).split("/")) {
                if (doc == null) {
                    break;
                }
                if (!name.isEmpty()) {
                    doc = doc.findFile(name);
                }
            }
            if (doc != null) {
                return doc;
            }
        }
        return null;
    }

    public static boolean existFile(Context context, String path) {
        return getDocumentFolder(context, new File(path)) != null;
    }

    /**
     * When no granted tree covers the OTG path, asks the user to pick the drive and returns true
     * (the caller stops there); the grant is kept for later visits. Returns false when access is
     * already granted or the path is not an OTG path.
     */
    public static boolean didOtgPermStarted(Activity activity, String path) {
        if (!isMarshMallowOTGPath(path)) {
            return false;
        }
        String[] volume = splitVolumePath(path);
        for (UriPermission perm : activity.getContentResolver().getPersistedUriPermissions()) {
            if (coveredRel(perm, volume) != null) {
                return false;
            }
        }
        Toast.makeText(activity, R.string.msg_select_otg_drive_root, Toast.LENGTH_LONG).show();
        try {
            if (activity instanceof FragmentActivity) {
                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                        .add(new OtgTreeRequestFragment(), "otg_tree_request").commitAllowingStateLoss();
            } else {
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_OTG_TREE);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return true;
    }

    /**
     * {volume, path inside the volume without leading slash, volume root path}, or null for a path
     * that is not on a separate volume.
     */
    static String[] splitVolumePath(String path) {
        for (String parent : VOLUME_PARENTS) {
            if (!path.startsWith(parent)) {
                continue;
            }
            String rest = path.substring(parent.length());
            int slash = rest.indexOf('/');
            String volume = slash < 0 ? rest : rest.substring(0, slash);
            if (volume.isEmpty() || volume.equals("emulated") || volume.equals("self")) {
                return null;
            }
            String rel = slash < 0 ? "" : rest.substring(slash + 1);
            while (rel.endsWith("/")) {
                rel = rel.substring(0, rel.length() - 1);
            }
            return new String[]{volume, rel, parent + volume};
        }
        return null;
    }

    /**
     * The tree's folder inside the volume when the readable grant covers the volume path, else
     * null.
     */
    private static String coveredRel(UriPermission perm, String[] volume) {
        if (!perm.isReadPermission()) {
            return null;
        }
        String treeId;
        try {
            treeId = DocumentsContract.getTreeDocumentId(perm.getUri());
        } catch (Exception e) {
            return null;
        }
        int colon = treeId.indexOf(':');
        if (colon < 0 || !treeId.substring(0, colon).equals(volume[0])) {
            return null;
        }
        String treeRel = treeId.substring(colon + 1);
        if (treeRel.isEmpty() || volume[1].equals(treeRel) || volume[1].startsWith(treeRel + "/")) {
            return treeRel;
        }
        return null;
    }

    /**
     * Opens the system folder picker and keeps the granted tree, then removes itself.
     */
    public static class OtgTreeRequestFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_OTG_TREE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Uri tree = data == null ? null : data.getData();
            if (requestCode == REQUEST_OTG_TREE && resultCode == Activity.RESULT_OK && tree != null) {
                try {
                    requireContext().getContentResolver().takePersistableUriPermission(tree,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
