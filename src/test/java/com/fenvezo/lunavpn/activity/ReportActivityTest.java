/*
 * Robolectric tests of ReportActivity covering several behaviours: what it shows after
 * MainActivity connects and then disconnects, how a star rating is handled depending on the stored
 * geo, and for which users the banner ad is shown. Every test starts the app through AppHost, and
 * stop hands it back to AppHost.stopApp after each test. The helper report() opens the screen
 * directly with a fixed intent. The first test instead takes the ReportActivity that MainActivity
 * itself started, so it sees the extras the app really sends.
 */
package com.fenvezo.lunavpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.model.ShipPrefs;
import app.model.User;
import app.util.FlagManager;

import com.fenvezo.lunavpn.AppHost;
import com.fenvezo.lunavpn.R;
import com.fenvezo.lunavpn.logic.VpnStateService.State;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    /**
     * Set by each test from AppHost.startApp. report() uses it as the Context of its intent, so it
     * must be assigned before report() is called.
     */
    private Activity main;

    @After
    public void stop() throws Exception {
        AppHost.stopApp();
    }

    private ReportActivity report() {
        // Uses the same extra keys that the service tests read from MainActivity's report intents,
        // fixed here to a disconnected session of zero duration.
        return AppHost.launch(new Intent(main, ReportActivity.class).putExtra("connected", false).putExtra("duration", 0L));
    }

    private static int color(Activity activity, int id) {
        // Resolves the colour resource to the packed ARGB int that TextView.getCurrentTextColor
        // returns, so the two can be compared with assertEquals.
        return activity.getResources().getColor(id);
    }

    private static void rate(ReportActivity report, float stars) {
        RatingBar bar = report.findViewById(R.id.reportRatingBar);
        // Calls the listener directly with fromUser true, as a touch would, instead of setting the
        // rating. It then waits until a toast has been shown, so the assertions that follow see
        // the outcome of the handler.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void showsTheSessionAsMainActivityOpensIt() {
        main = AppHost.startApp();
        main.findViewById(R.id.btnConnect).performClick();
        AppHost.waitFor(() -> AppHost.vpnState().getState() == State.CONNECTED);
        // The report checked here is the one MainActivity started on connect, not one built by
        // report().
        ReportActivity connected = AppHost.openStarted(main);
        TextView status = connected.findViewById(R.id.connectionStatus);
        assertEquals(connected.getString(R.string.vpn_connected), status.getText().toString());
        assertEquals(color(connected, R.color.main_status_on), status.getCurrentTextColor());
        assertEquals(View.VISIBLE, connected.findViewById(R.id.textTip).getVisibility());
        // While connected the tip is shown and the duration hidden. After the disconnect below,
        // the reverse is expected.
        assertEquals(View.GONE, connected.findViewById(R.id.textDuration).getVisibility());
        assertEquals("United States", AppHost.text(connected, R.id.textLocation));
        // assertSame requires the very Drawable instance that FlagManager.getFlagDrawable returns
        // for "us", not merely an equal image.
        assertSame(FlagManager.getFlagDrawable("us"), ((ImageView) connected.findViewById(R.id.imgFlag)).getDrawable());
        assertEquals(connected.getString(R.string.smart_route_off), AppHost.text(connected, R.id.smartRouteStatus));
        ViewGroup ads = connected.findViewById(R.id.ad_wrapper);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        AppHost.leave(connected);

        main.findViewById(R.id.btnConnect).performClick();
        AppHost.waitFor(() -> AppHost.vpnState().getState() == State.DISABLED);
        ReportActivity disconnected = AppHost.openStarted(main);
        TextView statusAfter = disconnected.findViewById(R.id.connectionStatus);
        assertEquals(disconnected.getString(R.string.vpn_disconnected), statusAfter.getText().toString());
        assertEquals(color(disconnected, R.color.main_status_off), statusAfter.getCurrentTextColor());
        assertEquals(View.GONE, disconnected.findViewById(R.id.textTip).getVisibility());
        // The duration must be exactly two digits per field, for example "00:00:03". A session of
        // 100 hours or more would give three hour digits and fail the match.
        assertTrue(AppHost.text(disconnected, R.id.textDuration).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void fewerThanFiveStarsAreKeptAndThePromptStaysHidden() {
        main = AppHost.startApp();
        ShipPrefs prefs = ShipPrefs.getInstance(main);
        // Geo "de" with 3 stars is the case that gets recorded. The next test shows that 5 stars,
        // or geo "us" with any count, leave it unrecorded.
        prefs.setGeo("de");
        ReportActivity report = report();
        rate(report, 3);
        assertTrue(prefs.isRated());
        assertEquals(View.GONE, report.findViewById(R.id.ratingView).getVisibility());
        assertEquals(report.getString(R.string.rate_complete_msg2), ShadowToast.getTextOfLatestToast());
        // A second report, opened fresh, also hides the rating view, so the rated flag is read
        // back from ShipPrefs rather than held by one activity.
        assertEquals(View.GONE, report().findViewById(R.id.ratingView).getVisibility());
    }

    @Test
    public void fiveStarsOrGeoUsAskForTheStoreReviewWhichIsNotThere() {
        main = AppHost.startApp();
        ShipPrefs prefs = ShipPrefs.getInstance(main);
        // Both passes share one app start and one ShipPrefs, so the "us" pass also depends on the
        // "de" pass with 5 stars having left isRated false.
        for (String geo : new String[]{"de", "us"}) {
            prefs.setGeo(geo);
            ReportActivity report = report();
            RatingBar bar = report.findViewById(R.id.reportRatingBar);
            // Geo "us" gets only 2 stars, so its outcome comes from the geo alone and not from the
            // count.
            bar.getOnRatingBarChangeListener().onRatingChanged(bar, geo.equals("us") ? 2 : 5, true);
            // No toast marks the end of this path, so the test waits a fixed half second of
            // wall-clock time (500,000,000 ns) before checking that nothing was recorded.
            long settled = System.nanoTime() + 500_000_000L;
            AppHost.waitFor(() -> System.nanoTime() > settled);
            assertFalse(prefs.isRated());
            assertEquals(View.VISIBLE, report.findViewById(R.id.ratingView).getVisibility());
        }
    }

    /**
     * Stores the user parsed from the JSON, then opens a fresh report and returns the visibility
     * of its ad wrapper for that user.
     */
    private int adsShownFor(String user) throws Exception {
        ShipPrefs.getInstance(main).saveUserInfo(new User(new JSONObject(user)));
        return report().findViewById(R.id.ad_wrapper).getVisibility();
    }

    @Test
    public void theBannerShowsOnlyToUsersWithoutVip() throws Exception {
        main = AppHost.startApp();
        assertEquals(View.VISIBLE, adsShownFor("{vipType:0}"));
        // subsEndSec 100 and vipEndSec 150 are both before dataTimeSec 200, so this user counts as
        // having no VIP and sees the banner.
        assertEquals(View.VISIBLE, adsShownFor("{vipType:0,subsId:'subs_vip_1',subsEndSec:100,dataTimeSec:200,vipEndSec:150}"));
        assertEquals(View.GONE, adsShownFor("{vipType:1}"));
        // subsEndSec 300 is after dataTimeSec 200, so the running subscription hides the banner
        // even though vipType is 0.
        assertEquals(View.GONE, adsShownFor("{vipType:0,subsId:'subs_vip_1',subsEndSec:300,dataTimeSec:200}"));
        // vipEndSec 250 is after dataTimeSec 200, which hides the banner despite vipType 0 and a
        // subscription that has ended.
        assertEquals(View.GONE, adsShownFor("{vipType:0,subsId:'subs_vip_1',subsEndSec:100,dataTimeSec:200,vipEndSec:250}"));
        // With this setting off, the banner stays hidden even for the plain user that showed it in
        // the first assertion.
        ShipPrefs.getInstance(main).setBannerAd2(false);
        assertEquals(View.GONE, adsShownFor("{vipType:0}"));
    }
}
