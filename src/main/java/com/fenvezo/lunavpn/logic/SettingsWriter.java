package com.fenvezo.lunavpn.logic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings handed to the IKE engine's initiate: one "key=value" line per setting, in the
 * order they were set. Null values are left out.
 */
public class SettingsWriter {
    /**
     * Keeps insertion order. Setting a key again replaces its value but keeps its first position.
     */
    private final Map<String, String> mSettings = new LinkedHashMap<>();

    public void setValue(String key, String value) {
        // A null value is skipped and leaves any earlier value for the key in place, so
        // setValue("a","1") then setValue("b",null) gives "a=1\n".
        if (value != null) {
            mSettings.put(key, value);
        }
    }

    public void setValue(String key, Integer value) {
        setValue(key, value == null ? null : value.toString());
    }

    public void setValue(String key, Boolean value) {
        setValue(key, value == null ? null : value.toString());
    }

    public String serialize() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> setting : mSettings.entrySet()) {
            // Every line, including the last, ends in a newline.
            builder.append(setting.getKey()).append('=').append(setting.getValue()).append('\n');
        }
        return builder.toString();
    }
}
