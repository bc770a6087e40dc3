/*
 * Removes a view's listeners, if asked to, and its drawables, so the view no longer holds
 * callbacks or images. Each listener reset sits in its own try block, so one failure does not stop
 * the rest. Drawables have their callback cleared before they are detached.
 */
package app.imageresize2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public abstract class ViewCleaner {

  /**
   * A null view is ignored.
   */
  public static void releaseView(View view, boolean setListenerNull) {
    if (view != null) {
      // view에 포함된 각종 listeners 제거 처리
      if (setListenerNull) {
        try {
          view.setOnClickListener(null);
        } catch (Throwable e) {
        }
        try {
          view.setOnCreateContextMenuListener((View.OnCreateContextMenuListener) null);
        } catch (Throwable e) {
        }
        try {
          view.setOnFocusChangeListener(null);
        } catch (Throwable e) {
        }
        try {
          view.setOnKeyListener((View.OnKeyListener) null);
        } catch (Throwable e) {
        }
        try {
          view.setOnLongClickListener((View.OnLongClickListener) null);
        } catch (Throwable e) {
        }
        try {
          view.setOnTouchListener((View.OnTouchListener) null);
        } catch (Throwable e) {
        }
      }

      // view에 설정된 background drawble 회수 설정
      Drawable bgDrawble = view.getBackground();
      if (bgDrawble != null) {
        // Clearing the callback unlinks the drawable from this view, even if the drawable is still
        // held elsewhere.
        bgDrawble.setCallback(null);
      }

      // ImageViews also lose their image drawable; both branches end with no background.
      if (view instanceof ImageView) {
        // ImageView 이미지 설정 회수/회수
        ImageView imgView = (ImageView) view;
        Drawable dw = imgView.getDrawable();
        if (dw != null) {
          dw.setCallback(null);
        }
        imgView.setImageDrawable(null);
        imgView.setBackgroundDrawable(null);
      } else {
        view.setBackgroundDrawable(null);
      }
    }
  }
}
