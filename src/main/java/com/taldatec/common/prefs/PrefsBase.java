/*
 * Wraps one named SharedPreferences file, opened once in the constructor, behind typed put and get
 * calls. Each put opens a fresh editor for a single key and hands it to applyEditor, so every
 * write stands alone rather than being batched. Reads go straight to the store and use fixed or
 * caller-supplied defaults.
 */
package com.taldatec.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.SharedPreferencesCompat;

public abstract class PrefsBase {
    protected Context context;

    protected SharedPreferences prefs;

    protected PrefsBase(Context ctx, String module, int mode) {
        // The application context is kept instead of ctx, so a long-lived instance does not hold
        // on to an Activity.
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences(module, mode);
    }

    public void putString(String key, String value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            applyEditor(editor);
        }
    }

    public void putInt(String key, int value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            applyEditor(editor);
        }
    }

    public void putBoolean(String key, boolean value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            applyEditor(editor);
        }
    }

    public String getString(String key) {
        // A key that was never written reads as the empty string, not null, so callers cannot tell
        // a missing value from an empty one.
        return prefs.getString(key, "");
    }

    public boolean getFlag(String key) {
        return prefs.getBoolean(key, false);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }
}
