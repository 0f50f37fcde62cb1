/*
 * Stores report messages in a StatFile and rebuilds them as a JSON array for upload. addMessage
 * appends each message's JSON through the inherited appendJson. buildPayload splits the stored
 * text on tabs and decodes each Base64 piece back into an object. Unlike EventBuffer, the records
 * are neither merged nor wrapped.
 */
package com.taldatec.statistic.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.taldatec.statistic.transport.StatFile;
import com.taldatec.statistic.transport.ThrottledWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingEvents extends StatFile {

    public PendingEvents(Context ctx, String file, ThrottledWriter writer) {
        super(ctx, file, writer);
    }

    public void addMessage(BaseMessage message) {
        appendJson(message.toJson());
    }

    @Override
    public String buildPayload() {
        JSONArray json = new JSONArray();
        String serialized = readText();
        // An empty file yields null, but a file whose pieces all fail to parse yields "[]".
        if (TextUtils.isEmpty(serialized)) {
            return null;
        }
        String[] actions = serialized.split("\t");
        for (String action : actions) {
            if (!TextUtils.isEmpty(action)) {
                // A piece that fails to decode or parse is logged and skipped, and the remaining
                // pieces are still sent.
                try {
                    byte[] bs = Base64.decode(action, Base64.DEFAULT);
                    String s = new String(bs);
                    JSONObject jo = new JSONObject(s);
                    json.put(jo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return json.toString();
    }
}
