/*
 * Holds one API call: the server URLs to try, the URLs that failed, the logical path and string
 * parameters. toJson serializes these into the body that ApiClient encrypts and posts. The URL
 * lists are synchronized so the worker thread and callers can touch them at the same time.
 */
package app.api;

import app.util.CryptoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ApiRequest {
    private List<String> urls = Collections.synchronizedList(new ArrayList<>());
    private List<String> failedUrls = Collections.synchronizedList(new ArrayList<>());
    private String path;
    private Random random = new Random();
    /**
     * ConcurrentHashMap rejects null keys and values, which is why putParam drops any pair that
     * contains a null.
     */
    private Map<String, String> params = new ConcurrentHashMap<>();

    public void addFailedUrl(String url) {
        failedUrls.add(url);
    }

    public void addUrl(String url) {
        urls.add(url);
    }

    public void putParam(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * Installs a new list instead of clearing the old one, so an earlier snapshot or a list passed
     * to setUrls is left untouched; failedUrls is kept.
     */
    public void replaceUrls(String[] newUrls) {
        urls = Collections.synchronizedList(new ArrayList<>());
        for (String u : newUrls) {
            urls.add(u);
        }
    }

    public List<String> getFailedUrls() {
        return failedUrls;
    }

    public List<String> getUrls() {
        return urls;
    }

    /**
     * Writes every parameter, then "path", plus one random filler key and value that differ on
     * each call. JSON keys are unique, so the repeated puts only overwrite that single entry. A
     * parameter named "path" is overwritten by the path, and null is returned if building fails.
     */
    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            // a random key/value pair is mixed in at random positions
            String keyA = CryptoUtils.randomId();
            String valA = CryptoUtils.randomId();
            object.put(keyA, valA);
            for (String key : this.params.keySet()) {
                object.put(key, this.params.get(key));
                if (this.random.nextInt(2) == 0) {
                    object.put(keyA, valA);
                }
            }
            if (this.random.nextInt(2) == 0) {
                object.put(keyA, valA);
            }
            object.put("path", this.path);
            object.put(keyA, valA);
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setUrls(List<String> newUrls) {
        this.urls = newUrls;
    }

    public void setPath(String p) {
        this.path = p;
    }
}
