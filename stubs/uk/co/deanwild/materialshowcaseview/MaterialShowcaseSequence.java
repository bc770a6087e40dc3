/*
 * Stand-in for the showcase overlay library (see MaterialShowcaseView): overlays shown one after another over an
 * activity or a dialog, remembered under an id once the user has gone through them or skipped them.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private static final String PREFS = "showcase_sequences";

    private final Activity activity;
    private final Dialog dialog;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private MaterialShowcaseView current;
    private boolean finished;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this(activity, null, id);
    }

    public MaterialShowcaseSequence(Activity activity, Dialog dialog, String id) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
    }

    /** True once the sequence with this id was gone through. */
    public static boolean hasFired(Context context, String id) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(id, false);
    }

    static void setFired(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
    }

    /**
     * The same memory kept as a marker file, which outlives the app's preferences: true when the file stood already,
     * otherwise the file is made (so the sequence shows this one time) and false is returned.
     */
    public static boolean hasFiredInFile(Context context, String dir, String fileName, String id) {
        File marker = new File(dir, fileName);
        if (marker.exists()) {
            setFired(context, id);
            return true;
        }
        try {
            marker.getParentFile().mkdirs();
            marker.createNewFile();
        } catch (IOException | RuntimeException e) {
            // no marker: the preference alone remembers it
        }
        return false;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(View target, String title, String content, String dismissText, String skipText, boolean withSkip) {
        MaterialShowcaseView view = new MaterialShowcaseView(activity);
        view.setTarget(target);
        view.setContentText(title == null || title.isEmpty() ? content : title + "\n" + content);
        view.setDismissText(dismissText);
        view.setSkipText(withSkip ? skipText : null);
        view.setMaskColor(config.maskColor);
        view.setDelay(config.delay);
        view.setDismissListener((v, skipped) -> {
            if (skipped) {
                finish();
            } else {
                showNext();
            }
        });
        items.add(view);
    }

    public void start() {
        if (hasFired(activity, id)) {
            finished = true;
            return;
        }
        showNext();
    }

    private void showNext() {
        if (items.isEmpty()) {
            finish();
            return;
        }
        current = items.remove(0);
        ViewGroup root = (ViewGroup) (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        current.show(root);
    }

    private void finish() {
        finished = true;
        current = null;
        items.clear();
        setFired(activity, id);
    }

    /** True when no overlay of the sequence is on screen any more. */
    public boolean isFinished() {
        return finished;
    }

    /** Takes the overlays off the screen now; the sequence counts as gone through. */
    public void dismiss() {
        MaterialShowcaseView view = current;
        finish();
        if (view != null) {
            view.setDismissListener(null);
            view.hide();
        }
    }
}
