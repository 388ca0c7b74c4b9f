/*
 * Stores a single first-launch flag in the private intro preferences.
 */
package com.dorbenex.taropoud.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private static final String PREF_NAME = "intro";
    private static final String IS_FIRST_TIME_LAUNCH = "isFirstTimeLaunch";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        pref.edit().putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime).apply();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so it reports a first launch until setFirstTimeLaunch(false) has been
        // written.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
