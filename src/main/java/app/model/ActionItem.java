/*
 * Maps an action record between JSON and fields. The constructor copies each of five string keys
 * that is present, and toJson writes all five back out as a JSON string.
 */
package app.model;

import org.json.JSONObject;

public class ActionItem extends ApiModel {

    private String key;
    private String desc;
    private String action;
    private String targetText;
    private String targetUrl;

    /**
     * An absent key leaves its field null. A value that getString rejects throws; the exception is
     * caught and printed, so every key after it is also left unset.
     */
    public ActionItem(JSONObject jObj) {
        try {
            if (jObj.has("key")) {
                this.key = jObj.getString("key");
            }
            if (jObj.has("desc")) {
                this.desc = jObj.getString("desc");
            }
            if (jObj.has("action")) {
                this.action = jObj.getString("action");
            }
            if (jObj.has("targetText")) {
                this.targetText = jObj.getString("targetText");
            }
            if (jObj.has("targetUrl")) {
                this.targetUrl = jObj.getString("targetUrl");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String toJson() {
        try {
            JSONObject jObj = new JSONObject();
            // A null field adds no key to the output, because put with a null value removes the
            // key instead of storing it.
            jObj.put("key", this.key);
            jObj.put("desc", this.desc);
            jObj.put("action", this.action);
            jObj.put("targetText", this.targetText);
            jObj.put("targetUrl", this.targetUrl);
            return jObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
