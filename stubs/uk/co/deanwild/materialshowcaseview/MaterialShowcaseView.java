/*
 * Stand-in for the showcase overlay library (uk.co.deanwild:materialshowcaseview), which no registry here serves.
 * Written from this app's calls alone: a translucent mask over the window with a hole around the target view,
 * the text, a dismiss button and a skip button. A "single use" id is remembered so the overlay shows once.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    /** Draws the highlight around the target on the mask. */
    public interface Shape {
        void draw(Canvas canvas, Paint paint, Rect target);
    }

    interface DismissListener {
        void onDismissed(MaterialShowcaseView view, boolean skipped);
    }

    private View target;
    private final TextView contentView;
    private final Button dismissButton;
    private final Button skipButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final Rect targetRect = new Rect();
    private int maskColor = 0xDD000000;
    private long delay;
    private String singleUseId;
    private Shape shape;
    private boolean showing;
    private DismissListener dismissListener;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(16);
        box.addView(contentView);
        LinearLayout buttons = new LinearLayout(context);
        skipButton = new Button(context);
        dismissButton = new Button(context);
        buttons.addView(skipButton);
        buttons.addView(dismissButton);
        box.addView(buttons);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        dismissButton.setOnClickListener(v -> hide(false));
        skipButton.setOnClickListener(v -> hide(true));
        skipButton.setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null && target.getWidth() > 0) {
            int[] at = new int[2];
            int[] me = new int[2];
            target.getLocationInWindow(at);
            getLocationInWindow(me);
            targetRect.set(at[0] - me[0], at[1] - me[1], at[0] - me[0] + target.getWidth(), at[1] - me[1] + target.getHeight());
            maskPath.addCircle(targetRect.exactCenterX(), targetRect.exactCenterY(),
                    Math.max(targetRect.width(), targetRect.height()) / 2f + 8, Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        canvas.drawPath(maskPath, paint);
        if (shape != null && target != null) {
            shape.draw(canvas, paint, targetRect);
        }
    }

    void setTarget(View target) {
        this.target = target;
    }

    void setContentText(CharSequence text) {
        contentView.setText(text);
    }

    void setDismissText(CharSequence text) {
        dismissButton.setText(text);
    }

    void setSkipText(CharSequence text) {
        skipButton.setText(text);
        skipButton.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    void setMaskColor(int color) {
        this.maskColor = color;
    }

    void setDelay(long delay) {
        this.delay = delay;
    }

    void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /** Shows the overlay over the given window's content, after the delay. Returns false when its single-use id has fired. */
    boolean show(ViewGroup root) {
        if (singleUseId != null && MaterialShowcaseSequence.hasFired(getContext(), singleUseId)) {
            return false;
        }
        showing = true;
        postDelayedOn(root, () -> {
            if (showing && getParent() == null) {
                root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
        return true;
    }

    private void postDelayedOn(View root, Runnable r) {
        if (delay > 0) {
            root.postDelayed(r, delay);
        } else {
            r.run();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /** Removes the overlay; a dismissed single-use overlay is not shown again. */
    public void hide() {
        hide(false);
    }

    private void hide(boolean skipped) {
        if (!showing) {
            return;
        }
        showing = false;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (singleUseId != null) {
            MaterialShowcaseSequence.setFired(getContext(), singleUseId);
        }
        if (dismissListener != null) {
            dismissListener.onDismissed(this, skipped);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.setTarget(target);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.setContentText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.setDismissText(text);
            return this;
        }

        public Builder setSkipText(CharSequence text) {
            view.setSkipText(text);
            return this;
        }

        public Builder setDelay(int delay) {
            view.setDelay(delay);
            return this;
        }

        /**
         * The duration is ignored, so the overlay appears and goes at once, while the library
         * fades it in and out over this time.
         */
        public Builder setFadeDuration(int duration) {
            return this;
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public Builder setMaskColor(int color) {
            view.setMaskColor(color);
            return this;
        }

        /**
         * Ignored here, while in the library this chooses whether the mask also covers the
         * navigation bar.
         */
        public Builder renderOverNavigationBar(boolean over) {
            return this;
        }

        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        public MaterialShowcaseView show() {
            view.show((ViewGroup) activity.getWindow().getDecorView());
            return view;
        }
    }
}
