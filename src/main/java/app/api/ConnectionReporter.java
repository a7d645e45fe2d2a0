/*
 * Reports connection results and gateway speed measurements to the API 4 seconds after posting to
 * the given Handler. Each report reads the stored user when it runs and returns silently if none
 * is saved. It then targets the saved gateways with credentials and device details. It sends
 * through ApiClient.executeAsync with no callback, so replies and failures are never seen.
 * toErrorCode turns a VPN error state into the numeric code the reports carry.
 */
package app.api;

import app.model.ShipPrefs;
import app.model.User;

import app.util.DeviceInfo;
import app.util.StringUtils;

import android.content.Context;
import android.os.Handler;

import com.fenvezo.lunavpn.logic.GatewaySpeed;
import com.fenvezo.lunavpn.logic.VpnStateService;

import java.util.List;

import org.json.JSONObject;

public class ConnectionReporter {

    /**
     * Maps each state to a fixed code. GENERIC_ERROR is split on the device's last error text:
     * text containing "failed to build TUN device" gives 97, and anything else, including null,
     * gives 98. Unlisted states also get 98.
     */
    public static int toErrorCode(VpnStateService.ErrorState err, Context context) {
        switch (err) {
            case NO_ERROR:
                return 0;
            case AUTH_FAILED:
                return 1;
            case PEER_AUTH_FAILED:
                return 2;
            case LOOKUP_FAILED:
                return 3;
            case UNREACHABLE:
                return 4;
            case CERTIFICATE_UNAVAILABLE:
                return 5;
            case PURCHASE_REQUIRED:
                return 101;
            case VIP_EXPIRED:
                return 99;
            case GENERIC_ERROR:
                String lastError = DeviceInfo.getLastError(context);
                if (lastError != null && lastError.contains("failed to build TUN device")) {
                    return 97;
                }
                return 98;
            case ACQUIRE_FAIL:
                return 100;
            default:
                return 98;
        }
    }

    /**
     * Shortcut that passes no errorGroup and no timestamp, so both keys are left out.
     */
    public static void reportConnectionLog(final Context context, final Handler handler, final ShipPrefs prefs, final String gateway, final int status, final int errorCode) {
        postConnectionLog(context, handler, prefs, gateway, status, errorCode, null, null);
    }

    /**
     * status and errorCode are sent as decimal strings. errorGroup and timestamp are added, under
     * "errorGroup" and "last", only when they are non-empty. The runnable only builds the request
     * on the handler's thread; the network call runs on a separate thread.
     */
    public static void postConnectionLog(final Context context, Handler handler, final ShipPrefs prefs, final String gateway, final int status, final int errorCode, final String errorGroup, final String timestamp) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                User userInfo = prefs.getUserInfo();
                // The user is read when the task runs, not when it is posted, so a user saved
                // during the delay is still reported.
                if (userInfo == null) {
                    return;
                }
                ApiRequest request = new ApiRequest();
                request.setUrls(prefs.getGateways());
                request.setPath("/api/connectionLog.json");
                // putParam drops null values, so a missing sign-in name or password just leaves
                // that key out.
                request.putParam("username", userInfo.getUsername());
                request.putParam("password", userInfo.getPassword());
                request.putParam("signInUsername", userInfo.getSignInUsername());
                request.putParam("signInPassword", userInfo.getSignInPassword());
                request.putParam("loginType", "" + userInfo.getLoginType());
                request.putParam("userIp", prefs.getUserIp());
                request.putParam("ip", gateway);
                request.putParam("platform", "a");
                request.putParam("alias", DeviceInfo.getAlias(context));
                request.putParam("channel", DeviceInfo.getChannel(context));
                request.putParam("appVersionCode", "" + DeviceInfo.getVersionCode(context));
                request.putParam("appVersion", DeviceInfo.getVersionName(context));
                request.putParam("androidVersion", "" + DeviceInfo.getSdkInt(context));
                request.putParam("manufacturer", DeviceInfo.getManufacturer());
                request.putParam("model", DeviceInfo.getModel());
                request.putParam("display", DeviceInfo.getBuildDisplay());
                request.putParam("status", String.valueOf(status));
                request.putParam("errorCode", String.valueOf(errorCode));
                request.putParam("sign", DeviceInfo.getSign(context));
                if (StringUtils.isNotEmpty(errorGroup)) {
                    request.putParam("errorGroup", errorGroup);
                }
                if (StringUtils.isNotEmpty(timestamp)) {
                    request.putParam("last", timestamp);
                }
                ApiClient.executeAsync(request, null);
            }

        }, 4000);
    }

    /**
     * Sends the measurements as one JSON object, mapping each gateway IP to its speed, under
     * speedStat. If two entries share an IP, only the later speed is kept. A null list or any
     * exception while building skips the whole report.
     */
    public static void reportSpeedStats(final Context context, Handler handler, final ShipPrefs prefs, final List<GatewaySpeed> data) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                User userInfo = prefs.getUserInfo();
                if (userInfo == null) {
                    return;
                }
                ApiRequest request = new ApiRequest();
                request.setUrls(prefs.getGateways());
                request.setPath("/api/speedStat.json");
                request.putParam("username", userInfo.getUsername());
                request.putParam("password", userInfo.getPassword());
                request.putParam("signInUsername", userInfo.getSignInUsername());
                request.putParam("signInPassword", userInfo.getSignInPassword());
                request.putParam("loginType", "" + userInfo.getLoginType());
                request.putParam("userIp", prefs.getUserIp());
                request.putParam("platform", "a");
                request.putParam("alias", DeviceInfo.getAlias(context));
                request.putParam("channel", DeviceInfo.getChannel(context));
                request.putParam("appVersionCode", "" + DeviceInfo.getVersionCode(context));
                request.putParam("appVersion", DeviceInfo.getVersionName(context));
                request.putParam("androidVersion", "" + DeviceInfo.getSdkInt(context));
                request.putParam("manufacturer", DeviceInfo.getManufacturer());
                request.putParam("model", DeviceInfo.getModel());
                request.putParam("display", DeviceInfo.getBuildDisplay());
                request.putParam("sign", DeviceInfo.getSign(context));
                try {
                    JSONObject object = new JSONObject();
                    for (GatewaySpeed speedStats : data) {
                        object.put(speedStats.getGatewayVo().getIp(), speedStats.getSpeed());
                    }
                    request.putParam("speedStat", object.toString());
                    ApiClient.executeAsync(request, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, 4000);
    }

}
