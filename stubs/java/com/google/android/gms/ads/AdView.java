/*
 * Stand-in for the ads SDK's banner view (the SDK is not served by the registry). No ad server
 * is reached: loading shows a plain placeholder banner with the word "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(255, 160, 0));
        float density = getResources().getDisplayMetrics().density;
        // Unlike the SDK, this needs no ad size or unit ID.
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * density)));
    }
}
