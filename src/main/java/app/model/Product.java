/*
 * Maps one product between JSON and fields. The constructor reads "id", "name", "info", "price"
 * and "duration". fromJsonArray turns a JSON array string into a list, and toJsonArray writes a
 * list back to a JSON array string using the same five keys. Missing keys leave null, or 0 for
 * duration.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product extends ApiModel implements Serializable {

    private String productId, productName, info;
    private int duration;
    /**
     * Boxed, so it stays null when the JSON has no "price", unlike duration, which falls back to
     * 0.
     */
    private Double price;

    public Product() {

    }

    public Product(JSONObject jsonObject) {

        try {
            if (jsonObject.has("id")) {
                this.productId = jsonObject.getString("id");
            }

            if (jsonObject.has("name")) {
                this.productName = jsonObject.getString("name");
            }

            if (jsonObject.has("info")) {
                this.info = jsonObject.getString("info");
            }

            if (jsonObject.has("price")) {
                this.price = jsonObject.getDouble("price");
            }

            if (jsonObject.has("duration")) {
                this.duration = jsonObject.getInt("duration");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. Text that is not a JSON array gives an empty list, and an element that
     * is not an object stops the loop with the earlier products kept.
     */
    public static List<Product> fromJsonArray(String json) {

        List<Product> results = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                results.add(new Product(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Returns null only if building the object throws; a null field is left out of the object.
     */
    private JSONObject toJson() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", productId);
            jsonObject.put("name", productName);
            jsonObject.put("info", info);
            jsonObject.put("price", price);
            jsonObject.put("duration", duration);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * An element whose toJson gives null is skipped, so the output array can be shorter than the
     * list.
     */
    public static String toJsonArray(List<Product> list) {

        JSONArray jsonArray = new JSONArray();
        for (Product p : list) {
            if (p.toJson() != null) {
                jsonArray.put(p.toJson());
            }
        }

        return jsonArray.toString();
    }

    public String getProductId() {
        return productId;
    }

    public String getInfo() {
        return info;
    }

    public String getProductName() {
        return productName;
    }

    public Double getPrice() {
        return price;
    }
}
