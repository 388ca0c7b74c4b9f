/*
 * Deletes gallery entries by sending the given JSON object as the body of a DELETE to ads/gallery/
 * on a worker thread, with a progress dialog shown meanwhile. doInBackground first clears the
 * shared Constant.responseCode, then stores the status both there and in the task's field.
 * onPostExecute branches on the field. Success, created or no-content stays silent unless the body
 * is unusable, and unauthorised logs the user out and closes the activity stack. Bad request shows
 * the server error toast, and any other code shows nothing. In every case the dialog is closed if
 * still showing.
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

public class ads_gallery_DELETE extends AsyncTask<String, Void, String> {

    Context context;
    Dialog dialog;
    /**
     * Sent unchanged, as its JSON text, as the request body.
     */
    JSONObject jsonObject;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    public ads_gallery_DELETE(JSONObject jsonObject, Context context) {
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
            // The same path that ads_gallery_POST posts to; only the method differs.
            URL url = new URL(Constant.baseUrl + "ads/gallery/");
            SentryLogcatAdapter.e("store_contact_DELETE", url.toString());


            String jsonModel = jsonObject.toString();
            SentryLogcatAdapter.e("store_contact_DELETE", jsonModel);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            // Output must be enabled for the DELETE to carry a body at all.
            urlConnection.setDoOutput(true);

            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonModel.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // This goes into the shared static field and this task's own, which onPostExecute reads.
            Constant.responseCode = responseCode = urlConnection.getResponseCode();

            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));


            // A 204 is read from the success stream like a 200. With no content, readLine returns
            // null at once and the result is an empty string, not null.
            if (Constant.responseCode == 200 || Constant.responseCode == 204) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null)
                    response.append(line);

                bufferedReader.close();

                return response.toString();
            } else if (Constant.responseCode == 401) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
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

        // Null here means an exception was caught. If the status was already stored, onPostExecute
        // still runs that status's branch.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        SentryLogcatAdapter.e("store_contact_PATCH", String.valueOf(s));
        // On success nothing is shown. A toast appears only when the body is missing, or empty and
        // not a 204's.
        if (responseCode == Constant.created || responseCode == Constant.success || responseCode == Constant.noContent) {
            // Example: a 204 with "" shows nothing, a 200 with "" shows the error toast, and a
            // null from an exception shows it for any of the three codes.
            if (s == null || (s.length() == 0 && responseCode != Constant.noContent))
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else if (responseCode == Constant.badRequest) {
            // Only bad request gets a toast among the error codes; 500 and unlisted codes fall
            // past this chain with no message.
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        if (dialog.isShowing())
            dialog.dismiss();
    }
}
