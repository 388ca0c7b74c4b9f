/*
 * Shows the messages screen with the title in the app font and a two-colour gradient, and listens
 * for connectivity broadcasts while the screen is in front.
 */
package com.dorbenex.taropoud.activities;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.util.InternetReceiver;

public class Messages extends AppCompatActivity {

    private BroadcastReceiver broadcastReceiver = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);
        broadcastReceiver = new InternetReceiver(this);
        TextView term_app_name_tv = findViewById(R.id.term_app_name_tv);
        term_app_name_tv.setTypeface(Taropoud.mutif_font);
        // The typeface is set before the text is measured, so the gradient's width matches the
        // rendered title.
        float width = term_app_name_tv.getPaint().measureText(term_app_name_tv.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, term_app_name_tv.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b"),
                }, null, Shader.TileMode.CLAMP);
        term_app_name_tv.getPaint().setShader(textShader);

    }

    public void broadcastIntent() {
        // Registered in onResume and unregistered in onPause. The two must stay paired, or
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        registerReceiver(broadcastReceiver, new IntentFilter(CONNECTIVITY_ACTION));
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
