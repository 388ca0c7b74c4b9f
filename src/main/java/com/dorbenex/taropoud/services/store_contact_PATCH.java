/*
 * Sends a partial update of one store contact with an HTTP PATCH whose URL carries the contact id
 * and whose body is the given JSON, while a non-cancelable progress dialog covers the screen.
 * AsyncTask runs the steps in order: onPreExecute shows the dialog on the UI thread,
 * doInBackground sends the request on a worker thread and returns the response text, and
 * onPostExecute, back on the UI thread, branches on the status kept in the responseCode field and
 * dismisses the dialog.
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

public class store_contact_PATCH extends AsyncTask<String, Void, String> {

    /**
     * Created in onPreExecute and dismissed at the end of onPostExecute.
     */
    Dialog dialog;
    JSONObject jsonObject;
    @SuppressLint("StaticFieldLeak")
    Context context;
    /**
     * Inserted into the path exactly as given: an id of "7" gives store/contact/7/ after the base
     * URL.
     */
    String id;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    /**
     * The context must be an Activity, since the unauthorised branch of onPostExecute casts it.
     */
    public store_contact_PATCH(JSONObject jsonObject, String id, Context context) {
        this.jsonObject = jsonObject;
        this.context = context;
        this.id = id;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the worker starts; the dialog stays up until onPostExecute.
        Constant.emptyServerResult();
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature must be requested before setContentView, or the window rejects it.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {

            URL url = new URL(Constant.baseUrl + "store/contact/" + this.id + "/");
            SentryLogcatAdapter.e("store_contact_PATCH", url.toString());
            String jsonInputString = jsonObject.toString();
            SentryLogcatAdapter.e("store_contact_PATCH", jsonInputString);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Each timeout is 15 * 1000 = 15000 ms; hitting either throws and leads to the catch,
            // which returns null.
            urlConnection.setReadTimeout(15 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setRequestMethod("PATCH");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            // Output has to be enabled before getOutputStream can be called for the body.
            urlConnection.setDoOutput(true);

            // The stream is closed by try-with-resources before the status is requested.
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // getResponseCode sends the request and waits for the status. onPostExecute later
            // reads the status from this task's own field.
            responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(responseCode));

            // Only 200 reads the normal input stream; the result is the first line of the body, or
            // an empty string when there is none.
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

                // Statuses of 400 and above must be read from getErrorStream, because
                // getInputStream throws for them.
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

                // Other statuses return a built error object; a 403 gives {"error":{"code":
                // 403,"message":"unhandled error from server",...}}.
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
            // A failure before the status is read leaves responseCode at its default of 0 and
            // returns null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        SentryLogcatAdapter.e("store_contact_PATCH", String.valueOf(s));

        // With a success status, only a null or empty body is reported; any other text needs no
        // handling here.
        if ((responseCode == Constant.created) || (responseCode == Constant.success)) {

            if (s == null || s.length() == 0) {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        } else if (responseCode == Constant.unAuthorised) {

            // A rejected token logs the user out, then finishes this activity and those below it
            // with the same affinity.
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();

        } else if (responseCode == Constant.badRequest) {

            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        } else {

            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        }
        // Reached on every branch, so the dialog is always closed when the task ends.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
