/*
 * Runs a VPN service that asks a server API for gateways in a chosen location, ranks them by ping
 * time, and hands a profile for the best one to a native engine on a dedicated connection thread.
 * Start intents arrive in onStartCommand. acquireVpnAndConnect makes the network call on its own
 * thread, and prepareProfileAndConnect passes the result to setNextProfile, which wakes run().
 * run() stops any current connection, starts the native engine with a BuilderAdapter it uses to
 * build the tunnel interface, and sends it serialized settings. The engine reports back through
 * updateStatus; on errors the service tries the remaining main gateways and then one relay
 * gateway. State goes to a bound VpnStateService whose reference is guarded by mServiceLock, while
 * the profile handoff is guarded by this object's monitor.
 */
package com.fenvezo.lunavpn.logic;

import app.model.ConnectionConfig;
import app.model.ServerNode;
import app.model.ShipPrefs;
import app.model.User;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.ApiRequest;
import app.api.ApiResponse;
import app.api.ConnectionReporter;
import app.util.AppLists;
import app.util.DeviceInfo;
import app.util.LogUtils;
import app.util.NetworkUtils;
import app.util.StringUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvezo.lunavpn.R;
import com.fenvezo.lunavpn.activity.MainActivity;
import com.fenvezo.lunavpn.data.VpnProfile;
import com.fenvezo.lunavpn.logic.imc.ImcState;
import com.fenvezo.lunavpn.logic.imc.RemediationInstruction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves both as the Android VpnService and as the Runnable body of mConnectionHandler, so its
 * monitor is shared between service callbacks, worker threads and the connection loop.
 */
public class CharonVpnService extends VpnService implements Runnable {
    private static final String TAG = "CharonVpnService";
    /**
     * Guards mService, which the binding callbacks write on the main thread and worker or native
     * callback threads read.
     */
    private final Object mServiceLock = new Object();
    /**
     * The connection thread is started only here, after the state service is bound, so the first
     * pass of run() already has a service to report state to.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                CharonVpnService.this.mService = ((VpnStateService.LocalBinder)service).getService();
            }
            CharonVpnService.this.mConnectionHandler.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                // Once cleared, the lock-guarded helpers (setState, setError, setErrorDisconnect,
                // startConnection and others) skip their work.
                CharonVpnService.this.mService = null;
            }
        }
    };
    /**
     * Set from each start intent and read by stopCurrentConnection to choose
     * DISCONNECTING_SHOW_REPORT rather than DISCONNECTING.
     */
    private boolean disconnectFromUser = false;
    /**
     * Created without a looper argument while the service is constructed, so it posts to the main
     * thread; worker threads use it for toasts and preference writes.
     */
    private Handler handler = new Handler();

    /**
     * Runs only the DisconnectJob that enforces the user's session time; acquireVpnAndConnect
     * clears it so an old timer cannot cut a new connection.
     */
    private Handler disconnectHandler = new Handler();

    /**
     * Runs only ReconnectJob polls; onStartCommand and reconnect clear it before queuing new work.
     */
    private Handler reconnectHandler = new Handler();

    private VpnStateService mService;
    private Thread mConnectionHandler;
    /**
     * Pending profile for run(), written by setNextProfile under this object's monitor; null means
     * disconnect and stay disconnected.
     */
    private VpnProfile mNextProfile;
    /**
     * Tells run() a new request is waiting, even when that request is a null profile.
     */
    private volatile boolean mProfileUpdated;
    /**
     * Profile the native engine is running; null when idle, which stopCurrentConnection uses as
     * its no-op signal.
     */
    private VpnProfile mCurrentProfile;
    /**
     * Certificate text of the current gateway, copied from the profile in run() and parsed by
     * getTrustedCertificates and getUserCertificate.
     */
    private volatile String mCurrentCertificate;
    /**
     * Set by onDestroy so run() returns after it handles the final null profile instead of waiting
     * again.
     */
    private volatile boolean mTerminate;
    /**
     * True from the start of a teardown until the next profile has been started; while set, status
     * callbacks, fallback attempts and error reports are ignored.
     */
    private volatile boolean mIsDisconnecting;
    private String mAppDir;
    private String mLogFile;
    /**
     * Intent extra keys that onStartCommand reads to decide between start-only, fake, toggle,
     * reconnect and connect-to-location.
     */
    public static final String KEY_CONNECT_OR_DISCONNECT = "KEY_CONNECT_OR_DISCONNECT";
    public static final String KEY_LOCATION = "KEY_LOCATION";
    public static final String KEY_RECONNECT = "KEY_RECONNECT";
    public static final String KEY_START_ONLY = "KEY_START_ONLY";
    public static final String KEY_FAKE_MODE = "KEY_FAKE_MODE";
    public static final String KEY_MAKE_FOREGROUND = "KEY_MAKE_FOREGROUND";
    public static final String KEY_DISCONNECT_FROM_USER = "KEY_DISCONNECT_FROM_USER";

    private ShipPrefs config;

    /**
     * Ranked main gateways not yet tried; obtainOneGatewayToConnect removes from the front, so
     * each one is tried at most once.
     */
    private List<ServerNode> gatewayToConnectList= new ArrayList<>();
    /**
     * Ranked relay gateways; only the first entry is ever used, by tryFallbackGateway.
     */
    private List<ServerNode> gatewayToConnectListRelay = new ArrayList<>();
    /**
     * Becomes true once tryFallbackGateway switches to the relay list; reset by every start
     * command so each attempt begins with main gateways. It also lowers the MTU that run() sends.
     */
    private boolean useRelay = false;


    private String currentLocation = null;

