/*
 * Sends an authorised DELETE to the ads endpoint with the given JSON object as the request body,
 * behind a blocking progress dialog. doInBackground writes the body, stores the status in its own
 * responseCode and in Constant.responseCode, and returns the response text, a built error JSON, or
 * null on an exception. onPostExecute shows a toast or signs the user out depending on that
 * status, then closes the dialog.
 */
package com.dorbenex.taropoud.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.Toast;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.Main;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

public class ads_DELETE extends AsyncTask<String, Void, String> {

    JSONObject jsonObject;
    Context context;
    Dialog dialog;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    public ads_DELETE(JSONObject jsonObject, Context context) {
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
        // A failed request leaves 0, not another task's status, for a caller that reads it after
        // get().
        Constant.responseCode = 0;
        try {
            URL url = new URL(Constant.baseUrl + "ads/");
            SentryLogcatAdapter.e("ads_DELETE", url.toString());
            String jsonInputString = jsonObject.toString();
            SentryLogcatAdapter.e("ads_DELETE", jsonInputString);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(15 * 1000); // milliseconds
            con.setConnectTimeout(15 * 1000); // milliseconds
            // The DELETE carries a body: setDoOutput(true) allows the JSON to be written, and the
            // access token goes in a Bearer Authorization header.
            con.setRequestMethod("DELETE");
            con.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setDoInput(true);
            con.setDoOutput(true);

            // try-with-resources closes the body stream before the status is read.
            try (OutputStream os = con.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            Constant.responseCode = responseCode = con.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));

            // A 204 has no body, so readLine yields null and "" is returned.
            if (Constant.responseCode == 200 || Constant.responseCode == 204) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return (sb.toString());
            } else if (Constant.responseCode == 401) {
                // The 401, 400 and 500 bodies are read from getErrorStream, because getInputStream
                // throws for error statuses.
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return (sb.toString());
            } else if (Constant.responseCode == 400) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return (sb.toString());
            } else if (Constant.responseCode == 500) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return (sb.toString());
            } else {
                // Any other status gets a built error object that carries its code; for example,
                // 403 gives {"error":{"code": 403,...}}.
                return "{\"error\":{\"code\": " + Constant.responseCode + ",\"message\":\"unhandled error from server\",\"detail\":\"unhandled error from server\"}}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only an exception reaches here; responseCode stays 0 unless the status had already been
        // read.
        return null;
    }


    @Override
    protected void onPostExecute(String s) {
        SentryLogcatAdapter.e("ads_DELETE", String.valueOf(s));
        if (responseCode == Constant.created || responseCode == Constant.success || responseCode == Constant.noContent) {
            // An empty body goes to the error toast, unless it is a 204's.
            if (s != null && (s.length() != 0 || responseCode == Constant.noContent)) {

            } else {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        } else if (responseCode == Constant.unAuthorised) {
            // An unauthorised answer signs the user out and closes the task's activities; context
            // must be an Activity for the cast below.
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else if (responseCode == Constant.badRequest) {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        // The dialog is dismissed after every outcome if it is still showing.
        if (dialog.isShowing())
            dialog.dismiss();
    }
}
