package org.test.flashtest.util.admob;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Plain stand-in for the app's ad slot: it puts the (stand-in) banner view into the slot and asks
 * it to load, which shows nothing; the app's own promotion image stays hidden.
 */
public class AdmobUtil {
    private static boolean tablet;

    /** Remembers whether the screen is a tablet's (600dp wide or more). */
    public static void checkTablet(Activity activity) {
        tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void loadAdmob(Activity activity, ViewGroup adContainer, LinearLayout adLayout, ImageView selfAdIv) {
        AdView adView = new AdView(activity);
        adView.setAdSize(tablet ? new AdSize(728, 90) : AdSize.BANNER);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        selfAdIv.setVisibility(View.GONE);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
