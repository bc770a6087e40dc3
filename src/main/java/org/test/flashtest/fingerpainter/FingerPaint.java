/*
 * The finger painting screen: MyView over its paper (BackView). The menu picks what a touch draws
 * (stroke, line, rectangle, oval, text on a traced path, brush, polyline, spray, stamp, eraser),
 * switches edit mode (a drawn line, rectangle, oval, stamp or text stays selected and can be
 * dragged until the next touch lands outside it), undoes, redoes, clears, and saves the painting as
 * PNG or JPEG into Pictures/Zipper. A saved painting given as EXTRA_IMAGE_PATH is the background
 * painted on. This activity holds the state that MyView reads and writes.
 */
package org.test.flashtest.fingerpainter;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.ToastUtil;

import shapes.FreehandShape;

public class FingerPaint extends MyAppCompatActivity {
    private static final int SHAPE_ERASER = 20;
    public static final String EXTRA_IMAGE_PATH = "imgPath";

    public boolean editMode;
    public boolean movingShape;
    public boolean eraserMode;
    /**
     * The pen style, which MyView.setColor2 reads; this screen draws with one paint (style 0).
     */
    public int drawMode;
    public final ShapeHistory history = new ShapeHistory();

    private MyView paintView;
    private BackView backView;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerpaint);
        paintView = findViewById(R.id.paint_view);
        backView = findViewById(R.id.paint_back);

        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(getResources().getDimension(R.dimen.paint_stroke_width));
        paintView.setPaint(pen);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        paintView.setTextPaint(textPaint);
        paintView.setBeforeWorkImg(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
    }

    static File saveFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Zipper");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fingerpaint, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int shape = shapeOf(id);
        if (shape >= 0) {
            item.setChecked(true);
            eraserMode = shape == SHAPE_ERASER;
            Paint paint = pen;
            if (eraserMode) {
                paint = new Paint(pen);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStrokeWidth(pen.getStrokeWidth() * 3);
            }
            paintView.finishShape();
            paintView.setPaint(paint);
            paintView.setShape(shape);
        } else if (id == R.id.paint_edit_mode) {
            editMode = !item.isChecked();
            item.setChecked(editMode);
            paintView.finishShape();
        } else if (id == R.id.paint_undo) {
            paintView.undo();
        } else if (id == R.id.paint_redo) {
            paintView.redo();
        } else if (id == R.id.paint_clear) {
            paintView.clearAll();
        } else if (id == R.id.paint_save_png || id == R.id.paint_save_jpeg) {
            save(id == R.id.paint_save_jpeg);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The MyView shape type of a menu item, -1 for the other items.
     */
    private static int shapeOf(int itemId) {
        int[] items = {R.id.paint_shape_stroke, R.id.paint_shape_line, R.id.paint_shape_rect,
                R.id.paint_shape_oval, R.id.paint_shape_text, R.id.paint_shape_brush,
                R.id.paint_shape_polyline, R.id.paint_shape_spray, R.id.paint_shape_stamp,
                R.id.paint_shape_eraser};
        int[] types = {0, 1, 2, 3, 4, 5, 6, 7, 8, SHAPE_ERASER};
        for (int i = 0; i < items.length; i++) {
            if (items[i] == itemId) {
                return types[i];
            }
        }
        return -1;
    }

    /**
     * A traced text path is done: ask for the text that goes along it.
     */
    public void onFreehandPathFinished(final FreehandShape shape) {
        final EditText input = new EditText(this);
        new RoundCornerDialogBuilder(this)
                .setTitle(R.string.paint_text_title)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString();
                    if (!text.isEmpty()) {
                        paintView.addText(shape, text, getResources().getDimension(R.dimen.paint_text_size), true, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void save(boolean jpeg) {
        File dir = saveFolder();
        String name = "paint_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + (jpeg ? ".jpg" : ".png");
        File file = new File(dir, name);
        if ((dir.isDirectory() || dir.mkdirs()) && paintView.saveBitmap(file, jpeg, backView)) {
            ToastUtil.show(this, getString(R.string.paint_saved, file.getAbsolutePath()), Toast.LENGTH_LONG);
        } else {
            ToastUtil.show(this, R.string.paint_save_failed);
        }
    }
}
