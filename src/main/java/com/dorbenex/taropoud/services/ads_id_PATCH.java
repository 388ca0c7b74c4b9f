/*
 * Sends a partial update for one ad to the server on a background thread and reports the outcome
 * on the UI thread. onPreExecute resets Constant's server result and shows a progress dialog the
 * user cannot dismiss. doInBackground serialises the JSON, writes it as the PATCH body and reads
 * the first line of the reply. onPostExecute branches on the status stored in this task's
 * responseCode. On success it calls Submit.setPatchedData; on the unauthorised code it logs the
 * user out and closes the activity stack. The dialog is closed last.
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Sends a PATCH with a JSON body to ads/<id>/ while a modal progress dialog is shown. The HTTP
 * status is passed to onPostExecute through this task's own responseCode field.
 */
public class ads_id_PATCH extends AsyncTask<String, Void, String> {
    /**
     * Used for the dialog, the toasts, the calls to Submit and Main, and the finishAffinity cast,
     * so it must be an Activity for the unauthorised branch to work.
     */
    Context context;
    JSONObject jsonObject;
    Dialog dialog;
    String id;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    /**
     * id is placed into the path unchanged, so an id of "42" requests baseUrl + "ads/42/".
     * jsonObject is turned into text only when doInBackground runs, not here.
     */
    public ads_id_PATCH(String id, JSONObject jsonObject, Context context) {
        this.context = context;
        this.id = id;
        this.jsonObject = jsonObject;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts, so Constant's server result is reset
        // before this request's status is written into Constant.responseCode.
        Constant.emptyServerResult();
        // With cancel and outside-touch both off, the dialog stays on screen until onPostExecute
        // dismisses it.
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to be called before setContentView. requireNonNull makes a missing
        // window fail here rather than at that call.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Logged through the Sentry logcat adapter at error level, together with the body
            // below.
            URL url = new URL(Constant.baseUrl + "ads/" + id + "/");
            SentryLogcatAdapter.e("ads_id_PATCH", url.toString());

            final String jsonInputString = jsonObject.toString();
            SentryLogcatAdapter.e("ads_id_PATCH", jsonInputString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15000 ms. A stalled connect or read throws, is caught below, and
            // makes the method return null.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("PATCH");
            // The token is read from Constant when the request is built, not when the task is
            // created.
            conn.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setDoInput(true);
            // setDoOutput must be on before getOutputStream can carry the body.
            conn.setDoOutput(true);

            // The body is sent as UTF-8 bytes. Try-with-resources closes the stream before
            // getResponseCode, which completes the request and waits for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // onPostExecute reads this task's own copy, which no other task changes meanwhile.
            Constant.responseCode = responseCode = conn.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // Only the 200 body is read from getInputStream. The 401, 400 and 500 bodies come from
            // getErrorStream, because HttpURLConnection throws on getInputStream for error
            // statuses.
            if (Constant.responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                // Only the first line of the body is kept. An empty body gives "".
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else if (Constant.responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            } else if (Constant.responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            } else if (Constant.responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            }

            // Any other status gets a built error JSON carrying the code. For example, 404 gives
            // {"error":{"code": 404,"message":"unhandled error from server",...}}.
            return "{\"error\":{\"code\": " + Constant.responseCode + ",\"message\":\"unhandled error from server\",\"detail\":\"unhandled error from server\"}}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception. If it was thrown before getResponseCode, responseCode
        // is still its default 0, so onPostExecute shows the server error toast unless one of the
        // Constant codes is 0.
        return null;
    }

    @Override
    protected void onPostExecute(String data) {
        SentryLogcatAdapter.e("store_contact_PATCH", String.valueOf(data));
        // Success needs both a matching status and a non-empty body. A matching status with a null
        // or empty body still shows the server error toast. Only context is passed to
        // Submit.setPatchedData, not the body.
        if (responseCode == Constant.created || responseCode == Constant.success) {
            if (data != null && data.length() != 0) {
                Submit.setPatchedData(context);
            } else {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch, including the one that calls finishAffinity.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }
}
