/*
 * Shows the app title with a two-colour gradient and loads a remote page into a WebView with
 * JavaScript enabled. A connectivity receiver is registered while the screen is resumed and
 * removed when it pauses.
 */
package com.dorbenex.taropoud.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.util.InternetReceiver;

public class VipAds extends AppCompatActivity {
    private BroadcastReceiver broadcastReceiver = null;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_ads);
        broadcastReceiver = new InternetReceiver(this);

        TextView term_app_name_tv = findViewById(R.id.term_app_name_tv);
        WebView vip_wv = findViewById(R.id.vip_wv);

        // The font is set before measuring, so the gradient spans the width of the text as drawn.
        term_app_name_tv.setTypeface(Taropoud.mutif_font);
        float width = term_app_name_tv.getPaint().measureText(term_app_name_tv.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, term_app_name_tv.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b"),
                }, null, Shader.TileMode.CLAMP);
        term_app_name_tv.getPaint().setShader(textShader);

        // Enabling JavaScript triggers a lint warning, which the SuppressLint annotation on
        // onCreate silences.
        vip_wv.getSettings().setJavaScriptEnabled(true);
        vip_wv.getSettings().getAllowContentAccess();
        vip_wv.getSettings().getJavaScriptCanOpenWindowsAutomatically();
        // Loaded on each onCreate. No saved WebView state is restored, so recreation fetches the
        // page again.
        vip_wv.loadUrl("https://appsite.example/special-banner-ads/");

    }
    /**
     * Called from onResume. onPause removes the same receiver, so registrations stay paired.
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
