/*
 * Carries version data read from JSON: platform, an int version number, versionName, url, desc and
 * the force flag. toJson writes the same six keys back as a JSON string. There is only the JSON
 * constructor, and a value of the wrong type stops parsing so the keys after it keep their
 * defaults.
 */
package app.model;

import org.json.JSONObject;

public class VersionInfo extends ApiModel {

    private String platform, url, versionName, desc;
    private int version;
    private boolean force;

    public VersionInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("platform")) {
                this.platform = jsonObject.getString("platform");
            }
            // Read as an int; a missing key leaves 0.
            if (jsonObject.has("version")) {
                this.version = jsonObject.getInt("version");
            }
            if (jsonObject.has("versionName")) {
                this.versionName = jsonObject.getString("versionName");
            }
            if (jsonObject.has("url")) {
                this.url = jsonObject.getString("url");
            }
            if (jsonObject.has("desc")) {
                this.desc = jsonObject.getString("desc");
            }
            // force stays false unless the key is present and every earlier key parsed.
            if (jsonObject.has("force")) {
                this.force = jsonObject.getBoolean("force");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns null only when building the object throws. Null strings are left out, so feeding the
     * result back through the constructor leaves them null again.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", platform);
            jsonObject.put("version", version);
            jsonObject.put("versionName", versionName);
            jsonObject.put("url", url);
            jsonObject.put("desc", desc);
            jsonObject.put("force", force);
            return jsonObject.toString();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isForce() {
        return force;
    }
}
