/*
 * Shows the about screen, painting the app title with a two-colour gradient in the app's font.
 * While the screen is in the foreground, it registers an InternetReceiver for connectivity
 * broadcasts. The receiver is registered in onResume and unregistered in onPause, so each
 * registration is paired with exactly one unregistration.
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

public class About extends AppCompatActivity {
    private BroadcastReceiver broadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // Created once per screen and reused for every resume and pause cycle.
        broadcastReceiver = new InternetReceiver(About.this);

        TextView app_title = findViewById(R.id.term_app_name_tv);
        app_title.setTypeface(Taropoud.mutif_font);
        float textShaderWidth = app_title.getPaint().measureText(app_title.getText().toString());
        // The gradient runs from x 0 to the measured text width and from y 0 to the text size.
        // CLAMP repeats the end colours beyond those bounds, so the whole title is covered.
        Shader textShader = new LinearGradient(0, 0, textShaderWidth, app_title.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b"),
                }, null, Shader.TileMode.CLAMP);
        app_title.getPaint().setShader(textShader);
    }

    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Must follow a matching registration: unregistering a receiver that is not registered
        // throws IllegalArgumentException, which is why registration happens in onResume.
        unregisterReceiver(broadcastReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
    }

}
