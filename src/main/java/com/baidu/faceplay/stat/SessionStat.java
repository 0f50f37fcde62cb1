/*
 * Sends one statistics event under the key "co_sess" as JSON. The event holds the given type, a
 * 1/0 success flag, the session id and the nanoseconds elapsed since this object was created.
 */
package com.baidu.faceplay.stat;

import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;
import com.taldatec.statistic.StatAgent;

public class SessionStat {

    private String sessionId = "";
    private long startTime = 0;

    public SessionStat(String sessionid) {
        startTime = System.nanoTime();
        this.sessionId = sessionid;
    }

    public void report(String type, boolean isSuccess) {
        try {
            JsonObject js = Json.newObject();
            js.put("type", type);
            js.put("ok", Integer.valueOf(isSuccess? 1: 0));
            js.put("id", sessionId);
            // Uses nanoTime, so a report made 1.5 s after construction records 1500000000.
            js.put("time", Long.valueOf(System.nanoTime() - startTime));
            StatAgent.setValue("co_sess", Json.toJson(js));
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }
}
