/*
 * Application subclass whose onCreate fills static fields once per process: the application
 * context, the private preferences named by Constant.PREFS_NAME, and three fonts loaded from
 * assets/fonts.
 */
package com.dorbenex.taropoud;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

public class Taropoud extends Application {

    /**
     * These statics stay null until onCreate has run.
     */
    public static Context context;
    public static SharedPreferences localData;
    public static Typeface isfn_font, mutif_font, rengard_font;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        localData = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        isfn_font = Typeface.createFromAsset(getAssets(), "fonts/isfn.ttf");
        mutif_font = Typeface.createFromAsset(getAssets(), "fonts/mutif.ttf");
        rengard_font = Typeface.createFromAsset(getAssets(), "fonts/rengard.ttf");
    }
}
