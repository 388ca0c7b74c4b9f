/*
 * Fetches a single ad with a GET to ads/<id>/ and turns the JSON reply into an adsModel on the UI
 * thread. No Authorization header is sent, and onPreExecute does not call
 * Constant.emptyServerResult as the other tasks do. On the success code the model is filled field
 * by field from the nested category, province, city, neighbour, gallery and user objects. It is
 * then handed to Submit.setAdsData when fromSubmit is true, else to Ads.setAdsData. A missing key
 * throws a JSONException that shows the server error toast, and no data is passed on.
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
import com.dorbenex.taropoud.activities.Ads;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.models.adsModel;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ads_id extends AsyncTask<String, Void, String> {

    Context context;
    String adsId;
    Dialog dialog;
    /**
     * Chooses the receiver of the parsed ad: Submit when true, Ads when false.
     */
    boolean fromSubmit;
    // This task's own answer: Constant.responseCode is shared with the other tasks.
    int responseCode;

    public ads_id(Context context, String adsId, boolean fromSubmit) {
        this.context = context;
        this.adsId = adsId;
        this.fromSubmit = fromSubmit;
    }

    @Override
    protected void onPreExecute() {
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
            URL url = new URL(Constant.baseUrl + "ads/" + adsId + "/");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            // Caching is turned off so each call fetches the ad from the server.
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            // The task's own copy is what onPostExecute tests; the static field is shared with the
            // other tasks.
            Constant.responseCode = responseCode = urlConnection.getResponseCode();

            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));

            // 200 reads the whole body, while 404 and 401 read one line of the error stream. 500
            // returns a fixed JSON text, and any other code falls through to the null return
            // below, just like a caught exception.
            if (Constant.responseCode == 200) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null)
                    response.append(line);

                bufferedReader.close();

                return response.toString();
            } else if (Constant.responseCode == 404) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String line;

                if ((line = bufferedReader.readLine()) != null)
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
        // Only the success code reaches parsing; the 404 and 500 texts are never read.
        if (responseCode == Constant.success) {
            if (s != null && s.length() != 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    adsModel ads = new adsModel();
                    ads.setId(jsonObject.getInt("id"));
                    ads.setTitle(jsonObject.getString("title"));
                    ads.setDescription(jsonObject.getString("description"));
                    // category must hold title, hint, placeholder, id and features, plus a parent
                    // object with its own title.
                    ads.setCategory(jsonObject.getJSONObject("category").getString("title"));
                    ads.setHint(jsonObject.getJSONObject("category").getString("hint"));
                    ads.setPlaceholder(jsonObject.getJSONObject("category").getString("placeholder"));
                    ads.setCategory_parent(jsonObject.getJSONObject("category").getJSONObject("parent").getString("title"));
                    ads.setCategory_id(jsonObject.getJSONObject("category").getInt("id"));
                    ads.setFeatures(jsonObject.getJSONObject("category").getString("features"));
                    ads.setProvince(jsonObject.getJSONObject("province").getString("title"));
                    ads.setProvince_id(jsonObject.getJSONObject("province").getInt("id"));
                    ads.setCity(jsonObject.getJSONObject("city").getString("title"));
                    ads.setCity_id(jsonObject.getJSONObject("city").getInt("id"));
                    // An empty neighbour object gives an empty string, but a missing neighbour key
                    // still throws.
                    ads.setNeighbour(jsonObject.getJSONObject("neighbour").length() == 0 ? "" : jsonObject.getJSONObject("neighbour").getString("title"));
                    // The first gallery item's file becomes the cover image, or empty text when
                    // the array is empty.
                    if (jsonObject.getJSONArray("gallery").length() != 0)
                        ads.setImage(jsonObject.getJSONArray("gallery").getJSONObject(0).getString("file"));
                    else
                        ads.setImage("");
                    // getString on the array returns its JSON text, so the whole gallery is stored
                    // unparsed alongside the cover image.
                    ads.setGallery(jsonObject.getString("gallery"));
                    ads.setMobile(jsonObject.getString("mobile"));
                    ads.setType(jsonObject.getString("type"));
                    ads.setPhone(jsonObject.getString("phone"));
                    ads.setAccepted(jsonObject.getString("accepted"));
                    ads.setTotal_view(jsonObject.getString("total_view"));
                    ads.setFilters(jsonObject.getString("filters"));
                    // Only the first role's title is kept; an empty roles array throws and ends in
                    // the error toast.
                    ads.setUser_roles(jsonObject.getJSONObject("user").getJSONArray("roles").getJSONObject(0).getString("title"));
                    if (fromSubmit)
                        Submit.setAdsData(context, ads);
                    else
                        Ads.setAdsData(context, ads);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure stops before either setAdsData call, so no screen receives a
                    // partly filled model.
                    Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                }
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        } else if (responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            // Logs out, then finishAffinity closes the activity stack below this one; the cast
            // needs context to be an Activity.
            Main.logoutUser(context);
            ((Activity) context).finishAffinity();
        } else {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch, including a failed parse, so the dialog always closes unless an
        // exception escapes.
        dialog.dismiss();
    }
}
