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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Settles an order of a free category without a payment link and tells Invoice.
 */
public class order_payment_free extends AsyncTask<String, Void, String> {

    Context context;
    Dialog dialog;
    String orderId;

    public order_payment_free(String orderId, Context context) {
        this.orderId = orderId;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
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
            URL url = new URL(Constant.baseUrl + "order/" + orderId + "/payment/free/");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            try (OutputStream os = httpURLConnection.getOutputStream()) {
                byte[] input = "{}".getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            Constant.responseCode = httpURLConnection.getResponseCode();
            SentryLogcatAdapter.e(getClass().getSimpleName(), String.valueOf(Constant.responseCode));
            if (Constant.responseCode == 200 || Constant.responseCode == 201 || Constant.responseCode == 400 || Constant.responseCode == 500) {
                BufferedReader in = new BufferedReader(new InputStreamReader(Constant.responseCode < 400 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream()));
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
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if ((Constant.responseCode == Constant.created) || (Constant.responseCode == Constant.success)) {
            if (result != null && result.length() != 0)
                Invoice.setFreePayment(context);
            else
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        else if (Constant.responseCode == Constant.unAuthorised) {
            Toast.makeText(context, context.getString(R.string.token_expire), Toast.LENGTH_SHORT).show();
            Main.logoutUser(context);
            ((Activity)context).finishAffinity();
        } else
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
}
