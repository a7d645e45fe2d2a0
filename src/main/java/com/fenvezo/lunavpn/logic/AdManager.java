package com.fenvezo.lunavpn.logic;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdManager {
    /**
     * Puts a new banner into the wrapper, in place of what it held, and loads an ad into it.
     */
    public void showBanner(Activity activity, ViewGroup wrapper) {
        AdView adView = new AdView(activity);
        // Clears the wrapper first, so repeated calls leave a single banner.
        wrapper.removeAllViews();
        wrapper.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
