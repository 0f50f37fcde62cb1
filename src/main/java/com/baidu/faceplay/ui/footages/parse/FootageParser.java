/*
 * Turns a JSON response body into a FootageResult with paging info and the parsed video materials,
 * and records the raw body, return code and message on the shared ResponseData along the way. A
 * result comes back only when retCode is 0 and at least one material parses. An empty body,
 * another code or no usable material gives null.
 */
package com.baidu.faceplay.ui.footages.parse;

import android.text.TextUtils;

import com.baidu.faceplay.model.PagingInfo;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonArray;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;
import com.taldatec.request.ResponseData;
import com.taldatec.request.ResponseParser;

import java.util.ArrayList;
import java.util.List;

public class FootageParser implements ResponseParser<String, FootageResult> {

    @Override
    public FootageResult parse(String body, ResponseData responseData) throws JsonException {
        FootageResult footageResult = null;
        if (!TextUtils.isEmpty(body)) {
            responseData.rawBody = body;

            JsonObject page = Json.parseObject(body);
            // A missing retCode becomes Integer.MIN_VALUE, which never equals 0, so such a
            // response yields null.
            responseData.retCode = page.optInt("retCode", Integer.MIN_VALUE);
            responseData.retMsg = page.optString("retMsg", "none");
            if (responseData.retCode == 0) {
                footageResult = new FootageResult();
                // Paging info is read from the top-level object before the list is checked, and it
                // is dropped along with the result if no material survives.
                footageResult.meta = PagingInfo.parse(page);
                JsonArray data = page.getArray("data");
                // A null array is treated as size 0 and leads to a null result.
                int size = data != null ? data.length() : 0;
                // Only a non-empty list of materials yields a result
                if (size > 0) {
                    List<VideoMaterial> list = new ArrayList<>();
                    VideoMaterial item;
                    for (int i = 0; i < size; ++i) {
                        item = new VideoMaterial();
                        // Items whose parseFromJson returns false are skipped, so the list can be
                        // shorter than data: for example, 3 entries with one failing give 2
                        // materials.
                        if (item.parseFromJson(data.getObject(i))) {
                            list.add(item);
                        }
                    }
                    if (list.size() > 0) {
                        footageResult.materials = list;
                    } else {
                        footageResult = null;
                    }
                } else {
                    footageResult = null;
                }
            }
        }
        return footageResult;
    }

}
