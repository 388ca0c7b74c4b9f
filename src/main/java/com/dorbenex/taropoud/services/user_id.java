/*
 * Fetches the signed-in user's record with a bearer-token GET on user/<Constant.userId>/ while a
 * progress dialog covers the screen. The response code is written to the shared
 * Constant.responseCode in the background and read back in onPostExecute. On success the
 * store_contacts value, if present, goes to ChangeAccount. Only when fromProfile is set are the
 * profile fields copied into a userModel for Profile. The dialog is shown in onPreExecute and
 * dismissed at the end of onPostExecute on every branch.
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
import com.dorbenex.taropoud.activities.ChangeAccount;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Profile;
import com.dorbenex.taropoud.models.userModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the current user's record. The store contacts are saved through ChangeAccount, and when
 * fromProfile is set the profile is passed to Profile as a userModel.
 */
public class user_id extends AsyncTask<String, Void, String> {

    Context context;
    Dialog dialog;
    /**
     * Decides whether the full profile is parsed and sent to Profile; store contacts are handled
     * either way.
     */
    boolean fromProfile;

    public user_id(Context context, boolean fromProfile) {
        this.context = context;
        this.fromProfile = fromProfile;
    }

    @Override
    protected void onPreExecute() {
        // requestFeature has to come before setContentView, since Android rejects window feature
        // requests once content has been set.
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        // Neither back nor an outside touch closes the dialog, so it stays until onPostExecute
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Constant.userId and Constant.access_token must be set before execute, because both
            // are read here on the worker thread.
            URL url = new URL(Constant.baseUrl + "user/" + Constant.userId + "/");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            Constant.responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // A 200 reads the normal stream, and a 404 or 401 reads the error stream. A 500 yields
            // a fixed message JSON, and any other code or an exception gives null.
            if (Constant.responseCode == 200 || Constant.responseCode == 404 || Constant.responseCode == 401) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Constant.responseCode == 200 ? urlConnection.getInputStream() : urlConnection.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // Only the first line of the body is kept.
                if ((line = bufferedReader.readLine()) != null)
                    response.append(line);
                bufferedReader.close();
                return response.toString();
            } else if (Constant.responseCode == 500) {
                return "{\"message\":\"500\"}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // A success with a null or empty body shows the server error toast and updates nothing.
        if (Constant.responseCode == Constant.success) {
            if (s != null && s.length() != 0) {
                try {
                    JSONObject response = new JSONObject(s);
                    // store_contacts is optional and is passed on as its raw string whether or not
                    // fromProfile is set.
                    if (response.has("store_contacts"))
                        ChangeAccount.setStoreContact(response.getString("store_contacts"));
                    if (fromProfile) {
                        // Each field is read with getString, getInt or getBoolean, which throw
                        // when a key is missing. The catch then skips Profile.setProfileData
                        // without a toast, although the store contacts were already handed over.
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
                        Profile.setProfileData(context, user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        } else if (Constant.responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            // The context is cast to Activity so the task's activities can be closed after logout.
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch, including after logout and finishAffinity.
        dialog.dismiss();
    }
}
