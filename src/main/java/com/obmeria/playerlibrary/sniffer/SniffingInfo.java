/*
 * Carries one sniffing request and, in subclasses, its outcome: target URL, headers, query
 * parameters, the step reached and error details. A process-wide user agent is built once from
 * device build fields. Sniffers copy the request fields into a fresh result with copyFrom and
 * later derive headers from another info's cookies with buildHeaders.
 */
package com.obmeria.playerlibrary.sniffer;

import android.os.Build;
import android.text.TextUtils;

import com.taldatec.common.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class SniffingInfo {
    public static String DEFAULT_USER_AGENT;

    static {
        boolean hasVersionString = !TextUtils.isEmpty(Build.VERSION.RELEASE);
        boolean hasIdString = !TextUtils.isEmpty(Build.ID);
        boolean hasModel = "REL".equals(Build.VERSION.CODENAME) && !TextUtils.isEmpty(Build.MODEL);
        // If the release, the build ID, or the model on a release codename is missing, the fixed
        // user agent below is used instead.
        if (hasVersionString && hasIdString && hasModel) {
            StringBuilder builder = new StringBuilder();
            String version = Build.VERSION.RELEASE;
            // Releases starting with 2. are reported as 4.3, so a device on 2.3.6 sends Android
            // 4.3.
            if (version.startsWith("2.")) {
                version = "4.3";
            }
            builder.append("Mozilla/5.0  (Linux;")
                    .append(" Android ")
                    .append(version)
                    .append(";")
                    .append(" ").append(Build.MODEL)
                    .append(" Build/").append(Build.ID)
                    .append(") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36");
            DEFAULT_USER_AGENT = builder.toString();
        } else {
            DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.23 Mobile Safari/537.36";
        }
        Logger.d("SniffingInfo", "DEFAULT_USER_AGENT=" + DEFAULT_USER_AGENT);
    }

    public List<String> cookies;
    public String url;
    public String userAgent = DEFAULT_USER_AGENT;
    public Map<String, String> extraHeaders;
    private Map<String, String> headers;
    public Map<String, String> queryParams;
    /**
     * 业务步骤
     */
    public int step;

    public boolean success;
    public int errorType;
    public String errorMessage;
    public boolean fromCache;

    /**
     * Keeps only the name=value part of each cookie and joins the parts with "; ": ["a=1; Path=/",
     * "b=2"] gives "a=1; b=2". If splitting yields no pieces, as for ";", the whole string is
     * used.
     */
    private String joinCookies(List<String> cookies) {
        StringBuilder cookiesHeader = new StringBuilder();
        for (int i = 0; i < cookies.size(); i++) {
            if (i > 0) {
                cookiesHeader.append("; ");
            }
            String[] rawCookieParams = cookies.get(i).split(";");
            if (rawCookieParams.length > 0) {
                cookiesHeader.append(rawCookieParams[0]);
            } else {
                cookiesHeader.append(cookies.get(i));
            }
        }
        return cookiesHeader.toString();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Copies references, so the maps are shared with the source; cookies, step, headers and
     * outcome fields are not copied.
     */
    public void copyFrom(SniffingInfo info) {
        this.url = info.url;
        this.userAgent = info.userAgent;
        this.extraHeaders = info.extraHeaders;
        this.queryParams = info.queryParams;
    }

    /**
     * When the source has no cookies, headers stay unchanged, which is null if they were never
     * built. Otherwise a new map holds DEFAULT_USER_AGENT, not this.userAgent, plus the joined
     * Cookie line.
     */
    public void buildHeaders(SniffingInfo info) {
        this.cookies = info.cookies;
        if (cookies != null && cookies.size() > 0) {
            headers = new HashMap<>();
            headers.put("User-Agent", DEFAULT_USER_AGENT);
            headers.put("Cookie", joinCookies(cookies));
        }
    }

    public String toString() {
        return "{source=" + url + " step=" + step + " success=" + success + " error=" + errorType + " message=[" + errorMessage + "] cache=" + fromCache + "}";
    }

}
