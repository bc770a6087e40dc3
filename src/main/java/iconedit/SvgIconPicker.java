/*
 * A dialog that shows the given SVG icons in a grid, drawn in the chosen icon colour on the chosen
 * background colour (both changed through the colour picker). Tapping an icon renders it at the
 * launcher's icon size and hands back (bitmap, {fill colour, back colour, icon index}, SVG path).
 */
package iconedit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caverock.androidsvg.SVG;
import com.dalvero.myedit.filebrowser.ColorPickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import callback.TripleCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

public class SvgIconPicker {
    private final Activity activity;
    private final File[] svgs;
    private final TripleCallback callback;
    /**
     * Previews are rendered once in start without colour; the grid tints them with a colour
     * filter, so a colour change needs no new rendering.
     */
    private final Bitmap[] previews;
    /**
     * 0 means no colour chosen: the icons keep their own colours and the picker opens on black.
     */
    private int fillColor;
    /**
     * 0 means none: cells fall back to the highlight scheme in getView and the picker opens on
     * white.
     */
    private int backColor;
    /**
     * The icon chosen before, highlighted in the grid only while no background colour is set.
     */
    private final int iconIndex;
    private AlertDialog dialog;
    private BaseAdapter adapter;

    public SvgIconPicker(Activity activity, File[] svgs, int fillColor, int backColor, int iconIndex, TripleCallback callback) {
        this.activity = activity;
        this.svgs = svgs;
        this.fillColor = fillColor;
        this.backColor = backColor;
        this.iconIndex = iconIndex;
        this.callback = callback;
        this.previews = new Bitmap[svgs.length];
    }

    /** The SVG drawn into a size x size bitmap, null when it cannot be read. */
    static Bitmap render(File svgFile, int size) {
        try (InputStream in = new FileInputStream(svgFile)) {
            SVG svg = SVG.getFromInputStream(in);
            // The document gets the target size in both dimensions before it is drawn onto a
            // transparent size x size bitmap.
            svg.setDocumentWidth(size);
            svg.setDocumentHeight(size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    public void start() {
        // 56 dp in pixels, e.g. 112 at density 2.0, used both as the preview size and as the grid
        // cell size.
        int cell = (int) (56 * activity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < svgs.length; i++) {
            previews[i] = render(svgs[i], cell);
        }
        final GridView grid = new GridView(activity);
        // AUTO_FIT lays out as many 56 dp columns as the dialog's width allows.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(cell);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return svgs.length;
            }

            @Override
            public Object getItem(int position) {
                return svgs[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused, and its filter and background are reset below for the
                // new position.
                ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
                iv.setLayoutParams(new GridView.LayoutParams(cell, cell));
                iv.setImageBitmap(previews[position]);
                // SRC_IN paints the chosen colour wherever the preview is opaque and keeps its
                // alpha, which turns a multicoloured icon into a single-colour silhouette.
                iv.setColorFilter(fillColor != 0 ? new PorterDuffColorFilter(fillColor, PorterDuff.Mode.SRC_IN) : null);
                // Example: with backColor 0 and iconIndex 3, cell 3 is light grey and the rest are
                // transparent; once a background is set, every cell takes it.
                iv.setBackgroundColor(backColor != 0 ? backColor : (position == iconIndex ? Color.LTGRAY : Color.TRANSPARENT));
                return iv;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> pick(position));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(activity);
        Button fill = colorButton(R.string.create_cut_fill_color, true);
        Button back = colorButton(R.string.create_cut_back_color, false);
        buttons.addView(fill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.select_image)
                .setView(root)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
    }

    /** A button that opens the colour picker on the icon colour (fill) or the background colour. */
    private Button colorButton(int textRes, final boolean fill) {
        Button button = new Button(activity);
        button.setText(textRes);
        button.setOnClickListener(v -> {
            // The picker opens on the current colour, or on black for the icon and white for the
            // background when none is set yet.
            int start = fill ? (fillColor != 0 ? fillColor : Color.BLACK) : (backColor != 0 ? backColor : Color.WHITE);
            new ColorPickerDialog(activity, start, color -> {
                if (fill) {
                    fillColor = color;
                } else {
                    backColor = color;
                }
                // Redraws the visible cells so they take the new colour from the fields.
                adapter.notifyDataSetChanged();
                // The listener is a Kotlin function returning Unit, so the Java lambda must return
                // the Unit instance.
                return kotlin.Unit.INSTANCE;
            }).show();
        });
        return button;
    }

    private void pick(int position) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The larger of the launcher's large icon size and the standard app icon dimension, both
        // in pixels, so the icon is never rendered smaller than either.
        int size = Math.max(am.getLauncherLargeIconSize(), (int) activity.getResources().getDimension(android.R.dimen.app_icon_size));
        Bitmap icon = render(svgs[position], size);
        dialog.dismiss();
        // The callback gets a bitmap that is null when rendering fails, and the picked position
        // rather than the initial iconIndex.
        callback.onResult(icon, new Integer[]{fillColor, backColor, position}, svgs[position].getAbsolutePath());
    }
}
