/*
 * Robolectric test of SmartRouteActivity, opened from MainActivity's smart-route button. Its two
 * tabs list installed apps, and the smart-proxy checkbox removes the overlay over the lists and
 * turns the setting on. An app ticked in either tab is saved under KEY_ALLOW_APPS and handed to
 * the tunnel on the next connect. The helpers reach through the pager's adapter to a tab's
 * ListView and find rows by the text of their textLabel.
 */
package com.fenvezo.lunavpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.model.ShipPrefs;

import com.fenvezo.lunavpn.AppHost;
import com.fenvezo.lunavpn.R;
import com.fenvezo.lunavpn.ShadowVpnBuilder;
import com.fenvezo.lunavpn.logic.VpnStateService.State;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartRouteActivityTest {
    @After
    public void stop() throws Exception {
        AppHost.stopApp();
    }

    private static ListView tab(SmartRouteActivity smartRoute, int position) {
        SmartRouteActivity.SmartRoutePagerAdapter adapter =
                (SmartRouteActivity.SmartRoutePagerAdapter) ((ViewPager) smartRoute.findViewById(R.id.pager)).getAdapter();
        // The fragment that getItem returns must already have its view created; otherwise
        // getView() is null and this line throws.
        return adapter.getItem(position).getView().findViewById(R.id.list_app);
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds every row from the adapter with no recycled view, so all items are read,
            // including any the ListView has not laid out.
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((android.widget.TextView) row.findViewById(R.id.textLabel)).getText().toString());
        }
        return labels;
    }

    private static CheckBox check(ListView list, String label) {
        // Unlike labels, this searches only the rows the ListView has laid out as children, so the
        // app must be on screen and the click goes through the list's real row view.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((android.widget.TextView) row.findViewById(R.id.textLabel)).getText().toString())) {
                return row.findViewById(R.id.checkApp);
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void choosesTheAppsTheNextConnectionTunnels() {
        // With three apps installed, the most-used tab is expected to list only WhatsApp while the
        // all-apps tab lists all three.
        AppHost.install("com.whatsapp", "WhatsApp");
        AppHost.install("com.utorrent.client", "uTorrent");
        AppHost.install("org.example.notes", "Notes");
        Activity main = AppHost.startApp();
        main.findViewById(R.id.btnSmartRoute).performClick();
        SmartRouteActivity smartRoute = AppHost.openStarted(main);
        // The tabs are read only after the first list has at least one item.
        AppHost.waitFor(() -> tab(smartRoute, 0).getAdapter().getCount() > 0);
        TabLayout tabs = smartRoute.findViewById(R.id.tabLayout);
        assertEquals(smartRoute.getString(R.string.most_used), tabs.getTabAt(0).getText());
        assertEquals(smartRoute.getString(R.string.all_app), tabs.getTabAt(1).getText());
        assertEquals(Arrays.asList("WhatsApp"), labels(tab(smartRoute, 0)));
        assertTrue(labels(tab(smartRoute, 1)).containsAll(Arrays.asList("Notes", "uTorrent", "WhatsApp")));

        CheckBox smartProxy = smartRoute.findViewById(R.id.smart_proxy_check);
        View overlay = smartRoute.findViewById(R.id.list_overlay);
        // The overlay covers the lists until smart proxy is checked. A single click must both hide
        // it and store the setting.
        assertFalse(smartProxy.isChecked());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        smartProxy.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(ShipPrefs.getInstance(smartRoute).isSmartProxyEnable());

        check(tab(smartRoute, 0), "WhatsApp").performClick();
        // A tick made in the first tab must show in the second tab's list too. This is awaited
        // because that list may update later.
        AppHost.waitFor(() -> check(tab(smartRoute, 1), "WhatsApp").isChecked());
        assertTrue(check(tab(smartRoute, 1), "WhatsApp").isChecked());
        AppHost.leave(smartRoute);
        // With a single app chosen, the stored value is just its package name.
        assertEquals("com.whatsapp", RuntimeEnvironment.getApplication()
                .getSharedPreferences("ship_preference", 0).getString("KEY_ALLOW_APPS", ""));

        main.findViewById(R.id.btnConnect).performClick();
        AppHost.waitFor(() -> AppHost.vpnState().getState() == State.CONNECTED);
        // The next connection's tunnel lists WhatsApp as its first allowed app, so the saved
        // choice reaches the VPN builder.
        assertEquals("com.whatsapp", ShadowVpnBuilder.established.allowedApps.get(0));
    }
}
