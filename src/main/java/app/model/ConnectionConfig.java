/*
 * Builds a connection setup from a JSON response: geo and user IP strings, an optional nested
 * User, and two ServerNode lists parsed from the "gateways" and "relayGateways" arrays. The
 * getters return the lists themselves, so callers share this object's state and can change it.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionConfig extends ApiModel {

    private String geo;
    private String userIp;
    /**
     * Both lists start empty rather than null, so a missing key or an early parse failure still
     * gives callers an empty list.
     */
    private List<ServerNode> gateways = new ArrayList<>();
    private List<ServerNode> relayGateways = new ArrayList<>();
    private User user;

    public ConnectionConfig() {
    }

    public ConnectionConfig(JSONObject jObj) {
        // A single try covers every key, so one exception stops parsing at that point. For
        // example, a bad "user" object leaves both gateway lists empty, and a bad third array
        // element keeps only the first two nodes.
        try {
            if (jObj.has("geo")) {
                this.geo = jObj.getString("geo");
            }
            if (jObj.has("userIp")) {
                this.userIp = jObj.getString("userIp");
            }
            if (jObj.has("user")) {
                this.user = new User(jObj.getJSONObject("user"));
            }
            if (jObj.has("gateways")) {
                JSONArray jArrayS = jObj.getJSONArray("gateways");
                for (int i = 0; i < jArrayS.length(); i++) {
                    this.gateways.add(new ServerNode(jArrayS.getJSONObject(i)));
                }
            }
            if (jObj.has("relayGateways")) {
                JSONArray jArrayS = jObj.getJSONArray("relayGateways");
                for (int i = 0; i < jArrayS.length(); i++) {
                    this.relayGateways.add(new ServerNode(jArrayS.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<ServerNode> getGateways() {
        return gateways;
    }

    public String getGeo() {
        return geo;
    }

    public List<ServerNode> getRelayGateways() {
        return relayGateways;
    }

    public String getUserIp() {
        return userIp;
    }

    public User getUser() {
        return user;
    }
}
