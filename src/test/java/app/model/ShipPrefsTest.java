/*
 * Checks how the settings store keeps its API gateway list, by reading the raw ';'-joined string
 * it writes under KEY_API_GATEWAY in the "ship_preference" file.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import com.fenvezo.lunavpn.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShipPrefsTest {
    /**
     * Reading the stored string directly shows order and duplicates exactly; the default "" means
     * nothing is stored.
     */
    private static String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ship_preference", 0).getString("KEY_API_GATEWAY", "");
    }

    @Test
    public void addGatewaysPutsNewOnesFirstAndKeepsFive() {
        ShipPrefs prefs = AppHost.freshPrefs();
        prefs.addGateways(Arrays.asList("x"));
        // With "x" already stored, adding a, x, b gives b;a;x. New entries go in front in reverse
        // list order, and the existing x keeps its place without a duplicate.
        prefs.addGateways(Arrays.asList("a", "x", "b"));
        assertEquals("b;a;x", stored());
        prefs.addGateways(Arrays.asList("c", "d", "e"));
        // Three more entries give e;d;c;b;a, so x, the oldest, is dropped to keep five.
        assertEquals("e;d;c;b;a", stored());
    }

    @Test
    public void mergeGatewaysKeepsTheOthersFirstWithoutDuplicates() {
        ShipPrefs prefs = AppHost.freshPrefs();
        prefs.addGateways(Arrays.asList("b", "a"));
        // From the stored a;b, merging b, c, c gives a;b;c: existing entries keep their order and
        // a new one is appended once.
        prefs.mergeGateways(Arrays.asList("b", "c", "c"));
        assertEquals("a;b;c", stored());
    }

    @Test
    public void getGatewaysPutsThePreferredGatewayFirst() {
        ShipPrefs prefs = AppHost.freshPrefs();
        prefs.addGateways(Arrays.asList("10.0.0.1"));
        prefs.setPreferGateway("https://127.0.0.1:8443");
        assertEquals("https://127.0.0.1:8443", prefs.getGateways().get(0));
        assertEquals("https://10.0.0.1", prefs.getGateways().get(prefs.getGateways().size() - 1));
    }
}
