/*
 * Builds the response parser that turns a server response into a list of video materials. The
 * outer JsonResponseParser takes the raw String, and the inner parser receives a JsonArray and
 * builds the list item by item. Each element goes through parseFromJson, which also refreshes its
 * download status, and only valid items are kept. Unlike VideoMaterial.parseList, element errors
 * are ignored without logging.
 */
package com.baidu.faceplay.ui.videomaterial.path;

import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonArray;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;
import com.taldatec.request.ResponseData;
import com.taldatec.request.ResponseParser;
import com.taldatec.request.parser.JsonResponseParser;

import java.util.ArrayList;
import java.util.List;

public class VideoMaterialCacheFactory {
    public static ResponseParser<String, List<VideoMaterial>> createParser() {
        return new JsonResponseParser<>(new ResponseParser<JsonArray, List<VideoMaterial>>() {
            @Override
            public List<VideoMaterial> parse(JsonArray data, ResponseData raw) {
                final List<VideoMaterial> list = new ArrayList<>();
                data.forEach(new Json.ArrayCallback<JsonObject>() {
                    @Override
                    public void onItem(JsonObject item, int index, int count) {
                        VideoMaterial material = new VideoMaterial();
                        // parseFromJson rejects items with an empty videoId or videoUrl, so those
                        // never reach the list.
                        if (material.parseFromJson(item)) {
                            list.add(material);
                        }
                    }

                    // Left empty, so a malformed element is skipped silently and the rest of the
                    // array is still parsed.
                    @Override
                    public void onError(JsonException ex, int index, int count) {

                    }
                });
                return list;
            }
        });
    }
}
