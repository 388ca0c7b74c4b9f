/*
 * Fetches the active banners (status=1) for one category and hands the parsed bannerModel list to
 * Main when the category is "1", or to Sub otherwise. There is no progress UI: onPreExecute is
 * empty and nothing is dismissed. doInBackground stores the HTTP status only in this task's
 * responseCode and never writes Constant.responseCode. onPostExecute decides from that field alone
 * and parses data only in the Constant.success branch. Both the success and noContent branches use
 * the same "1" test to pick the receiver.
 */
package com.dorbenex.taropoud.services;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Sub;
import com.dorbenex.taropoud.models.bannerModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class banner extends AsyncTask<String, Void, String> {
    Context context;
    /**
     * The constructor always overwrites this default. The value passed in must not be null,
     * because onPostExecute calls category.equals.
     */
    String category="1";
    /**
     * Cleared at the start of onPostExecute and filled only when the status is Constant.success.
     */
    ArrayList<bannerModel>banner=new ArrayList<>();
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    public banner(Context context,String category) {
        this.context = context;
        this.category=category;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected String doInBackground(String... strings) {
        try {
            // Category "4", for example, requests banner/?status=1&category=4. No Authorization
            // header is sent.
            URL url = new URL(Constant.baseUrl + "banner/?status=1&category="+category);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setUseCaches(false);
            conn.connect();

            // Only this task's field is set here. Constant.responseCode is left as it was.
            responseCode = conn.getResponseCode();
          SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(responseCode));
            // Bodies for 200, 404 and 401 are returned as read and 500 becomes a fixed JSON. Any
            // other status falls through to return null.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                // Only the first line of the body is kept.
                String output = br.readLine();

                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();

                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            } else if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();

                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            } else if (responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                return "{\"message\":\"500\"}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String data) {
        // Cleared before any branch, so the noContent branch hands over an empty list.
        banner.clear();
        if (responseCode == Constant.success) {
            if (data != null && !data.isEmpty()) {
                try {
                    JSONObject obj = new JSONObject(data);

                    // Each entry needs ads, description, mobile_img, title and url as strings. A
                    // missing one throws and stops the loop, and the banners added so far are
                    // still handed over below.
                    JSONArray array = obj.getJSONArray("list");
                    bannerModel model;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        model = new bannerModel();
                        model.setAds(object.getString("ads"));
                        model.setDescription(object.getString("description"));
                        model.setMobile_img(object.getString("mobile_img"));
                        model.setTitle(object.getString("title"));
                        model.setUrl(object.getString("url"));
                        banner.add(model);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a JSONException, with the partial list.
                if (category.equals("1")){
                    Main.setBannerData(context,banner);
                }else {
                    Sub.setBannerData(context,banner);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            // The context must be an Activity, since it is cast for finishAffinity.
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else if (responseCode == Constant.noContent) {
            if (category.equals("1")){
                Main.setBannerData(context,banner);
            }else {
                Sub.setBannerData(context,banner);
            }
        } else {
            // Covers any status other than the three above, including 0 when the request threw
            // before the status was read.
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }

    }
}
