/*
 * Creates a store contact by sending the given JSON with an HTTP POST to the contact collection
 * path, with the shared bearer token, while a non-cancelable progress dialog covers the screen.
 * AsyncTask calls onPreExecute on the UI thread to show the dialog, doInBackground on a worker
 * thread to send the request and return the response text, and onPostExecute back on the UI
 * thread, which branches on the status held in the responseCode field and then dismisses the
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

public class store_contact_POST extends AsyncTask<String, Void, String> {

    /**
     * Lives from onPreExecute until onPostExecute dismisses it.
     */
    Dialog dialog;
    JSONObject jsonObject;
    @SuppressLint("StaticFieldLeak")
    Context context;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    /**
     * The context must be an Activity, since the unauthorised branch casts it to one.
     */
    public store_contact_POST(JSONObject jsonObject, Context context) {
        this.jsonObject = jsonObject;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the request; the dialog below blocks input until the task
        // finishes.
        Constant.emptyServerResult();
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature has to be requested before setContentView puts content in the
        // window.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {

            // All of the new contact's data travels in the JSON body; the path names only the
            // collection.
            URL url = new URL(Constant.baseUrl + "store/contact/");
            String jsonInputString = jsonObject.toString();
            SentryLogcatAdapter.e("store_contact_PATCH", jsonInputString);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Read and connect each time out after 15 * 1000 = 15000 ms, which throws into the
            // catch below.
            urlConnection.setReadTimeout(15 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            // Output has to be enabled before getOutputStream is called for the body.
            urlConnection.setDoOutput(true);

            // Try-with-resources closes the stream after writing, before the status is read.
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // This call sends the request. The status is kept in the task's field that onPostExecute
            // checks instead of the returned string.
            responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(responseCode));

            // Only 200 is read from the normal input stream; the result is the first line of the
            // body, or an empty string if the body is empty.
            if (responseCode == 200) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else if (responseCode == 401) {

                // For codes of 400 and above getInputStream throws, so the body is read from
                // getErrorStream.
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

                // Any other status returns a built error object; a 409 gives {"error":{"code":
                // 409,"message":"unhandled error from server",...}}.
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
            // A failure returns null; if it struck before the status was read, responseCode stays
            // at its default of 0.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected void onPostExecute(String s) {

        SentryLogcatAdapter.e("store_contact_POST", String.valueOf(s));

        // A success status is reported as a server error only when the body is null or empty.
        if ((responseCode == Constant.created) || (responseCode == Constant.success)) {

            if (s == null || s.length() == 0) {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        } else if (responseCode == Constant.unAuthorised) {

            // Logs the user out and finishes this activity with those below it of the same
            // affinity.
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();

        } else if (responseCode == Constant.badRequest) {

            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        } else {

            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        }

        // Reached after every branch, so the progress dialog never stays up after the task.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }
}
