/*
 * Static helpers that turn a network id into a name or a token string, using the same keys 4 and 1
 * as the share types.
 */
package com.baidu.faceplay.share;

import com.github.gorbin.asne.core.a_2;
import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonObject;

public class ShareUtils {

    public static String getNetworkName(int netWorkID) {
        // Any id other than 4 or 1, e.g. 10 or -1, keeps this default.
        String socialNetworkPrefix = "visitor";
        switch (netWorkID) {
        case 4:
            socialNetworkPrefix = "facebook";
            break;
        case 1:
            socialNetworkPrefix = "twitter";
            break;
        }
        return socialNetworkPrefix;
    }

    /**
     * For 4, field a is returned as is. For 1, fields a and b go into a JSON object under the two
     * keys shown, and its string form is returned. Any other id returns an empty string.
     */
    public static String getAccessToken(int netWorkID, a_2 network) {
        String accesstoken = "";
        switch (netWorkID) {
        case 4:
            accesstoken = network.a;
            break;
        case 1:
            JsonObject json = Json.newObject();
            json.put("oauth_token", network.a);
            json.put("oauth_token_secret",
                    network.b);
            accesstoken = json.toJsonString();
            break;
        }
        return accesstoken;
    }
}
