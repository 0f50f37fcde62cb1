package com.baidu.faceplay.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.baidu.faceplay.common.config.ServerConfig;
import com.baidu.faceplay.common.net.ApiConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The debug menu's environment setting: a custom domain or a variant becomes ApiConfig.apiUrl (and the
 * feedback host), and is kept in AppPrefs across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildTypeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a new process starts with: the statics at their initial values, only the prefs file kept. */
    private void restart() throws Exception {
        setStatic(BuildType.class, "selectedVariant", 0);
        setStatic(AppPrefs.class, "instance", null);
        ApiConfig.apiUrl = ApiConfig.apiBase;
        ServerConfig.BASE_URL = ApiConfig.oursUrl;
        BuildType.init(context);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDown() throws Exception {
        setStatic(AppPrefs.class, "instance", null);
        setStatic(BuildType.class, "selectedVariant", 0);
        ApiConfig.apiUrl = ApiConfig.apiBase;
        ServerConfig.BASE_URL = ApiConfig.oursUrl;
    }

    @Test
    public void customDomainBecomesApiUrlAndSurvivesRestart() throws Exception {
        setStatic(AppPrefs.class, "instance", null);
        BuildType.setCustomDomain(context, "http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", ApiConfig.apiUrl);
        assertEquals("http://127.0.0.1:8080", ServerConfig.BASE_URL);
        assertEquals("Custom", BuildType.getVariantName());

        restart();
        assertEquals("http://127.0.0.1:8080", ApiConfig.apiUrl);
        assertEquals("http://127.0.0.1:8080", ServerConfig.BASE_URL);
        assertEquals("Custom", BuildType.getVariantName());
    }

    @Test
    public void releaseVariantRestoresDefaultHostsAndKeepsDomainForInput() throws Exception {
        setStatic(AppPrefs.class, "instance", null);
        BuildType.setCustomDomain(context, "http://localhost:8080");
        BuildType.setVariant(context, 0);
        assertEquals(ApiConfig.DEFAULT_DOMAIN_NAME, ApiConfig.apiUrl);
        assertEquals(ApiConfig.oursUrl, ServerConfig.BASE_URL);

        restart();
        assertEquals("Release", BuildType.getVariantName());
        assertEquals(ApiConfig.DEFAULT_DOMAIN_NAME, ApiConfig.apiUrl);
        // The custom domain stays kept: the debug menu's input is prefilled with it.
        assertEquals("http://localhost:8080", BuildType.getDomainName(context));
    }
}
