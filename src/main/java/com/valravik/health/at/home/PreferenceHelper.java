/*
 * Reads and writes one private SharedPreferences file under a fixed set of key names, with one
 * group of keys per measurement type. Each helper looks the file up by name on every call. Writers
 * use apply(), which updates the in-memory values at once and writes them to disk in the
 * background.
 */
package com.valravik.health.at.home;

import android.content.Context;

/**
 * Keeps the manual entry screen's last device choice, units and values in the app's private
 * SharedPreferences, so the form comes back filled in.
 */
class PreferenceHelper {

    /**
     * All keys share this one file, so renaming it leaves earlier values unread.
     */
    private static final String PREFS_NAME = "manual_entry_prefs";

    /**
     * Each key must be read with the same type it was written with, since SharedPreferences throws
     * ClassCastException when a stored value has another type.
     */
    static final String SELECTED_DEVICE = "selected_device";

    static final String BP_UNITS = "bp_units";
    static final String BP_SYSTOLIC = "bp_systolic";
    static final String BP_DIASTOLIC = "bp_diastolic";
    static final String BP_MEAN = "bp_mean";
    static final String BP_PULSE = "bp_pulse";
    static final String BP_TIMESTAMP = "bp_timestamp";

    static final String GLUCOSE_UNITS = "glucose_units";
    static final String GLUCOSE_VALUE = "glucose_value";
    static final String GLUCOSE_TIMESTAMP = "glucose_timestamp";

    static final String WEIGHT_UNITS = "weight_units";
    static final String WEIGHT_VALUE = "weight_value";
    static final String WEIGHT_TIMESTAMP = "weight_timestamp";

    static final String TEMPERATURE_UNITS = "temperature_units";
    static final String TEMPERATURE_VALUE = "temperature_value";
    static final String TEMPERATURE_TIMESTAMP = "temperature_timestamp";

    static final String SPO2_VALUE = "spo2_value";
    static final String SPO2_PULSE = "spo2_pulse";
    static final String SPO2_TIMESTAMP = "spo2_timestamp";

    static final String URINE_PROTEIN = "urine_protein";
    static final String URINE_GLUCOSE = "urine_glucose";
    static final String URINE_TIMESTAMP = "urine_timestamp";

    static final String ECG_UNITS = "ecg_units";
    static final String ECG_HEART_RATE = "ecg_heart_rate";
    static final String ECG_TIMESTAMP = "ecg_timestamp";

    static int getInt(Context context, String key, int defaultValue) {
        // Returns defaultValue when the key has never been stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    static void putInt(Context context, String key, int value) {
        // apply() returns nothing, so a failed disk write is not reported to the caller.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    static String getString(Context context, String key, String defaultValue) {
        // Returns defaultValue for a missing key, including null when null is passed as the
        // default.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
