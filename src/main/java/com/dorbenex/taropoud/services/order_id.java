/*
 * Fetches orders filtered by the given id, which is sent as the "ads" query parameter with the
 * bearer token. It passes the first order's id and total, plus its first item's price and discount
 * price, to Invoice.setOrderData. onPreExecute shows a blocking progress dialog. doInBackground
 * writes the status into the shared Constant.responseCode, and onPostExecute branches on that code
 * to parse, log the user out or show the server-error toast, then closes the dialog.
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
import com.dorbenex.taropoud.activities.Invoice;
import com.dorbenex.taropoud.activities.Main;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class order_id extends AsyncTask<String, Void, String> {

    Context context;
    Dialog dialog;
    /**
     * Added to the query string exactly as given.
     */
    String orderId;

    public order_id(Context context, String orderId) {
        this.context = context;
        this.orderId = orderId;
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
            URL url = new URL(Constant.baseUrl + "order/?ads=" + orderId);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each get 15 seconds, and a timeout ends in the catch below as a
            // null result.
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("GET");
            // The token is read from Constant at request time, so it must be set before execute is
            // called.
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.connect();
            // onPostExecute branches on this shared field, so another task that writes it
            // meanwhile changes the outcome here.
            Constant.responseCode = httpURLConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            if (Constant.responseCode == HttpURLConnection.HTTP_OK) {
                // Only the first line of the body is read.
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
                // throws for error statuses. A 500 gets a fixed message, and other statuses get
                // null.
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
                return "{\"message\":\"500\"}";
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (Constant.responseCode == Constant.success) {
            // Parsing starts only for a body that is not null and not empty. A null or empty body
            // under the success status shows the server-error toast.
            if (result != null && result.length() != 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    // Only index 0 of "list", and index 0 of that order's "items", are read. An
                    // empty array or a missing key throws JSONException, which shows the
                    // server-error toast. For example,
                    // {"list":[{"id":7,"total":"900","items":[{"price":1000,"discount_price":900}]}]}
                    // passes 7, 1000, 900 and "900".
                    JSONObject items = jsonArray.getJSONObject(0);
                    int orderId = items.getInt("id");
                    // The total is read as a string, while the two prices are read as ints.
                    String orderTotal= items.getString("total");
                    int orderPrice = items.getJSONArray("items").getJSONObject(0).getInt("price");
                    int orderDiscountPrice = items.getJSONArray("items").getJSONObject(0).getInt("discount_price");
                    Invoice.setOrderData(orderId, orderPrice, orderDiscountPrice, orderTotal, context);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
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
        else
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        // Every branch reaches this line, so the dialog closes whatever the outcome.
        dialog.dismiss();
    }
}
