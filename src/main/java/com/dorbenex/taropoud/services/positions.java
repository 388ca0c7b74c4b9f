/*
 * Downloads one level of the place hierarchy, either provinces or the children of parentId, and
 * writes each item into the positions table through DatabaseHelper. It then calls the
 * positionsAction of the screen picked by callerClass so that screen re-reads the table.
 * doInBackground only produces the body text, and onPostExecute on the UI thread uses this task's
 * own responseCode to decide whether to store, log the user out or show a server error. The
 * Context must be an Activity, because the unauthorised branch casts it.
 */
package com.dorbenex.taropoud.services;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Profile;
import com.dorbenex.taropoud.activities.Splash;
import com.dorbenex.taropoud.activities.Sub;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.util.DatabaseHelper;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches provinces, or the cities or neighbours under parentId, stores them in the local database
 * and tells the calling screen (callerClass) to re-read them.
 */
public class positions extends AsyncTask<String, Void, String> {

    Context context;
    boolean hasParent;
    /**
     * parentId is stored as each row's parent even when hasParent is false and no parent was sent;
     * getChild later matches on that stored value.
     */
    int parentId;
    /**
     * type is sent as the query value and is also stored on every inserted row, so the table's
     * UNIQUE (id, type) keys rows by it.
     */
    String type;
    /**
     * Compared with the Constant screen ids to choose whose positionsAction runs; an unknown value
     * still stores the rows but notifies no screen.
     */
    int callerClass;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    public positions(Context context, boolean hasParent, int parentId, String type, int callerClass) {
        this.context = context;
        this.hasParent = hasParent;
        this.parentId = parentId;
        this.type = type;
        this.callerClass = callerClass;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // For type city and parent 5 this requests positions/?type=city&parent=5; without a
            // parent only ?type=city is sent.
            URL url = new URL(Constant.baseUrl + "positions/?type=" + type + (hasParent ? "&parent=" + parentId : ""));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(responseCode));
            // A 200 body comes from the input stream and a 404 or 401 body from the error stream.
            // A 500 becomes a fixed message JSON, and any other code or an exception returns null.
            if (responseCode == 200 || responseCode == 404 || responseCode == 401) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseCode == 200 ? urlConnection.getInputStream() : urlConnection.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // Only the first line of the body is kept, so the list must arrive on a single
                // line.
                if ((line = bufferedReader.readLine()) != null)
                    response.append(line);
                bufferedReader.close();
                return response.toString();
            } else if (responseCode == 500) {
                return "{\"message\":\"500\"}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Rows are stored only for a success code with a non-empty body; a success with an empty
        // body falls through to the server error toast.
        if (responseCode == Constant.success && s != null && s.length() != 0) {
            try {
                JSONArray list = new JSONObject(s).getJSONArray("list");
                DatabaseHelper helper = new DatabaseHelper(context);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // The insert replaces any row with the same id and type, so fetching the same
                    // level again refreshes titles instead of adding duplicates.
                    helper.insertPosition(item.getInt("id"), item.getString("title"), parentId, type);
                }
                helper.close();
                if (callerClass == Constant.splashClass)
                    Splash.positionsAction(context);
                else if (callerClass == Constant.profileClass)
                    Profile.positionsAction(context, type);
                else if (callerClass == Constant.submitClass)
                    Submit.positionsAction(context, type);
                else if (callerClass == Constant.mainClass)
                    Main.positionsAction(context, type);
                else if (callerClass == Constant.subClass)
                    Sub.positionsAction(context, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            // After logout, finishAffinity closes this activity and the ones below it in the task.
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
    }
}
