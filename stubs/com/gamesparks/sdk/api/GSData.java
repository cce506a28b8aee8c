package com.gamesparks.sdk.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GameSparks SDK's GSData; not the vendor's code. A view over a map of plain
 * values (Maps, Lists, Strings, Numbers, Booleans), so org.json writes its base data as plain JSON.
 */
public class GSData {

    protected final Map<String, Object> data;

    public GSData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getBaseData() {
        return data;
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Long getLong(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    @SuppressWarnings("unchecked")
    public GSData getObject(String key) {
        Object value = data.get(key);
        return value instanceof Map ? new GSData((Map<String, Object>) value) : null;
    }

    @SuppressWarnings("unchecked")
    public List<GSData> getObjectList(String key) {
        Object value = data.get(key);
        if (!(value instanceof List)) return null;
        List<GSData> list = new ArrayList<>();
        for (Object item : (List<Object>) value) {
            list.add(new GSData((Map<String, Object>) item));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public List<String> getStringList(String key) {
        Object value = data.get(key);
        return value instanceof List ? new ArrayList<>((List<String>) value) : null;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
