/*
 * Fetches one page of active ads (status=1, ten per page) matching a search text, an optional
 * category and a raw query suffix. The ads are parsed into adsModel objects and handed, with their
 * totals, to Main or Sub. The category value decides both the URL and the receiver: "-1" means no
 * category parameter and Main, and any other value adds category= and goes to Sub. isAppend and
 * isFirst choose the loading feedback in onPreExecute. isAppend is also passed on unchanged.
 * onPostExecute acts on this task's own responseCode, and only the success branch parses the
 * returned text.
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
import com.dorbenex.taropoud.activities.Sub;
import com.dorbenex.taropoud.models.adsModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ads_search extends AsyncTask<String, Void, String> {
    Context context;
    /**
     * category defaults to "-1", the no-filter value that the short constructor keeps. query is
     * appended to the URL raw, so any parameters in it need their own leading & and their own
     * encoding.
     */
    String category = "-1", search, query;
    int page_num;
    Dialog dialog;
    URL url;
    boolean isAppend, isFirst;
    /**
     * Both totals stay at their initial values unless the reply's top-level fields are parsed.
     * total_row starts at its default 0.
     */
    int total_page_num=0,total_row;
    /**
     * Filled only in the success branch of onPostExecute and passed to Main or Sub.
     */
    ArrayList<adsModel> ads = new ArrayList<>();
    ArrayList<adsModel> special = new ArrayList<>();
    ArrayList<adsModel> banner = new ArrayList<>();
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    /**
     * Leaves category at "-1" and isFirst false, so no dialog is created, the results go to Main,
     * and search and query keep their default null.
     */
    public ads_search(Context context, int page_num, boolean isAppend) {
        this.context = context;
        this.page_num = page_num;
        this.isAppend = isAppend;
    }

    public ads_search(Context context, String category, String search, int page_num, boolean isAppend, boolean isFirst, String query) {
        this.context = context;
        this.category = category;
        this.search = search;
        this.page_num = page_num;
        this.isAppend = isAppend;
        this.isFirst = isFirst;
        this.query = query;
    }

    @Override
    protected void onPreExecute() {
        // isAppend takes precedence: an append shows only a toast, and a call that is neither
        // append nor first shows no loading feedback at all.
        if (isAppend) {
            Toast.makeText(context, context.getString(R.string.loading_text), Toast.LENGTH_SHORT).show();
        } else if (isFirst) {
            dialog = new Dialog(context, R.style.TransparentProgressDialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_progress_layout);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            // the search text is user input, so it is encoded before going into the query string
            String encodedSearch = URLEncoder.encode(String.valueOf(search), "UTF-8");
            // For example, search "red car", page_num 2, category "5" and an empty query give
            // ads/?search=red+car&page_size=10&page_num=2&status=1&category=5.
            if (category.equals("-1")){
                url = new URL(Constant.baseUrl + "ads/?search=" + encodedSearch + "&page_size=10&page_num=" + page_num + "&status=1" + query);
            }else {
                url = new URL(Constant.baseUrl + "ads/?search=" + encodedSearch + "&page_size=10&page_num=" + page_num + "&status=1&category=" + category + query);
            }


            // No Authorization header is set on this request. Caching is off, so each page is
            // fetched from the server.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setUseCaches(false);
            conn.connect();

            Constant.responseCode = responseCode = conn.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // Bodies for 200, 404 and 401 are returned as read and 500 becomes a fixed JSON. Any
            // other status leaves the chain and the method returns null.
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
                // The 500 body itself is not read.
                return "{\"message\":\"500\"}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String data) {
        SentryLogcatAdapter.e("ads: ", url.toString());

        // Only this branch parses data. Every other branch uses responseCode alone. A request that
        // threw before the status was read leaves responseCode at 0.
        if (responseCode == Constant.success) {
            ads.clear();
            banner.clear();
            special.clear();
            if (data != null && !data.isEmpty()) {
                try {
                    JSONObject obj = new JSONObject(data);

                    // The reply must have a top-level "list" array. total_row and total_page_num
                    // are read after the loop, so an error in any ad leaves both at their initial
                    // values.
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
                        // Each ad's category must contain a parent object with a title. Without it
                        // JSONException is thrown, ending the loop with only the ads already
                        // added.
                        model.setCategory_parent(object.getJSONObject("category").getJSONObject("parent").getString("title"));
                        model.setProvince(object.getJSONObject("province").getString("title"));
                        // The city and neighbour objects must exist, but a missing title inside
                        // either becomes "" instead of an error.
                        if (object.getJSONObject("city").has("title")){
                            model.setCity(object.getJSONObject("city").getString("title"));
                        }else {
                            model.setCity("");
                        }
                        if (object.getJSONObject("neighbour").has("title")){
                            model.setNeighbour(object.getJSONObject("neighbour").getString("title"));
                        }else {
                            model.setNeighbour("");
                        }
                        // The first gallery entry's file becomes the thumbnail, and the whole
                        // gallery array is also stored as its JSON text.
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
                        ads.add(model);
                    }

                    total_row = obj.getInt("total_row");
                    total_page_num = obj.getInt("total_page_num");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a JSONException, so the receiver gets the ads added before the
                // error and whatever totals were read.
                if (category.equals("-1")) {
                    Main.setAdsData(context, ads,total_row,total_page_num, isAppend);
                } else {
                    Sub.setAdsData(context, ads,total_row,total_page_num, isAppend);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else if (responseCode == Constant.noContent) {
            // No ads were added in this branch, so the empty list is sent with totals 0.
            if (category.equals("-1")) {
                Main.setAdsData(context, ads,0,0, isAppend);
            } else {
                Sub.setAdsData(context, ads,0,0, isAppend);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        // Dismisses the dialog that onPreExecute opened for the first load.
        if (isFirst) {
            dialog.dismiss();
        }

    }
}
