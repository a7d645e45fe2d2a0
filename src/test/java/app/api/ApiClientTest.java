/*
 * Checks ApiClient against the local API server and against fixed JSON bodies. The first test
 * sends a real request over a list of URLs and expects it to fail over to the next URL and to
 * record the refused one. The second feeds parseResponse a body per path and expects the data
 * model that path selects. Data should be null on a non-zero status, on a null data field, and for
 * a path with no model.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.AppConfig;
import app.model.ConnectionConfig;
import app.model.User;

import com.fenvezo.lunavpn.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Test
    public void goesOnToTheNextUrlWhenOneRefusesAndRecordsIt() {
        AppHost.startApp();
        // Nothing listens on port 1 of the loopback address, so the connection is refused at once
        // and the client must move on.
        String refused = "https://127.0.0.1:1";
        ApiRequest request = new ApiRequest();
        // The second URL is the preferred gateway, which startApp pointed at the local server.
        request.setUrls(Arrays.asList(refused, AppHost.freshPrefs().getPreferGateway()));
        request.setPath("/api/location.json");
        ApiResponse<AppConfig> response = ApiClient.executeRequest(request);
        assertTrue(response.isSuccess());
        assertEquals(6, response.getData().getLocations().size());
        // Only the refused URL is recorded as failed; the URL that answered is not.
        assertEquals(Collections.singletonList(refused), request.getFailedUrls());
    }

    /**
     * parseResponse is given only the path, so no URL is set on the request.
     */
    private static ApiResponse parse(String path, String json) throws Exception {
        ApiRequest request = new ApiRequest();
        request.setPath(path);
        return ApiClient.parseResponse(request, json);
    }

    @Test
    public void parseResponseBuildsTheModelThePathNames() throws Exception {
        ApiResponse config = parse("/api/location.json", "{status:0,data:{locations:[{location:'us'}],user:{username:'a'}}}");
        assertEquals("a", ((AppConfig) config.getData()).getUser().getUsername());
        ApiResponse acquire = parse("/api/acquire.json", "{status:0,data:{geo:'de',gateways:[{ip:'127.0.0.3',port:45002}]}}");
        assertEquals(Integer.valueOf(45002), ((ConnectionConfig) acquire.getData()).getGateways().get(0).getPort());
        ApiResponse payment = parse("/api/payment/applyGoogleSubs.json", "{status:0,data:{username:'a',subsId:'subs_vip_1'}}");
        assertEquals("subs_vip_1", ((User) payment.getData()).getSubsId());
        // Status -15 is expected to expose msg as the error message and leave the data null.
        ApiResponse refusal = parse("/api/acquire.json", "{status:-15,msg:'VIP only'}");
        assertEquals(-15, refusal.getStatus());
        assertEquals("VIP only", refusal.getErrorMessage());
        assertNull(refusal.getData());
        // With status 0 and data null, msg is read as the message and there is no model.
        ApiResponse noData = parse("/api/connectionLog.json", "{status:0,msg:'saved',data:null}");
        assertEquals("saved", noData.getMessage());
        assertNull(noData.getData());
        assertNull(parse("/api/unknown.json", "{status:0,data:{}}").getData());
    }
}
