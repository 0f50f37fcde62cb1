package com.taldatec.common.json;

/**
 * JSON 对象. get* throw {@link JsonException} when the value is missing or of another type, except
 * getString, which gives null then; opt* give the default.
 */
public interface JsonObject {

    int getInt(String name);

    long getLong(String name);

    String getString(String name);

    int optInt(String name, int defaultValue);

    String optString(String name, String defaultValue);

    boolean optBoolean(String name);

    /**
     * @return the array under name, or null when there is none
     */
    JsonArray getArray(String name);

    void put(String name, Object value);

    String toJsonString();
}
