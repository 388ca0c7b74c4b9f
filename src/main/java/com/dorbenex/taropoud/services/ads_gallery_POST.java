/*
 * Registers one file in an ad's gallery. It builds a JSON body holding the file value, the ad id
 * and the type image, and POSTs it to ads/gallery/ on a worker thread while a progress dialog is
 * shown. Unlike the other tasks here, the status goes only to the static Constant.responseCode,
 * and onPostExecute does not branch on it. It just logs the result and closes the dialog. The
 * outcome reaches callers only through Constant.responseCode or the text returned by get() once
 * the task has finished.
 */
package com.dorbenex.taropoud.services;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

public class ads_gallery_POST extends AsyncTask<String, Void, String> {

    Context context;
    /**
     * Both are sent as JSON string values; adsId goes into the body, not the URL.
     */
    String file, adsId;
    Dialog dialog;

    public ads_gallery_POST(String adsId, String file, Context context) {
        this.adsId = adsId;
        this.file = file;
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
            URL url = new URL(Constant.baseUrl + "ads/gallery/");
            // Built inside doInBackground, so a JSONException from put lands in the catch below
            // and the task returns null.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("file", file);
            jsonObject.put("ads", adsId);
            jsonObject.put("type", "image");
            String jsonModel = jsonObject.toString();
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read limits are 25 seconds here, against 15 in the other tasks.
            urlConnection.setReadTimeout(25000);
            urlConnection.setConnectTimeout(25000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonModel.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // Only the shared static field holds the status; no copy is kept on the task.
            Constant.responseCode = urlConnection.getResponseCode();

            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));

            // Every branch, 201 included, keeps only the first line that readLine returns. Any
            // other code returns a built JSON error that embeds the code.
            if (Constant.responseCode == 201) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                if ((line = bufferedReader.readLine()) != null)
                    response.append(line);

                bufferedReader.close();

                return response.toString();
            } else if (Constant.responseCode == 400) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String line;

                if ((line = bufferedReader.readLine()) != null)
                    response.append(line);

                bufferedReader.close();
                return response.toString();
            } else if (Constant.responseCode == 500) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String line;

                if ((line = bufferedReader.readLine()) != null)
                    response.append(line);

                bufferedReader.close();
                return response.toString();
            } else
                return "{\"error\":{\"code\": " + Constant.responseCode + ",\"message\":\"unhandled error from server\",\"detail\":\"unhandled error from server\"}}";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // s is null after any exception and is passed to the logger as it is. No toast is shown
        // for any outcome.
        SentryLogcatAdapter.e(getClass().getSimpleName(), s);
        dialog.dismiss();
    }
}
