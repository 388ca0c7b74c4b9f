/*
 * Shows the app title with a two-colour gradient and loads the terms page into a WebView with
 * JavaScript enabled. A connectivity receiver is registered in onResume and unregistered in
 * onPause.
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

public class Terms extends AppCompatActivity {
    private BroadcastReceiver broadcastReceiver = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
        broadcastReceiver = new InternetReceiver(this);

        TextView term_app_name_tv = findViewById(R.id.term_app_name_tv);
        WebView term_wv = findViewById(R.id.term_wv);

        // The typeface is set before measuring, so the gradient width matches the font actually
        // drawn.
        term_app_name_tv.setTypeface(Taropoud.mutif_font);
        float width = term_app_name_tv.getPaint().measureText(term_app_name_tv.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, term_app_name_tv.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b"),
                }, null, Shader.TileMode.CLAMP);
        term_app_name_tv.getPaint().setShader(textShader);

        // The SuppressLint annotation on onCreate silences the lint warning for enabling
        // JavaScript.
        term_wv.getSettings().setJavaScriptEnabled(true);
        term_wv.getSettings().getAllowContentAccess();
        term_wv.getSettings().getJavaScriptCanOpenWindowsAutomatically();
        // The page is requested on every onCreate, including after recreation, since no WebView
        // state is restored.
        term_wv.loadUrl("https://appsite.example/general_terms_and_conditions/");

    }

    /**
     * Called from onResume. The matching unregister in onPause keeps each registration paired.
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
