/*
 * Posts the JSON object given to the constructor to the login endpoint and returns the server's
 * reply as the task result. onPreExecute first calls Constant.emptyServerResult and then shows a
 * blocking progress dialog. doInBackground sends the body and records the status both in
 * Constant.responseCode and in this task's responseCode field. onPostExecute only dismisses the
 * dialog, so any handling of the result is left to whoever holds the task.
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

public class login extends AsyncTask<String, Void, String> {

    Context context;
    /**
     * The request body, serialized with toString just before the connection opens.
     */
    JSONObject jsonObject;
    Dialog dialog;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    public int responseCode;

    public login(JSONObject jsonObject, Context context) {
        this.jsonObject = jsonObject;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // This runs on the UI thread before any request work, so whatever emptyServerResult resets
        // happens before this task writes the new status.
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
            URL url = new URL(Constant.baseUrl + "login/");
            String postData = jsonObject.toString();
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each get 15 seconds, and a timeout ends in the catch below as a
            // null result.
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setDoInput(true);
            // setDoOutput is needed to send a body. The try-with-resources closes the stream, so
            // the whole body is written before getResponseCode waits for the reply.
            httpURLConnection.setDoOutput(true);
            try (OutputStream os = httpURLConnection.getOutputStream()) {
                byte[] input = postData.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // The chained assignment stores one status in two places. The shared field can be
            // overwritten by other tasks, and the instance field cannot.
            Constant.responseCode = responseCode = httpURLConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // A 200 reads the input stream, while 401, 400 and 500 read the error stream so that
            // the server's error text reaches the caller. Any other status returns a built error
            // JSON with the code, so 403 gives {"error":{"code": 403,...}}. Only the first line of
            // any body is kept.
            if (Constant.responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                if (null != line) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            }
            else if (Constant.responseCode == 401) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                if (null != line) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            }
            else if (Constant.responseCode == 400) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                if (null != line) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            }
            else if (Constant.responseCode == 500) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                if (null != line) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            }
            else
                return "{\"error\":{\"code\": " + Constant.responseCode + ",\"message\":\"unhandled error from server\",\"detail\":\"unhandled error from server\"}}";
        } catch (Exception e) {
            // An exception returns null. If it happens before the status is read, the responseCode
            // field keeps its default of 0.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The result is not parsed here, and this only closes the dialog opened in onPreExecute.
        dialog.dismiss();
    }
}
