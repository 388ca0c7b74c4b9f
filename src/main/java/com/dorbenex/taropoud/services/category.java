/*
 * Fetches categories from the server on a background thread and hands the parsed list to a screen.
 * The constructor's sub chooses the request: "-1" fetches the top-level list, and any other value
 * is put into the category path to fetch that category's children. onPreExecute shows a blocking
 * progress dialog. doInBackground runs the GET and writes the status into the shared
 * Constant.responseCode. onPostExecute branches on that shared code to parse the body, log the
 * user out or show a toast, then closes the dialog, and fromSubmit sends results to Submit instead
 * of Main or Sub.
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
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.models.categoryModel;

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
 * The String result is the raw response body, or null when the request throws or ends in a status
 * with no branch of its own.
 */
public class category extends AsyncTask<String, Void, String> {

    /**
     * Used to build the dialog and to read strings, and cast to Activity in the unauthorised
     * branch, so it must be an Activity for that branch to work.
     */
    Context context;
    Dialog dialog;
    /**
     * Filled in onPostExecute and then passed to the receiving screen's setCategoryData.
     */
    ArrayList<categoryModel> categories = new ArrayList<>();
    /**
     * "-1" picks the top-level URL and the "list" parsing branch. Any other value is put into the
     * path and picks the "sub_categories" branch.
     */
    String sub;
    /**
     * When true, both top-level and child results go to Submit.setCategoryData rather than to Main
     * or Sub.
     */
    boolean fromSubmit;

    public category(Context context, String sub, boolean fromSubmit) {
        this.context = context;
        this.sub = sub;
        this.fromSubmit = fromSubmit;
    }

    @Override
    protected void onPreExecute() {
        // The dialog can't be closed by back or by outside taps, so it stays up until the dismiss
        // at the end of onPostExecute.
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to be called before setContentView, so the title bar is removed
        // before the layout is set.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            URL url;
            // "-1" requests the top-level categories
            if (sub.equals("-1"))
                url = new URL(Constant.baseUrl + "category/?status=1&level=1");
            else
                url = new URL(Constant.baseUrl + "category/" + sub + "/");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each get 25 seconds, and either timeout lands in the catch below as
            // a null result.
            httpURLConnection.setReadTimeout(25000);
            httpURLConnection.setConnectTimeout(25000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.connect();
            // onPostExecute only receives the body, so the status is kept in this shared static
            // field for it to branch on. Any other task that writes the same field in the meantime
            // changes what this task acts on.
            Constant.responseCode = httpURLConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            if (Constant.responseCode == HttpURLConnection.HTTP_OK) {
                // Only the first line of the body is read, so the result is that one line, or an
                // empty string when the body has no line.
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
                // For 404 and 401 the body is read from the error stream, because getInputStream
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
                // A 500 returns a fixed JSON message, and no body is read.
                return "{\"message\":\"500\"}";
            } else {
                // Any other status returns null, as does any exception below. onPostExecute still
                // branches on Constant.responseCode, not on whether this value is null.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Clearing first means the noContent branch passes on an empty list.
        categories.clear();
        // A body is parsed only when the shared status equals Constant.success. An empty or null
        // body under that status shows the server-error toast.
        if (Constant.responseCode == Constant.success) {
            if (result != null && !result.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (sub.equals("-1")) {
                        // Every element of "list" becomes a model. getInt and getString throw
                        // JSONException when any of these keys is missing, which stops parsing and
                        // skips the handoff.
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject items = jsonArray.getJSONObject(i);
                            categoryModel itemmodel = new categoryModel();
                            itemmodel.setId(items.getInt("id"));
                            itemmodel.setTitle(items.getString("title"));
                            itemmodel.setSlug(items.getString("slug"));
                            itemmodel.setParent(items.getString("parent"));
                            itemmodel.setIcon(items.getString("icon"));
                            itemmodel.setFeatures(items.getString("features"));
                            itemmodel.setDescription(items.getString("description"));
                            itemmodel.setHint(items.getString("hint"));
                            itemmodel.setChilds(items.getInt("childs"));
                            itemmodel.setPlaceholder(items.getString("placeholder"));
                            itemmodel.setPrice(items.getInt("price"));
                            itemmodel.setDiscount_price(items.getInt("discount_price"));
                            categories.add(itemmodel);
                        }
                        // Top-level results go to Submit or Main depending on fromSubmit.
                        if (fromSubmit)
                            Submit.setCategoryData(context, categories);
                        else
                            Main.setCategoryData(context, categories);
                    }
                    else {
                        // Only children whose "status" is 1 are kept. For example, three children
                        // with status 1, 0 and 1 give a two-item list.
                        JSONArray jsonArray = jsonObject.getJSONArray("sub_categories");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject items = jsonArray.getJSONObject(i);
                            if (items.getInt("status") == 1) {
                                categoryModel itemmodel = new categoryModel();
                                itemmodel.setId(items.getInt("id"));
                                itemmodel.setTitle(items.getString("title"));
                                itemmodel.setSlug(items.getString("slug"));
                                itemmodel.setParent(items.getString("parent"));
                                itemmodel.setIcon(items.getString("icon"));
                                itemmodel.setFeatures(items.getString("features"));
                                itemmodel.setDescription(items.getString("description"));
                                itemmodel.setChilds(items.getInt("childs"));
                                itemmodel.setHint(items.getString("hint"));
                                itemmodel.setPlaceholder(items.getString("placeholder"));
                                itemmodel.setPrice(items.getInt("price"));
                                itemmodel.setDiscount_price(items.getInt("discount_price"));
                                categories.add(itemmodel);
                            }
                        }
                        // Child results go to Submit or Sub depending on fromSubmit.
                        if (fromSubmit)
                            Submit.setCategoryData(context, categories);
                        else
                            Sub.setCategoryData(context, categories);
                    }
                } catch (JSONException e) {
                    // A parse failure is only printed. No toast is shown and no screen gets data,
                    // but the dialog is still dismissed below.
                    e.printStackTrace();
                }
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        else if (Constant.responseCode == Constant.unAuthorised) {
            // Shows the token-expired toast and logs out through Main. finishAffinity then closes
            // this activity and the ones below it with the same affinity.
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity)context).finishAffinity();
        }
        else if (Constant.responseCode == Constant.noContent) {
            // Sends the empty list to the screen that a success would use, chosen by fromSubmit
            // and then by sub. The catch compiles only because setCategoryData declares
            // JSONException, and here it is rethrown unchecked.
            try {
                if (fromSubmit)
                    Submit.setCategoryData(context, categories);
                else {
                    if (sub.equals("-1"))
                        Main.setCategoryData(context, categories);
                    else
                        Sub.setCategoryData(context, categories);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        else
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        // Every branch that returns normally reaches this line, so the dialog closes whatever the
        // status. A branch that throws skips the dismiss.
        dialog.dismiss();
    }
}
