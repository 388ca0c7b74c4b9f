/*
 * Archives one ad by sending an empty JSON object as a PATCH to ads/<id>/archived/ on a worker
 * thread, behind a progress dialog that cannot be cancelled. The status is stored both in
 * Constant.responseCode and in this task's field, and onPostExecute reads only the field. A
 * created or success code with a non-empty body shows a success toast and calls
 * adsAdapter.refreshData with the adapter and row index given to the constructor. An unauthorised
 * code logs the user out and closes the activity stack, and anything else shows the server error
 * toast. The dialog is dismissed only if it is still showing.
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
import com.dorbenex.taropoud.adapters.adsAdapter;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class ads_archived_PATCH extends AsyncTask<String, Void, String> {

    Context context;
    /**
     * Ad id as text, placed directly in the URL path.
     */
    String id;
    Dialog dialog;
    /**
     * Row position in adapter, passed to refreshData only after a successful archive.
     */
    int i;
    adsAdapter adapter;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    public ads_archived_PATCH(adsAdapter adapter, int i, String id, Context context) {
        this.context = context;
        this.id = id;
        this.i = i;
        this.adapter = adapter;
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
            // Example: id "17" gives Constant.baseUrl followed by ads/17/archived/.
            URL url = new URL(Constant.baseUrl + "ads/" + id + "/archived/");
            SentryLogcatAdapter.e("store_contact_PATCH", url.toString());

            // The body is an empty object; the id in the path alone names the ad.
            String jsonModel = "{}";
            SentryLogcatAdapter.e("store_contact_PATCH", jsonModel);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("PATCH");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonModel.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // Stored in the shared static field and in this task's own one, read in onPostExecute.
            Constant.responseCode = responseCode = urlConnection.getResponseCode();

            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // Only 200 reads the full body. 401, 400 and 500 read one line of the error stream,
            // and any other code returns a built JSON error that embeds the code.
            if (Constant.responseCode == 200) {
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

        // Null means an exception was caught. onPostExecute still branches on responseCode, so a
        // failure after the status was stored runs that status's branch, and a success status with
        // null shows the server error toast.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        SentryLogcatAdapter.e("store_contact_PATCH", String.valueOf(s));
        // Any non-empty body counts as success; its content is not parsed.
        if (responseCode == Constant.created || responseCode == Constant.success) {
            if (s != null && s.length() != 0) {
                Toast.makeText(context, context.getString(R.string.archived_success), Toast.LENGTH_SHORT).show();
                // refreshData is called statically with the adapter, the stored row index and the
                // fixed value 5.
                adsAdapter.refreshData(adapter, i, 5);
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            // Logs out, then finishAffinity closes the activity stack below this one; context must
            // be an Activity for the cast.
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        // The isShowing check skips dismissing a dialog that is already closed.
        if (dialog.isShowing())
            dialog.dismiss();
    }
}
