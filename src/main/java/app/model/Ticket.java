/*
 * Holds one ticket entry read from JSON: an int id, the isTicket, fromUser and viewed flags, a
 * content string and createTimeMills as a long. All keys are read in one try block, so a value of
 * the wrong type stops parsing and the keys after it keep their defaults.
 */
package app.model;

import org.json.JSONObject;

public class Ticket extends ApiModel {

    private int id;
    private boolean isTicket;
    private boolean fromUser;
    private String content;
    private long createTimeMills;
    private boolean viewed;

    public Ticket() {

    }

    public Ticket(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("isTicket")) {
                this.isTicket = jsonObject.getBoolean("isTicket");
            }
            if (jsonObject.has("fromUser")) {
                this.fromUser = jsonObject.getBoolean("fromUser");
            }
            if (jsonObject.has("content")) {
                this.content = jsonObject.getString("content");
            }
            if (jsonObject.has("viewed")) {
                this.viewed = jsonObject.getBoolean("viewed");
            }
            // Read last, so any earlier failure leaves it at 0.
            if (jsonObject.has("createTimeMills")) {
                this.createTimeMills = jsonObject.getLong("createTimeMills");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getContent() {
        return content;
    }

    public long getCreateTimeMills() {
        return createTimeMills;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    public int getId() {
        return id;
    }

    public boolean isViewed() {
        return viewed;
    }

    /**
     * Changes only this in-memory object; nothing here writes the flag back to JSON.
     */
    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
