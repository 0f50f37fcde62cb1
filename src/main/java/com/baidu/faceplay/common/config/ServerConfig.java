package com.baidu.faceplay.common.config;

import com.baidu.faceplay.common.net.ApiConfig;

/**
 * The feedback server's host (FeedbackRequest). BuildType points it at the custom domain with the API
 * host, or back at ApiConfig.oursUrl.
 */
public class ServerConfig {
    public static String BASE_URL = ApiConfig.oursUrl;
}
