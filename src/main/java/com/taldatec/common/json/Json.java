package com.taldatec.common.json;

import com.taldatec.common.json.impl.JsonObjectImpl;

/**
 * JSON 工具入口, over org.json.
 */
public final class Json {

    private Json() {
    }

    /**
     * @throws JsonException when json is not a JSON object
     */
    public static JsonObject parseObject(String json) {
        return new JsonObjectImpl(json);
    }

    public static JsonObject newObject() {
        return new JsonObjectImpl();
    }

    public static String toJson(JsonObject object) throws JsonException {
        return object.toJsonString();
    }

    /**
     * {@link JsonArray#forEach} 的回调
     */
    public interface ArrayCallback<T> {

        void onItem(T item, int index, int count);

        void onError(JsonException ex, int index, int count);
    }
}
