/*
 * Reads player options from the app's default SharedPreferences, each under a key taken from a
 * string resource. Every getter reads the preference anew, so a change is seen on the next call,
 * and each boolean is false when unset. The decoder default is a static field shared by all
 * instances, not a stored preference.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obmeria.playerlibrary.PlayerResources;

public class PlayerSettings {

    /**
     * No preference backs this value; getDefaultDecoder just returns it.
     */
    private static int defaultDecoder = 2;

    private Context context;

    private SharedPreferences preferences;

    public PlayerSettings(Context context) {
        // Keeps the application context, so the settings object does not hold on to an activity
        // that was passed in.
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public boolean isBackgroundPlayEnabled() {
        // The key string is resolved from resources on every call.
        String prefKey = context.getString(PlayerResources.Strings.pref_key_enable_background_play);
        return preferences.getBoolean(prefKey, false);
    }

    public int getDefaultDecoder() {
        return defaultDecoder;
    }

    public boolean isMediaCodecEnabled() {
        String prefKey = context.getString(PlayerResources.Strings.pref_key_using_media_codec);
        return preferences.getBoolean(prefKey, false);
    }

    public boolean isMediaCodecAutoRotate() {
        String prefKey = context.getString(PlayerResources.Strings.pref_key_using_media_codec_auto_rotate);
        return preferences.getBoolean(prefKey, false);
    }

    public boolean isMediaCodecHandleResolutionChange() {
        String prefKey = context.getString(PlayerResources.Strings.pref_key_media_codec_handle_resolution_change);
        return preferences.getBoolean(prefKey, false);
    }

    public boolean isOpenSLESEnabled() {
        String prefKey = context.getString(PlayerResources.Strings.pref_key_using_opensl_es);
        return preferences.getBoolean(prefKey, false);
    }

    public String getPixelFormat() {
        String prefKey = context.getString(PlayerResources.Strings.pref_key_pixel_format);
        return preferences.getString(prefKey, "");
    }

    public boolean isDetachedSurfaceTextureEnabled() {
        String prefKey = context.getString(PlayerResources.Strings.pref_key_enable_detached_surface_texture);
        return preferences.getBoolean(prefKey, false);
    }

    public boolean isMediaDataSourceEnabled() {
        String prefKey = context.getString(PlayerResources.Strings.pref_key_using_mediadatasource);
        return preferences.getBoolean(prefKey, false);
    }
}
