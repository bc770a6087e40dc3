/*
 * Builds home-screen shortcuts for files and folders and relays their launches into the file
 * browser. createShortcutIntent picks an icon resource, and where it can a thumbnail bitmap, from
 * the item's type code. It wraps a viewer intent, or an intent back to this activity, in a legacy
 * shortcut-install intent, and on supporting devices also fills a ShortcutDescriptor. A caller can
 * pass that descriptor's fields to addPinnedShortcut, which requests a pinned shortcut through
 * reflective ShortcutManager calls. When a shortcut fires, onCreate forwards the stored paths to
 * ScrollMain.
 */
package org.test.flashtest.bookmark;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.filelist.FileItem;

import java.lang.reflect.Method;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThumbnailUtilEx;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;

public class ShortcutActivity extends MyActivity {
    private static final String logTag = "ShortcutActivity";
    /**
     * Target edge length in pixels for generated thumbnails. It stays at 200 only until the first
     * createShortcutIntent call overwrites it with the launcher's large icon size, and it is
     * shared by all later calls.
     */
    private static int launcherIconSize = 200;

    /**
     * Reflection reaches ShortcutManager without referencing it directly. Any failure, such as the
     * class being absent on older platforms or a null service, is logged and reported as false.
     */
    public static boolean isPinShortcutSupported(Context context) {
        try {
            Class pinItemRequestClass = Class.forName("android.content.pm.ShortcutManager");
            Object shortcutManager = context.getApplicationContext().getSystemService(pinItemRequestClass);
            Method method = pinItemRequestClass.getMethod("isRequestPinShortcutSupported");
            return (Boolean) method.invoke(shortcutManager);
        } catch (Exception e) {
            LogUtil.e(logTag, "Error checking if RequestPinShortcut is supported:", e);
            return false;
        }
    }

    /**
     * Plain mutable holder that carries the pieces addPinnedShortcut needs from
     * createShortcutIntent back to the caller. Nothing is validated, and icon may be null.
     */
    public static class ShortcutDescriptor {
        public String label;
        public int iconResId;
        public Bitmap icon;
        public Intent intent;
        public String filePath;

        public ShortcutDescriptor(String label, int iconResId, Bitmap icon, Intent intent, String filePath) {
            this.label = label;
            this.iconResId = iconResId;
            this.icon = icon;
            this.intent = intent;
            this.filePath = filePath;
        }
    }

