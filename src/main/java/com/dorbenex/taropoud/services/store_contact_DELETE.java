/*
 * Sends a JSON body with an HTTP DELETE to the store contact collection path, using the shared
 * base URL and bearer token, while a non-cancelable progress dialog covers the screen. AsyncTask
 * runs the three steps in order: onPreExecute shows the dialog on the UI thread, doInBackground
 * sends the request on a worker thread and returns the response text, and onPostExecute, back on
 * the UI thread, branches on the status kept in the responseCode field and then dismisses the
 * dialog.
 */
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

public class store_contact_DELETE extends AsyncTask<String, Void, String> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it only exists once the task has
     * been executed.
     */
    Dialog dialog;
    /**
     * The request body; its toString text is sent as UTF-8 bytes.
     */
    JSONObject jsonObject;
    @SuppressLint("StaticFieldLeak")
    Context context;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    /**
     * The context must be an Activity, because onPostExecute casts it to one when the status is
     * unauthorised.
     */
    public store_contact_DELETE(JSONObject jsonObject, Context context) {
        this.jsonObject = jsonObject;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before any network work; the dialog below then blocks touches and
        // back presses until onPostExecute dismisses it.
        Constant.emptyServerResult();
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature has to be requested before setContentView adds content to the
        // window; a null window fails here at once with a NullPointerException.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {

            // The URL carries no contact id, so which contact is removed is known to the server
            // only from the JSON body.
            URL url = new URL(Constant.baseUrl + "store/contact/");
            SentryLogcatAdapter.e("store_contact_DELETE", url.toString());
            String jsonInputString = jsonObject.toString();
            SentryLogcatAdapter.e("store_contact_DELETE", jsonInputString);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Reading and connecting each give up after 15 * 1000 = 15000 ms; a timeout throws and
            // ends in the catch below.
            urlConnection.setReadTimeout(15 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            // Output has to be enabled before getOutputStream, or the body cannot be written.
            urlConnection.setDoOutput(true);

            // Try-with-resources closes the stream once the body is written, before the status is
            // read.
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Reading the status sends the request. The code goes into this task's own field, and
            // onPostExecute branches on that field rather than on its argument.
            responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(responseCode));

            // For 200 and 204 the body comes from the normal input stream; the result is the first
            // line of the body, or an empty string when the body is empty.
            if ((responseCode == 200) || (responseCode == 204)) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else if (responseCode == 401) {

                // Error statuses are read from getErrorStream, because getInputStream throws for
                // codes of 400 and above; a null error stream throws here and is caught below.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else if (responseCode == 400) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else if (responseCode == 500) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else {

                // Any other status returns a built error object instead of the server's text; a
                // 404 yields {"error":{"code": 404,"message":"unhandled error from server",...}}.
                return "{" +
                        "\"error\":" +
                        "{" +
                        "\"code\": " + responseCode + "," +
                        "\"message\":\"unhandled error from server\"," +
                        "\"detail\":\"unhandled error from server\"" +
                        "}" +
                        "}";
            }
        } catch (Exception e) {
            // Every failure, including timeouts, lands here and the task returns null; if it
            // happened before the status was read, the responseCode field keeps its default of 0.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected void onPostExecute(String s) {

        SentryLogcatAdapter.e("store_contact_PATCH", String.valueOf(s));

        // An empty body on a success code other than 204 is still reported as a server error.
        if ((responseCode == Constant.created) ||
                (responseCode == Constant.success) ||
                (responseCode == Constant.noContent)) {

            // A null s means doInBackground threw after the status was stored.
            if (s == null || (s.length() == 0 && responseCode != Constant.noContent)) {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        } else if (responseCode == Constant.unAuthorised) {

            // The user is logged out and then this activity and those below it with the same
            // affinity are finished.
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();

        } else if (responseCode == Constant.badRequest) {

            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        } else {

            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        }

        // Reached after every branch, including the logout, so the dialog never outlives the task.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }
}
