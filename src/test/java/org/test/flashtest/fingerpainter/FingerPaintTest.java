/*
 * Robolectric tests that use the finger-painting screens as a user would. The setup opens the
 * painting list, clicks its new-painting button and builds the painting activity from the intent
 * that click starts. Each test picks tools through menu clicks, draws with drag, and checks the
 * result in the view's canvasBitmap through pixel or in a saved PNG. The first test replaces paint
 * and view when it reopens a saved painting, so the helpers then act on the new screen. NATIVE
 * graphics mode makes Bitmap and Canvas hold real pixels, and every pixel check relies on that.
 */
package org.test.flashtest.fingerpainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintTest {
    /**
     * Kept as a controller, not just the activity, so backToList can pause and resume the same
     * list screen.
     */
    private ActivityController<FingerPaintListActivity> list;
    private FingerPaint paint;
    private MyView view;

    @Before
    public void openPaintingFromItsList() {
        list = Robolectric.buildActivity(FingerPaintListActivity.class).setup();
        list.get().findViewById(R.id.paint_new).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Guards that the new-painting button targets the painting activity before that intent is
        // reused.
        assertEquals(FingerPaint.class.getName(), intent.getComponent().getClassName());
        paint = Robolectric.buildActivity(FingerPaint.class, intent).setup().get();
        view = paint.findViewById(R.id.paint_view);
    }

    /**
     * A finger drag, with a frame drawn after each event as the screen would.
     */
    private void drag(float x1, float y1, float x2, float y2) {
        // Each row is {action, x, y} as floats, and the action is cast back to int below. For
        // example, drag(20, 50, 200, 50) gives down at (20, 50), a move at the midpoint (110, 50),
        // a move to (200, 50) and up there.
        float[][] events = {{MotionEvent.ACTION_DOWN, x1, y1}, {MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2},
                {MotionEvent.ACTION_MOVE, x2, y2}, {MotionEvent.ACTION_UP, x2, y2}};
        // The view was set up to visible, so it is laid out and has a non-zero size for this
        // bitmap.
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (float[] e : events) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) e[0], e[1], e[2], 0));
            // Drawing between events keeps the view's touch handling and drawing in the same order
            // as on screen.
            view.draw(screen);
        }
    }

    private int pixel(int x, int y) {
        // Reads the view's own canvasBitmap, not the throwaway screen bitmap from drag; getPixel
        // throws if the point lies outside it.
        return view.canvasBitmap.getPixel(x, y);
    }

    /**
     * A painting saved through the menu is listed; its row opens it as the background of a new
     * painting, whose saved file holds both the earlier line and the new one.
     */
    @Test
    public void aSavedPaintingIsListedAndOpensToPaintOn() throws Exception {
        shadowOf(paint).clickMenuItem(R.id.paint_shape_line);
        drag(20, 50, 200, 50);
        shadowOf(paint).clickMenuItem(R.id.paint_save_png);
        ListView rows = backToList();
        assertEquals(1, rows.getAdapter().getCount());
        File first = new File(FingerPaint.saveFolder(), (String) rows.getAdapter().getItem(0));
        assertTrue(first.getName().endsWith(".png"));

        shadowOf(rows).performItemClick(0);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(first.getPath(), intent.getStringExtra(FingerPaint.EXTRA_IMAGE_PATH));
        paint = Robolectric.buildActivity(FingerPaint.class, intent).setup().get();
        view = paint.findViewById(R.id.paint_view);
        shadowOf(paint).clickMenuItem(R.id.paint_shape_line);
        drag(20, 150, 200, 150);
        // Two saves within one second would share a name, the second would replace the first, and
        // the count below would stay 1.
        Thread.sleep(1000);   // the file name holds the second of the save
        shadowOf(paint).clickMenuItem(R.id.paint_save_png);

        rows = backToList();
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is taken as the newer save, so the test relies on the list putting the latest file
        // first.
        File second = new File(FingerPaint.saveFolder(), (String) rows.getAdapter().getItem(0));
        try (FileInputStream in = new FileInputStream(second)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            // y = 50 holds the line of the opened painting and y = 150 the new one, so the
            // background image and the new stroke land in one file.
            assertEquals(Color.BLACK, image.getPixel(100, 50));
            assertEquals(Color.BLACK, image.getPixel(100, 150));
            // Between the lines the saved file reads white, whereas canvasBitmap reads transparent
            // on undrawn pixels, as the undo test shows.
            assertEquals(Color.WHITE, image.getPixel(100, 120));
        }
    }

    private ListView backToList() {
        // Running the pause and resume callbacks again is what the test relies on for the list to
        // pick up the newly saved file.
        list.pause().resume();
        return list.get().findViewById(R.id.paint_list);
    }

    @Test
    public void undoRedoAndEraserReplayTheHistory() {
        drag(20, 50, 200, 50);
        assertEquals(Color.BLACK, pixel(100, 50));
        shadowOf(paint).clickMenuItem(R.id.paint_undo);
        assertEquals(Color.TRANSPARENT, pixel(100, 50));
        shadowOf(paint).clickMenuItem(R.id.paint_redo);
        assertEquals(Color.BLACK, pixel(100, 50));

        shadowOf(paint).clickMenuItem(R.id.paint_shape_eraser);
        // A vertical eraser stroke from (100, 20) to (100, 80) crosses the line only at x = 100,
        // leaving (40, 50) inked.
        drag(100, 20, 100, 80);
        assertEquals(Color.TRANSPARENT, pixel(100, 50));
        assertEquals(Color.BLACK, pixel(40, 50));
        shadowOf(paint).clickMenuItem(R.id.paint_undo);
        // Undoing the eraser brings the erased pixel back, so undo must rebuild the bitmap from
        // the strokes that remain.
        assertEquals(Color.BLACK, pixel(100, 50));
    }

    @Test
    public void textOnATracedPathStaysThroughUndoOfALaterShape() {
        shadowOf(paint).clickMenuItem(R.id.paint_shape_text);
        // With the text tool, the drag traces a path from (20, 100) to (220, 100), and a dialog
        // then asks for the text.
        drag(20, 100, 220, 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("WWWW");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted to the main looper, so the text is on the bitmap
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        int inked = inkedPixels();
        assertTrue(inked > 0);

        shadowOf(paint).clickMenuItem(R.id.paint_shape_rect);
        drag(20, 200, 100, 250);
        shadowOf(paint).clickMenuItem(R.id.paint_undo);
        // The rectangle spans y 200 to 250, outside the band inkedPixels counts, so only a replay
        // that dropped the text could change the count.
        assertEquals(inked, inkedPixels());
    }

    private int inkedPixels() {
        int count = 0;
        // Counts any pixel with non-zero alpha in the band x 0 to 239, y 60 to 109, around the
        // traced path at y = 100.
        for (int x = 0; x < 240; x++) {
            for (int y = 60; y < 110; y++) {
                if (Color.alpha(pixel(x, y)) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void editModeKeepsALineSelectedToDragUntilATouchOutside() {
        shadowOf(paint).clickMenuItem(R.id.paint_edit_mode);
        shadowOf(paint).clickMenuItem(R.id.paint_shape_line);
        drag(20, 50, 200, 50);
        // In edit mode the new line stays selected and is not yet on canvasBitmap, so its midpoint
        // reads transparent.
        assertEquals(Color.TRANSPARENT, pixel(100, 50));

        // A drag starting on the selected line at (100, 50) moves it 100 pixels down, to y = 150.
        drag(100, 50, 100, 150);
        // A tap with no movement at (300, 300), away from the line, ends the selection, and the
        // line then shows at its new place.
        drag(300, 300, 300, 300);
        assertEquals(Color.TRANSPARENT, pixel(100, 50));
        assertEquals(Color.BLACK, pixel(100, 150));
    }
}
