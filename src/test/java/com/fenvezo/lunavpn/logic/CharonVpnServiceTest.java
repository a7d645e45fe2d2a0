/*
 * Most tests pick a location in MainActivity's location dialog, click connect, and then check
 * several results: the state AppHost.vpnState reports, the tunnel recorded in
 * ShadowVpnBuilder.established, the report intent MainActivity starts, and the requests the API
 * server received. The location code selects the case. The tests expect us to connect directly
 * with MTU 1280, de and nl to connect through a relay with MTU 800, fr to fail on both, jp to need
 * VIP, and uk to have no gateways. signIn writes a preset user straight into the app's preference
 * file.
 */
package com.fenvezo.lunavpn.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.model.ServerLocation;
import app.model.ShipPrefs;

import com.fenvezo.lunavpn.AppHost;
import com.fenvezo.lunavpn.R;
import com.fenvezo.lunavpn.ShadowVpnBuilder;
import com.fenvezo.lunavpn.activity.ReportActivity;
import com.fenvezo.lunavpn.logic.VpnStateService.ErrorState;
import com.fenvezo.lunavpn.logic.VpnStateService.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The VPN service's jobs, each run from MainActivity against the API and engine stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CharonVpnServiceTest {
    /**
     * Null until a test or connectTo starts the app. connectTo starts it only when it is still
     * null, so a test can start the app itself and change settings before connecting.
     */
    private Activity main;

    @After
    public void stop() throws Exception {
        AppHost.stopApp();
    }

    private void connectTo(String location) {
        if (main == null) {
            main = AppHost.startApp();
        }
        pick(location);
        main.findViewById(R.id.btnConnect).performClick();
    }

    private void pick(String location) {
        // Clicks the dialog item at the index the location has in ShipPrefs' list, so the dialog
        // is assumed to list locations in that same order. If no code matches, nothing is clicked
        // and the dialog stays open.
        main.findViewById(R.id.btnLocation).performClick();
        List<ServerLocation> locations = ShipPrefs.getInstance(main).getLocationList();
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getLocation().equals(location)) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
    }

    private static void signIn(String username, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ship_preference", 0).edit()
                .putString("KEY_USERVO", "{username:'" + username + "',password:'" + password + "'}").commit();
    }

    private static void install(String... packageNames) {
        for (String packageName : packageNames) {
            // The package name doubles as the app label.
            AppHost.install(packageName, packageName);
        }
    }

    private static void waitForState(State state) {
        AppHost.waitFor(() -> AppHost.vpnState().getState() == state);
        // The assert after waitFor makes the test fail with the expected and actual state if
        // waiting ends without the state being reached.
        assertEquals(state, AppHost.vpnState().getState());
    }

    private static void waitForError(ErrorState error) {
        AppHost.waitFor(() -> AppHost.vpnState().getErrorState() == error);
        assertEquals(error, AppHost.vpnState().getErrorState());
    }

    /**
     * The connection logs of the given status that reached the server, after the 4 s they wait.
     */
    private static List<JSONObject> connectionLogs(String status) {
        // Delayed work on Robolectric's paused main looper runs only when its clock is advanced,
        // so idleFor moves it 4 s ahead. The logs may still reach the server later, hence the
        // real-time wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppHost.waitFor(() -> !logs(status).isEmpty());
        return logs(status);
    }

    private static List<JSONObject> logs(String status) {
        List<JSONObject> logs = new ArrayList<>();
        for (JSONObject log : AppHost.server().received("/api/connectionLog.json")) {
            // The tests read status "0" as a successful connection and "1" as a failure. optString
            // gives "" for a missing status, so such logs never match.
            if (log.optString("status").equals(status)) {
                logs.add(log);
            }
        }
        return logs;
    }

    private Intent nextReport() {
        // Each call takes one started intent off the queue. A test that connects and then
        // disconnects must therefore take the connect report before it can read the disconnect
        // one.
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        return report;
    }

    /**
     * Whether a thread from a pool made after the one numbered lastPool still lives.
     */
    private static boolean poolThreadsAfter(int lastPool) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads from Executors.defaultThreadFactory are named like "pool-7-thread-2", which
            // splits into four parts with the pool number second.
            String[] name = thread.getName().split("-");
            if (name.length == 4 && name[0].equals("pool") && Integer.parseInt(name[1]) > lastPool) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectsAndReports() throws Exception {
        main = AppHost.startApp();
        // Creating a default factory takes the next pool number, so a throwaway thread named
        // "pool-5-thread-1" gives 5, and any pool created later by the connection is numbered
        // above 5.
        int lastPool = Integer.parseInt(Executors.defaultThreadFactory().newThread(() -> { }).getName().split("-")[1]);
        connectTo("us");
        waitForState(State.CONNECTED);
        assertEquals(main.getString(R.string.vpn_connected), AppHost.text(main, R.id.textStatus));
        assertTrue(nextReport().getBooleanExtra("connected", false));
        assertEquals(Arrays.asList("10.10.10.2/32"), ShadowVpnBuilder.established.addresses);
        assertEquals(1280, ShadowVpnBuilder.established.mtu);
        assertEquals("127.0.0.3", connectionLogs("0").get(0).getString("ip"));
        AppHost.waitFor(() -> !AppHost.server().received("/api/speedStat.json").isEmpty());
        assertTrue(AppHost.server().received("/api/speedStat.json").get(0).getString("speedStat").contains("127.0.0.4"));
        AppHost.waitFor(() -> !poolThreadsAfter(lastPool));
        assertFalse("the gateway ranking threads end", poolThreadsAfter(lastPool));
    }

    @Test
    public void disconnectsWhenTheSessionTimeEnds() {
        signIn("timed", "timed-pass");
        connectTo("us");
        waitForState(State.CONNECTED);
        // Moving the main looper's clock 60 s ahead runs whatever timers fall due in that time.
        // The test expects the session limit of the preset user "timed" to end the connection
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitForState(State.DISABLED);
    }

    @Test
    public void fallsBackToTheRelayWithASmallerMtuWhenAllMainGatewaysAreDown() throws Exception {
        connectTo("de");
        waitForState(State.CONNECTED);
        assertEquals(800, ShadowVpnBuilder.established.mtu);
        assertEquals("127.0.0.7", connectionLogs("0").get(0).getString("ip"));
        AppHost.waitFor(() -> logs("1").size() == 2);
        List<JSONObject> failures = logs("1");
        assertEquals(2, failures.size());
        for (JSONObject failure : failures) {
            assertEquals("main", failure.getString("errorGroup"));
            assertEquals("4", failure.getString("errorCode"));
        }
    }

    @Test
    public void reportsTheErrorTaggedRelayWhenTheRelayIsDownToo() throws Exception {
        connectTo("fr");
        waitForError(ErrorState.UNREACHABLE);
        assertEquals(main.getString(R.string.vpn_error), AppHost.text(main, R.id.textStatus));
        // Waits for the first failure log, then for both. With main and relay both down, one
        // failure comes from each group.
        connectionLogs("1");
        AppHost.waitFor(() -> logs("1").size() == 2);
        List<String> groups = new ArrayList<>();
        for (JSONObject failure : logs("1")) {
            groups.add(failure.getString("errorGroup"));
        }
        assertTrue(groups.containsAll(Arrays.asList("main", "relay")));
    }

    @Test
    public void aTunDeviceThatCannotBeBuiltGivesErrorCode97() throws Exception {
        main = AppHost.startApp();
        ShadowVpnBuilder.failEstablish = true;
        connectTo("de");
        waitForError(ErrorState.GENERIC_ERROR);
        connectionLogs("1");
        AppHost.waitFor(() -> logs("1").size() == 3);
        for (JSONObject failure : logs("1")) {
            assertEquals(failure.getString("ip").equals("127.0.0.7") ? "97" : "4", failure.getString("errorCode"));
        }
    }

    @Test
    public void aVipLocationNeedsAPurchaseFromAUserWhoNeverHadVip() throws Exception {
        connectTo("jp");
        waitForError(ErrorState.PURCHASE_REQUIRED);
        // No failure log is expected here, and since there is nothing to wait for, the looper is
        // moved 4 s and the thread sleeps a real second before checking that none arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(1000);
        assertTrue(logs("1").isEmpty());
    }

    @Test
    public void aVipLocationReportsTheEndedVip() throws Exception {
        signIn("expired", "expired-pass");
        connectTo("jp");
        waitForError(ErrorState.VIP_EXPIRED);
        // A VIP that has ended is logged with code 99, whereas a user who never had VIP is not
        // logged at all, as the test above shows.
        assertEquals("99", connectionLogs("1").get(0).getString("errorCode"));
    }

    @Test
    public void aLocationWithoutGatewaysAsksForAnotherOne() throws Exception {
        connectTo("uk");
        waitForError(ErrorState.ACQUIRE_FAIL);
        assertEquals(main.getString(R.string.try_another), ShadowToast.getTextOfLatestToast());
        // A location without gateways fails before any gateway is tried, and its single log
        // carries code 100.
        assertEquals("100", connectionLogs("1").get(0).getString("errorCode"));
    }

    @Test
    public void nothingStartsWithoutAUser() {
        main = AppHost.startApp();
        // The stored user is removed after start, so it is gone when connect is clicked. The test
        // then expects no acquire request to reach the server at all.
        RuntimeEnvironment.getApplication().getSharedPreferences("ship_preference", 0).edit().remove("KEY_USERVO").commit();
        main.findViewById(R.id.btnConnect).performClick();
        AppHost.waitFor(() -> main.getString(R.string.login_require_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.login_require_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(State.DISABLED, AppHost.vpnState().getState());
        assertTrue(AppHost.server().received("/api/acquire.json").isEmpty());
    }

    @Test
    public void theUserDisconnectsAndSeesTheDuration() {
        connectTo("us");
        waitForState(State.CONNECTED);
        nextReport();
        // Advancing the clock 5 s while connected gives the disconnect report a duration above
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        main.findViewById(R.id.btnConnect).performClick();
        waitForState(State.DISABLED);
        Intent report = nextReport();
        assertFalse(report.getBooleanExtra("connected", true));
        assertTrue(report.getLongExtra("duration", 0) > 0);
    }

    @Test
    public void afterADisconnectALocationWithOnlyARelayConnectsThroughIt() {
        connectTo("us");
        waitForState(State.CONNECTED);
        main.findViewById(R.id.btnConnect).performClick();
        waitForState(State.DISABLED);
        // After a full disconnect from us, nl, which has only a relay, must still connect, at the
        // relay MTU of 800.
        connectTo("nl");
        waitForState(State.CONNECTED);
        assertEquals(800, ShadowVpnBuilder.established.mtu);
    }

    @Test
    public void pickingAnotherLocationWhileConnectedReconnectsToIt() throws Exception {
        connectTo("us");
        waitForState(State.CONNECTED);
        // Picking de while connected must send a second acquire, for de, and end connected through
        // its relay at MTU 800.
        pick("de");
        AppHost.waitFor(() -> AppHost.server().received("/api/acquire.json").size() == 2
                && AppHost.vpnState().getState() == State.CONNECTED);
        assertEquals("de", AppHost.server().received("/api/acquire.json").get(1).getString("location"));
        assertEquals(State.CONNECTED, AppHost.vpnState().getState());
        assertEquals(800, ShadowVpnBuilder.established.mtu);
    }

    @Test
    public void withoutAllowedAppsTorrentAppsAndTheAppItselfStayOutside() {
        install("com.utorrent.client", "com.whatsapp");
        connectTo("us");
        waitForState(State.CONNECTED);
        // With no allowed apps, the tunnel excludes torrent apps and the app itself
        // (com.fenvezo.lunavpn) while other apps such as WhatsApp stay inside.
        assertEquals(Arrays.asList(), ShadowVpnBuilder.established.allowedApps);
        assertTrue(ShadowVpnBuilder.established.disallowedApps.containsAll(Arrays.asList("com.utorrent.client", "com.fenvezo.lunavpn")));
        assertFalse(ShadowVpnBuilder.established.disallowedApps.contains("com.whatsapp"));
    }

    @Test
    public void smartRoutingTunnelsOnlyTheAllowedAppsAndThePlatform() {
        install("com.utorrent.client", "com.whatsapp", "com.google.android.gms");
        main = AppHost.startApp();
        ShipPrefs prefs = ShipPrefs.getInstance(main);
        // Of the three allowed apps, com.facebook.katana is not installed and uTorrent is kept out
        // as in the test above, so only WhatsApp remains. com.google.android.gms is then added
        // although it was never chosen. Nothing is disallowed, because VpnService.Builder does not
        // accept allowed and disallowed apps together.
        prefs.setSmartProxyEnable(true);
        prefs.addAllowedApp("com.whatsapp");
        prefs.addAllowedApp("com.utorrent.client");
        prefs.addAllowedApp("com.facebook.katana");
        connectTo("us");
        waitForState(State.CONNECTED);
        assertEquals(Arrays.asList("com.whatsapp", "com.google.android.gms"), ShadowVpnBuilder.established.allowedApps);
        assertEquals(Arrays.asList(), ShadowVpnBuilder.established.disallowedApps);
        AppHost.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.smart_route_connected_msg)));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.smart_route_connected_msg)));
    }
}
