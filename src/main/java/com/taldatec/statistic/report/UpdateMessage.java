/*
 * Update report: the base message fields plus the previously recorded app version name, read from
 * StatPrefs during init and sent under "verBrefore".
 */
package com.taldatec.statistic.report;

import android.content.Context;

import com.taldatec.statistic.util.StatPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessage extends BaseMessage {

    public String previousVersion;

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("verBrefore", previousVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // Captured when init runs, so later changes to the stored version name do not affect this
        // message.
        previousVersion = StatPrefs.getInstance().getLastVersionName();
    }

    @Override
    public final String getType() {
        return "update";
    }
}
