/*
 * Detaches a View from what it holds before it is dropped: optionally its listeners, then the
 * callbacks of its background and image drawables, and finally the drawables themselves.
 */
package app.font.list;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public abstract class ViewCleaner {

    /**
     * View에 설정되어 있던 배경등을 를 해제
     * @param view  정리할 View
     * @param all   true이면 리스너도 함께 해제
     */
    public static void clearViewListeners(View view, boolean all) {
        // Each setter sits in its own try, so a failure in one still lets the rest run and never
        // reaches the caller.
        if (all) {
            try {
                view.setOnClickListener(null);
            } catch (Throwable e) {

            }

            try {
                view.setOnCreateContextMenuListener(null);
            } catch (Throwable e) {

            }

            try {
                view.setOnFocusChangeListener(null);
            } catch (Throwable e) {

            }

            try {
                view.setOnKeyListener(null);
            } catch (Throwable e) {

            }

            try {
                view.setOnLongClickListener(null);
            } catch (Throwable e) {

            }

            try {
                view.setOnTouchListener(null);
            } catch (Throwable e) {

            }
        }

        // Clearing the drawable callback stops the drawable from keeping a reference back to this
        // view.
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.setCallback(null);
        }

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;

            drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            // An ImageView loses both its image and its background; any other view loses only its
            // background.
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        } else {
            view.setBackgroundDrawable(null);
        }
    }

}
