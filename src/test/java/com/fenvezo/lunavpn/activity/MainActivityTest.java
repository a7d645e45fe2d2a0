/*
 * Starts the app from its launcher entry and checks the first screen and what the config fetch
 * saved. On screen it checks the disconnected status and the default location's name on the
 * location button. In the settings store it checks the user, the six locations, the current
 * location, the first product and the two flags. It also checks that the first config request
 * carries no username.
 */
package com.fenvezo.lunavpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.model.ShipPrefs;
import app.model.User;

import com.fenvezo.lunavpn.AppHost;
import com.fenvezo.lunavpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheLauncherEntryAndSavesTheConfig() {
        Activity main = AppHost.startApp();
        assertTrue(main instanceof MainActivity);
        assertEquals(main.getString(R.string.vpn_disconnected), AppHost.text(main, R.id.textStatus));
        assertEquals("United States", AppHost.text(main, R.id.btnLocation));
        ShipPrefs prefs = ShipPrefs.getInstance(main);
        User user = prefs.getUserInfo();
        // The server's request log shows the first location.json body had no username, yet the
        // saved user has one afterwards, so it came from the server's answer.
        assertFalse(AppHost.server().received("/api/location.json").get(0).has("username"));
        assertNotNull(user.getUsername());
        assertEquals(6, prefs.getLocationList().size());
        assertEquals("us", prefs.getCurrentLocation());
        // The first product comes back in the server's order, with vip_month first.
        assertEquals("vip_month", prefs.getProductList().get(0).getProductId());
        assertTrue(prefs.isBannerAd2());
        assertTrue(prefs.isSendSpeedStat());
    }
}
