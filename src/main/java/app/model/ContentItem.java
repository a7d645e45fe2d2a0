/*
 * Holds one string read from the "content" key of a JSON object; it stays null if the key is
 * absent or unreadable.
 */
package app.model;

import org.json.JSONObject;

public class ContentItem extends ApiModel {

    private String content;

    public ContentItem(JSONObject jObj) {
        try {
            if (jObj.has("content")) {
                this.content = jObj.getString("content");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
