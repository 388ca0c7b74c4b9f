/*
 * Loads the contact types from the server using the bearer token and passes them to ChangeAccount
 * as new, empty entries. onPreExecute shows a blocking progress dialog. doInBackground does the
 * GET and writes the status into the shared Constant.responseCode. onPostExecute branches on that
 * shared code to parse the list, log the user out or show the server-error toast, then closes the
 * dialog.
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
import com.dorbenex.taropoud.models.contactModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class contact extends AsyncTask<String, Void, String> {

    Context context;
    Dialog dialog;
    /**
     * Holds the models built in onPostExecute. This list field has the same name as the class, and
     * it is what gets passed to ChangeAccount.
     */
    ArrayList<contactModel> contact = new ArrayList<>();

    public contact(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The dialog can't be cancelled, and requestFeature has to come before setContentView, so
        // the title bar is removed before the layout is set.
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
            URL url;
            url = new URL(Constant.baseUrl + "contact/");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each get 15 seconds, and a timeout ends in the catch below as a
            // null result.
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("GET");
            // The token is read from Constant when the request is built, so it must be set before
            // execute is called.
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.connect();
            // onPostExecute branches on this shared field, not on the body, and any other task
            // that writes the field can change that branch.
            Constant.responseCode = httpURLConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            if (Constant.responseCode == HttpURLConnection.HTTP_OK) {
                // Only the first line of the body is read, and an empty body gives an empty
                // string.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                StringBuilder content = new StringBuilder();
                String textLine;
                textLine = in.readLine();
                if (null != textLine) {
                    content.append(textLine);
                }
                in.close();
                return content.toString();
            } else if (Constant.responseCode == 404) {
                // For 404 and 401 the body comes from the error stream, because getInputStream
                // throws for error statuses.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                StringBuilder content = new StringBuilder();
                String textLine;
                textLine = in.readLine();
                if (null != textLine) {
                    content.append(textLine);
                }
                in.close();
                return content.toString();
            } else if (Constant.responseCode == 401) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                StringBuilder content = new StringBuilder();
                String textLine;
                textLine = in.readLine();
                if (null != textLine) {
                    content.append(textLine);
                }
                in.close();
                return content.toString();
            } else if (Constant.responseCode == 500) {
                // A 500 returns a fixed JSON message, and any other status returns null.
                return "{\"message\":\"500\"}";
            } else {
                return null;
            }
        } catch (Exception e) {
            // An exception gives a null result. The branch taken then depends on whatever
            // Constant.responseCode holds at that point.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (Constant.responseCode == Constant.success) {
            if (result != null && !result.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    // Each server entry becomes an entry that has not been saved: id -1, the
                    // server "name" as title, an empty value and the server "id" as type. For
                    // example, {"id":3,"name":"a"} becomes id -1, title "a", value "", type 3.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject items = jsonArray.getJSONObject(i);
                        contactModel model = new contactModel();
                        model.setId(-1);
                        model.setTitle(items.getString("name"));
                        model.setValue("");
                        model.setType(items.getInt("id"));
                        contact.add(model);
                    }
                    // This is reached only after the whole array parses. A JSONException from any
                    // entry skips it and shows the server-error toast.
                    ChangeAccount.setContactData(context, contact);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        else if (Constant.responseCode == Constant.unAuthorised) {
            // Shows the token-expired toast and logs out through Main. The Activity cast then
            // finishes this activity and the ones below it with the same affinity.
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity)context).finishAffinity();
        }
        else
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        // Every branch reaches this line, so the dialog closes whatever the outcome.
        dialog.dismiss();
    }
}
