/*
 * Shows a summary of the VPN session. It covers the connected or disconnected status and the
 * duration from the intent extras, the current location's flag and name, the smart-route state, a
 * rating prompt and an optional banner ad. onCreate wires everything once. submitRating and the
 * rating bar both end by marking the app rated in ShipPrefs and hiding the prompt, and onCreate
 * checks isRated so the prompt stays hidden on later visits.
 */
package com.fenvezo.lunavpn.activity;

import app.model.ShipPrefs;
import app.model.User;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenvezo.lunavpn.R;
import base.BaseActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.util.FlagManager;
import app.util.TimeUtils;

public class ReportActivity extends BaseActivity {
    private boolean connected;
    private long duration;
    private ShipPrefs prefs;
    private View ratingView;
    private View ratingThumb;
    private RatingBar ratingBar;
    private ViewGroup smartRouteWrapper;
    private TextView smartRouteStatus;

    /**
     * Requests review info and launches the Play in-app review flow only if that request succeeds.
     * The completion listener runs whether or not the flow itself succeeded: it marks the app
     * rated, hides the prompt and shows rate_complete_msg. If requestReviewFlow fails, nothing
     * changes and the prompt stays.
     */
    private void submitRating() {
        final ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    reviewManager.launchReviewFlow(ReportActivity.this, task.getResult()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> reviewTask) {
                            prefs.setRated(true);
                            ratingView.setVisibility(View.GONE);
                            Toast.makeText(ReportActivity.this, R.string.rate_complete_msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * A true result makes onCreate hide the banner. It is true when vipType is 1, or when vipType
     * is 0 with a non-null subsId and either subsRemainSec above 0 or dataTimeSec below vipEndSec;
     * all other users get false. Example: vipType 0, subsId set, subsRemainSec 0, dataTimeSec 100
     * and vipEndSec 200 gives true; with vipEndSec 50 it gives false.
     */
    private boolean shouldShowAds(User userInfo) {
        if (userInfo.getVipType() == 1) {
            return true;
        }
        if (userInfo.getVipType() == 0 && userInfo.getSubsId() != null) {
            if (userInfo.getSubsRemainSec() > 0) {
                return true;
            }
            if (userInfo.getDataTimeSec() < userInfo.getVipEndSec()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The smart-route row is shown only on API 21 (Lollipop) and above, where its text and color
     * follow prefs.hasAllowedApps.
     */
    private void updateSmartRouteStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smartRouteWrapper.setVisibility(View.VISIBLE);
            if (prefs.hasAllowedApps()) {
                smartRouteStatus.setText(R.string.smart_route_on);
                smartRouteStatus.setTextColor(getResources().getColor(R.color.main_smart_proxy_on));
            } else {
                smartRouteStatus.setText(R.string.smart_route_off);
                smartRouteStatus.setTextColor(getResources().getColor(R.color.main_smart_proxy_off));
            }
        } else {
            smartRouteWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        prefs = ShipPrefs.getInstance(this);
        ratingView = findViewById(R.id.ratingView);
        ratingThumb = findViewById(R.id.ratingThumb);
        ratingThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRating();
            }
        });

        ratingBar = findViewById(R.id.reportRatingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser filters out changes not made by touch. Geo "us" or a 5-star rating
                // opens the review flow. Otherwise, for example 4 stars with another geo, the app
                // is marked rated and the prompt hidden without a review.
                if (fromUser) {
                    if ("us".equals(prefs.getGeo()) || rating == 5.0f) {
                        submitRating();
                    } else {
                        prefs.setRated(true);
                        ratingView.setVisibility(View.GONE);
                        Toast.makeText(ReportActivity.this, R.string.rate_complete_msg2, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        if (prefs.isRated()) {
            ratingView.setVisibility(View.GONE);
        }

        Bundle bundle = getIntent().getExtras();
        // With no extras, connected stays false and duration 0, so the screen shows disconnected
        // with a formatted zero duration; missing keys give the same defaults.
        if (bundle != null) {
            connected = bundle.getBoolean("connected", false);
            duration = bundle.getLong("duration", 0L);
        }
        Drawable flagDrawable = FlagManager.getFlagDrawable(prefs.getCurrentLocation());
        ImageView flagImageView = findViewById(R.id.imgFlag);
        flagImageView.setImageDrawable(flagDrawable);

        TextView locationText = findViewById(R.id.textLocation);
        locationText.setText(prefs.getCurrentLocationName());

        TextView statusText = findViewById(R.id.connectionStatus);
        TextView durationText = findViewById(R.id.textDuration);
        TextView tipText = findViewById(R.id.textTip);
        smartRouteWrapper = findViewById(R.id.smartRouteWrapper);
        smartRouteStatus = findViewById(R.id.smartRouteStatus);

        updateSmartRouteStatus();

        // Connected shows the tip and hides the duration; disconnected hides the tip and shows the
        // formatted session duration.
        if (connected) {
            statusText.setText(R.string.vpn_connected);
            statusText.setTextColor(getResources().getColor(R.color.main_status_on));
            tipText.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.GONE);
        } else {
            statusText.setText(R.string.vpn_disconnected);
            statusText.setTextColor(getResources().getColor(R.color.main_status_off));
            tipText.setVisibility(View.GONE);
            durationText.setVisibility(View.VISIBLE);
            durationText.setText(TimeUtils.formatDuration(duration));
        }

        // Starts Mobile Ads initialization without waiting for it; the completion listener is
        // empty.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override 
            public void onInitializationComplete(InitializationStatus status) {
            }
        });

        final ViewGroup adWrapper = findViewById(R.id.ad_wrapper);
        // The banner is hidden when isBannerAd2 is false or shouldShowAds returns true, and shown
        // only otherwise.
        if (!prefs.isBannerAd2() || shouldShowAds(prefs.getUserInfo())) {
            adWrapper.setVisibility(View.GONE);
        } else {
            adWrapper.setVisibility(View.VISIBLE);
            // The global layout listener fires on every layout pass and is never removed. adShown
            // limits showBanner to the first pass, which comes after adWrapper has been laid out.
            adWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!adShown) {
                        adShown = true;
                        ExApplication.adManager.showBanner(ReportActivity.this, adWrapper);
                    }
                }
            });
        }
    }

    /**
     * Starts false by field default and is set on the first banner request, for this activity
     * instance only.
     */
    private boolean adShown;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
