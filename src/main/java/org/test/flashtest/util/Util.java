package org.test.flashtest.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.core.os.LocaleListCompat;

import org.dalvero.zipperplus7.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Opens files in the app's viewers or in other apps (ACTION_VIEW on a content Uri of the app's
 * FileProvider; with chooser true the user picks the app each time), sends files, checks file
 * names, applies the language chosen for the app, and answers small device and store questions.
 */
public class Util {
    private static final String TEXT_VIEWER = "org.test.flashtest.viewer.text.LongText.ActText";
    private static final String CODE_VIEWER = "com.dalvero.myedit.MyEditActivity";
    private static final String CODE_EXTENSIONS = ",asm,bat,c,cc,cfg,conf,cpp,cs,css,cxx,go,gradle,h,hpp,ini,java,js,json,"
            + "jsp,kt,kts,lua,m,md,php,pl,properties,py,rb,rs,scala,sh,sql,swift,ts,vb,xml,yaml,yml,";

    public static void startRelativeViewer(Activity activity, File file, boolean chooser) {
        startView(activity, file, mimeOf(file, "*/*"), chooser);
    }

    public static void startImgViewer(Activity activity, File file, boolean chooser) {
        startView(activity, file, mimeOf(file, "image/*"), chooser);
    }

    public static void startSwfViewer(Activity activity, File file, boolean chooser) {
        startView(activity, file, "application/x-shockwave-flash", chooser);
    }

    public static void startAudio(Activity activity, File file, boolean chooser) {
        startView(activity, file, mimeOf(file, "audio/*"), chooser);
    }

    public static void startVideo(Activity activity, File file, boolean chooser) {
        startView(activity, file, mimeOf(file, "video/*"), chooser);
    }

    public static void startTxtViewer(Activity activity, File file, boolean chooser) {
        startView(activity, file, "text/plain", chooser);
    }

    /**
     * For office and other documents of the 0x6x family; type is the file's media-type code.
     */
    public static void startExternalTxtViewer(Activity activity, File file, int type, boolean chooser) {
        startView(activity, file, mimeOf(file, "text/plain"), chooser);
    }

    public static void startPdfViewer(Activity activity, File file, boolean chooser) {
        startView(activity, file, "application/pdf", chooser);
    }

    /**
     * Hands the package to the system installer.
     */
    public static void startApk(Activity activity, File file, boolean chooser) {
        startView(activity, file, "application/vnd.android.package-archive", chooser);
    }

    public static void startHtmlViewer(Activity activity, File file, boolean chooser) {
        startView(activity, file, "text/html", chooser);
    }

    /**
     * The app's long-text viewer.
     */
    public static void startInternalTxtViewer(Activity activity, File file, boolean chooser) {
        start(activity, getInternalTxtViewer(activity, file), chooser, null);
    }

    /**
     * The app's image viewer; sorter is the browser's order of the folder.
     */
    public static void startInternalImgViewer(Activity activity, File file, Object sorter, boolean chooser) {
        start(activity, getInternalImgViewer(activity, file), chooser, null);
    }

    /**
     * The app's image viewer, opening with a zoom from the tapped thumbnail when there is one.
     */
    public static void startImgViewer(Activity activity, File file, Object sorter, boolean chooser, View thumb) {
        Bundle options = null;
        if (thumb != null) {
            options = ActivityOptions.makeScaleUpAnimation(thumb, 0, 0, thumb.getWidth(), thumb.getHeight()).toBundle();
        }
        start(activity, getInternalImgViewer(activity, file), chooser, options);
    }

    /**
     * The app's editor on the file, decoded with charset.
     */
    public static void startCodeViewer(Activity activity, File file, String charset, boolean chooser) {
        Intent intent = viewIntent(activity, file, "text/plain");
        intent.setClassName(activity, CODE_VIEWER);
        intent.putExtra("extra_file_path", file.getAbsolutePath());
        intent.putExtra("extra_encoding", charset);
        start(activity, inApp(activity, intent), chooser, null);
    }

    public static Intent getInternalTxtViewer(Context context, File file) {
        Intent intent = viewIntent(context, file, "text/plain");
        intent.setClassName(context, TEXT_VIEWER);
        return inApp(context, intent);
    }

    public static Intent getInternalImgViewer(Context context, File file) {
        Intent intent = viewIntent(context, file, mimeOf(file, "image/*"));
        intent.setPackage(context.getPackageName());
        return inApp(context, intent);
    }

