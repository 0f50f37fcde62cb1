/*
 * Keeps named statistic events in a StatFile and turns them into one upload payload. Each add
 * method builds a small JSON record with the name under "i", the type under "t" and the value
 * under "v", then hands it to appendJson, which writes through the ThrottledWriter given to the
 * constructor. buildPayload reads the stored text back, and parseEvents decodes each record and
 * merges records that share a name. The merged list is then wrapped with app, user and channel
 * fields from StatAgent.
 */
package com.taldatec.statistic.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.transport.StatFile;
import com.taldatec.statistic.transport.ThrottledWriter;
import com.taldatec.statistic.util.StatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBuffer extends StatFile {

    public EventBuffer(Context context, String name, ThrottledWriter writer) {
        super(context, name, writer);
    }

    // Folds src into dest according to the event type: counts add up, lists append, plain values are replaced.
    private void mergeEvent(JSONObject dest, JSONObject src) throws JSONException {
        if (dest != null && src != null) {
            // The destination's type decides how records merge, so the first record seen for a
            // name fixes how later ones combine; an unknown type leaves dest unchanged.
            String type = dest.getString("t");
            if ("i".equals(type)) {
                int value = dest.optInt("v");
                // Counts add up: two "open" count records, each with v of 1, give v of 2.
                value += src.optInt("v");
                dest.put("v", value);
            } else if ("nl".equals(type) || "sl".equals(type)) {
                JSONArray destJa = dest.optJSONArray("v");
                JSONArray srcJa = src.optJSONArray("v");
                // List values are appended in arrival order, so int list records [3] and then [5]
                // become [3, 5].
                for (int i = 0, l = srcJa.length(); i < l; i++) {
                    destJa.put(srcJa.opt(i));
                }
            } else if ("n".equals(type) || "s".equals(type)) {
                dest.put("v", src.opt("v"));
            }
        }
    }

    /**
     * Splits the stored text on tabs, decodes each piece as Base64 JSON, and collapses records
     * with the same "i" name into one through mergeEvent. Records with no name share the
     * empty-string key. A piece that fails to decode or parse is logged and skipped, so one bad
     * record does not drop the rest.
     */
    private JSONArray parseEvents(String txt) {
        Map<String, JSONObject> map = new HashMap<>();
        JSONArray array = new JSONArray();
        String[] actions = txt.split("\t");
        for (String action : actions) {
            if (!TextUtils.isEmpty(action)) {
                try {
                    byte[] bs = Base64.decode(action, Base64.DEFAULT);
                    String json = new String(bs);
                    JSONObject jo = new JSONObject(json);
                    String name = jo.optString("i");
                    JSONObject stored = map.get(name);
                    if (stored == null) {
                        map.put(name, jo);
                    } else {
                        // The stored object is changed in place, so the map value already holds
                        // the merged result.
                        mergeEvent(stored, jo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // HashMap iteration order is not insertion order, so the action array does not follow the
        // order in which events were recorded.
        for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            array.put(entry.getValue());
        }

        return array;
    }

    /**
     * Each call stores a one-element list; repeated values for the same name are joined into one
     * list only when the payload is built.
     */
    public void addIntList(String name, int value) {
        JSONObject event = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            event.put("i", name);
            event.put("t", "nl");
            array.put(value);
            event.put("v", array);
            appendJson(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addStringList(String name, String value) {
        JSONObject event = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            event.put("i", name);
            event.put("t", "sl");
            array.put(value);
            event.put("v", array);
            appendJson(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public String buildPayload() {
        JSONObject json = new JSONObject();
        JSONArray actions = new JSONArray();
        String version = StatUtils.getVersionName(context);
        // The time is formatted in the device's default time zone, and Locale.US keeps the digits
        // in ASCII whatever the user's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String time = format.format(new Date());
        String uuid = StatAgent.getUserId();
        String channel = StatAgent.getChannel();
        String orichn = StatAgent.getOriginChannel();
        String product = StatAgent.getAppKey();
        String serialized = readText();
        if (!TextUtils.isEmpty(serialized)) {

            JSONArray array = parseEvents(serialized);
            // If every stored record failed to parse, there is nothing to send, and null tells the
            // caller the file is empty.
            if (array.length() == 0)
                return null;
            try {
                json.put("time", time);
                json.put("pro", product);
                json.put("version", version);
                json.put("uuid", uuid);
                json.put("channel", channel);
                json.put("orichn", orichn);
                json.put("action", array);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return json.toString();
        }

        return null;
    }

    /**
     * Each call writes a separate record with a value of 1; parseEvents sums the total for each
     * name later.
     */
    public void addCountEvent(String name) {
        JSONObject event = new JSONObject();
        try {
            event.put("i", name);
            event.put("t", "i");
            event.put("v", 1);
            appendJson(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
