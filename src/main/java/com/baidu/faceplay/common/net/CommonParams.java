/*
 * Holds a lazily built, shared map of common request values and copies each entry as a header onto
 * an HttpRequest, in insertion order.
 */
package com.baidu.faceplay.common.net;

import android.content.Context;

import com.taldatec.download2.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CommonParams {
    private static volatile Map<String, String> commonParams;

    private static final Object lock = new Object();

    public static Map<String, String> getCommonParams(Context context) {
        if (commonParams == null) {
            synchronized (lock) {
                // The second null check under the lock lets only one thread build the map, and the
                // volatile field publishes it fully built.
                if (commonParams == null) {
                    Map<String, String> params = new LinkedHashMap<String, String>();
                    params.put("os", "android");
                    commonParams = params;
                }
            }
        }
        return commonParams;
    }

    public static void addCommonParams(Context context, HttpRequest request) {
        Set<Entry<String, String>> commons = getCommonParams(context).entrySet();
        for (Entry<String, String> entry : commons) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
    }
}
