/*
 * Describes one server location by five strings that move between JSON and fields. The constructor
 * reads "location", "country", "name", "info" and "locale", fromJsonArray builds a list from a
 * JSON array string, and toJsonArray writes a list back with the same keys. The selected flag and
 * score exist only in memory: toJson leaves them out, so they are lost on a round trip through
 * JSON. Equality is decided by the location string alone.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerLocation extends ApiModel {

    private String location, country, name, info, locale;
    private boolean selected = false;
    private double score;

    /**
     * Sets score to 0, which is the value the JSON constructor also leaves by default.
     */
    public ServerLocation() {
        this.score = 0;
    }

    public ServerLocation(JSONObject jsonObject) {

        try {
            if (jsonObject.has("location")) {
                this.location = jsonObject.getString("location");
            }
            if (jsonObject.has("country")) {
                this.country = jsonObject.getString("country");
            }
            if (jsonObject.has("name")) {
                this.name = jsonObject.getString("name");
            }
            if (jsonObject.has("info")) {
                this.info = jsonObject.getString("info");
            }
            if (jsonObject.has("locale")) {
                this.locale = jsonObject.getString("locale");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }



    /**
     * Never returns null. Unparseable text gives an empty list, and an element that is not an
     * object ends the loop with the earlier entries kept.
     */
    public static List<ServerLocation> fromJsonArray(String json) {

        List<ServerLocation> results = new ArrayList<ServerLocation>();

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                results.add(new ServerLocation(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Returns null only if building the object throws; toJsonArray drops such entries.
     */
    private JSONObject toJson() {

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("location", location);
            jsonObject.put("country", country);
            jsonObject.put("name", name);
            jsonObject.put("info", info);
            jsonObject.put("locale", locale);

            return jsonObject;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String toJsonArray(List<ServerLocation> list) {

        JSONArray jsonArray = new JSONArray();
        for (ServerLocation serverLocation : list) {
            if (serverLocation.toJson() != null) {
                jsonArray.put(serverLocation.toJson());
            }
        }

        return jsonArray.toString();
    }

    public String getCountry() {
        return country;
    }

    /**
     * Two instances are equal only when this one has a non-null location equal to the other's
     * location. Country, name, info, locale, selected and score are ignored, and a null location
     * never matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ServerLocation) {
            if (location != null) {
                if (location.equals(((ServerLocation) obj).getLocation())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getInfo() {
        return info;
    }

    public String getLocale() {
        return locale;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
