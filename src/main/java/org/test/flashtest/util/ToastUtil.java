package org.test.flashtest.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts: plain ones from a Context, "safe" ones that may be asked for from any thread without a
 * Context, and one with an icon.
 */
public class ToastUtil {

    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Shown on the main thread with the application context, whichever thread asks.
     */
    public static void showSafeToast(final String text, final int duration) {
        final Context context = appContext();
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> show(context, text, duration));
    }

    /**
     * Like showSafeToast, with the text cut to maxLength characters and "..." added when longer.
     */
    public static void showSafeTruncatedToast(String text, int duration, int maxLength) {
        if (text != null && text.length() > maxLength) {
            text = text.substring(0, maxLength) + "...";
        }
        showSafeToast(text, duration);
    }

    /**
     * A toast showing the drawable to the left of the text.
     */
    public static void toastWithImage(Context context, int drawableResId, String text, int duration) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) ScreenUtil.convertDpToPixel(context, 8);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackground(UIControlUtil.getDialogDarkBackDrawable(context));
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawableResId);
        layout.addView(icon);
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setPadding(pad, 0, 0, 0);
        layout.addView(tv);
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * The running application, found through the framework, for callers that have no Context.
     */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
}
