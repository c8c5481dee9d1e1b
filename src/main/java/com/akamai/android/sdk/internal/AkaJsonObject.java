/*
 * Wraps one JSONObject and gives each getter a default chosen by the caller. isNull covers both a
 * missing key and an explicit JSON null.
 */
package com.akamai.android.sdk.internal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONObject reader whose getters return the given default when the key is missing, null or of
 * the wrong type, instead of throwing.
 */
public class AkaJsonObject {

    private final JSONObject json;

    public AkaJsonObject(JSONObject json) {
        this.json = json;
    }

    public String getString(String key, String defValue) {
        if (json.isNull(key)) {
            return defValue;
        }
        // optString converts other types, so a number 5 comes back as "5".
        return json.optString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        if (json.isNull(key)) {
            return defValue;
        }
        // optLong converts too: the string "42" gives 42, 3.9 gives 3, and text that is not a
        // number gives defValue.
        return json.optLong(key, defValue);
    }

    public JSONArray getJsonArray(String key, JSONArray defValue) {
        JSONArray value = json.optJSONArray(key);
        return value != null ? value : defValue;
    }

    public JSONObject getJsonObject(String key, JSONObject defValue) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : defValue;
    }
}