    /**
     * Builds the legacy shortcut intent for the given item.
     * If no viewer intent applies, a new one that opens this activity is created.
     * On devices that support pinned shortcuts, descriptorHolder[0] receives the shortcut data.
     */
    public static Intent createShortcutIntent(Context context, FileItem item, String browse_root, ShortcutDescriptor[] descriptorHolder) {
        // iconResId stays 0 only if no branch below assigns it, and the pinned-icon fallback near
        // the end checks for a value above 0.
        int iconResId = 0;
        Intent intent = null;
        Bitmap largeIcon = null;
        String zip_path = item.path;
        String zip_root = null;
        // Depth 2 means the item itself is opened as a folder, so the shortcut starts there.
        // Otherwise it starts in the file's parent directory.
        if (item.depth == 2) {
            zip_root = zip_path;
        } else {
            zip_root = item.file.getParentFile().getAbsolutePath();
        }
        ActivityManager activityManager = (ActivityManager) ImageViewerApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        int lcSize = activityManager.getLauncherLargeIconSize();
        // The size is read before the switch so that the image and APK branches below scale to the
        // current launcher size.
        launcherIconSize = lcSize;
        if (item.depth == 2) {
            iconResId = R.drawable.shortcut_open_folder;
        } else {
            // Only the high nibble of itemCount picks the case. For example, 101 & 0xf0 = 96,
            // which enters the 96 case, and the exact value 101 then selects the Word icon. Codes
            // whose masked value has no case fall to default, where the full value is compared: 35
            // & 0xf0 = 32 and 145 & 0xf0 = 144.
            switch (item.itemCount & 0xf0) {
                case 80:
                case 128:
                    iconResId = R.drawable.file_archive_icon_96;
                    break;
                case 48:
                    iconResId = R.drawable.file_audio_icon_96;
                    largeIcon = ThumbnailUtilEx.createAudioThumbnail(item.path, lcSize, lcSize);
                    break;
                case 64:
                    iconResId = R.drawable.file_movie_icon_96;
                    largeIcon = ThumbnailUtilEx.createVideoThumbnail(zip_path);
                    break;
                case 16:
                    iconResId = R.drawable.file_img_icon_96;
                    largeIcon = BitmapUtil.rescaleCenterCropAndRotateBitmap(ImageViewerApp.getInstance(), item.path, launcherIconSize);
                    // Image files get a viewer intent directly, so the fallback intent near the
                    // end is not built for them.
                    intent = Util.getInternalImgViewer(context, item.file);
                    break;
                case 96:
                    if (item.itemCount == 101) {
                        iconResId = R.drawable.shortcut_word;
                    } else if (item.itemCount == 103) {
                        iconResId = R.drawable.shortcut_xls;
                    } else if (item.itemCount == 102) {
                        iconResId = R.drawable.shortcut_ppt;
                    } else if (item.itemCount == 96) {
                        iconResId = R.drawable.file_doc_icon_96;
                        // Only the exact value 96 gets the text-viewer intent. The other masked-96
                        // codes keep the intent back to this activity.
                        intent = Util.getInternalTxtViewer(context, item.file);
                    } else {
                        iconResId = R.drawable.file_doc_icon_96;
                    }
                    break;
                default:
                    // the remaining types are matched on the full type value
                    if (item.itemCount == 33) {
                        iconResId = R.drawable.file_pdf_icon_96;
                    } else if (item.itemCount == 32) {
                        iconResId = R.drawable.file_swf_icon_96;
                    } else if (item.itemCount == 145) {
                        iconResId = R.drawable.file_torrent_icon_96;
                    } else if (item.itemCount == 146) {
                        iconResId = R.drawable.file_cc_icon_96;
                    } else if (item.itemCount == 35) {
                        iconResId = R.drawable.file_apk_icon_96;
                        Bitmap pkgBitmap = null;
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(item.path, 0);
                            if (packageInfo != null) {
                                ApplicationInfo appInfo = packageInfo.applicationInfo;
                                if (appInfo != null) {
                                    // An archive that is not installed may lack a source path.
                                    // Pointing it at the file lets the package manager load the
                                    // icon from the archive itself.
                                    if (appInfo.publicSourceDir == null) {
                                        appInfo.publicSourceDir = item.path;
                                    }
                                    Drawable icon = context.getPackageManager().getApplicationIcon(packageInfo.applicationInfo);
                                    if (icon instanceof BitmapDrawable) {
                                        pkgBitmap = ((BitmapDrawable) icon).getBitmap();
                                    } else {
                                        // A drawable that is not a bitmap is rendered onto a new
                                        // ARGB bitmap of its intrinsic size so it can be scaled
                                        // like the others.
                                        int w = icon.getIntrinsicWidth();
                                        int h = icon.getIntrinsicHeight();
                                        Bitmap drawnBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(drawnBitmap);
                                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                        icon.draw(canvas);
                                        pkgBitmap = drawnBitmap;
                                    }
                                    if (pkgBitmap != null && !pkgBitmap.isRecycled()) {
                                        Bitmap scaled_bmp = BitmapUtil.getResizeBitmap(pkgBitmap, launcherIconSize);
                                        // The original is recycled only when resizing produced a
                                        // different bitmap. Recycling the returned one would leave
                                        // largeIcon unusable.
                                        if (scaled_bmp != pkgBitmap) {
                                            pkgBitmap.recycle();
                                        }
                                        largeIcon = scaled_bmp;
                                    } else {
                                        largeIcon = pkgBitmap;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                            // Whatever bitmap existed before the failure is kept. It may be null
                            // or recycled, which the isRecycled check below handles by falling
                            // back to the resource icon.
                            largeIcon = pkgBitmap;
                        }
                    } else if (Util.isSupportedCodeFile(item.rawName)) {
                        iconResId = R.drawable.shortcut_code;
                    } else {
                        iconResId = R.drawable.shortcut_file;
                    }
                    break;
            }
            // Thumbnails over 1024 * 1024, as measured by getSizeOfBitmap, are dropped so the
            // shortcut uses the icon resource instead of embedding a large bitmap in the intent.
            // Folders never reach this check, since their largeIcon stays null.
            if (BitmapUtil.getSizeOfBitmap(largeIcon) > 1024 * 1024) {
                largeIcon = null;
            }
        }
        // The fallback reopens this activity, whose onCreate reads these same extra keys. The keys
        // must stay spelled exactly as written on both sides, including "lauchfile". NO_HISTORY
        // and EXCLUDE_FROM_RECENTS keep this relay activity out of the back stack and the recents
        // list.
        if (intent == null) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(context, ShortcutActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("browserroot", browse_root);
            intent.putExtra("startpath", zip_root);
            if (item.depth == 1) {
                intent.putExtra("lauchfile", item.rawName);
            }
        }
        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        // The label is the last path segment; "/sdcard/a/b.zip" gives "b.zip". A path with no
        // slash gives index -1 + 1 = 0, so the whole string is used.
        String name = zip_path.substring(zip_path.lastIndexOf("/") + 1);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

        // A usable bitmap is embedded directly; otherwise the launcher loads the chosen resource
        // by id.
        if (largeIcon != null && !largeIcon.isRecycled()) {
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, largeIcon);
        } else {
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconResId));
        }

