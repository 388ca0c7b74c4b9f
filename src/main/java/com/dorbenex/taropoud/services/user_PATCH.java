/*
 * Updates the signed-in user's profile with an HTTP PATCH to the user path of Constant.userId, and
 * on success parses the returned user into a userModel that is passed to Profile.setProfileData. A
 * non-cancelable progress dialog is shown in onPreExecute and dismissed at the end of
 * onPostExecute. The status travels through the shared static Constant.responseCode:
 * doInBackground writes it on the worker thread and onPostExecute reads it on the UI thread, so
 * any other write to that field between the two steps changes which branch runs.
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
import com.dorbenex.taropoud.activities.Profile;
import com.dorbenex.taropoud.models.userModel;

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

public class user_PATCH extends AsyncTask<String, Void, String> {

    /**
     * Created in onPreExecute and dismissed as the last step of onPostExecute.
     */
    Dialog dialog;
    /**
     * The fields to change; its toString text is the request body.
     */
    JSONObject jsonObject;
    @SuppressLint("StaticFieldLeak")
    Context context;

    /**
     * The context comes first here, unlike the store contact tasks, and must be an Activity for
     * the unauthorised branch and for the profile update.
     */
    public user_PATCH(Context context, JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        Constant.emptyServerResult();
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature must be requested before setContentView adds content.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {

            // Constant.userId has to be set before the task runs; with a userId of 12 the URL ends
            // in user/12/.
            URL url = new URL(Constant.baseUrl + "user/" + Constant.userId + "/");
            String jsonInputString = jsonObject.toString();

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15 * 1000 = 15000 ms; either one throws into the catch below.
            urlConnection.setReadTimeout(15 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setRequestMethod("PATCH");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Try-with-resources closes the body stream before the status is requested.
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // The status is written to the shared static field, which both the branches below and
            // onPostExecute read.
            Constant.responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));

            // For 200 the result is the first line of the body, or an empty string if the body is
            // empty.
            if (Constant.responseCode == 200) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else if (Constant.responseCode == 400) {

                // There is no 401 case, so a 401 falls through to the built error text below;
                // onPostExecute still decides by the stored status, not by that text.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else if (Constant.responseCode == 500) {

                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                if ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();

            } else {

                // For example a 404 returns {"error":{"code": 404,"message":"unhandled error from
                // server",...}}.
                return "{" +
                        "\"error\":" +
                        "{" +
                        "\"code\": " + Constant.responseCode + "," +
                        "\"message\":\"unhandled error from server\"," +
                        "\"detail\":\"unhandled error from server\"" +
                        "}" +
                        "}";
            }
        } catch (Exception e) {
            // Any failure returns null; the status field keeps whatever value it held before.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

        // Only this branch parses s; every other branch ignores its text and shows a toast.
        if (Constant.responseCode == Constant.success) {

            // A null or empty body counts as a server error even with the success status.
            if (s != null && s.length() != 0) {
                try {
                    JSONObject response = new JSONObject(s);

                    // The model is filled completely before Profile.setProfileData. A missing or
                    // mistyped field throws before the profile is touched.
                    userModel user = new userModel();

                    user.setId(response.getInt("id"));
                    user.setAvatar(response.getString("avatar"));
                    user.setFirst_name(response.getString("first_name"));
                    user.setLast_name(response.getString("last_name"));
                    user.setName(response.getString("name"));
                    user.setCellphone(response.getString("cellphone"));
                    user.setNational_code(response.getString("national_code"));
                    user.setEmail(response.getString("email"));
                    user.setGender(response.getString("gender"));
                    user.setIs_active(response.getBoolean("is_active"));

                    user.setAddress(response.getString("address"));
                    user.setJob(response.getString("job"));
                    response.getBoolean("is_store");

                    // The success toast follows this call, so it appears only if setProfileData
                    // returns normally.
                    Profile.setProfileData(context, user);
                    Toast.makeText(context, context.getString(R.string.profile_update_success), Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    // A JSON failure shows a server error; because it is caught, the dialog is
                    // still dismissed below.
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        } else if (Constant.responseCode == Constant.unAuthorised) {

            // Logs the user out, then finishes this activity with those below it of the same
            // affinity.
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();

        } else if (Constant.responseCode == Constant.badRequest) {

            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        } else {

            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

        }

        // Reached on every branch, including after the catch, because all exceptions above are
        // handled.
        dialog.dismiss();
    }
}
