/*
 * Shows the title and the local version, then runs the version task, while the retry button runs
 * it again. versionData handles the result: "-1" reveals retry. Otherwise it records whether the
 * server version differs, makes sure province rows exist (starting the positions task if not, with
 * positionsAction then re-reading them), and calls splashAction. splashAction either loads stored
 * tokens into Constant and opens Intro, or offers an update that leads to updateAction's link
 * sheet. Static fields carry the current activity, database helper, province list, update
 * description and retry button into these static methods.
 */
package com.dorbenex.taropoud.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.models.positionModel;
import com.dorbenex.taropoud.services.positions;
import com.dorbenex.taropoud.services.version;
import com.dorbenex.taropoud.util.DatabaseHelper;
import com.dorbenex.taropoud.util.InternetReceiver;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.michaelbel.bottomsheet.BottomSheet;

public class Splash extends AppCompatActivity {
    /**
     * isUpdate is true whenever the server version string differs from Constant.versionName.
     */
    static boolean isUpdate, login;
    static DatabaseHelper helper;
    static ArrayList<positionModel> provinces = new ArrayList<>();
    /**
     * Update-link JSON saved by versionData. updateAction parses it, so it must be set before the
     * update dialog's button is pressed.
     */
    static String description;
    /**
     * The latest Splash instance, kept so the static methods can finish it.
     */
    static Activity activity;
    static AlertDialog dialog;
    private BroadcastReceiver broadcastReceiver = null;
    static Button retry_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        broadcastReceiver = new InternetReceiver(this);
        activity = this;
        helper = new DatabaseHelper(this);
        helper.close();
        provinces.clear();
        // Replaces the static list with the helper's result, after emptying the old one.
        provinces = helper.getProvinces();
        login = Taropoud.localData.getBoolean("login", false);
        TextView app_name_tv = findViewById(R.id.app_name_tv);
        TextView version_tv = findViewById(R.id.version_tv);
        retry_btn = findViewById(R.id.retry_btn);

        float width = app_name_tv.getPaint().measureText(app_name_tv.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, app_name_tv.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b"),
                }, null, Shader.TileMode.CLAMP);
        app_name_tv.getPaint().setShader(textShader);
        // For example, versionName 2.0 and versionCode 20 give the version_t label followed by "
        // 2.0 (20)".
        version_tv.setText(getText(R.string.version_t) + " " + Constant.versionName + " (" + Constant.versionCode + ")");
        app_name_tv.setTypeface(Taropoud.rengard_font, Typeface.BOLD);

        new version(this).execute();

        // Retry starts a fresh version task, the same as the one started in onCreate.
        retry_btn.setOnClickListener(v -> new version(Splash.this).execute());
    }

    /**
     * Without an update, stored tokens and the user id are copied into Constant and Intro replaces
     * this screen. With an update, a dialog is shown with only a positive button, which leads to
     * updateAction.
     */
    static void splashAction(Context ctx) {
        if (!isUpdate) {
            // If nothing is stored, the tokens fall back to "0" and the id to 0.
            Constant.access_token = Taropoud.localData.getString("access_token", "0");
            Constant.refresh_token = Taropoud.localData.getString("refresh_token", "0");
            Constant.userId = Taropoud.localData.getInt("id", 0);
            Intent intent = new Intent(ctx, Intro.class);
            ctx.startActivity(intent);
            activity.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                    .setTitle(ctx.getString(R.string.do_update_t))
                    .setMessage(ctx.getString(R.string.do_update_q))
                    .setPositiveButton(ctx.getString(R.string.update_btn), (dialog, which) -> {
                        updateAction(ctx);
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);
            dialog = builder.show();
            // Looked up after show(), because the dialog's message view exists only once it is
            // shown.
            TextView messageText = dialog.findViewById(android.R.id.message);
            assert messageText != null;
            messageText.setTypeface(Taropoud.isfn_font);
        }
    }

    /**
     * Builds a grid bottom sheet whose entries pair R.array.names with the four icons and links by
     * index. Index 0 is direct_link, 1 play_store_link, 2 cafe_bazar_link and 3 myket_link. A
     * missing key or non-JSON description ends in a RuntimeException. Tapping entry which opens
     * update_link[which] with ACTION_VIEW and finishes the splash.
     */
    static void updateAction(Context ctx) {
        String[] list_item;
        String[] update_link = new String[4];
        int[] icons = new int[4];
        String DIRECT_LINK = "direct_link";
        String PLAY_STORE_LINK = "play_store_link";
        String CAFE_BAZAR_LINK = "cafe_bazar_link";
        String MYKET_LINK = "myket_link";
        list_item = ctx.getResources().getStringArray(R.array.names);
        icons[0] = R.drawable.android_color_svgrepo_com;
        icons[1] = R.drawable.playstore_svgrepo_com;
        icons[2] = R.drawable.cafebazaar_svgrepo_com;
        icons[3] = R.drawable.icon;

        try {
            JSONObject updateLinks = new JSONObject(description);
            update_link[0] = updateLinks.getString(DIRECT_LINK);
            update_link[1] = updateLinks.getString(PLAY_STORE_LINK);
            update_link[2] = updateLinks.getString(CAFE_BAZAR_LINK);
            update_link[3] = updateLinks.getString(MYKET_LINK);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new BottomSheet.Builder(ctx)
                .setItems(list_item,
                        icons,
                        (dialog, which) -> {
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_link[which])));
                            activity.finish();
                        }
                )
                // grid layout
                .setContentType(1)
                .show();
    }

    /**
     * For example, a server version of "1.3" against a local "1.2" sets isUpdate. So does any
     * other mismatch, since only equality is tested. description is stored before splashAction can
     * run, because updateAction reads it.
     */
    public static void versionData(Context ctx, String serverVersion, String description) {
        if (serverVersion.equals("-1")) {
            retry_btn.setVisibility(View.VISIBLE);
        } else {
            isUpdate = !serverVersion.equals(Constant.versionName);
            Splash.description = description;
            if (provinceLoaded()) splashAction(ctx);
            else {
                // The province fetch is expected to end in positionsAction, which proceeds only
                // once rows are present.
                new positions(ctx, false, 0, "province", Constant.splashClass).execute();
            }
        }
    }

    public static void positionsAction(Context ctx) {
        provinces.clear();
        provinces = helper.getProvinces();
        // If the database still has no provinces, nothing happens and the splash stays on screen.
        if (!provinces.isEmpty()) {
            splashAction(ctx);
        }
    }

    /**
     * Besides answering, this refreshes the static province list from the database.
     */
    static boolean provinceLoaded() {
        provinces.clear();
        provinces = helper.getProvinces();
        return !provinces.isEmpty();
    }

    /**
     * Registered from onResume and removed in onPause, so broadcasts arrive only while the screen
     * is visible.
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
