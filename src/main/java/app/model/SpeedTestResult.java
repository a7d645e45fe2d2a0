/*
 * Pairs one ServerLocation, read from the "location" object, with the ServerNode list read from
 * the "gateways" array. The location is parsed first, so a bad "location" value also leaves
 * gateways empty. The location stays null when its key is missing.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestResult extends ApiModel {

    private ServerLocation location;
    /**
     * Created here so getGateways returns an empty list, never null.
     */
    private List<ServerNode> gateways = new ArrayList<>();

    public SpeedTestResult() {
    }

    public SpeedTestResult(JSONObject jsonObject) {

        try {
            if (jsonObject.has("location")) {
                this.location = new ServerLocation(jsonObject.getJSONObject("location"));
            }
            if (jsonObject.has("gateways")) {
                JSONArray jsonArray = jsonObject.getJSONArray("gateways");
                for (int i = 0; i < jsonArray.length(); i++) {
                    gateways.add(new ServerNode(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public List<ServerNode> getGateways() {
        return gateways;
    }

    public ServerLocation getLocation() {
        return location;
    }
}
