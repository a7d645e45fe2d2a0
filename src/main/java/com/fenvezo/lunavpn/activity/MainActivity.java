/*
 * On create it wires the buttons, shows the saved location, binds VpnStateService and fetches the
 * config on a background thread; the answer is written into ShipPrefs and the location view
 * refreshed. Connecting goes through VpnService.prepare and onActivityResult before a start intent
 * reaches CharonVpnService; disconnecting and reconnecting are intents to that service too. The
 * bound service drives the screen through stateChanged, and lastState lets it open the report once
 * per transition. mService is null until binding completes, and the connect button does nothing
 * until then.
 */
package com.fenvezo.lunavpn.activity;

import app.api.ApiClient;
import app.api.ApiRequest;
import app.api.ApiResponse;
import app.model.AppConfig;
import app.model.ServerLocation;
import app.model.ShipPrefs;
import app.model.User;
import app.util.DeviceInfo;
import app.util.FlagManager;
import app.util.StringUtils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvezo.lunavpn.R;
import com.fenvezo.lunavpn.logic.CharonVpnService;
import com.fenvezo.lunavpn.logic.VpnStateService;
import base.BaseActivity;

import java.util.List;

/**
 * The start screen: loads the config with the server locations, shows the connection state and
 * the chosen location, connects and disconnects, and leads to smart routing and the products.
 */