    private Context context;
    public static final String LOG_FILE = "charon.log";
    /**
     * Status codes passed into updateStatus; each value selects one case of its switch.
     */
    static final int STATE_CHILD_SA_UP = 1;
    static final int STATE_CHILD_SA_DOWN = 2;
    static final int STATE_AUTH_ERROR = 3;
    static final int STATE_PEER_AUTH_ERROR = 4;
    static final int STATE_LOOKUP_ERROR = 5;
    static final int STATE_UNREACHABLE_ERROR = 6;
    static final int STATE_CERTIFICATE_UNAVAILABLE = 7;
    static final int STATE_GENERIC_ERROR = 8;
    private NetworkManagerReceiver networkManagerReceiver;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Records which per-app mode configAllowApps last applied; showConnectedMsg and
     * isUsingSmartRoute read it.
     */
    private boolean isSmartRoute = false;

    /**
     * Returns without doing anything when no user is stored. Otherwise it clears both candidate
     * lists, posts CONNECTING to the main thread and runs the blocking API call on a new thread.
     * Every failure path ends in setErrorDisconnect; success ends in prepareProfileAndConnect or
     * tryFallbackGateway.
     */
    private  void acquireVpnAndConnect(String location) {
        currentLocation = location;
        gatewayToConnectList = new ArrayList<>();
        gatewayToConnectListRelay = new ArrayList<>();
        User userInfo = config.getUserInfo();
        if (userInfo == null) {
            return;
        }

        disconnectHandler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(VpnStateService.State.CONNECTING);
            }
        });
        Thread acquireThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read again on the worker thread, so the request uses the user stored at the
                    // moment it is sent.
                    User userInfo = config.getUserInfo();
                    ApiRequest apiRequest = new ApiRequest();
                    apiRequest.setUrls(config.getGateways());
                    apiRequest.setPath("/api/acquire.json");
                    apiRequest.putParam("username", userInfo.getUsername());
                    apiRequest.putParam("password", userInfo.getPassword());
                    apiRequest.putParam("signInUsername", userInfo.getSignInUsername());
                    apiRequest.putParam("signInPassword", userInfo.getSignInPassword());
                    apiRequest.putParam("loginType", "" + userInfo.getLoginType());
                    apiRequest.putParam("platform", "a");
                    apiRequest.putParam("location", location);
                    apiRequest.putParam("alias", DeviceInfo.getAlias(context));
                    apiRequest.putParam("channel", DeviceInfo.getChannel(context));
                    apiRequest.putParam("appVersionCode", "" + DeviceInfo.getVersionCode(context));
                    apiRequest.putParam("deviceId", DeviceInfo.getDeviceKey(context));
                    apiRequest.putParam("imsi", DeviceInfo.getDeviceToken(context));
                    apiRequest.putParam("package", DeviceInfo.getPackageName(context));
                    apiRequest.putParam("sign", DeviceInfo.getSign(context));
                    apiRequest.putParam("localGeo", DeviceInfo.getLocalGeo(context));

                    // s1 and s2 come from the native methods getS1 and getS2, computed from the
                    // username.
                    apiRequest.putParam("s1", getS1(userInfo.getUsername()));
                    apiRequest.putParam("s2", getS2(userInfo.getUsername()));


                    // Blocks until a response arrives, which is why all of this runs off the main
                    // thread.
                    final ApiResponse result = ApiClient.executeRequest(apiRequest);
                    if (result.isSuccess()) {
                        ConnectionConfig connectionConfig = (ConnectionConfig)result.getData();
                        // saveGeo only posts the writes, so the stored user, geo and IP are
                        // updated later on the main thread.
                        saveGeo(connectionConfig.getUser(), connectionConfig.getGeo(), connectionConfig.getUserIp());
                        if (result.getMessage().length() > 0) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, result.getErrorMessage(), Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                        List<ServerNode> gateways = connectionConfig.getGateways();
                        List<ServerNode> relayGateways = connectionConfig.getRelayGateways();
                        // With no gateway of either kind there is nothing to try. mIsDisconnecting
                        // is cleared first because setErrorDisconnect does nothing while it is
                        // set.
                        if ((gateways.size() == 0) && (relayGateways.size() == 0)) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, R.string.try_another, Toast.LENGTH_SHORT).show();
                                    mIsDisconnecting = false;
                                    setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
                                }
                            });
                        } else {
                            // roads[0] holds ranked main gateways and roads[1] ranked relays, each
                            // trimmed to GATEWAY_CONNECT_SIZE.
                            List<ServerNode>[] roads = getFastestGateway(gateways, relayGateways, config.isSendSpeedStat());
                            gatewayToConnectList = roads[0];
                            gatewayToConnectListRelay = roads[1];
                            // Null when the main list is empty but relays exist. For example, with
                            // 0 main and 3 relay gateways, tryFallbackGateway switches straight to
                            // the first relay.
                            ServerNode gatewayVo = obtainOneGatewayToConnect();
                            if (gatewayVo != null) {
                                prepareProfileAndConnect(gatewayVo);
                                // Runs after the connect request is queued, so storing gateway
                                // addresses does not delay the connection.
                                saveApiGateway(gateways, apiRequest.getFailedUrls());
                            } else {
                                // A teardown from an earlier connection may still be marked.
                                mIsDisconnecting = false;
                                tryFallbackGateway(VpnStateService.ErrorState.ACQUIRE_FAIL);
                            }
                        }

                    } else {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getErrorMessage().length() > 0) {
                                    Toast.makeText(context, result.getErrorMessage(), Toast.LENGTH_LONG).show();
                                }
                                // Cleared so the error below is not swallowed by a flag left over
                                // from an earlier teardown.
                                mIsDisconnecting = false;

                                // The second argument to setErrorDisconnect decides whether the
                                // failure is also posted through sendErrorStatus. Status -15 is
                                // set without that post; -11 and every other status are posted.
                                switch (result.getStatus()) {
                                    case -11:
                                        setErrorDisconnect(VpnStateService.ErrorState.VIP_EXPIRED, true);
                                        break;
                                    case -15:
                                        setErrorDisconnect(VpnStateService.ErrorState.PURCHASE_REQUIRED, false);
                                        break;
                                    default:
                                        setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);

                                }
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            mIsDisconnecting = false;
                            setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
                        }
                    });
                }
            }
        });
        acquireThread.start();
    }

    /**
     * Lets the native engine configure the tunnel through VpnService.Builder. Each add method
     * returns false instead of throwing on rejected input. Addresses, routes and MTU are mirrored
     * into mCache, so establishNoDns can later rebuild the last established interface without DNS
     * servers or search domains.
     */
    public class BuilderAdapter {
        private final String mName;
        private VpnService.Builder mBuilder;
        private BuilderCache mCache;
        private BuilderCache mEstablishedCache;
        /**
         * Reset with every new builder but never read in the code shown.
         */
        private boolean routeInited = false;

        public BuilderAdapter(String name) {
            this.mName = name;
            this.mBuilder = this.createBuilder(name);
            routeInited = false;
            this.mCache = new BuilderCache();
        }

        /**
         * Each builder carries the session name and a configure intent that opens MainActivity. On
         * Android 10 and above it is marked unmetered, so the VPN network is reported that way.
         */
        private VpnService.Builder createBuilder(String name) {
            VpnService.Builder builder = new Builder();
            builder.setSession(this.mName);
            Context context = CharonVpnService.this.getApplicationContext();
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            builder.setConfigureIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }
            return builder;
        }

        /**
         * The cache is updated only after the builder accepts the address, so a rejected value is
         * not replayed later.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                this.mBuilder.addAddress(address, prefixLength);
                this.mCache.addAddress(address, prefixLength);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        /**
         * DNS servers are deliberately not cached; that is what makes the interface from
         * establishNoDns DNS-free.
         */
        public synchronized boolean addDnsServer(String address) {
            try {
                this.mBuilder.addDnsServer(address);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                this.mBuilder.addRoute(address, prefixLength);
                this.mCache.addRoute(address, prefixLength);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        public synchronized boolean addSearchDomain(String domain) {
            try {
                this.mBuilder.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        /**
         * Applies the per-app rules, then establishes. On success it records the connection time,
         * moves the cache to mEstablishedCache and starts a fresh builder and cache for the next
         * round. It returns the detached raw descriptor, which the caller then owns, or -1 when
         * establish throws or returns null (for example, when the app has no VPN permission).
         */
        public synchronized int establish() {
            CharonVpnService.this.configAllowApps(this.mBuilder);
            ParcelFileDescriptor pfd;
            try {
                pfd = this.mBuilder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (pfd == null) {
                return -1;
            } else {
                if(CharonVpnService.this.mService != null) {
                    CharonVpnService.this.mService.setLastConnectionTime(System.currentTimeMillis());
                }
                // A fresh builder means the next configuration round starts empty instead of
                // adding to the settings just used.
                this.mBuilder = this.createBuilder(this.mName);
                routeInited = false;
                this.mEstablishedCache = this.mCache;
                this.mCache = new BuilderCache();
                return pfd.detachFd();
            }
        }

        /**
         * Replays only the cached addresses, routes and MTU on a new builder: no DNS, no search
         * domains and no per-app rules. It returns -1 when nothing has been established yet or the
         * rebuild fails.
         */
        public synchronized int establishNoDns() {
            if (this.mEstablishedCache == null) {
                return -1;
            } else {
                ParcelFileDescriptor pfd;
                try {
                    VpnService.Builder builder = this.createBuilder(this.mName);
                    this.mEstablishedCache.applyData(builder);
                    pfd = builder.establish();
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
                if (pfd == null) {
                    return -1;
                } else {
                    return pfd.detachFd();
                }
            }
        }

        /**
         * Cached like addresses so establishNoDns can reuse the same MTU.
         */
        public synchronized boolean setMtu(int mtu) {
            try {
                this.mBuilder.setMtu(mtu);
                this.mCache.setMtu(mtu);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }
    }

    /**
     * Records what was accepted by a builder so applyData can replay it on another one. If setMtu
     * was never called, mMtu stays 0, builder.setMtu rejects it with IllegalArgumentException, and
     * establishNoDns catches that and returns -1.
     */
    public class BuilderCache {
        private final List<PrefixedAddress> mAddresses = new ArrayList<>();
        private final List<PrefixedAddress> mRoutes = new ArrayList<>();
        private int mMtu;

        public void addAddress(String address, int prefixLength) {
            this.mAddresses.add(new PrefixedAddress(address, prefixLength));
        }

        public void addRoute(String address, int prefixLength) {
            this.mRoutes.add(new PrefixedAddress(address, prefixLength));
        }

        public void applyData(VpnService.Builder builder) {
            for (PrefixedAddress address : mAddresses) {
                builder.addAddress(address.mAddress, address.mPrefix);
            }

            for (PrefixedAddress route : mRoutes) {
                builder.addRoute(route.mAddress, route.mPrefix);
            }

            builder.setMtu(this.mMtu);
        }

        public void setMtu(int mtu) {
            this.mMtu = mtu;
        }

        private class PrefixedAddress {
            public int mPrefix;
            public String mAddress;

            public PrefixedAddress(String address, int prefix) {
                this.mAddress = address;
                this.mPrefix = prefix;
            }
        }
    }

    /**
     * Chooses between two per-app modes, guarded by API level because the per-app builder calls
     * need Lollipop. With no allowed apps configured, every app uses the tunnel except known
     * torrent apps and, unless proxying self is on, this app. Otherwise only the configured apps
     * plus a fixed set of system packages use it. Android does not allow mixing allowed and
     * disallowed lists on one builder, which is why the branches are exclusive. Packages that are
     * not installed are skipped.
     */
    private synchronized void configAllowApps(VpnService.Builder builder) {
        isSmartRoute = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (!config.hasAllowedApps()) {

                Set<String> torrentApps = AppLists.getTorrentApps();
                Iterator<String> appIterator = torrentApps.iterator();

                while (appIterator.hasNext()) {
                    String appKey = appIterator.next();

                    try {
                        builder.addDisallowedApplication(appKey);
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }
                // When proxying self is off, this app's own traffic bypasses the tunnel.
                if (!config.isProxySelf()) {
                    try {
                        builder.addDisallowedApplication(getPackageName());
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }

            } else {
                isSmartRoute = true;
                Set<String> torrentApps = AppLists.getTorrentApps();
                Iterator<String> appIterator = config.getAllowedApps().iterator();

                while (appIterator.hasNext()) {
                    String appKey = appIterator.next();


                    // Torrent apps stay out of the tunnel even when the user selected them.
                    if (torrentApps.contains(appKey)) {
                        continue;
                    }

                    try {
                        builder.addAllowedApplication(appKey);
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }
                // These system packages are allowed after the user's list, each in its own try
                // block so that one missing package does not stop the rest.
                try {
                    builder.addAllowedApplication("android");
                } catch (Exception e) {
                }
                try {
                    builder.addAllowedApplication("com.google.android.gsf.login");
                } catch (Exception e) {
                }
                try {
                    builder.addAllowedApplication("com.google.android.gsf");
                } catch (Exception e) {
                }
                try {
                    builder.addAllowedApplication("com.google.android.gms");
                } catch (Exception e) {
                }
                try {
                    builder.addAllowedApplication("com.android.providers.downloads");
                } catch (Exception e) {
                }
                try {
                    builder.addAllowedApplication("com.android.providers.downloads.ui");
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Replaces any pending DisconnectJob, so only the most recent session limit applies.
     */
    private void disconnectDelay(long delay) {
        this.disconnectHandler.removeCallbacksAndMessages(null);
        this.disconnectHandler.postDelayed(new DisconnectJob(), delay);
    }

    /**
     * Produces text such as "Android 13 - <display id>", with "/<security patch>" added on
     * Marshmallow and above.
     */
    private static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        String vs = "Android " + release + " - " + Build.DISPLAY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vs = vs + "/" + Build.VERSION.SECURITY_PATCH;
        }
        return vs;
    }

    /**
     * Empty string when idle, so error reports never pass a null gateway.
     */
    private String getCurrentGateway() {
        return this.mCurrentProfile != null ? this.mCurrentProfile.getGateway() : "";
    }

    private static String getDeviceString() {
        return Build.MODEL + " - " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.MANUFACTURER;
    }

    /**
     * Probes every main and relay gateway at once on a 15-thread pool and blocks until all probes
     * finish. It optionally reports the measurements, sorts each kind by GatewaySpeed's natural
     * order and keeps the first GATEWAY_CONNECT_SIZE of each. With no gateways at all the latch
     * count is 0 and await returns at once, giving two empty lists.
     */
    private List<ServerNode>[] getFastestGateway(final List<ServerNode> gateways, List<ServerNode> gatewaysRelay, boolean sendStat) {

        List<GatewaySpeed> gatewaySpeedList = Collections.synchronizedList(new ArrayList<GatewaySpeed>());
        for (ServerNode vo : gateways) {
            GatewaySpeed gatewaySpeed = new GatewaySpeed();
            gatewaySpeed.setGatewayVo(vo);
            gatewaySpeed.setSpeed(0l);
            gatewaySpeed.setRelay(false);
            gatewaySpeedList.add(gatewaySpeed);
        }
        for (ServerNode vo : gatewaysRelay) {
            GatewaySpeed gatewaySpeed = new GatewaySpeed();
            gatewaySpeed.setGatewayVo(vo);
            gatewaySpeed.setSpeed(0l);
            gatewaySpeed.setRelay(true);
            gatewaySpeedList.add(gatewaySpeed);
        }

        final List<GatewaySpeed> gatewaySpeedListMain = Collections.synchronizedList(new ArrayList<GatewaySpeed>());
        final List<GatewaySpeed> gatewaySpeedListRelay = Collections.synchronizedList(new ArrayList<GatewaySpeed>());
        // One count per gateway; each task counts down once after filing its result, so await
        // returns only when both lists are complete.
        final CountDownLatch latch = new CountDownLatch(gatewaySpeedList.size());
        // Caps the probes running at once at 15; further gateways wait in the queue.
        ExecutorService executor = Executors.newFixedThreadPool(15);
        for (final GatewaySpeed gs : gatewaySpeedList) {
            executor.execute(new Runnable() {
                // Scores a gateway by its ping round trip; 0 when unreachable.
                private long getGatewaySpeedByPing(String gateway) {
                    try {
                        InetAddress inet = InetAddress.getByName(gateway);
                        Calendar start = Calendar.getInstance();
                        long s = start.getTimeInMillis();
                        // Waits at most 1000 ms, so an unreachable gateway costs about one second
                        // of a pool thread.
                        boolean isReachable = inet.isReachable(1000);
                        Calendar end = Calendar.getInstance();
                        long e = end.getTimeInMillis();
                        if (isReachable) {
                            e = e - s;
                            if (e > 0) {
                                // Higher score means a faster reply: 40 ms gives 204800 / 40 =
                                // 5120, and 1000 ms gives 204. A reply measured as 0 ms scores
                                // 100.
                                return 1024 * 200 / e;
                            } else {
                                return 100;
                            }
                        } else {
                            return 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    return 0;
                }

                @Override
                public void run() {
                    long speed =  getGatewaySpeedByPing(gs.getGatewayVo().getIp());
                    gs.setSpeed(speed);
                    if (gs.isRelay()) {
                        gatewaySpeedListRelay.add(gs);
                    } else {
                        gatewaySpeedListMain.add(gs);
                    }
                    latch.countDown();
                }
            });
        }

        // shutdown lets queued probes finish but refuses new ones; the threads exit once the
        // probes are done.
        executor.shutdown();
        try {
            // If this wait is interrupted, ranking goes ahead with whatever results have arrived.
            latch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(sendStat) {
            ConnectionReporter.reportSpeedStats(context, handler , config, gatewaySpeedList);
        }
        Collections.sort(gatewaySpeedListMain);
        Collections.sort(gatewaySpeedListRelay);
        List<ServerNode> resultConnectListMain = new ArrayList<>();
        for (GatewaySpeed ga : gatewaySpeedListMain) {
            if (resultConnectListMain.size() < GATEWAY_CONNECT_SIZE) {
                resultConnectListMain.add(ga.getGatewayVo());
                LogUtils.logMessage("speed:" + ga.getGatewayVo().getIp() + "   " + ga.getSpeed());
            }
        }
        List<ServerNode> resultConnectListRelay = new ArrayList<>();
        for (GatewaySpeed ga : gatewaySpeedListRelay) {
            if (resultConnectListRelay.size() < GATEWAY_CONNECT_SIZE) {
                resultConnectListRelay.add(ga.getGatewayVo());
                LogUtils.logMessage("speed:" + ga.getGatewayVo().getIp() + "   " + ga.getSpeed());
            }
        }

        // A raw generic array is used to return both ranked lists from one call.
        return new List[]{resultConnectListMain, resultConnectListRelay};
    }

    /**
     * Reads the stream to its end and returns throughput in bits per second. For example, 250000
     * bytes read in 500 ms gives 250000 * 8 * 1000 / 500 = 4000000. It returns 0 when reading
     * fails or when no time elapsed, which avoids dividing by zero.
     */
    private long getGatewaySpeed(InputStream is) {
        long start;
        long total;
        long end;
        try {
            start = Calendar.getInstance().getTimeInMillis();
            byte[] buffer = new byte[2048];
            total = 0;
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                total = total + bytesRead;
            }
            is.close();
            end = Calendar.getInstance().getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        long elapsed = end - start;
        if (elapsed == 0) {
            return 0;
        }
        return (long) ((double) total * 8.0 * 1000.0 / (double) elapsed);
    }


    /**
     * Resolves charon.log inside the app's private files directory; onCreate passes this path to
     * initializeCharon.
     */
    public static String getLogFile(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + LOG_FILE;
    }


    /**
     * Parses mCurrentCertificate, which holds the gateway's certificate text, as one X.509
     * certificate. Returns its DER encoding as the only entry, or null if parsing fails.
     */
    private byte[][] getTrustedCertificates() {
        ArrayList<byte[]> trusted = new ArrayList();
        boolean error = false;

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream is = new ByteArrayInputStream(this.mCurrentCertificate.getBytes());
            Certificate cert = factory.generateCertificate(is);
            is.close();
            trusted.add(cert.getEncoded());
        } catch (Exception ex) {
            ex.printStackTrace();
            error = true;
        }

        return !error ? trusted.toArray(new byte[trusted.size()][]) : null;
    }

    /**
     * Parses the same mCurrentCertificate as getTrustedCertificates and returns its single DER
     * encoding. It returns null when parsing fails, including when no certificate is set and
     * getBytes throws.
     */
    private byte[][] getUserCertificate() {
        ArrayList<byte[]> encodings = new ArrayList();
        boolean error = false;

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream is = new ByteArrayInputStream(this.mCurrentCertificate.getBytes());
            Certificate cert = factory.generateCertificate(is);
            is.close();
            encodings.add(cert.getEncoded());
        } catch (Exception ex) {
            ex.printStackTrace();
            error = true;
        }

        return !error ? encodings.toArray(new byte[encodings.size()][]) : null;
    }

    /**
     * Passes a null alias to KeyChain. KeyChain.getPrivateKey blocks, so it must not run on the
     * main thread.
     */
    private PrivateKey getUserKey() throws KeyChainException, InterruptedException {
        return KeyChain.getPrivateKey(this.getApplicationContext(), null);
    }

    /**
     * Removes and returns the head of the ranked main list, so repeated calls walk from fastest to
     * slowest; it returns null once the list is empty.
     */
    private synchronized ServerNode obtainOneGatewayToConnect() {
        if (gatewayToConnectList.size() > 0)
            return gatewayToConnectList.remove(0);
        else
            return null;

    }

    /**
     * A non-empty sign-in username takes precedence over the login credentials. The profile
     * carries the node's certificate. If the node or the user is missing, the profile is null,
     * which tears the connection down.
     */
    private void prepareProfileAndConnect(ServerNode gatewayVo) {
        VpnProfile profile = null;
        User userInfo = config.getUserInfo();
        if (gatewayVo != null && userInfo != null) {
            profile = new VpnProfile();
            profile.setName(this.getResources().getString(R.string.app_name));
            profile.setGateway(gatewayVo.getIp());


            String password = null;
            if (StringUtils.isNotEmpty(userInfo.getSignInUsername())) {
                profile.setUsername(userInfo.getSignInUsername());
                password = userInfo.getSignInPassword();
            } else {
                profile.setUsername(userInfo.getLoginUsername());
                password = userInfo.getLoginPassword();
            }
            profile.setPassword(password);
            profile.setCertificate(gatewayVo.getCert());
            profile.setPort(gatewayVo.getPort());
        }

        // Only queues the profile. The actual stop and start happen on the connection thread in
        // run().
        setNextProfile(profile);
    }

    /**
     * Reconnects to the stored location. If a connection is still active, it queues a teardown and
     * lets ReconnectJob wait for DISABLED before acquiring; otherwise it acquires at once. An
     * empty or missing location does nothing.
     */
    private void reconnect() {
        String location = this.config.getCurrentLocation();
        if (location != null && location.length() > 0) {
            if (this.mService != null && this.mService.getState() != VpnStateService.State.DISABLED) {
                this.setNextProfile(null);
                this.reconnectHandler.removeCallbacksAndMessages(null);
                this.reconnectHandler.post(new ReconnectJob(location));
            } else {
                this.acquireVpnAndConnect(location);
            }

        }

    }

    /**
     * Posts to the main thread and stores the IP of every gateway received, then merges in the API
     * URLs that failed during the request, if any.
     */
    private void saveApiGateway(final List<ServerNode> gatewayVos, final List<String> errorGateways) {
        handler.post(new Runnable() {
            public void run() {
                List<String> gateways = new ArrayList<>();
                for (ServerNode vo : gatewayVos) {
                    gateways.add(vo.getIp());
                }
                config.addGateways(gateways);
                if (errorGateways.size() > 0) {
                    config.mergeGateways(errorGateways);
                }
            }
        });

    }

    /**
     * Posted so all three preference writes happen on the main thread, after the acquire thread
     * has moved on.
     */
    private void saveGeo(final User userVo, final String geo, final String userIp) {
        handler.post(new Runnable() {
            public void run() {
                config.saveUserInfo(userVo);
                config.setGeo(geo);
                config.setUserIp(userIp);
            }
        });

    }

    /**
     * Posts a failure report (type 1) for the gateway. isRelay is a label such as "main", "relay"
     * or "other", and showMsg is sent as the text "true" or "false".
     */
    private void sendErrorStatus(String gateway, VpnStateService.ErrorState error, String isRelay, boolean showMsg) {
        int errorCode = ConnectionReporter.toErrorCode(error, this);
        String showMsgStr = showMsg ? "true" : "false";
        ConnectionReporter.postConnectionLog(this, handler, config, gateway, 1, errorCode, isRelay, showMsgStr);
    }

    /**
     * Sets the error on the state service and reports it as a type 1 log with the mapped error
     * code; it does nothing while the service is unbound.
     */
    private void setError(final VpnStateService.ErrorState error) {
        synchronized (mServiceLock) {
            if (this.mService != null) {
                this.mService.setError(error);
                ShipPrefs config = ShipPrefs.getInstance(this);
                String gatewayStr = this.getCurrentGateway();
                int type = 1;
                int code = ConnectionReporter.toErrorCode(error, this);
                ConnectionReporter.reportConnectionLog(this, handler, config, gatewayStr, type, code);
            }

        }

    }

    /**
     * Does nothing while unbound or during a teardown, so errors raised by a deliberate stop are
     * not shown. When showMsg is true it also posts the report; tryFallbackGateway passes false
     * because it has already sent its own report.
     */
    private void setErrorDisconnect(VpnStateService.ErrorState error, boolean showMsg) {
        synchronized (mServiceLock) {
            if (this.mService != null) {
                if (this.mIsDisconnecting) {
                    return;
                }

                this.mService.setError(error);
                if (showMsg) {
                    this.sendErrorStatus(this.getCurrentGateway(), error, "other", true);
                }
            }

        }

    }

    public native String getS1(String username);

    public native String getS2(String username);

    /**
     * Forwards only while the state service is bound; otherwise the state is dropped.
     */
    private void setImcState(final ImcState state) {
        synchronized (mServiceLock) {
            if (this.mService != null) {
                this.mService.setImcState(state);
            }

        }

    }

    /**
     * Each call wakes run() for one pass, even when profile is null. Two calls before run() wakes
     * collapse into one pass that uses the last profile.
     */
    private void setNextProfile(VpnProfile profile) {
        synchronized(this) {
            this.mNextProfile = profile;
            this.mProfileUpdated = true;
            this.notifyAll();
        }
    }

    /**
     * CONNECTED also arms the session limit when the user has one, for example 3600 s becomes
     * 3600000 ms for disconnectDelay, and reports success as type 0 with code 0. Called from run()
     * while this object's monitor is held, so the lock order there is this object, then
     * mServiceLock.
     */
    private void setState(final VpnStateService.State state) {
        synchronized (mServiceLock) {
            if (this.mService != null) {
                this.mService.setState(state, this);
                if (state == VpnStateService.State.CONNECTED) {
                    User userInfo = config.getUserInfo();
                    if (userInfo != null && userInfo.getSessionTime() > 0) {
                        disconnectDelay(userInfo.getSessionTime() * 1000L);
                    }
                    ShipPrefs config = ShipPrefs.getInstance(this);
                    String gatewayStr = this.getCurrentGateway();
                    int type = 0;
                    int code = 0;
                    ConnectionReporter.reportConnectionLog(this, handler, config, gatewayStr, type, code);
                }
            }

        }

    }

    /**
     * Shown only in allowed-apps mode, so users learn that only selected apps use the tunnel.
     */
    private void showConnectedMsg() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isSmartRoute) {
                    Toast.makeText(context, R.string.smart_route_connected_msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Passes the profile to the state service so it can publish which connection is starting.
     */
    private void startConnection(VpnProfile profile) {
        synchronized (mServiceLock) {
            if (this.mService != null) {
                this.mService.startConnection(profile);
            }

        }

    }

    /**
     * No-op when nothing is running. Otherwise it publishes a disconnecting state, marks the
     * teardown, stops the native engine and clears the current profile.
     */
    private void stopCurrentConnection() {
        synchronized (this) {
            if (this.mCurrentProfile != null) {
                this.setState(disconnectFromUser ? VpnStateService.State.DISCONNECTING_SHOW_REPORT : VpnStateService.State.DISCONNECTING);
                // Set before deinitializeCharon so status callbacks raised during teardown are
                // ignored. updateStatus on STATE_CHILD_SA_DOWN, tryFallbackGateway and
                // setErrorDisconnect all check this flag.
                this.mIsDisconnecting = true;
                SimpleFetcher.disable();
                this.deinitializeCharon();
                Log.i(TAG, "charon stopped");
                this.mCurrentProfile = null;
            }

        }

    }

    /**
     * Runs the fallback order after a failure. For example, with main [A, B] and relay [R]: A
     * fails, so B is tried with a silent report; B fails, so the service switches to R and sets
     * useRelay; R fails, so a relay report is posted with its message shown and the error is set.
     * Failures during a teardown are ignored.
     */
    private void tryFallbackGateway(VpnStateService.ErrorState error) {
        if (this.mIsDisconnecting) {
            return;
        }
        String gatewayStr = this.getCurrentGateway();
        ServerNode gatewayVo = obtainOneGatewayToConnect();
        if (gatewayVo != null) {
            sendErrorStatus(gatewayStr, error, "main", false);
            LogUtils.logMessage("try more gateway.....");
            prepareProfileAndConnect(gatewayVo);
        } else {
            if(useRelay) {
                sendErrorStatus(gatewayStr, error, "relay", true);
                this.setErrorDisconnect(error, false);
            } else if(gatewayToConnectListRelay.size() > 0) {
                sendErrorStatus(gatewayStr, error, "main", false);
                LogUtils.logMessage("use relay.....");
                useRelay = true;
                // The relay entry is read, not removed; useRelay stops it from being tried a
                // second time.
                prepareProfileAndConnect(gatewayToConnectListRelay.get(0));
            } else {
                sendErrorStatus(gatewayStr, error, "main", true);
                this.setErrorDisconnect(error, false);
            }
        }

    }

    /**
     * Parses the XML into instructions and forwards each one. The lock is taken per instruction,
     * so an unbind partway through drops the rest.
     */
    public void addRemediationInstruction(String xml) {
        List<RemediationInstruction> instructions = RemediationInstruction.fromXml(xml);

        for (final RemediationInstruction instruction : instructions) {
            synchronized (mServiceLock) {
                if (this.mService != null) {
                    this.mService.addRemediationInstruction(instruction);
                }
            }
        }

    }

    public native void deinitializeCharon();

    public boolean isUsingSmartRoute() {
        return this.isSmartRoute;
    }

    /**
     * Receives the BuilderAdapter the engine uses to create the tunnel, plus the log file and app
     * directory; run() passes false for both options.
     */
    public native boolean initializeCharon(BuilderAdapter builder, String logFile, String appDir, boolean optionOne, boolean optionTwo);

    public native void initiate(String settings);

    /**
     * Creates the connection thread but leaves starting it to onServiceConnected, binds the state
     * service and listens for connectivity changes.
     */
    public void onCreate() {
        this.context = this;
        this.config = ShipPrefs.getInstance(this);
        this.mLogFile = getLogFile(this);
        this.mAppDir = getFilesDir().getAbsolutePath();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.mConnectionHandler = new Thread(this);
        this.bindService(new Intent(this, VpnStateService.class), this.mServiceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.networkManagerReceiver = new NetworkManagerReceiver();
        this.registerReceiver(this.networkManagerReceiver, filter);
    }

    /**
     * Sets mTerminate, then queues a null profile so run() stops the engine, publishes DISABLED
     * and returns. join blocks until that finishes, and returns at once if the thread was never
     * started.
     */
    public void onDestroy() {
        this.mTerminate = true;
        this.setNextProfile(null);

        try {
            this.mConnectionHandler.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (networkManagerReceiver != null) {
            this.unregisterReceiver(this.networkManagerReceiver);
        }
        // Unbinds only when bound, since unbinding a connection that is not bound throws.
        if (this.mService != null) {
            this.unbindService(this.mServiceConnection);
        }

    }

    /**
     * Called when the system or user revokes VPN permission; logs an analytics event and tears the
     * connection down.
     */
    public void onRevoke() {
        mFirebaseAnalytics.logEvent("vpn_revoke", null);
        this.setNextProfile(null);
    }

    /**
     * Checks flags in order: start-only and fake mode return early, and a toggle request
     * disconnects when connected or stops without a stored user. Every remaining path clears
     * pending reconnects and resets useRelay, then reconnects, connects to the given location or
     * disconnects. A null intent is ignored, and the service is never restarted by the system.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra(KEY_START_ONLY, false)) {
                return Service.START_NOT_STICKY;
            }

            if (intent.getBooleanExtra(KEY_FAKE_MODE, false)) {
                // Fake mode publishes CONNECTED without starting any tunnel, which also arms the
                // session timer and posts a success report.
                this.setState(VpnStateService.State.CONNECTED);
                return Service.START_NOT_STICKY;
            }
            if (intent.getBooleanExtra(KEY_CONNECT_OR_DISCONNECT, false)) {
                if (this.mService != null && this.mService.getState() == VpnStateService.State.CONNECTED) {
                    Toast.makeText(this, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                    this.setNextProfile(null);
                    return Service.START_NOT_STICKY;
                }
                if (config.getUserInfo() == null) {
                    Toast.makeText(this, R.string.login_require_msg, Toast.LENGTH_SHORT).show();
                    return Service.START_NOT_STICKY;
                }
                Toast.makeText(this, R.string.vpn_connect_msg, Toast.LENGTH_SHORT).show();
            }
            this.reconnectHandler.removeCallbacksAndMessages(null);
            String location = intent.getStringExtra(KEY_LOCATION);
            boolean reconnect = intent.getBooleanExtra(KEY_RECONNECT, false);
            disconnectFromUser = intent.getBooleanExtra(KEY_DISCONNECT_FROM_USER, false);
            // Every command starts again from the main gateways.
            useRelay = false;

            if (reconnect) {
                this.reconnect();
            } else if (location != null && location.length() > 0) {
                this.acquireVpnAndConnect(location);
            } else {
                this.setNextProfile(null);
            }
        }


        return Service.START_NOT_STICKY;
    }

    /**
     * Loops until mTerminate. It waits for a request, stops the running connection, then starts
     * the next profile or publishes DISABLED. The monitor is released only inside wait(), so
     * callers of setNextProfile block until the current pass, including native initialization, is
     * over.
     */
    public void run() {
        while (true) {
            synchronized (this) {
                try {
                    while (!this.mProfileUpdated) {
                        this.wait();
                    }

                    this.mProfileUpdated = false;
                    this.stopCurrentConnection();
                    if (this.mNextProfile != null) {
                        this.mCurrentProfile = this.mNextProfile;
                        this.mNextProfile = null;
                        // Copied before the engine starts, so certificate requests during setup
                        // see the new gateway's certificate.
                        this.mCurrentCertificate = this.mCurrentProfile.getCertificate();
                        this.startConnection(this.mCurrentProfile);
                        // Cleared only after the old engine is stopped, so callbacks from that
                        // teardown were ignored but callbacks for this attempt are handled.
                        this.mIsDisconnecting = false;
                        SimpleFetcher.enable();
                        BuilderAdapter builderAdapter = new BuilderAdapter(mCurrentProfile.getName());
                        if (this.initializeCharon(builderAdapter, this.mLogFile, this.mAppDir, false, false)) {


                            Log.i(TAG, "charon started");
                            SettingsWriter writer = new SettingsWriter();
                            writer.setValue("global.language", Locale.getDefault().getLanguage());
                            // Relay connections use an MTU of 800 and main gateways 1280.
                            writer.setValue("global.mtu", this.useRelay ? 800 : 1280);
                            writer.setValue("global.rsa_pss", false);
                            writer.setValue("global.crl", false);
                            writer.setValue("global.ocsp", false);

                            writer.setValue("connection.type", this.mCurrentProfile.getVpnType().getIdentifier());
                            writer.setValue("connection.server", this.mCurrentProfile.getGateway());
                            writer.setValue("connection.port", this.mCurrentProfile.getPort());
                            writer.setValue("connection.username", this.mCurrentProfile.getUsername());
                            writer.setValue("connection.password", this.mCurrentProfile.getPassword());


                            this.initiate(writer.serialize());
                        } else {
                            Log.e(TAG, "failed to start charon");
                            // mIsDisconnecting is already false here, so the error is recorded and
                            // reported before DISABLED is published.
                            this.setErrorDisconnect(VpnStateService.ErrorState.GENERIC_ERROR, true);
                            this.setState(VpnStateService.State.DISABLED);
                            this.mCurrentProfile = null;
                        }
                    } else {
                        this.setState(VpnStateService.State.DISABLED);
                        // Checked only after a null profile, which is what onDestroy queues; a
                        // non-null profile keeps the loop running.
                        if (this.mTerminate) {
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    this.stopCurrentConnection();
                    this.setState(VpnStateService.State.DISABLED);
                }
            }
        }
    }

    /**
     * Values with no matching ImcState are ignored.
     */
    public void updateImcState(int value) {
        ImcState state = ImcState.fromValue(value);
        if (state != null) {
            this.setImcState(state);
        }

    }

    /**
     * STATE_CHILD_SA_UP marks the tunnel connected. STATE_CHILD_SA_DOWN stops the connection
     * unless a teardown is already running. Every error state is treated as a failure of the
     * current gateway and moves on to the next one. Unknown codes are only logged.
     */
    public void updateStatus(int status) {
        switch (status) {
            case STATE_CHILD_SA_UP:
                this.setState(VpnStateService.State.CONNECTED);
                this.showConnectedMsg();
                break;
            case STATE_CHILD_SA_DOWN:
                // A drop caused by this service's own teardown must not queue another stop pass.
                if (!this.mIsDisconnecting) {
                    this.setNextProfile(null);
                }
                break;
            case STATE_AUTH_ERROR:
                this.tryFallbackGateway(VpnStateService.ErrorState.AUTH_FAILED);
                break;
            case STATE_PEER_AUTH_ERROR:
                this.tryFallbackGateway(VpnStateService.ErrorState.PEER_AUTH_FAILED);
                break;
            case STATE_LOOKUP_ERROR:
                this.tryFallbackGateway(VpnStateService.ErrorState.LOOKUP_FAILED);
                break;
            case STATE_UNREACHABLE_ERROR:
                this.tryFallbackGateway(VpnStateService.ErrorState.UNREACHABLE);
                break;
            case STATE_CERTIFICATE_UNAVAILABLE:
                this.tryFallbackGateway(VpnStateService.ErrorState.CERTIFICATE_UNAVAILABLE);
                break;
            case STATE_GENERIC_ERROR:
                this.tryFallbackGateway(VpnStateService.ErrorState.GENERIC_ERROR);
                break;
            default:
                Log.e(TAG, "Unknown status code received");
        }

    }

    /**
     * Enforces the session limit: it disconnects only if the state is still CONNECTED when the
     * delay ends.
     */
    private class DisconnectJob implements Runnable {
        private DisconnectJob() {
        }

        public void run() {
            if (CharonVpnService.this.mService != null && CharonVpnService.this.mService.getState() == VpnStateService.State.CONNECTED) {
                Toast.makeText(CharonVpnService.this.context, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                CharonVpnService.this.setNextProfile(null);
            }
        }
    }

    private class NetworkManagerReceiver extends BroadcastReceiver {
        /**
         * Starts at 0, the value of ConnectivityManager.TYPE_MOBILE, so the first Wi-Fi event
         * after creation counts as a switch from mobile.
         */
        private int preType;

        private NetworkManagerReceiver() {
            this.preType = 0;
        }

        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(context);
            if (networkInfo != null) {
                int type = networkInfo.getType();
                // On a mobile-to-Wi-Fi switch this only reads the current state; no connection
                // change is made here.
                if (this.preType == ConnectivityManager.TYPE_MOBILE && type == ConnectivityManager.TYPE_WIFI && CharonVpnService.this.mService != null) {
                    CharonVpnService.this.mService.getState();
                }

                // Updated only when a network is active, so losing connectivity keeps the previous
                // type.
                this.preType = networkInfo.getType();
            }

        }
    }

    /**
     * Polls every 300 ms until the state is DISABLED, then acquires for the saved location.
     * Counting the first run and 20 retries, it checks 21 times over about 6 seconds, then stops
     * without connecting.
     */
    private class ReconnectJob implements Runnable {
        private String location;
        private int count;

        public ReconnectJob(String location) {
            this.location = location;
            this.count = 0;
        }

        public void run() {
            if (CharonVpnService.this.mService.getState() == VpnStateService.State.DISABLED) {
                CharonVpnService.this.acquireVpnAndConnect(this.location);
            } else if (this.count < 20) {
                CharonVpnService.this.reconnectHandler.postDelayed(this, 300L);
                ++this.count;
            }

        }
    }

    /**
     * Caps each ranked gateway list, so at most two main gateways are tried before the relay.
     */
    private static final int GATEWAY_CONNECT_SIZE = 2;

    static {
        // Loaded in the static initializer so the native methods are bound before any instance can
        // call them.
        System.loadLibrary("androidbridge");
    }
}
