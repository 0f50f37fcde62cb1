/*
 * Heartbeat report that carries only the base message fields under the "alive" type.
 */
package com.taldatec.statistic.report;

import android.content.Context;

import org.json.JSONObject;

public class AliveMessage extends BaseMessage {

    @Override
    public JSONObject toJson() {
        return super.toJson();
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    @Override
    public final String getType() {
        return "alive";
    }

    /**
     * Always returns false, so an alive message is never marked as unneeded.
     */
    public boolean isNeedless() {
        return false;
    }
}