public class MainActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    /**
     * Request code of the VPN consent screen; connectOrDisconnect also passes it when calling
     * onActivityResult directly.
     */
    private static final int PREPARE_VPN_SERVICE = 0;

    private ShipPrefs prefs;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private VpnStateService mService;
    /**
     * State seen on the last stateChanged, used to spot transitions.
     */
    private VpnStateService.State lastState;
    /**
     * Created on the main thread, so runnables posted from the config thread run there.
     */
    private Handler handler = new Handler();
    private TextView statusText;
    private TextView messageText;
    private ImageView flagImage;
    private Button locationButton;
    private Button connectButton;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            // Set before the first stateChanged, so binding while already connected is not taken
            // as a transition and opens no report.
            lastState = mService.getState();
            mService.registerListener(MainActivity.this);
            stateChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        prefs = ShipPrefs.getInstance(this);
        statusText = findViewById(R.id.textStatus);
        messageText = findViewById(R.id.textMessage);
        flagImage = findViewById(R.id.imgFlag);
        locationButton = findViewById(R.id.btnLocation);
        connectButton = findViewById(R.id.btnConnect);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLocation();
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectOrDisconnect();
            }
        });
        findViewById(R.id.btnSmartRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SmartRouteActivity.class));
            }
        });
        findViewById(R.id.btnProducts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ProductActivity.class));
            }
        });
        statusText.setText(R.string.vpn_disconnected);
        // Shows the location saved on an earlier run before the network answer arrives.
        showLocation();
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, BIND_AUTO_CREATE);
        fetchConfig();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding so the service keeps no reference to a
        // destroyed activity.
        if (mService != null) {
            mService.unregisterListener(this);
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    /**
     * Asks the gateways for the config with the stored user, if any, and the device's identity.
     * The network call runs on its own thread; the answer is handled on the main thread.
     */
    private void fetchConfig() {
        final ApiRequest request = new ApiRequest();
        request.setUrls(prefs.getGateways());
        request.setPath("/api/location.json");
        User userInfo = prefs.getUserInfo();
        // Without a stored user only the device fields below are sent.
        if (userInfo != null) {
            request.putParam("username", userInfo.getUsername());
            request.putParam("password", userInfo.getPassword());
            request.putParam("signInUsername", userInfo.getSignInUsername());
            request.putParam("signInPassword", userInfo.getSignInPassword());
            request.putParam("loginType", "" + userInfo.getLoginType());
        }
        request.putParam("platform", "a");
        request.putParam("alias", DeviceInfo.getAlias(this));
        request.putParam("channel", DeviceInfo.getChannel(this));
        request.putParam("appVersionCode", "" + DeviceInfo.getVersionCode(this));
        request.putParam("deviceId", DeviceInfo.getDeviceKey(this));
        request.putParam("imsi", DeviceInfo.getDeviceToken(this));
        request.putParam("package", DeviceInfo.getPackageName(this));
        request.putParam("sign", DeviceInfo.getSign(this));
        request.putParam("localGeo", DeviceInfo.getLocalGeo(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse<AppConfig> result = null;
                try {
                    // Any exception leaves result null, which applyConfig shows as a network
                    // error.
                    result = ApiClient.executeRequest(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ApiResponse<AppConfig> response = result;
                // Views are only touched on the main thread, hence the post.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyConfig(response);
                    }
                });
            }
        }).start();
    }

    private void applyConfig(ApiResponse<AppConfig> response) {
        // Null means the request threw.
        if (response == null) {
            messageText.setText(R.string.network_error);
            return;
        }
        if (!response.isSuccess() || response.getData() == null) {
            // A failed answer, or a successful one without data, shows the server's message.
            messageText.setText(response.getErrorMessage());
            return;
        }
        AppConfig config = response.getData();
        prefs.saveUserInfo(config.getUser());
        // Locations are saved before selectLocation picks one from the same list.
        prefs.saveLocationList(config.getLocations());
        prefs.selectLocation(config.getLocations());
        prefs.saveProductList(config.getProducts());
        prefs.setBannerAd2(config.isBannerAd2());
        prefs.setSendSpeedStat(config.isSendSpeedStat());
        prefs.setProxySelf(config.isProxySelf());
        // A null or empty preferGw2 keeps the preferred gateway already stored.
        if (StringUtils.isNotEmpty(config.getPreferGw2())) {
            prefs.setPreferGateway(config.getPreferGw2());
        }
        messageText.setText("");
        showLocation();
    }

    private void showLocation() {
        // Null before any location was chosen; the views then keep their layout defaults.
        String location = prefs.getCurrentLocation();
        if (location != null) {
            flagImage.setImageDrawable(FlagManager.getFlagDrawable(location));
            locationButton.setText(prefs.getCurrentLocationName());
        }
    }

    /**
     * Lets the user pick one of the saved locations. Picking another one while connected
     * reconnects to it.
     */
    private void chooseLocation() {
        final List<ServerLocation> locations = prefs.getLocationList();
        // Before the first config arrives there is no list to offer.
        if (locations.isEmpty()) {
            return;
        }
        String[] names = new String[locations.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = locations.get(i).getName();
        }
        new AlertDialog.Builder(this).setTitle(R.string.choose_location).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServerLocation location = locations.get(which);
                // Compared before saveLocation overwrites the current one, so picking the same
                // location again does not reconnect.
                boolean changed = !location.getLocation().equals(prefs.getCurrentLocation());
                prefs.saveLocation(location);
                showLocation();
                // Only a live tunnel is restarted; in other states the new location is used at the
                // next connect through onActivityResult.
                if (changed && mService != null && mService.getState() == VpnStateService.State.CONNECTED) {
                    startService(new Intent(MainActivity.this, CharonVpnService.class)
                            .putExtra(CharonVpnService.KEY_RECONNECT, true));
                }
            }
        }).show();
    }

    private void connectOrDisconnect() {
        // Taps before the service is bound are ignored.
        if (mService == null) {
            return;
        }
        // Only DISABLED starts a connection; every other state, CONNECTING included, sends a
        // disconnect.
        if (mService.getState() == VpnStateService.State.DISABLED) {
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } else {
                // prepare returns null when consent was already given, so the same start path runs
                // without showing anything.
                onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
            }
        } else {
            startService(new Intent(this, CharonVpnService.class)
                    .putExtra(CharonVpnService.KEY_DISCONNECT_FROM_USER, true));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PREPARE_VPN_SERVICE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // If the user refuses consent, nothing is started.
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, CharonVpnService.class)
                    .putExtra(CharonVpnService.KEY_CONNECT_OR_DISCONNECT, true)
                    .putExtra(CharonVpnService.KEY_LOCATION, prefs.getCurrentLocation()));
        }
    }

    /**
     * Shows the state, and opens the session report when the tunnel comes up and when the user
     * ends the session.
     */
    @Override
    public void stateChanged() {
        VpnStateService.State state = mService.getState();
        // Any error wins over the state for the status text.
        if (mService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            statusText.setText(R.string.vpn_error);
        } else if (state == VpnStateService.State.CONNECTED) {
            statusText.setText(R.string.vpn_connected);
        } else if (state == VpnStateService.State.CONNECTING) {
            statusText.setText(R.string.vpn_connecting);
        } else if (state == VpnStateService.State.DISABLED) {
            statusText.setText(R.string.vpn_disconnected);
        } else {
            statusText.setText(R.string.vpn_disconnecting);
        }
        connectButton.setText(state == VpnStateService.State.DISABLED ? R.string.connect : R.string.disconnect);
        // Reports open only on a change of state; e.g. connected at t and reaching
        // DISCONNECTING_SHOW_REPORT at t + 90000 gives a duration of 90000 ms, and an unset time
        // of 0 gives 0.
        if (state != lastState) {
            if (state == VpnStateService.State.CONNECTED) {
                openReport(true, 0);
            } else if (state == VpnStateService.State.DISCONNECTING_SHOW_REPORT) {
                long since = mService.getLastConnectionTime();
                openReport(false, since > 0 ? System.currentTimeMillis() - since : 0);
            }
        }
        // Updated after the comparison so the next call sees this state as the previous one.
        lastState = state;
    }

    private void openReport(boolean connected, long duration) {
        // The duration is in milliseconds.
        startActivity(new Intent(this, ReportActivity.class)
                .putExtra("connected", connected)
                .putExtra("duration", duration));
    }
}
