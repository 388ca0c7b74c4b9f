/*
 * Sends a JSON object to the server's ads/ endpoint as an authenticated POST on a worker thread,
 * while a progress dialog that cannot be cancelled covers the screen. The constructor stores the
 * body and a Context. execute() then runs onPreExecute on the UI thread, doInBackground on a
 * worker, and onPostExecute back on the UI thread with the returned text. The status code goes
 * both to the static Constant.responseCode and to this task's own field, and only the field
 * decides the outcome. A created reply passes the new id to Submit, a bad request passes -1, and
 * unauthorised logs the user out.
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
import com.dorbenex.taropoud.activities.Submit;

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

public class ads_POST extends AsyncTask<String, Void, String> {

    Context context;
    Dialog dialog;
    /**
     * Request body, turned into text only when doInBackground runs.
     */
    JSONObject jsonObject;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    public ads_POST(JSONObject jsonObject, Context context) {
        this.jsonObject = jsonObject;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Runs first, on the UI thread, before the dialog or any network work.
        Constant.emptyServerResult();
        // Kept in a field because onPostExecute dismisses it; showing it needs a Context that can
        // host a dialog.
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The title feature must be requested before setContentView. requireNonNull makes a
        // missing window fail here with a NullPointerException.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();

    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // The path is appended straight to Constant.baseUrl, so baseUrl must end with a slash.
            URL url = new URL(Constant.baseUrl + "ads/");
            String jsonModel = jsonObject.toString();
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting and each read give up after 15 seconds; a timeout ends in the catch and a
            // null result.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            // The token is read from Constant when the request is built, so a token replaced
            // before this point is the one sent.
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Closing the stream before asking for the status sends the whole body first.
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonModel.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // The code goes into the static Constant.responseCode. onPostExecute branches on this
            // task's own copy of it, not on the returned text.
            Constant.responseCode = responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // Only 201 reads the success stream, in full. For 400 and 500, getErrorStream is used
            // because getInputStream throws on error codes, and only the first line is kept.
            if (Constant.responseCode == 201) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
                bufferedReader.close();
                return response.toString();
            } else if (Constant.responseCode == 400) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String line;

                if ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
                bufferedReader.close();

                return response.toString();
            } else if (Constant.responseCode == 500) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String line;

                if ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
                bufferedReader.close();
                return response.toString();
            } else
                return "{\"error\":{\"code\": " + Constant.responseCode + ",\"message\":\"unhandled error from server\",\"detail\":\"unhandled error from server\"}}";
        } catch (Exception e) {
            // Any failure (no network, timeout, bad URL) is only printed. The method returns null,
            // and responseCode keeps 0 if the status was never read.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // String.valueOf logs a null result as the text null instead of throwing.
        SentryLogcatAdapter.e("ads", String.valueOf(s));
        // Example: a created reply with body {"id":42} passes 42 to Submit.setSubmitData, while an
        // empty or null body shows the server error toast instead.
        if (responseCode == Constant.created) {
            if (s != null && s.length() != 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    Submit.setSubmitData(jsonObject.getInt("id"), context);
                } catch (JSONException e) {
                    // A body without an integer id is only printed; no toast appears in this case.
                    e.printStackTrace();

                }
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            // The user is logged out, then finishAffinity closes this activity and those below it
            // in the task. The cast requires context to be an Activity.
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else if (responseCode == Constant.badRequest) {
            try {
                // A bad request still calls setSubmitData, with -1 in place of an id. A
                // JSONException from it is rethrown as a RuntimeException.
                Submit.setSubmitData(-1, context);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        // Reached after every branch that returns normally, so the dialog closes on success and on
        // each handled error.
        dialog.dismiss();
    }
}
