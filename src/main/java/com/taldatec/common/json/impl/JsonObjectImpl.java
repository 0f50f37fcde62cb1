/*
 * Adapts an org.json JSONObject to JsonObject. getInt, getLong and put rethrow org.json's checked
 * JSONException as the unchecked JsonException. getString, the opt methods and getArray return
 * null or a default instead of throwing.
 */
package com.taldatec.common.json.impl;

import com.taldatec.common.json.JsonArray;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link JsonObject} over org.json.JSONObject.
 */
public class JsonObjectImpl implements JsonObject {

    private final JSONObject object;

    public JsonObjectImpl() {
        this.object = new JSONObject();
    }

    public JsonObjectImpl(String json) {
        try {
            this.object = new JSONObject(json);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Keeps the given object itself, as JsonArrayImpl's getObject and forEach pass it in, so
     * writes through either side are shared.
     */
    public JsonObjectImpl(JSONObject object) {
        this.object = object;
    }

    @Override
    public int getInt(String name) {
        try {
            return object.getInt(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public long getLong(String name) {
        try {
            return object.getLong(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public String getString(String name) {
        // opt gives null for a missing name and JSONObject.NULL for a JSON null; both map to null
        // here. Any other value becomes its text, so a number 5 reads as "5".
        Object value = object.opt(name);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    @Override
    public int optInt(String name, int defaultValue) {
        return object.optInt(name, defaultValue);
    }

    @Override
    public String optString(String name, String defaultValue) {
        return object.optString(name, defaultValue);
    }

    @Override
    public boolean optBoolean(String name) {
        return object.optBoolean(name);
    }

    @Override
    public JsonArray getArray(String name) {
        // optJSONArray gives null both when the name is absent and when its value is not an array,
        // so a null result does not tell the two apart.
        JSONArray array = object.optJSONArray(name);
        return array != null ? new JsonArrayImpl(array) : null;
    }

    @Override
    public void put(String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public String toJsonString() {
        return object.toString();
    }
}
