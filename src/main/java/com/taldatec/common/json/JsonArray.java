package com.taldatec.common.json;

/**
 * JSON 数组.
 */
public interface JsonArray {

    int length();

    /**
     * @throws JsonException when the item is not an object
     */
    JsonObject getObject(int index);

    void put(Object value);

    String toJsonString();

    /**
     * Hands every item to callback.onItem (objects as JsonObject, arrays as JsonArray); an item
     * that fails, in the conversion or in onItem, goes to callback.onError and the walk goes on.
     */
    <T> void forEach(Json.ArrayCallback<T> callback);
}
