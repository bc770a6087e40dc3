/*
 * ListPreference that keeps a styled summary and restyles its dialog background. setSummary
 * remembers a SpannableStringBuilder, and getSummary hands back that same object so the caller's
 * spans are returned as given. Any other summary type clears it and falls back to the base class.
 * showDialog lets the base class build the dialog first, then applies the UIControlUtil
 * background.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerListPreference extends ListPreference {
    /**
     * Non-null only while the last summary set was a SpannableStringBuilder.
     */
    private SpannableStringBuilder summarySpannable;

    public RoundCornerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundCornerListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundCornerListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public RoundCornerListPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        if (summarySpannable != null) {
            return summarySpannable;
        }
        return super.getSummary();
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The base class is always updated first, so its own summary stays in step even when the
        // spannable is returned instead.
        super.setSummary(summary);
        if (summary instanceof SpannableStringBuilder) {
            summarySpannable = (SpannableStringBuilder) summary;
        } else {
            summarySpannable = null;
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // With no dialog window there is nothing to restyle.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        boolean moreDarkTheme = ThemeUtil.isUsingMoreDarkTheme(getContext());
        // On API 26+ with the darker theme, the dialog keeps its themed background.
        if (Build.VERSION.SDK_INT >= 26 && moreDarkTheme) {
            return;
        }
        try {
            // A null drawable leaves the background alone, and exceptions are logged so the dialog
            // still shows.
            Drawable d = UIControlUtil.getDialogDarkBackDrawable(getContext());
            if (d != null) {
                getDialog().getWindow().setBackgroundDrawable(d);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
