/*
 * Wraps one SharedPreferences file behind typed put and get calls; getInstance hands out one
 * shared instance bound to the application context, each put opens its own editor for one key, and
 * each get returns the given default when the key is absent.
 */
package com.renroria.base.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store: one private preferences file for the user data, the settings and the
 * flags. Writes are applied asynchronously; reads see them at once.
 */
public class SharedPrefs {

    private static final String PREFS_NAME = "renroria_prefs";

    private static SharedPrefs mInstance;

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    private SharedPrefs(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps one instance per application context; any context of the same application gives the
     * same instance.
     */
    public static synchronized SharedPrefs getInstance(Context context) {
        // Falls back to the given context only when it has no application context; keeping the
        // application context means the singleton does not hold on to an activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The check is by identity: the same context object reuses the instance, and any other
        // context replaces it.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new SharedPrefs(appContext);
        }
        return mInstance;
    }

    public void putString(String key, String value) {
        // Several puts are several separate apply calls, each changing one key, not one atomic
        // edit.
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    public void putInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mSharedPreferences.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Tells a stored value from the default the getters return, for example a stored 0 from a
     * missing int.
     */
    public boolean hasKey(String key) {
        return mSharedPreferences.contains(key);
    }

    public void removePref(String key) {
        mSharedPreferences.edit().remove(key).apply();
    }
}
