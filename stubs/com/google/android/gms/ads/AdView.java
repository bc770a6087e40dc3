/*
 * Stand-in for the Google Mobile Ads banner view: an empty view that loads and shows no ad, so the
 * app's dialogs and ad slots build without the ads service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads nothing: there is no ads service. */
    public void loadAd(AdRequest request) {
    }

    /** Releases nothing: no ad was loaded. */
    public void destroy() {
    }
}
