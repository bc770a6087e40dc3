package tools.protractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ProtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        long now = SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, fromX, fromY}, {MotionEvent.ACTION_MOVE, toX, toY}, {MotionEvent.ACTION_UP, toX, toY}};
        for (int[] step : steps) {
            MotionEvent event = MotionEvent.obtain(now, now, step[0], step[1], step[2], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Handles dragged in triangle mode, then in two-line mode: the readout is the angle between them. */
    @Test
    public void readoutFollowsTheDraggedHandles() {
        ProtactorActivity activity = Robolectric.buildActivity(ProtactorActivity.class).setup().get();
        ProtactorView view = activity.findViewById(R.id.protactorView);
        TextView angle = activity.findViewById(R.id.angleTv);
        int w = view.getWidth(), h = view.getHeight(), cx = w / 2, cy = h / 2;
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("45.41˚", angle.getText().toString());

        // triangle: the vertex handle is 50 px left of and below the centre, its arm handle 70 px right
        // of it and 71 px up; that handle goes straight up
        drag(view, cx - 50 + 70, cy + 50 - 71, cx - 50, cy - 50);
        assertEquals("90.00˚", angle.getText().toString());

        activity.findViewById(R.id.modeBtn).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_is_twoline_calc_mode", false));
        // two crossing diagonals of a 200 x 100 px box, and the supplementary angle
        assertEquals("53.13˚ (126.87˚)", angle.getText().toString());
        // handle 4 moved so that line 2 runs along (1, -2), at right angles to line 1 along (2, 1)
        drag(view, cx + 100, cy - 50, cx, cy - 150);
        assertEquals("90.00˚ (90.00˚)", angle.getText().toString());
    }

    /** A picture picked in the gallery is loaded and shown under the protractor. */
    @Test
    public void galleryPictureIsShownUnderTheProtractor() throws Exception {
        ProtactorActivity activity = Robolectric.buildActivity(ProtactorActivity.class).setup().get();
        activity.findViewById(R.id.albumBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File photo = tmp.newFile("photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        TouchImageView image = activity.findViewById(R.id.touchIv);
        assertEquals(View.VISIBLE, image.getVisibility());
        Drawable placeholder = image.getDrawable();
        for (int i = 0; i < 100 && image.getDrawable() == placeholder; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    /** Two-line mode: lines that cross beyond their handles still give the angle; parallel lines clear it. */
    @Test
    public void twoLinesCrossingBeyondTheHandlesOrParallel() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_is_twoline_calc_mode", true).commit();
        ProtactorActivity activity = Robolectric.buildActivity(ProtactorActivity.class).setup().get();
        ProtactorView view = activity.findViewById(R.id.protactorView);
        TextView angle = activity.findViewById(R.id.angleTv);
        int w = view.getWidth(), h = view.getHeight(), cx = w / 2, cy = h / 2;
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));

        // line 2 from (150, 50) to (100, -50) meets line 1 at (166.7, 83.3), past both segments
        drag(view, cx - 100, cy + 50, cx + 150, cy + 50);
        assertEquals("36.87˚ (143.13˚)", angle.getText().toString());
        // line 2 along (2, 1), like line 1
        drag(view, cx + 100, cy - 50, cx - 50, cy - 50);
        assertEquals("", angle.getText().toString());
    }
}
