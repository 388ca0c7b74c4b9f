/*
 * Shows the app's contact screen: the app name is drawn with a two-color gradient sized to its
 * text, and the phone, website and email rows get end icons. Tapping the phone row opens the
 * dialer with a fixed number, and tapping the website row opens a fixed address in a browser. A
 * connectivity receiver is registered while the screen is resumed and unregistered on pause.
 */
package com.dorbenex.taropoud.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.util.InternetReceiver;

public class Directory extends AppCompatActivity {

    private BroadcastReceiver broadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory);

        broadcastReceiver = new InternetReceiver(this);

        TextView term_app_name_tv = findViewById(R.id.term_app_name_tv);
        TextView phone_tv = findViewById(R.id.textView8);
        TextView website_tv = findViewById(R.id.textView20);
        TextView go_to_website_tv = findViewById(R.id.textView21);
        TextView go_to_phone_tv = findViewById(R.id.textView10);
        TextView email_tv = findViewById(R.id.textView22);

        // The four arguments are left, top, right and bottom drawables; 0 means none, so only a
        // right-hand icon is set.
        phone_tv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.phone_15, 0);
        website_tv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.website_15, 0);
        email_tv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.email_15, 0);

        term_app_name_tv.setTypeface(Taropoud.mutif_font);
        // The text's measured width is used so the gradient runs exactly across the title; CLAMP
        // keeps the end colors beyond that width.
        float textWidth = term_app_name_tv.getPaint().measureText(term_app_name_tv.getText().toString());

        Shader textShader = new LinearGradient(0, 0, textWidth, term_app_name_tv.getTextSize(),
                new int[]{Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b")},
                null, Shader.TileMode.CLAMP);

        term_app_name_tv.getPaint().setShader(textShader);

        // ACTION_DIAL only fills in the number in the dialer, so no call permission is needed.
        go_to_phone_tv.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "02155501234", null))));
        go_to_website_tv.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example"))));
    }

    /**
     * Pairs with the unregister in onPause, so the receiver is only registered while the screen is
     * in the foreground.
     */
    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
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
