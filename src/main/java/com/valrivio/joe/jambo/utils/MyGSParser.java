/*
 * Wraps one JSON object and reads its values by key, turning an absent or JSON-null entry into
 * Java null. getObject and getObjectList wrap nested objects in new parsers, so deeper levels are
 * read the same way, and subclasses read mData directly for keys that need their own typed
 * wrapper.
 */
package com.valrivio.joe.jambo.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only access to the JSON text of GameSparks data stored locally. Every getter gives null
 * when the key is missing.
 */
public class MyGSParser {

    protected final JSONObject mData;

    public MyGSParser(JSONObject data) {
        mData = data;
    }

    public String getString(String key) {
        // isNull is true both for an absent key and for an explicit JSON null, so both give null
        // here instead of the empty string optString would return.
        return mData.isNull(key) ? null : mData.optString(key);
    }

    public Long getLong(String key) {
        return mData.isNull(key) ? null : mData.optLong(key);
    }

    public MyGSParser getObject(String key) {
        JSONObject object = mData.optJSONObject(key);
        return object == null ? null : new MyGSParser(object);
    }

    public List<MyGSParser> getObjectList(String key) {
        JSONArray array = mData.optJSONArray(key);
        if (array == null) return null;
        List<MyGSParser> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new MyGSParser(array.optJSONObject(i)));
        }
        return list;
    }

    public List<String> getStringList(String key) {
        JSONArray array = mData.optJSONArray(key);
        if (array == null) return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optString turns a non-string element, such as a number, into its text, so the list
            // holds one string per array element.
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * The whole object as JSON text.
     */
    public String getStringValue() {
        return mData.toString();
    }
}
