/*
 * Shows a screen whose title text gets the app font and a two-colour gradient sized to the
 * measured text. A connectivity receiver is registered in onResume and unregistered in onPause.
 */
package com.dorbenex.taropoud.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.util.InternetReceiver;

public class Tools extends AppCompatActivity {
    private BroadcastReceiver broadcastReceiver = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools);
        broadcastReceiver = new InternetReceiver(this);

        TextView term_app_name_tv = findViewById(R.id.term_app_name_tv);

        // The font is applied first, so measureText returns the width for the font actually drawn.
        term_app_name_tv.setTypeface(Taropoud.mutif_font);
        float width = term_app_name_tv.getPaint().measureText(term_app_name_tv.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, term_app_name_tv.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b"),
                }, null, Shader.TileMode.CLAMP);
        term_app_name_tv.getPaint().setShader(textShader);

    }
    /**
     * Registered only between onResume and onPause, which keeps each registration matched by one
     * unregister.
     */
    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
    }
}
