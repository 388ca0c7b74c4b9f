/*
 * Asks version/ for the current app version with a plain GET and calls Splash.versionData exactly
 * once. On success it passes the version and description fields, and otherwise it passes "-1" and
 * an empty description.
 */
package com.dorbenex.taropoud.services;

import android.content.Context;
import android.os.AsyncTask;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.activities.Splash;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the current app version and its update links and hands them to Splash; any failure
 * reports version "-1".
 */
public class version extends AsyncTask<String, Void, String> {

    Context context;

    public version(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            URL url = new URL(Constant.baseUrl + "version/");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            // Stored in the shared Constant.responseCode, which onPostExecute reads back.
            Constant.responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // Only a 200 is read; every other code, like any exception, returns null.
            if (Constant.responseCode == 200) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // Only the first line of the body is kept.
                if ((line = bufferedReader.readLine()) != null)
                    response.append(line);
                bufferedReader.close();
                return response.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        if (Constant.responseCode == Constant.success && s != null && s.length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // A missing version or description field throws before Splash is called, so the
                // fallback below runs instead.
                Splash.versionData(context, jsonObject.getString("version"), jsonObject.getString("description"));
                // Returning here keeps the fallback call from also running.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on a non-success code, a null or empty body, or a parse error.
        Splash.versionData(context, "-1", "");
    }
}
