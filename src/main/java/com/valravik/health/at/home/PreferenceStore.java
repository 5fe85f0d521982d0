package com.valravik.health.at.home;

import android.content.Context;

/**
 * Keeps the login screen's provisioning strings (boot URL, exchange URL, credentials, ETag) in
 * the app's private SharedPreferences.
 */
class PreferenceStore {

    private static final String PREFS_NAME = "login_prefs";

    static String readString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    static void writeString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
