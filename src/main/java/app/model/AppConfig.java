/*
 * Builds a settings object from a JSON response. The JSON constructor copies each recognised key
 * into a field, turns the nested objects under "user", "version" and "activity" into User,
 * VersionInfo and ActionItem instances, and turns the "locations" and "products" arrays into
 * lists. Callers then read the values through getters; there are no setters, although the returned
 * lists can still be changed. A key that is absent leaves the Java default: false, 0, null or an
 * empty list. All keys are read top to bottom inside one try block, so the first value of the
 * wrong type ends parsing and every later key keeps its default.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig extends ApiModel {

    /**
     * Each flag stays false unless its key is present and parsing reaches it before any failure.
     */
    private boolean connectAd, splashAd, bannerAd1, bannerAd2, sendSpeedStat, showContinueScreen, proxySelf;
    private int splashTime, checkingTime;
    private User user;
    private VersionInfo version;
    private ActionItem activity;

    private String notice;
    private String preferGw2, adTitle, adLink;

    private String fullAd1;
    private String fullAd2;
    private String fullAdOn1;
    private String fullAdOn2;
    private String nativeAd1;
    private String nativeAd2;
    private String nativeAdOn1;
    private String nativeAdOn2;
    private String bannerAd1Size;
    private long fullGapTime;
    private String subsSku;
    private String subsTxt;

    /**
     * Both lists are created here and the constructor only appends to them, so their getters
     * return an empty list rather than null when a key is missing or parsing stops early.
     */
    private List<ServerLocation> locations = new ArrayList<>();
    private List<Product> products = new ArrayList<>();

    /**
     * Leaves every field at its default, the same state a JSON object with none of the keys would
     * give.
     */
    public AppConfig() {
        //empty
    }

    public AppConfig(JSONObject jsonObject) {

        // Because one try block covers every key, their order matters. If "user" is not an object,
        // for example, connectAd through checkingTime are already set, but locations, products,
        // version, activity and every key after them keep their defaults.
        try {
            if (jsonObject.has("connectAd")) {
                this.connectAd = jsonObject.getBoolean("connectAd");
            }
            if (jsonObject.has("splashAd")) {
                this.splashAd = jsonObject.getBoolean("splashAd");
            }
            if (jsonObject.has("bannerAd1")) {
                this.bannerAd1 = jsonObject.getBoolean("bannerAd1");
            }
            if (jsonObject.has("bannerAd1Size")) {
                this.bannerAd1Size = jsonObject.getString("bannerAd1Size");
            }
            if (jsonObject.has("bannerAd2")) {
                this.bannerAd2 = jsonObject.getBoolean("bannerAd2");
            }
            if (jsonObject.has("splashTime")) {
                this.splashTime = jsonObject.getInt("splashTime");
            }
            if (jsonObject.has("checkingTime")) {
                this.checkingTime = jsonObject.getInt("checkingTime");
            }

            if (jsonObject.has("user")) {
                this.user = new User(jsonObject.getJSONObject("user"));
            }

            // Elements are appended in array order. If element 2 of a five-element array is not an
            // object, elements 0 and 1 stay in the list, and the loop and all later keys are
            // abandoned.
            if (jsonObject.has("locations")) {
                JSONArray jsonArray = jsonObject.getJSONArray("locations");
                for (int i = 0; i < jsonArray.length(); i++) {
                    locations.add(new ServerLocation(jsonArray.getJSONObject(i)));
                }
            }

            if (jsonObject.has("products")) {
                JSONArray jsonArray = jsonObject.getJSONArray("products");
                for (int i = 0; i < jsonArray.length(); i++) {
                    products.add(new Product(jsonArray.getJSONObject(i)));
                }
            }

            // The field stays null when the key is missing, so callers of getVersion must expect
            // null; the same holds for activity and user.
            if (jsonObject.has("version")) {
                version = new VersionInfo(jsonObject.getJSONObject("version"));
            }

            if (jsonObject.has("activity")) {
                activity = new ActionItem(jsonObject.getJSONObject("activity"));
            }

            if (jsonObject.has("notice")) {
                this.notice = jsonObject.getString("notice");
            }
            if (jsonObject.has("sendSpeedStat")) {
                this.sendSpeedStat = jsonObject.getBoolean("sendSpeedStat");
            }
            if (jsonObject.has("showContinueScreen")) {
                this.showContinueScreen = jsonObject.getBoolean("showContinueScreen");
            }
            if (jsonObject.has("proxySelf")) {
                this.proxySelf = jsonObject.getBoolean("proxySelf");
            }
            if (jsonObject.has("preferGw2")) {
                this.preferGw2 = jsonObject.getString("preferGw2");
            }
            if (jsonObject.has("adTitle")) {
                this.adTitle = jsonObject.getString("adTitle");
            }
            if (jsonObject.has("adLink")) {
                this.adLink = jsonObject.getString("adLink");
            }

            if (jsonObject.has("fullAd1")) {
                this.fullAd1 = jsonObject.getString("fullAd1");
            }
            if (jsonObject.has("fullAd2")) {
                this.fullAd2 = jsonObject.getString("fullAd2");
            }
            if (jsonObject.has("fullAdOn1")) {
                this.fullAdOn1 = jsonObject.getString("fullAdOn1");
            }
            if (jsonObject.has("fullAdOn2")) {
                this.fullAdOn2 = jsonObject.getString("fullAdOn2");
            }
            if (jsonObject.has("nativeAd1")) {
                this.nativeAd1 = jsonObject.getString("nativeAd1");
            }
            if (jsonObject.has("nativeAd2")) {
                this.nativeAd2 = jsonObject.getString("nativeAd2");
            }
            if (jsonObject.has("nativeAdOn1")) {
                this.nativeAdOn1 = jsonObject.getString("nativeAdOn1");
            }
            if (jsonObject.has("nativeAdOn2")) {
                this.nativeAdOn2 = jsonObject.getString("nativeAdOn2");
            }
            // Read as a long, unlike splashTime and checkingTime, which are read as ints.
            if (jsonObject.has("fullGapTime")) {
                this.fullGapTime = jsonObject.getLong("fullGapTime");
            }
            if (jsonObject.has("subsSku")) {
                this.subsSku = jsonObject.getString("subsSku");
            }
            if (jsonObject.has("subsTxt")) {
                this.subsTxt = jsonObject.getString("subsTxt");
            }

        } catch (Exception e) {
            // The error is only printed. The constructor still returns the partly filled object,
            // so callers cannot tell a failed parse from one whose keys were missing.
            e.printStackTrace();
        }
    }

    /**
     * Returns the same list the constructor filled, so a change made by one caller is seen by
     * every other holder of this AppConfig; getLocations behaves the same way.
     */
    public List<Product> getProducts() {
        return products;
    }

    public boolean isSplashAd() {
        return splashAd;
    }

    public int getSplashTime() {
        return splashTime;
    }

    public String getSubsSku() {
        return subsSku;
    }

    public String getSubsTxt() {
        return subsTxt;
    }

    /**
     * Null when the JSON had no "user" object or parsing stopped before reaching it.
     */
    public User getUser() {
        return user;
    }

    public VersionInfo getVersion() {
        return version;
    }

    public boolean isProxySelf() {
        return proxySelf;
    }

    public boolean isSendSpeedStat() {
        return sendSpeedStat;
    }

    public boolean isShowContinueScreen() {
        return showContinueScreen;
    }

    public ActionItem getActivity() {
        return activity;
    }

    public String getAdLink() {
        return adLink;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public boolean isBannerAd1() {
        return bannerAd1;
    }

    public String getBannerAd1Size() {
        return bannerAd1Size;
    }

    public boolean isBannerAd2() {
        return bannerAd2;
    }

    public int getCheckingTime() {
        return checkingTime;
    }

    public boolean isConnectAd() {
        return connectAd;
    }

    public String getFullAd1() {
        return fullAd1;
    }

    public String getFullAd2() {
        return fullAd2;
    }

    public String getFullAdOn1() {
        return fullAdOn1;
    }

    public String getFullAdOn2() {
        return fullAdOn2;
    }

    public long getFullGapTime() {
        return fullGapTime;
    }

    public List<ServerLocation> getLocations() {
        return locations;
    }

    public String getNotice() {
        return notice;
    }

    public String getPreferGw2() {

        return preferGw2;
    }
}
