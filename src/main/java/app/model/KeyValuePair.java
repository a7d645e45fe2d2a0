package app.model;

import java.io.Serializable;

/**
 * Holds a key string and a value string, both set once by the constructor; no setter changes them
 * afterwards.
 */
public class KeyValuePair implements Serializable {

    private String key, value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
