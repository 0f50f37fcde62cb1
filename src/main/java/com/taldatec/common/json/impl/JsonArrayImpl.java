/*
 * Adapts an org.json JSONArray to JsonArray, turning org.json's checked JSONException into the
 * unchecked JsonException so callers need no try. forEach hands each slot to a callback, wrapping
 * nested objects and arrays in this package's own adapters before they reach it.
 */
package com.taldatec.common.json.impl;

import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonArray;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link JsonArray} over org.json.JSONArray.
 */
public class JsonArrayImpl implements JsonArray {

    private final JSONArray array;

    public JsonArrayImpl() {
        this.array = new JSONArray();
    }

    public JsonArrayImpl(String json) {
        try {
            this.array = new JSONArray(json);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Keeps the given array itself rather than a copy, so puts through this adapter show in the
     * caller's JSONArray and the other way round.
     */
    public JsonArrayImpl(JSONArray array) {
        this.array = array;
    }

    @Override
    public int length() {
        return array.length();
    }

    @Override
    public JsonObject getObject(int index) {
        try {
            return new JsonObjectImpl(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public void put(Object value) {
        array.put(value);
    }

    @Override
    public String toJsonString() {
        return array.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void forEach(Json.ArrayCallback<T> callback) {
        // The length is read once, so items put during the walk, for example by onItem, are not
        // visited.
        int count = array.length();
        for (int i = 0; i < count; i++) {
            try {
                Object value = array.opt(i);
                if (value instanceof JSONObject) {
                    value = new JsonObjectImpl((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = new JsonArrayImpl((JSONArray) value);
                }
                // The cast is unchecked at run time, so a wrong T surfaces as a ClassCastException
                // inside onItem, caught below. Any other exception from onItem ends the walk and
                // reaches the caller.
                callback.onItem((T) value, i, count);
            } catch (JsonException e) {
                callback.onError(e, i, count);
            } catch (ClassCastException e) {
                callback.onError(new JsonException(e), i, count);
            }
        }
    }
}
