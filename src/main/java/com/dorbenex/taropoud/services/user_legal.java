package com.dorbenex.taropoud.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.Toast;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.ChangeAccount;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.models.userModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the store fields that turn the user into a store, or edit the store, and hands the saved
 * store fields to ChangeAccount.
 */
public class user_legal extends AsyncTask<String, Void, String> {

    Dialog dialog;
    JSONObject jsonObject;
    @SuppressLint("StaticFieldLeak")
    Context context;

    public user_legal(JSONObject jsonObject, Context context) {
        this.jsonObject = jsonObject;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        Constant.emptyServerResult();
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            URL url = new URL(Constant.baseUrl + "user/legal/");
            String jsonInputString = jsonObject.toString();
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            Constant.responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            if (Constant.responseCode == 200 || Constant.responseCode == 201 || Constant.responseCode == 400 || Constant.responseCode == 401 || Constant.responseCode == 500) {
                BufferedReader br = new BufferedReader(new InputStreamReader(Constant.responseCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            } else {
                return "{\"error\":{\"code\": " + Constant.responseCode + ",\"message\":\"unhandled error from server\",\"detail\":\"unhandled error from server\"}}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        if ((Constant.responseCode == Constant.created) || (Constant.responseCode == Constant.success)) {
            if (s != null && s.length() != 0) {
                try {
                    JSONObject jsonOBJet = new JSONObject(s);
                    userModel user = new userModel();
                    user.setStore_title(jsonOBJet.getString("store_title"));
                    user.setStore_description(jsonOBJet.getString("store_description"));
                    user.setStore_type(jsonOBJet.getString("store_type"));
                    user.setStore_header_img(jsonOBJet.getString("store_header_img"));
                    ChangeAccount.setStoreData(context, user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        } else if (Constant.responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }
}