    /**
     * Sends the files to an app the user picks; mimeType "" takes the files' common type.
     */
    public static void sendFileToOtherApp(Activity activity, ArrayList<File> files, String mimeType) {
        if (files == null || files.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (File f : files) {
            uris.add(uriOf(activity, f));
            String t = mimeOf(f, "*/*");
            type = (type == null || type.equals(t)) ? t : "*/*";
        }
        if (StringUtils.isNotNull(mimeType)) {
            type = mimeType;
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent, true, null);
    }

    /**
     * False for an empty name, "." and "..", and names holding a path separator or one of
     * \ : * ? " &lt; &gt; | or a control character.
     */
    public static boolean isValidFileName(String name) {
        if (name == null || name.trim().length() == 0 || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes an extension or a file name.
     */
    public static boolean isSupportedCodeFile(String extOrName) {
        if (extOrName == null) {
            return false;
        }
        String ext = extOrName.substring(extOrName.lastIndexOf('/') + 1);
        ext = ext.substring(ext.lastIndexOf('.') + 1).toLowerCase();
        return ext.length() > 0 && CODE_EXTENSIONS.contains("," + ext + ",");
    }

    /**
     * Archive codes (the 0x5x family, apk 35 and 128) that the archive engine lists and unpacks.
     */
    public static boolean isSupport7Zip(int type) {
        return (type & 0xF0) == 0x50 || type == 35 || type == 128;
    }

    /**
     * Every supported Android version shows the tutorial overlays.
     */
    public static boolean isSupportShowCase() {
        return true;
    }

    /**
     * Ads are not part of this build.
     */
    public static boolean isEnableGoogleServiceAdmob() {
        return false;
    }

    public static boolean isX86Cpu() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86");
    }

    /**
     * Media scanners skip a folder holding a ".nomedia" file.
     */
    public static void createFileForPreventScan(File folder) {
        try {
            new File(folder, ".nomedia").createNewFile();
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    public static void removeFileForPreventScan(File folder) {
        new File(folder, ".nomedia").delete();
    }

    /**
     * Remembers the folder the browser last showed.
     */
    public static void saveFolderOpen(File folder) {
        Context context = ToastUtil.appContext();
        if (context != null) {
            context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .edit().putString("last_open_folder", folder.getAbsolutePath()).apply();
        }
    }

    /**
     * Applies the language chosen for the app (AppCompatDelegate's application locales) to the
     * activity's resources; nothing changes while none is chosen.
     */
    public static void changeLanguage(Activity activity) {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        if (locales.isEmpty()) {
            return;
        }
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locales.get(0));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static Context wrapLanguageContext(Context base) {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        if (locales.isEmpty()) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locales.get(0));
        return base.createConfigurationContext(config);
    }

    public static void showAppInfoMessageBox(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.util_app_version, version == null ? "" : version))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The app's page in the store app, or on the store's web site when no store app is there.
     */
    public static void goMarketForThisApp(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            start(activity, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)), false, null);
        }
    }

    public static boolean findPackage(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An IPv4 address given as WifiInfo gives it (lowest byte first); null when it cannot be made.
     */
    public static InetAddress intToInet(int ip) {
        byte[] b = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(b);
        } catch (UnknownHostException e) {
            LogUtil.e(e);
            return null;
        }
    }

    private static void startView(Activity activity, File file, String mimeType, boolean chooser) {
        start(activity, viewIntent(activity, file, mimeType), chooser, null);
    }

    private static void start(Activity activity, Intent intent, boolean chooser, Bundle options) {
        try {
            activity.startActivity(chooser ? Intent.createChooser(intent, null) : intent, options);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(e);
            ToastUtil.show(activity, R.string.msg_no_found_launcher, Toast.LENGTH_SHORT);
        }
    }

    private static Intent viewIntent(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriOf(context, file), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * An intent for one of the app's own screens; other apps take it when the app has none.
     */
    private static Intent inApp(Context context, Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setComponent(null);
            intent.setPackage(null);
        }
        return intent;
    }

    /**
     * A content Uri of the app's FileProvider; a file outside the provider's folders keeps its
     * file Uri.
     */
    private static Uri uriOf(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }

    private static String mimeOf(File file, String fallback) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getExtension(file));
        return mime != null ? mime : fallback;
    }
}
