/*
 * Asks the server for a payment link for an order by posting a fixed JSON body to that order's
 * payment path with the bearer token. On success the returned "url" goes to
 * Invoice.setPaymentData, and a badRequest status instead calls Submit.setSubmitData with -1.
 * onPreExecute calls Constant.emptyServerResult and then shows a blocking progress dialog.
 * doInBackground writes the status into the shared Constant.responseCode, which onPostExecute
 * reads before closing the dialog.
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
import com.dorbenex.taropoud.activities.Submit;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class order_payment extends AsyncTask<String, Void, String> {

    Context context;
    Dialog dialog;
    /**
     * Put into the request path as given, between "order/" and "/payment/".
     */
    String orderId;

    public order_payment(String orderId, Context context) {
        this.orderId = orderId;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // This runs before the request, so whatever emptyServerResult resets happens before the
        // new status is written.
        Constant.emptyServerResult();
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
            URL url = new URL(Constant.baseUrl + "order/" + orderId + "/payment/");
            // The body carries constant bank, platform and callback values. The only part that
            // comes from the order is its id in the path.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bank", "zarinpal");
            jsonObject.put("platform", "android");
            jsonObject.put("callback_url", "https://app.example/callback/");
            String postData = jsonObject.toString();
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("POST");
            // The token is read from Constant at request time, so it must be set before execute is
            // called.
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            // The try-with-resources closes the stream, so the whole body is sent before
            // getResponseCode waits for the reply.
            try (OutputStream os = httpURLConnection.getOutputStream()) {
                byte[] input = postData.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // onPostExecute branches on this shared field, not on the returned body.
            Constant.responseCode = httpURLConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            // A 200 reads the input stream, while 400 and 500 read the error stream. Any other
            // status, 401 included, returns a built error JSON holding the code. onPostExecute
            // still decides by status, so an unauthorised answer leads to logout, not to parsing.
            // Only the first line of any body is kept.
            if (Constant.responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                if (null != line) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            }
            else if (Constant.responseCode == 400) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                if (null != line) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            }
            else if (Constant.responseCode == 500) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                if (null != line) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            }
            else
                return "{\"error\":{\"code\": " + Constant.responseCode + ",\"message\":\"unhandled error from server\",\"detail\":\"unhandled error from server\"}}";
        } catch (Exception e) {
            // An exception returns null, and the branch taken then depends on whatever
            // Constant.responseCode holds at that point.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (Constant.responseCode == Constant.success) {
            if (result != null && result.length() != 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // "url" is required. A missing key throws, and the exception is only printed,
                    // with no toast and no call to Invoice.
                    String paymentUrl = jsonObject.getString("url");
                    Invoice.setPaymentData(paymentUrl, context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        else if (Constant.responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            // Shows the token-expired toast and logs out through Main. finishAffinity then closes
            // this activity and the ones below it with the same affinity.
            Main.logoutUser(context);
            ((Activity)context).finishAffinity();
        }
        else if (Constant.responseCode == Constant.badRequest) {
            try {
                // -1 is passed to Submit.setSubmitData. The catch compiles only because that
                // method declares JSONException, and rethrowing it unchecked skips the dismiss
                // below.
                Submit.setSubmitData(-1, context);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        // Every branch that returns normally reaches this line, so the dialog closes.
        dialog.dismiss();
    }
}