        // The pinned shortcut needs a bitmap, so the resource icon is decoded when there is no
        // thumbnail. descriptorHolder must be non-null with at least one slot whenever this branch
        // can run; otherwise slot 0 is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPinShortcutSupported(context)) {
            if (largeIcon == null && iconResId > 0) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), iconResId);
            }
            descriptorHolder[0] = new ShortcutDescriptor(name, iconResId, largeIcon, intent, Urix.fromFile(item.file, shortcutIntent).getPath());
        }

        return shortcutIntent;
    }

    /**
     * Runs only when the caller invokes it, typically with a descriptor's fields. Every reflective
     * step runs inside one try, so any failure (a missing class, a null icon, a rejected request)
     * is only logged and the caller gets no result.
     */
    public static void addPinnedShortcut(Context context, String label, Bitmap icon, String filePath, Intent intent) {
        Context appContext = context.getApplicationContext();
        try {
            // ShortcutManager and ShortcutInfo are accessed via reflection
            Class<?> shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
            Object shortcutManager = appContext.getApplicationContext().getSystemService(shortcutManagerClass);

            Class<?> builderClass = Class.forName("android.content.pm.ShortcutInfo$Builder");
            // The file path serves as the shortcut id
            Object builder = builderClass.getDeclaredConstructor(Context.class, String.class)
                    .newInstance(appContext, filePath);

            // Set attributes via reflection
            builderClass.getMethod("setShortLabel", CharSequence.class).invoke(builder, label);
            // The same text serves as both the short and the long label.
            builderClass.getMethod("setLongLabel", CharSequence.class).invoke(builder, label);

            Method setIconMethod = builderClass.getMethod("setIcon", Icon.class);
            // Create an Icon
            Icon iconObj = Icon.createWithBitmap(icon);
            setIconMethod.invoke(builder, iconObj);

            // This is the inner launch intent, not the legacy install wrapper, because pinned
            // shortcuts take the target intent itself.
            builderClass.getMethod("setIntent", Intent.class).invoke(builder, intent);

            // Build the shortcut
            Object shortcutInfo = builderClass.getMethod("build").invoke(builder);

            // Resolve the expected parameter type explicitly
            Class<?> shortcutInfoClass = Class.forName("android.content.pm.ShortcutInfo");

            // Invoke the method with explicitly typed argument
            Method requestPinShortcut = shortcutManager.getClass().getMethod(
                    "requestPinShortcut", shortcutInfoClass, IntentSender.class
            );
            // The launcher shows its own confirmation; with no IntentSender, the app is not told
            // whether the user accepted.
            requestPinShortcut.invoke(
                    shortcutManager, shortcutInfo, null  // null = no success callback
            );
        } catch (Exception e) {
            LogUtil.e(logTag, "Error adding shortcut with ShortcutManager:", e);
        }
    }

    /**
     * Entry point for the fallback shortcut intent built in createShortcutIntent. It only relays
     * the stored paths to ScrollMain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String zip_path = getIntent().getStringExtra("startpath");
        String browse_root = getIntent().getStringExtra("browserroot");
        String lauchfile = getIntent().getStringExtra("lauchfile");
        // A launch without both paths, such as one from a stale or foreign intent, closes
        // immediately without opening the browser.
        if (TextUtils.isEmpty(zip_path) || TextUtils.isEmpty(browse_root)) {
            finish();
            return;
        }
        Intent zipintent = new Intent();
        zipintent.setClass(getApplicationContext(), ScrollMain.class);
        zipintent.putExtra("startpath", zip_path);
        zipintent.putExtra("browserroot", browse_root);
        // The file name is only present for depth-1 items, so folder shortcuts open the browser
        // without selecting a file.
        if (StringUtils.isNotNull(lauchfile)) {
            zipintent.putExtra("lauchfile", lauchfile);
        }
        startActivity(zipintent);
    }

}
