/*
 * Loads one page of a given user's active ads, sending the stored bearer token, while a progress
 * dialog is shown. The parsed adsModel list and the page count go to MyItem.setUserAdsData. The
 * page number is read from MyItem's static page_num when doInBackground runs, so it has to be set
 * there before this task executes. isAppend is passed through unchanged. Each ad also carries its
 * state title and id. The dialog is created in onPreExecute and is dismissed at the end of
 * onPostExecute, whichever branch is taken.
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
import com.dorbenex.taropoud.activities.MyItem;
import com.dorbenex.taropoud.models.adsModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ads_user extends AsyncTask<String, Void, String> {
    Context context;
    Dialog dialog;
    boolean isAppend;
    String userId;
    ArrayList<adsModel> ads = new ArrayList<>();
    /**
     * total_page_num stays 0 unless the reply's total_page_num is parsed.
     */
    int page_num,total_page_num;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    /**
     * userId goes into the URL without encoding, so for example "17" becomes &user=17 and any
     * other characters in it are sent as given.
     */
    public ads_user(Context context, String userId, boolean isAppend) {
        this.context = context;
        this.userId = userId;
        this.isAppend = isAppend;
    }

    @Override
    protected void onPreExecute() {
        // The dialog cannot be cancelled by the user. It is dismissed unconditionally at the end
        // of onPostExecute.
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
            // With MyItem.page_num at 3 and userId "17", this requests
            // ads/user/?status=1&page_size=10&page_num=3&user=17.
            URL url = new URL(Constant.baseUrl + "ads/user/?status=1&page_size=10&page_num=" + MyItem.page_num + "&user=" + userId);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            // The token is read from Constant when the request is built.
            conn.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setUseCaches(false);
            conn.connect();

            // onPostExecute decides what to do from this task's own field, not from the
            // returned string.
            Constant.responseCode = responseCode = conn.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // Bodies for 200, 404, 401 and 500 are all returned as read. Any other status leaves
            // the chain and the method returns null.
            if (Constant.responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                // Only the first line of the body is kept.
                String output = br.readLine();

                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return sb.toString();
            } else if (Constant.responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String data) {
        // Cleared before any branch, so the noContent branch always passes an empty list.
        ads.clear();
        if (responseCode == Constant.success) {
            // A success status with a null or empty body shows the server error toast, and MyItem
            // is not called.
            if (data != null && data.length() != 0) {
                try {
                    JSONObject obj = new JSONObject(data);

                    // The reply must have a top-level "list" array and a total_page_num. An error
                    // in any ad skips reading total_page_num, so it stays 0.
                    JSONArray array = obj.getJSONArray("list");

                    adsModel model;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        model = new adsModel();
                        model.setId(object.getInt("id"));
                        model.setTitle(object.getString("title"));
                        model.setDescription(object.getString("description"));
                        model.setCategory(object.getJSONObject("category").getString("title"));
                        model.setCategory_id(object.getJSONObject("category").getInt("id"));
                        model.setCategory_parent(object.getJSONObject("category").getJSONObject("parent").getString("title"));
                        model.setProvince(object.getJSONObject("province").getString("title"));
                        // city.title is read with no has check, so an ad whose city lacks a title
                        // throws and ends the loop at that ad.
                        model.setCity(object.getJSONObject("city").getString("title"));
                        if (object.getJSONArray("gallery").length() != 0) {
                            model.setImage(object.getJSONArray("gallery").getJSONObject(0).getString("file"));
                        } else {
                            model.setImage("");
                        }
                        model.setGallery(object.getString("gallery"));
                        model.setMobile(object.getString("mobile"));
                        model.setType(object.getString("type"));
                        model.setPhone(object.getString("phone"));
                        model.setCreated(object.getString("accepted"));
                        // Each ad needs a state object with both a title and an int id.
                        model.setState(object.getJSONObject("state").getString("title"));
                        model.setState_id(object.getJSONObject("state").getInt("id"));
                        ads.add(model);
                    }

                    total_page_num=obj.getInt("total_page_num");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even after a JSONException, with the ads parsed up to that point.
                MyItem.setUserAdsData(context, ads,total_page_num, isAppend);
            } else {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            // The context must be an Activity, since it is cast below for finishAffinity.
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else if (responseCode == Constant.noContent) {
            // Sends the empty list with page count 0.
            MyItem.setUserAdsData(context, ads,0, isAppend);
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }
}
