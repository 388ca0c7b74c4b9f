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

import org.json.JSONException;

/**
 * POSTs a JSON body to a path under Constant.baseUrl, with the user's token when asked, behind the
 * progress dialog, and returns the response's first line (from the error stream for 4xx and 5xx).
 * Callers that wait with get() read the task's responseCode themselves, so onPostExecute only
 * closes the dialog; the others answer through answer(), which hands a saved result to onSaved.
 */
public class json_POST extends AsyncTask<String, Void, String> {

    @SuppressLint("StaticFieldLeak")
    Context context;
    Dialog dialog;
    String path;
    String body;
    boolean withToken;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    public int responseCode;

    json_POST(String path, String body, boolean withToken, Context context) {
        this.path = path;
        this.body = body;
        this.withToken = withToken;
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
            URL url = new URL(Constant.baseUrl + path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            if (withToken)
                urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = body.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            Constant.responseCode = responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            int code = Constant.responseCode;
            if (code == 200 || code == 201 || code == 400 || code == 401 || code == 404 || code == 500) {
                BufferedReader in = new BufferedReader(new InputStreamReader(code < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                if (null != line) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            }
            return "{\"error\":{\"code\": " + code + ",\"message\":\"unhandled error from server\",\"detail\":\"unhandled error from server\"}}";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        dialog.dismiss();
    }

    /**
     * 200 or 201 with a body hands it to onSaved, 401 logs the user out, anything else shows
     * server_error; the dialog closes in every case.
     */
    void answer(String result) {
        if ((responseCode == Constant.created) || (responseCode == Constant.success)) {
            if (result != null && result.length() != 0) {
                try {
                    onSaved(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }

    void onSaved(String result) throws JSONException {
    }
}
