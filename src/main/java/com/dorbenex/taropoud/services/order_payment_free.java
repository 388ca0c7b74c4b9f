package com.dorbenex.taropoud.services;

import android.content.Context;

import com.dorbenex.taropoud.activities.Invoice;

/**
 * Settles an order of a free category without a payment link and tells Invoice.
 */
public class order_payment_free extends json_POST {

    public order_payment_free(String orderId, Context context) {
        super("order/" + orderId + "/payment/free/", "{}", true, context);
    }

    @Override
    protected void onPostExecute(String result) {
        answer(result);
    }

    @Override
    void onSaved(String result) {
        Invoice.setFreePayment(context);
    }
}
