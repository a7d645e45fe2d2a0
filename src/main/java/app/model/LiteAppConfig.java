/*
 * Parses a smaller settings JSON than AppConfig, using the same keys and the same rules. Each
 * present key is copied into a field, "user" becomes a User, "products" becomes a list of Product,
 * and an absent key keeps its Java default. It reads no locations, version, activity, notice,
 * sendSpeedStat, adTitle or adLink. All keys are read in one try block, so the first value of the
 * wrong type ends parsing and later keys stay at their defaults. Values are exposed only through
 * getters.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiteAppConfig extends ApiModel {

    /**
     * Each flag is false unless its key is present and parsing reaches it.
     */
    private boolean connectAd, splashAd, bannerAd1, bannerAd2, showContinueScreen, proxySelf;

    private int splashTime, checkingTime;
    private User user;
    private String preferGw2;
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
    private String subsSku, subsTxt;

    /**
     * Starts empty and is only appended to, so getProducts never returns null.
     */
    private List<Product> products = new ArrayList<>();

    public LiteAppConfig() {
        //empty
    }

    public LiteAppConfig(JSONObject jsonObject) {

        // The key order here decides what survives a failure. A malformed "user" object or
        // "products" array leaves preferGw2, every ad string, fullGapTime, showContinueScreen,
        // proxySelf, subsSku and subsTxt at their defaults.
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
            // Products are appended in array order. An element that is not an object ends parsing,
            // but the products added before it stay in the list.
            if (jsonObject.has("products")) {
                JSONArray jsonArray = jsonObject.getJSONArray("products");
                for (int i = 0; i < jsonArray.length(); i++) {
                    products.add(new Product(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("preferGw2")) {
                this.preferGw2 = jsonObject.getString("preferGw2");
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
            // Read as a long, while splashTime and checkingTime are read as ints.
            if (jsonObject.has("fullGapTime")) {
                this.fullGapTime = jsonObject.getLong("fullGapTime");
            }
            if (jsonObject.has("showContinueScreen")) {
                this.showContinueScreen = jsonObject.getBoolean("showContinueScreen");
            }
            if (jsonObject.has("proxySelf")) {
                this.proxySelf = jsonObject.getBoolean("proxySelf");
            }
            if (jsonObject.has("subsSku")) {
                this.subsSku = jsonObject.getString("subsSku");
            }
            if (jsonObject.has("subsTxt")) {
                this.subsTxt = jsonObject.getString("subsTxt");
            }
        } catch (Exception e) {
            // The error is only printed, and the caller receives the partly filled object.
            e.printStackTrace();
        }
    }

    /**
     * Null when the JSON had no "user" key or parsing stopped before it.
     */
    public User getUser() {
        return user;
    }

    public boolean isProxySelf() {
        return proxySelf;
    }

    public boolean isShowContinueScreen() {
        return showContinueScreen;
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

    public int getSplashTime() {
        return splashTime;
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

    public String getPreferGw2() {
        return preferGw2;
    }

    /**
     * Returns the live list, so changes made by a caller show up in this object.
     */
    public List<Product> getProducts() {
        return products;
    }

    public boolean isSplashAd() {
        return splashAd;
    }

    public int getCheckingTime() {
        return checkingTime;
    }

    public String getSubsSku() {
        return subsSku;
    }

    public String getSubsTxt() {
        return subsTxt;
    }
}
