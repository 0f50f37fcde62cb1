/*
 * Builds the activation report: the base message fields plus device build, telephony, CPU,
 * language and signature details. init fills the fields from Build, TelephonyManager and the app
 * configuration, and toJson adds them to the base JSON under short keys. The telephony fields stay
 * null or 0 when READ_PHONE_STATE is not granted.
 */
package com.taldatec.statistic.report;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.taldatec.statistic.util.StatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationMessage extends BaseMessage {
    public String brand;
    public String device;
    public String verName;
    public String manufacturer;
    public String verSdk;
    public int verInt;
    public String swVersion;
    public String netOperator;
    public String netOperatorName;
    public int phoneType;
    public String simCountry;
    public String simOperator;
    public String simOperatorName;
    public String cpuAbi;
    public String language;
    public String signature;

    @Override
    public JSONObject toJson() {
        // Null fields, such as the telephony values without the permission, are left out, because
        // JSONObject.put with a null value removes the key.
        JSONObject json = super.toJson();
        try {
            json.put("brand", brand);
            json.put("device", device);
            json.put("verName", verName);
            json.put("verInt", verInt);
            json.put("verSdk", verSdk);
            json.put("manuft", manufacturer);
            json.put("dSwVer", swVersion);
            json.put("netOp", netOperator);
            json.put("netOpN", netOperatorName);
            json.put("pType", phoneType);
            json.put("simCy", simCountry);
            json.put("simOp", simOperator);
            json.put("simOpN", simOperatorName);
            json.put("cpuAbi", cpuAbi);
            json.put("lang", language);
            json.put("sign", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        brand = Build.BRAND;
        device = Build.DEVICE;
        verName = Build.VERSION.CODENAME;
        verInt = Build.VERSION.SDK_INT;
        verSdk = Build.VERSION.SDK;
        manufacturer = Build.MANUFACTURER;
        // Without the permission, the TelephonyManager queries are skipped entirely.
        if (StatUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            swVersion = tm.getDeviceSoftwareVersion();
            netOperator = tm.getNetworkOperator();
            netOperatorName = tm.getNetworkOperatorName();
            phoneType = tm.getPhoneType();
            simCountry = tm.getSimCountryIso();
            simOperator = tm.getSimOperator();
            simOperatorName = tm.getSimOperatorName();
        }

        try {
            // The two ABI names are joined with "|" into one string. If the language lookup below
            // throws, cpuAbi keeps its value, language stays null, and init still goes on to the
            // signature.
            cpuAbi = Build.CPU_ABI + "|" + Build.CPU_ABI2;
            language = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        loadSignature(context);
    }

    @Override
    public final String getType() {
        return "activation";
    }

    /**
     * A separate protected step, so subclasses can supply the signature differently; init calls it
     * last.
     */
    protected void loadSignature(Context context) {
        signature = StatUtils.getSignMd5Myself(context, null);
    }

}
