/*
 * Fetches one page of published ads on a background thread and parses the list into adsModel
 * objects. The constructors set the page, an optional category filter and the append flag.
 * doInBackground builds the URL, performs a GET and returns the body text or null. onPostExecute
 * branches on the status: it fills ads and the page totals, or signs the user out on an
 * unauthorised answer, then closes the dialog if one was opened.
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
import com.dorbenex.taropoud.models.adsModel;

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

/**
 * Loads one page of ads. When appending it shows a toast, otherwise a blocking progress dialog.
 * The status code is passed to onPostExecute through this task's own responseCode.
 */
public class ads extends AsyncTask<String, Void, String> {
    int page_num, total_row;
    /**
     * "-1" means no category filter; only the four-argument constructor replaces it.
     */
    String category = "-1";
    Context context;
    URL url;
    ArrayList<adsModel> ads = new ArrayList<>();
    ArrayList<adsModel> special = new ArrayList<>();
    ArrayList<adsModel> banner = new ArrayList<>();
    /**
     * Set from the server's total_page_num only when the whole list parses; otherwise it stays 0.
     */
    int total_page_num = 0;
    Dialog dialog;
    boolean isAppend;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    public ads(Context context, int page_num, boolean isAppend) {
        this.context = context;
        this.page_num = page_num;
        this.isAppend = isAppend;
    }

    public ads(Context context, String category, int page_num, boolean isAppend) {
        this.context = context;
        this.category = category;
        this.page_num = page_num;
        this.isAppend = isAppend;
    }

    @Override
    protected void onPreExecute() {
        if (isAppend) {
            Toast.makeText(context, context.getString(R.string.loading_text), Toast.LENGTH_SHORT).show();
        } else {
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
            // For example, page_num 3 and category "12" give
            // ads/?status=1&page_size=10&page_num=3&category=12&banner_count=4&special_count=4
            // after baseUrl; with "-1" the category pair is left out.
            if (category.equals("-1"))
                url = new URL(Constant.baseUrl + "ads/?status=1&page_size=10&page_num=" + page_num+"&banner_count=4&special_count=4");
            else
                url = new URL(Constant.baseUrl + "ads/?status=1&page_size=10&page_num=" + page_num + "&category=" + category+"&banner_count=4&special_count=4");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15 * 1000); // milliseconds
            urlConnection.setConnectTimeout(15 * 1000); // milliseconds
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            // The status is read before any stream, so the branches below can choose between the
            // success stream and the error stream.
            Constant.responseCode = responseCode = urlConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            if (Constant.responseCode == 200) {
                // readLine returns the body up to its first line break; an empty body yields null,
                // which leaves the builder empty, and the method returns "".
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return (sb.toString());
            } else if (Constant.responseCode == 404) {
                // For 404 and 401 the body comes from getErrorStream, because getInputStream
                // throws for error statuses.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return (sb.toString());
            } else if (Constant.responseCode == 401) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String output = br.readLine();
                if (output != null) {
                    sb.append(output);
                }
                br.close();
                return (sb.toString());
            } else if (Constant.responseCode == 500) {
                // A 500 answer is replaced by a fixed JSON message instead of the server's body.
                return "{\"message\":\"500\"}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for statuses other than 200, 404, 401 and 500, and after any exception;
        // responseCode stays 0 if the exception came before the status was read.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        SentryLogcatAdapter.e("ads: ",url.toString());
        // Emptied before parsing, so they hold only this response's items.
        ads.clear();
        banner.clear();
        special.clear();

        if (responseCode == Constant.success) {
            if (s != null && !s.isEmpty()) {
                JSONObject jsonObject;
                try {
                    // Each item needs a category with a parent, plus province, city, neighbour,
                    // gallery, mobile, type, phone and accepted. A missing field throws
                    // JSONException, which ends the loop, keeps the items already added and skips
                    // both totals.
                    jsonObject = new JSONObject(s);
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        adsModel model = new adsModel();
                        model.setId(object.getInt("id"));
                        model.setTitle(object.getString("title"));
                        model.setDescription(object.getString("description"));
                        model.setCategory(object.getJSONObject("category").getString("title"));
                        model.setCategory_id(object.getJSONObject("category").getInt("id"));
                        model.setCategory_parent(object.getJSONObject("category").getJSONObject("parent").getString("title"));
                        model.setProvince(object.getJSONObject("province").getString("title"));
                        // City and neighbour may arrive without a title; each then becomes an
                        // empty string.
                        if (object.getJSONObject("city").has("title"))
                            model.setCity(object.getJSONObject("city").getString("title"));
                         else
                            model.setCity("");

                        if (object.getJSONObject("neighbour").has("title"))
                            model.setNeighbour(object.getJSONObject("neighbour").getString("title"));
                        else
                            model.setNeighbour("");

                        // The first gallery entry's file becomes the thumbnail, and the whole
                        // gallery array is kept as its JSON text.
                        if (object.getJSONArray("gallery").length() != 0)
                            model.setImage(object.getJSONArray("gallery").getJSONObject(0).getString("file"));
                        else
                            model.setImage("");

                        model.setGallery(object.getString("gallery"));

                        model.setMobile(object.getString("mobile"));
                        model.setType(object.getString("type"));
                        model.setPhone(object.getString("phone"));

                        model.setCreated(object.getString("accepted"));
                        ads.add(model);
                    }
                    total_row = jsonObject.getInt("total_row");
                    total_page_num = jsonObject.getInt("total_page_num");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (category.equals("-1")) {

                }
            } else {
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        } else if (responseCode == Constant.unAuthorised) {
            // An expired token signs the user out and closes the task's activities; context must
            // be an Activity for the cast below.
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else if (responseCode == Constant.noContent) {
            if (category.equals("-1")) {

            } else {

            }
        } else {
            // Any status not matched above ends here with a server error toast.
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }

        // Only the non-append path created a dialog, so only that path dismisses one.
        if (!isAppend)
            dialog.dismiss();
    }
}
