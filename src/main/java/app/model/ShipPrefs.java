/*
 * Stores the app's settings and cached server data in one SharedPreferences file, reached through
 * a lazily created singleton. Most getters read one key with a fallback default, and most setters
 * write one key, some with commit (synchronous) and some with apply (background). Two pieces of
 * state also live in memory: the allowed-app set, loaded at construction and written back only by
 * saveAllowedApps, and a gateway cache filled by the first getGateways call. Gateway entries are
 * stored as one ";"-joined string, and package names as one "@@"-joined string.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvezo.lunavpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import app.util.AppLists;
import app.util.CryptoUtils;
import app.util.DeviceInfo;
import app.util.StringUtils;
import app.util.UrlUtils;

public class ShipPrefs {

    /**
     * The singleton set by getInstance. selectLocation and saveLocation reach preferences through
     * it rather than through this.
     */
    private static ShipPrefs instance;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Once this cache is non-empty, getGateways returns it unchanged, so later changes to the
     * stored gateways or the preferred gateway are not reflected there.
     */
    private List<String> gatewayCache = new ArrayList<>();

    /**
     * Built-in fallback gateways, decrypted once when the class loads. getGateways puts entries 8
     * and 9 first, in shuffled order, ahead of the others.
     */
    private static final String defaultGateway1 = CryptoUtils.decryptDes("OaEDXfSPtet4narL03qmZgrJ/hI7LQ/W");
    private static final String defaultGateway2 = CryptoUtils.decryptDes("OaEDXfSPtes9BJ4XLtRgA+6M6yN/Zr17");
    private static final String defaultGateway3 = CryptoUtils.decryptDes("OaEDXfSPteuVpLCRA4FWbmgakEwwir94");
    private static final String defaultGateway4 = CryptoUtils.decryptDes("OaEDXfSPtevPsHO0HPK3JFrTdAGdPKbh");
    private static final String defaultGateway5 = CryptoUtils.decryptDes("OaEDXfSPtesbZlf0v9kAwSuVPfkBYuhY");
    private static final String defaultGateway6 = CryptoUtils.decryptDes("OaEDXfSPtevb39tAHFl+Yug/TimoFiTS");
    private static final String defaultGateway7 = CryptoUtils.decryptDes("OaEDXfSPteuc047pK/tN4WEpCE8VbFaC");
    private static final String defaultGateway8 = CryptoUtils.decryptDes("OaEDXfSPtevUx00cAF19982xORBXdZYf");
    private static final String defaultGateway9 = CryptoUtils.decryptDes("OaEDXfSPtes5xwVAUTzadi9HOK7HlZdP");

    /**
     * A synchronized wrapper keeps single add, remove and contains calls consistent across
     * threads. Iterating still needs a lock on the set, which saveAllowedApps takes.
     */
    private Set<String> allowedApps = Collections.synchronizedSet(new HashSet<String>());

    public ShipPrefs(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("ship_preference", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        // A missing key reads as "", which splits to an empty set.
        allowedApps.addAll(splitApps(this.prefs.getString("KEY_ALLOW_APPS", "")));
    }

    private String joinApps(Set<String> apps) {
        StringBuilder builder = new StringBuilder("");
        for (String app : apps) {
            if (builder.length() > 0) {
                builder.append("@@");
            }
            builder.append(app);
        }
        return builder.toString();
    }

    /**
     * Splits on ";" and drops empty pieces, so "a;;b;" gives [a, b] and "" gives an empty list.
     */
    private List<String> splitGateways(String joined) {
        List<String> result = new ArrayList<>();
        if (joined != null) {
            String[] parts = joined.split(";");
            if (parts.length > 0) {
                for (String part : parts) {
                    if (part.length() > 0) {
                        result.add(part);
                    }
                }
            }
        }
        return result;
    }

    private Set<String> splitApps(String joined) {
        Set<String> result = new HashSet<>();
        if (joined != null) {
            String[] parts = joined.split("@@");
            for (String part : parts) {
                if (part.length() > 0) {
                    result.add(part);
                }
            }
        }
        return result;
    }

    /**
     * Reverses splitGateways for entries without ";": [a, b] gives "a;b".
     */
    private String joinGateways(List<String> arr) {
        StringBuilder builder = new StringBuilder();
        for (String s : arr) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Synchronized so two threads cannot each create an instance. The context from the first call
     * is kept, and later calls ignore their argument.
     */
    public static synchronized ShipPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new ShipPrefs(context);
        }
        return instance;
    }

    /**
     * Read fresh from preferences on each call, unlike the cached result of getGateways.
     */
    private List<String> getGatewayList() {
        return splitGateways(prefs.getString("KEY_API_GATEWAY", ""));
    }

    public int getSplashTime() {
        int time = prefs.getInt("KEY_SPLASH_TIME", 3500);
        // A stored value of zero or below falls back to 3500, so 0 or -1 both give 3500.
        if (time > 0) {
            return time;
        }
        return 3500;
    }

    public void setRated(boolean rated) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_RATED_2", rated);
        // commit stores the change before returning, and its success flag is ignored here; setters
        // that use apply return at once and write in the background.
        editor.commit();
    }

    public String getSubsSku() {
        String sku = prefs.getString("KEY_SUBS_SKU", "");
        // When the stored value is empty ("" if missing), the built-in SKU is used instead.
        if (StringUtils.isEmpty(sku)) {
            sku = "subs_vip_1";
        }
        return sku;
    }

    public void setSendSpeedStat(boolean sendSpeedStat) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SEND_SPEED_STAT", sendSpeedStat);
        editor.apply();
    }

    public String getSubsTxt() {
        return prefs.getString("KEY_SUBS_TXT", "");
    }

    public void setShared(boolean shared) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SHARED", shared);
        editor.commit();
    }

    public String getUserIp() {
        return prefs.getString("KEY_USER_IP", "");
    }

    public void setShowContinueScreen(boolean showContinueScreen) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SHOW_CONTINUE_SCREEN", showContinueScreen);
        editor.apply();
    }

    public String getUserPhoto() {
        // Defaults to null rather than "", unlike most string getters here.
        return prefs.getString("KEY_USER_PHOTO", null);
    }

    public void setSmartProxyEnable(boolean smartProxyEnable) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SMART_PROXY_ENABLE", smartProxyEnable);
        editor.commit();
    }

    /**
     * Returns null when no user is stored or when the stored text is not valid JSON.
     */
    public synchronized User getUserInfo() {
        String json = prefs.getString("KEY_USERVO", null);
        if (json != null) {
            try {
                return new User(new JSONObject(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setSplashAd(boolean keepAd) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SPLASH_AD", keepAd);
        editor.apply();
    }

    /**
     * Uses the same pattern as getUserInfo: null when the key is absent or the JSON is malformed.
     */
    public VersionInfo getVersion() {
        String json = prefs.getString("KEY_VERSION", null);
        if (json != null) {
            try {
                return new VersionInfo(new JSONObject(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setSplashTime(int time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KEY_SPLASH_TIME", time);
        editor.apply();
    }

    /**
     * Reads the stored user, lets User.reset change it, and saves it back through saveUserInfo,
     * which also rewrites the username and channel. It then clears the photo URL. A stored,
     * parseable user is required, since a null from getUserInfo would make reset throw a
     * NullPointerException.
     */
    public User consumeUserInfo() {
        User userInfo = getUserInfo();
        userInfo.reset();
        saveUserInfo(userInfo);
        setUserPhoto(null);
        return userInfo;
    }

    public void setSubsSku(String subsSku) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_SUBS_SKU", subsSku);
        editor.apply();
    }

    /**
     * Keeps the stored current location if it is in lst, matched by ServerLocation equality;
     * otherwise takes the first entry. An empty lst gives null and leaves the saved location
     * unchanged.
     */
    public ServerLocation selectLocation(List<ServerLocation> lst) {
        String currentLocationName = instance.getCurrentLocation();
        // A probe that carries only the stored location and is matched through ServerLocation
        // equality; with nothing stored, the probe holds null.
        ServerLocation selected = new ServerLocation();
        selected.setLocation(currentLocationName);
        if (lst.contains(selected)) {
            // Swaps the probe for the list's own entry, so the full element, including its name,
            // is saved and returned.
            int idx = lst.indexOf(selected);
            selected = lst.get(idx);
        } else {
            if (lst.size() > 0) {
                selected = lst.get(0);
            } else {
                selected = null;
            }
        }
        if (selected != null) {
            // Saving the pick makes a first-entry fallback the stored current location for the
            // next call.
            saveLocation(selected);
        }
        return selected;
    }

    public void setSubsTxt(String subsTxt) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_SUBS_TXT", subsTxt);
        editor.apply();
    }

    public boolean isAllowInit() {
        return prefs.getBoolean("KEY_ALLOW_INIT", false);
    }

    public boolean isBannerAd1() {
        return prefs.getBoolean("KEY_BANNER_AD_1", false);
    }

    public void setUserIp(String userIp) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_USER_IP", userIp);
        editor.commit();
    }

    public boolean isBannerAd2() {
        return prefs.getBoolean("KEY_BANNER_AD_2", false);
    }

    public void setUserPhoto(String userPhotoUrl) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_USER_PHOTO", userPhotoUrl);
        editor.commit();
    }

    public boolean isBatterySaveSkip() {
        return prefs.getBoolean("KEY_BATTERY_SAVE_SKIP", false);
    }

    /**
     * A null argument is ignored. Otherwise the user JSON and the username are stored, and the
     * channel is stored only when non-empty, so a user without a channel keeps the previously
     * saved one.
     */
    public void saveUserInfo(User userInfo) {
        if (userInfo != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_USERVO", userInfo.toJson());
            editor.commit();
            setUsername(userInfo.getUsername());
            String channel = userInfo.getChannel();
            if (channel != null && channel.length() > 0) {
                setChannel(channel);
            }
        }
    }

    public boolean isConnectAd() {
        return prefs.getBoolean("KEY_CONNECT_AD", false);
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_USERNAME", username);
        editor.commit();
    }

    public boolean isHuaWeiAlertSkip() {
        return prefs.getBoolean("KEY_HUA_WEI_ALERT_SKIP", false);
    }

    public void setVersion(VersionInfo versionInfo) {
        SharedPreferences.Editor editor = prefs.edit();
        if (versionInfo != null) {
            editor.putString("KEY_VERSION", versionInfo.toJson());
        } else {
            // Removing the key makes getVersion return null again, instead of parsing a stale
            // value.
            editor.remove("KEY_VERSION");
        }
        editor.commit();
    }

    public boolean isFakeMode() {
        return prefs.getBoolean("KEY_FAKE_MODE", false);
    }

    public boolean isProxySelf() {
        return prefs.getBoolean("KEY_PROXY_SELF", false);
    }

    public boolean isRated() {
        return prefs.getBoolean("KEY_RATED_2", false);
    }

    public boolean isSendSpeedStat() {
        return prefs.getBoolean("KEY_SEND_SPEED_STAT", false);
    }

    public boolean isShared() {
        return prefs.getBoolean("KEY_SHARED", false);
    }

    public boolean isSmartProxyEnable() {
        return prefs.getBoolean("KEY_SMART_PROXY_ENABLE", false);
    }

    public boolean hasAllowedApps() {
        // Only the in-memory set is counted, so apps added but not yet saved already count.
        return isSmartProxyEnable() && getAllowedApps().size() > 0;
    }

    public void removeAllowedApp(String app) {
        // Changes memory only; saveAllowedApps must be called to persist the change.
        allowedApps.remove(app);
    }

    /**
     * Rebuilds the stored list as the stored entries not in lstData, in their order, followed by
     * lstData without repeats. Stored [c, a] merged with [c, d] gives [a, c, d], so a shared entry
     * moves to its lstData position. The gateway cache is not updated.
     */
    public void mergeGateways(List<String> lstData) {
        List<String> lst = getGatewayList();
        List<String> results = new ArrayList<>();
        for (String gw : lst) {
            if (!lstData.contains(gw)) {
                results.add(gw);
            }
        }
        for (String gw : lstData) {
            if (!results.contains(gw)) {
                results.add(gw);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_API_GATEWAY", joinGateways(results));
        editor.commit();
    }

    public void saveAllowedApps() {
        SharedPreferences.Editor editor = prefs.edit();
        // Holds the set's lock while joinApps iterates, because the synchronized wrapper does not
        // guard its iterator.
        synchronized (allowedApps) {
            editor.putString("KEY_ALLOW_APPS", joinApps(allowedApps));
        }
        editor.commit();
    }

    public void addAllowedApp(String app) {
        allowedApps.add(app);
    }

    public void saveLocation(ServerLocation locationInfo) {
        // A null location is ignored; otherwise its location and name are written through the
        // singleton.
        if (locationInfo == null) {
            return;
        }
        instance.saveCurrentLocation(locationInfo.getLocation(), locationInfo.getName());
    }

    public void addGateways(List<String> lst) {
        // In the "apptest" channel, nothing is stored.
        String channel = DeviceInfo.getChannel(context);
        if ("apptest".equals(channel)) {
            return;
        }
        List<String> currList = getGatewayList();
        for (String gw : lst) {
            if (!currList.contains(gw)) {
                // Each new entry goes to the front, so adding [x, y] to [a, b, c, d] gives [y, x,
                // a, b, c, d]. The check also skips repeats within lst itself.
                currList.add(0, gw);
            }
        }
        if (currList.size() > 5) {
            // Keeps the first five, which drops the oldest entries at the end: the example above
            // becomes [y, x, a, b, c].
            currList = currList.subList(0, 5);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_API_GATEWAY", joinGateways(currList));
        editor.commit();
    }

    public void setActivity(ActionItem action) {
        SharedPreferences.Editor editor = prefs.edit();
        if (action != null) {
            editor.putString("KEY_ACTIVITY", action.toJson());
        } else {
            // A null action removes the stored activity rather than storing an empty value.
            editor.remove("KEY_ACTIVITY");
        }
        editor.commit();
    }

    public void initAllowedApps() {
        // Adds to the current set without clearing it, then persists the result.
        Set<String> pckNames = AppLists.getSocialApps();
        for (String pckName : pckNames) {
            allowedApps.add(pckName);
        }
        saveAllowedApps();
    }

    public void setAdLink(String adLink) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_AD_LINK", adLink);
        editor.apply();
    }

    public int incrementRunCount() {
        // A missing count reads as 0, so the first call returns 1. The new value is committed
        // before it is returned.
        int count = prefs.getInt("KEY_RUN_COUNT", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KEY_RUN_COUNT", count);
        editor.commit();
        return count;
    }

    public void setAdTitle(String adTitle) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_AD_TITLE", adTitle);
        editor.apply();
    }

    public boolean isAllowedApp(String packageName) {
        return allowedApps.contains(packageName);
    }

    public void setAlias(String alias) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_ALIAS", alias);
        editor.commit();
    }

    public void setAllowInit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_ALLOW_INIT", true);
        editor.commit();
    }

    public String getAdLink() {
        return prefs.getString("KEY_AD_LINK", "");
    }

    public void setBannerAd1(boolean keep) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_BANNER_AD_1", keep);
        editor.apply();
    }

    public String getAdTitle() {
        return prefs.getString("KEY_AD_TITLE", "");
    }

    public void setBannerAd1Size(String bannerAd1Size) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_BANNER_AD_1_SIZE", bannerAd1Size);
        editor.apply();
    }

    public String getAlias() {
        return prefs.getString("KEY_ALIAS", "");
    }

    public void setBannerAd2(boolean keep) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_BANNER_AD_2", keep);
        editor.apply();
    }

    public Set<String> getAllowedApps() {
        return allowedApps;
    }

    public void setBatterySaveSkip(boolean keep) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_BATTERY_SAVE_SKIP", keep);
        editor.apply();
    }

    public List<String> getGateways() {
        // After the first call, this returns the cached list itself, without rechecking the
        // channel or preferences.
        if (gatewayCache.size() > 0) {
            return gatewayCache;
        }
        List<String> results = new ArrayList<>();
        String channel = DeviceInfo.getChannel(context);
        if ("apptest".equals(channel)) {
            // The "apptest" channel gets one fixed test address and no other entries.
            results.add("https://203.0.113.10");
        } else {
            results.add(defaultGateway8);
            results.add(defaultGateway9);
            // Only the two entries added so far are shuffled, so either comes first with equal
            // chance.
            Collections.shuffle(results);
            results.add(CryptoUtils.decryptDes(
                    "OaEDXfSPtetHVRZ3cu563ACMUH/EjxsSASoeRyoUuloT9uweu5dPPQ=="));
            results.add(CryptoUtils.decryptDes(
                    "OaEDXfSPtev59618AgkTdzHZ+aKwx4J+ASoeRyoUuloT9uweu5dPPQ=="));
            results.add(defaultGateway1);
            results.add(defaultGateway2);
            results.add(defaultGateway3);
            results.add(defaultGateway4);
            results.add(defaultGateway5);
            results.add(defaultGateway6);
            results.add(defaultGateway7);
            List<String> apis = getGatewayList();
            for (String api : apis) {
                // Stored gateways go last, passed through UrlUtils.toHttps; duplicates of earlier
                // entries are not removed.
                results.add(UrlUtils.toHttps(api));
            }
            String gateway = getPreferGateway();
            if (StringUtils.isNotEmpty(gateway)) {
                // A non-empty preferred gateway is put in front of everything else.
                results.add(0, gateway);
            }
        }
        gatewayCache.clear();
        // The cache gets a copy: the first call returns results, and later calls return
        // gatewayCache.
        gatewayCache.addAll(results);
        return results;
    }

    public void setChannel(String channel) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_CHANNEL", channel);
        editor.commit();
    }

    public void setCheckingTime(int delayTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KEY_CHECKING_TIME", delayTime);
        editor.apply();
    }

    public String getBannerAd1Size() {
        return prefs.getString("KEY_BANNER_AD_1_SIZE", "");
    }

    public void setConnectAd(boolean keep) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_CONNECT_AD", keep);
        editor.apply();
    }

    public String getChannel() {
        return prefs.getString("KEY_CHANNEL", "");
    }

    public void saveCurrentLocation(String location, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        // Both keys go in one commit, so the location and its name are stored together.
        editor.putString("KEY_CURRENT_LOCATION", location);
        editor.putString("KEY_CURRENT_LOCATION_NAME", name);
        editor.commit();
    }

    public int getCheckingTime() {
        int delayTime = prefs.getInt("KEY_CHECKING_TIME", 3000);
        // A stored delay of zero or below falls back to 3000.
        if (delayTime > 0) {
            return delayTime;
        }
        return 3000;
    }

    public void setHuaWeiAlertSkip(boolean keep) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_HUA_WEI_ALERT_SKIP", keep);
        editor.apply();
    }

    public String getCurrentLocation() {
        return prefs.getString("KEY_CURRENT_LOCATION", null);
    }

    public void setFullAd1(String fullAd1) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_FULL_AD_1", fullAd1);
        editor.apply();
    }

    public String getCurrentLocationName() {
        return prefs.getString("KEY_CURRENT_LOCATION_NAME", null);
    }

    public void setFullAd2(String fullAd2) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_FULL_AD_2", fullAd2);
        editor.apply();
    }

    public String getFullAd1() {
        String fullAd1 = prefs.getString("KEY_FULL_AD_1", "");
        if (StringUtils.isEmpty(fullAd1)) {
            // When the stored id is empty, the string resource is used.
            fullAd1 = context.getString(R.string.admob_full_1);
        }
        return fullAd1;
    }

    public void setFullAdOn1(String fullAdOn1) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_FULL_AD_ON_1", fullAdOn1);
        editor.apply();
    }

    public String getFullAd2() {
        String fullAd2 = prefs.getString("KEY_FULL_AD_2", "");
        if (StringUtils.isEmpty(fullAd2)) {
            fullAd2 = context.getString(R.string.admob_full_2);
        }
        return fullAd2;
    }

    public void setFullAdOn2(String fullAdOn2) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_FULL_AD_ON_2", fullAdOn2);
        editor.apply();
    }

    public String getFullAdOn1() {
        String fullAdOn1 = prefs.getString("KEY_FULL_AD_ON_1", "");
        if (StringUtils.isEmpty(fullAdOn1)) {
            // Falls back to the same resource as getFullAd1, not a separate one.
            fullAdOn1 = context.getString(R.string.admob_full_1);
        }
        return fullAdOn1;
    }

    public void setFullGapTime(long fullGapTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("KEY_FULL_GAP_TIME", fullGapTime);
        editor.apply();
    }

    public String getFullAdOn2() {
        String fullAdOn2 = prefs.getString("KEY_FULL_AD_ON_2", "");
        if (StringUtils.isEmpty(fullAdOn2)) {
            // Falls back to the same resource as getFullAd2.
            fullAdOn2 = context.getString(R.string.admob_full_2);
        }
        return fullAdOn2;
    }

    public void setGeo(String geo) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_GEO", geo);
        editor.commit();
    }

    public String getGeo() {
        return prefs.getString("KEY_GEO", "");
    }

    public void setLastFullAdShowTime(long lastShowTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("KEY_LAST_FULL_AD_SHOW_TIME", lastShowTime);
        editor.apply();
    }

    public List<ServerLocation> getLocationList() {
        String json = prefs.getString("KEY_LOCATION_LIST", null);
        if (json != null) {
            try {
                // A missing key or a parse exception gives a new empty list.
                return ServerLocation.fromJsonArray(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    public void saveLocationList(List<ServerLocation> lst) {
        // An empty list is ignored, so this method cannot clear a stored list.
        if (lst.size() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_LOCATION_LIST", ServerLocation.toJsonArray(lst));
            editor.commit();
        }
    }

    public String getPreferGateway() {
        return prefs.getString("KEY_PREFER_GW_2", "");
    }

    public void setPreferGateway(String preferGateway) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_PREFER_GW_2", preferGateway);
        editor.apply();
    }

    public List<Product> getProductList() {
        String json = prefs.getString("KEY_PRODUCT_LIST", null);
        if (json != null) {
            try {
                return Product.fromJsonArray(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    public void saveProductList(List<Product> lst) {
        // As with saveLocationList, an empty list leaves the stored one unchanged; this write uses
        // apply.
        if (lst.size() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_PRODUCT_LIST", Product.toJsonArray(lst));
            editor.apply();
        }
    }

    public String getDeviceId() {
        String deviceId = prefs.getString("KEY_DEVICE_ID", null);
        // The first call creates a random UUID and commits it, so later calls return the same id
        // until the preferences are cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_DEVICE_ID", deviceId);
            editor.commit();
        }
        return deviceId;
    }

    public void setProxySelf(boolean proxySelf) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_PROXY_SELF", proxySelf);
        editor.apply();
    }
}
