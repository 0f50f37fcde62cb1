/*
 * Holds the fields shared by every report message and writes them to JSON. init captures the time,
 * user, channel, app version, network and device details from StatAgent, StatUtils and Build.
 * toJson emits them under short keys together with the subclass's getType. Subclasses call
 * super.init and super.toJson and then add their own fields.
 */
package com.taldatec.statistic.report;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.util.StatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessage {
    public long createTime;
    public String userId;
    public String subChannel;
    public String originalChannel;
    public String appVersionName;
    public int appVersionCode;
    public String netCellInfo;
    public String netType;
    public String appBuildName;
    public String countryIso;
    public String model;
    public String releaseVersion;
    public String channel;
    public String productCode;

    /**
     * Call this after init; otherwise the fields are null or 0 and c_time is 0.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("c_time", createTime);
            json.put("type", getType());
            json.put("uid", userId);
            json.put("chn", channel);
            json.put("subChn", subChannel);
            json.put("oriChn", originalChannel);
            json.put("appVerN", appVersionName);
            json.put("appVer", appVersionCode);
            json.put("appBN", appBuildName);
            json.put("netType", netType);
            json.put("netCI", netCellInfo);
            json.put("model", model);
            json.put("verRel", releaseVersion);
            // Put only when non-empty: null fields are dropped by put anyway, but an empty string
            // would otherwise be sent.
            if (!TextUtils.isEmpty(countryIso)) {
                json.put("countryIso", countryIso);
            }
            json.put("pro", productCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void init(Context context) {
        // The timestamp is taken in epoch milliseconds when init runs, not when the message is
        // sent.
        createTime = System.currentTimeMillis();
        userId = StatAgent.getUserId();
        channel = StatAgent.getChannel();
        subChannel = StatAgent.getExtra();
        originalChannel = StatAgent.getOriginChannel();
        appVersionName = StatUtils.getVersionName(context);
        appVersionCode = StatUtils.getVersionCode(context);
        appBuildName = StatAgent.getAppVersion();
        // netCellInfo is filled only with the permission and a non-null TelephonyManager;
        // otherwise it stays null.
        if (StatUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                netCellInfo = tm.getNetworkCountryIso();
            }
        }
        netType = StatUtils.getNetworkType(context);
        countryIso = StatAgent.getDeviceId();
        model = Build.MODEL;
        releaseVersion = Build.VERSION.RELEASE;
        productCode = StatAgent.getAppKey();
    }

    public abstract String getType();

    /**
     * An empty hook that subclasses can use to act after the message is sent.
     */
    public void onSent() {

    }
}
