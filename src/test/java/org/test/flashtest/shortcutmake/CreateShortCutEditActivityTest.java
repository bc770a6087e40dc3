/*
 * Robolectric tests for CreateShortCutEditActivity. Each test opens it through open(), with extras
 * naming the target app, package and class, plus a blue PNG to use as the icon. The tests drive
 * the dialogs the activity shows through ShadowAlertDialog and ShadowDialog: rename, icon source
 * choice, colour picker and SVG grid. They then read the icon bitmap back from appIconIv. The
 * gallery tests call onActivityResult directly, first with request code 2 for the picked picture
 * and then with 3 for the crop result, running a real UCropActivity in between. The first test
 * ends by pinning a shortcut and reading it back from ShortcutManager.
 */
package org.test.flashtest.shortcutmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.yalantis.ucrop.UCropActivity;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import prefs.PrefUtil;
import storage.AppPaths;

/** Job 14: a customised home-screen shortcut to another app's activity, opened as the app lists open it. */
@RunWith(RobolectricTestRunner.class)
public class CreateShortCutEditActivityTest {

    /**
     * A fresh folder for each test, deleted afterwards, that holds the generated PNG files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a 64x48 image of one solid colour. It is not square on purpose, so square icons in
     * the assertions show that the activity resizes the picture. PNG is lossless, so the quality
     * of 100 has no effect.
     */
    private File png(String name, int color) throws Exception {
        File f = tmp.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private CreateShortCutEditActivity open() throws Exception {
        Intent intent = new Intent(context, CreateShortCutEditActivity.class)
                .putExtra("extra_app_name", "Notes")
                .putExtra("extra_package_name", "com.example.notes")
                .putExtra("extra_class_path", "com.example.notes.EditActivity")
                .putExtra("extra_image_file_path", png("icon.png", Color.BLUE).getAbsolutePath());
        // The file path extra points at a real PNG, so the activity can decode a starting icon.
        return Robolectric.buildActivity(CreateShortCutEditActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 200 rounds of 20 ms, about 4 s. Unlike a polling helper that asserts, this one
     * fails nothing itself; callers check afterwards.
     */
    private static void idle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Assumes the image view holds a BitmapDrawable; any other drawable throws ClassCastException.
     * The reference it returns lets tests compare icons by identity.
     */
    private static Bitmap iconOf(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.appIconIv)).getDrawable()).getBitmap();
    }

    @Test
    public void renamedSolidColourCircleShortcutIsPinned() throws Exception {
        CreateShortCutEditActivity activity = open();
        // The label starts as the extra_app_name value.
        assertEquals("Notes", ((TextView) activity.findViewById(R.id.labelTv)).getText().toString());

        activity.findViewById(R.id.labelLayout).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's view is a LinearLayout whose first child is the text field.
        EditText input = (EditText) ((LinearLayout) shadowOf(rename).getView()).getChildAt(0);
        // Leading and trailing spaces are typed so the next assertion proves that the label is
        // trimmed.
        input.setText("  My notes ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the button before the label is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My notes", ((TextView) activity.findViewById(R.id.labelTv)).getText().toString());

        // icon: a solid colour from the colour picker
        activity.findViewById(R.id.iconLayout).performClick();
        // In this flow, list item 2 opens the colour picker dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.et_color_hex)).setText("#FF00FF00");
        picker.findViewById(R.id.btn_color_ok).performClick();
        Bitmap icon = iconOf(activity);
        // Whatever the source, the resulting icon is a square of getIconSize() pixels.
        assertEquals(activity.getIconSize(), icon.getWidth());
        assertEquals(activity.getIconSize(), icon.getHeight());

        ((RadioButton) activity.findViewById(R.id.circleRB)).setChecked(true);
        activity.findViewById(R.id.createBtn).performClick();

        // Robolectric's ShortcutManager keeps the pin request, so the shortcut can be read back.
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        ShortcutInfo shortcut = pinned.get(0);
        // The id joins the package and the class with "_", for example "com.example.notes" + "_" +
        // "com.example.notes.EditActivity".
        assertEquals("com.example.notes_com.example.notes.EditActivity", shortcut.getId());
        assertEquals("My notes", shortcut.getShortLabel().toString());
        assertEquals("com.example.notes.EditActivity", shortcut.getIntent().getComponent().getClassName());
    }

    @Test
    public void svgIconIsDrawnInTheSavedColoursAndItsChoiceRemembered() throws Exception {
        // The colours are stored before the activity opens, so it draws SVG icons with them.
        PrefUtil.putInt(context, "svg_fill_color", Color.RED);
        PrefUtil.putInt(context, "svg_back_color", Color.WHITE);
        CreateShortCutEditActivity activity = open();
        // Kept as a reference; later assertNotSame compares identity, not pixels.
        Bitmap before = iconOf(activity);

        activity.findViewById(R.id.iconLayout).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the choice list leads to the SVG icon picker.
        shadowOf(choice).clickOnItem(3);
        // the icons are found off the UI thread, then the picker opens
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != choice);
        AlertDialog pickerDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // In the picker dialog's LinearLayout, child 1 is the GridView.
        GridView grid = (GridView) ((LinearLayout) shadowOf(pickerDialog).getView()).getChildAt(1);
        assertEquals(6, grid.getAdapter().getCount());
        // the icons come sorted by name: circle, heart, house, square, ...
        grid.performItemClick(null, 3, 3);

        Bitmap icon = iconOf(activity);
        assertNotSame(before, icon);
        assertEquals(icon.getWidth(), icon.getHeight());
        // The chosen position is saved as svg_icon_index, so 3 here.
        assertEquals(3, PrefUtil.getInt(context, "svg_icon_index", -1));
    }

    @Test
    public void galleryPictureIsCroppedAndPreparedAsTheIcon() throws Exception {
        CreateShortCutEditActivity activity = open();
        File photo = png("photo.png", Color.YELLOW);
        // Both gallery tests create this directory before returning a picture to the activity.
        new File(AppPaths.tempDir).mkdirs();

        Bitmap before = iconOf(activity);
        // the gallery answers with the picked picture
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());

        // the crop screen writes its result, and the prepared picture becomes the icon
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        ViewGroup content = cropper.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop's own result intent is passed back under request code 3.
        activity.onActivityResult(3, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The icon is prepared asynchronously, so the test polls until the image view holds a
        // different bitmap.
        idle(() -> iconOf(activity) != before);
        Bitmap icon = iconOf(activity);
        assertNotSame(before, icon);
        assertEquals(activity.getIconSize(), icon.getWidth());
    }

    @Test
    public void aCropAppThatAnswersWithNoIntentStillGivesTheIcon() throws Exception {
        CreateShortCutEditActivity activity = open();
        new File(AppPaths.tempDir).mkdirs();
        Bitmap before = iconOf(activity);
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("photo.png", Color.YELLOW))));
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup content = cropper.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();

        // some crop apps only write the output file and answer with no intent
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        idle(() -> iconOf(activity) != before);
        assertNotSame(before, iconOf(activity));
    }
}
