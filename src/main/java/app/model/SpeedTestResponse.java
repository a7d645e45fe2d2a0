/*
 * Wraps the "speedTest" array of a response as a list of SpeedTestResult, one per element in array
 * order. The list starts empty, so a missing key leaves it empty, and an element that is not an
 * object ends parsing with the earlier results kept.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestResponse extends ApiModel {

    private List<SpeedTestResult> speedTests = new ArrayList<>();

    public SpeedTestResponse(){

    }

    public SpeedTestResponse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("speedTest")) {
                JSONArray jsonArray = jsonObject.getJSONArray("speedTest");
                for (int i = 0; i < jsonArray.length(); i++) {
                    speedTests.add(new SpeedTestResult(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public List<SpeedTestResult> getSpeedTests() {
        return speedTests;
    }
}
