/*
 * Shows the payment invoice for an ad and starts either a free save or a paid checkout. onCreate
 * reads the ad id, category and prices from the intent, clears orderId and starts an order_id
 * task. The static setOrderData then stores the order id, fills any price the intent lacked, and
 * switches the screen between free and paid modes. The payment button runs order_payment_free when
 * the category price is 0 and order_payment otherwise. setPaymentData opens a payment URL, and
 * setFreePayment closes the screen. Views, prices and flags are static fields so these static
 * methods can reach the live screen.
 */
package com.dorbenex.taropoud.activities;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.adapters.adsAdapter;
import com.dorbenex.taropoud.services.order_id;
import com.dorbenex.taropoud.services.order_payment;
import com.dorbenex.taropoud.services.order_payment_free;
import com.dorbenex.taropoud.util.InternetReceiver;

public class Invoice extends AppCompatActivity {

    static TextView total_pay_tv, total_pay_tv2, ads_payment_3 , ads_payment_5;

    /**
     * A value of -1 means the intent carried no price, and setOrderData then takes the value it is
     * given.
     */
    static int categoryPrice, categoryDiscountPrice;

    static int position_id;

    /**
     * isEdit makes a free save refresh the ad's list entry; pay changes what the back button does.
     */
    static boolean isEdit, pay;

    static String categoryName, orderId;

    static Activity activity;

    static Button payment_btn;

    static LinearLayout zarin_ll;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice);
        activity = this;
        broadcastReceiver = new InternetReceiver(this);
        TextView ads_payment_1_tv;

        ads_payment_1_tv = findViewById(R.id.ads_payment_1_tv);
        payment_btn = findViewById(R.id.payment_btn);
        total_pay_tv = findViewById(R.id.total_pay_tv);
        total_pay_tv2 = findViewById(R.id.total_pay_tv2);
        ads_payment_3 = findViewById(R.id.ads_payment_3);
        ads_payment_5 = findViewById(R.id.ads_payment_5);
        zarin_ll = findViewById(R.id.zarin_ll);

        Intent intent = getIntent();
        isEdit = intent.getBooleanExtra("isEdit", false);
        pay = intent.getBooleanExtra("pay", false);
        String id = intent.getStringExtra("id");
        categoryName = intent.getStringExtra("categoryName");
        categoryPrice = intent.getIntExtra("categoryPrice", -1);
        categoryDiscountPrice = intent.getIntExtra("categoryDiscountPrice", -1);
        // Adapter position of the ad, passed back to adsAdapter.refreshData.
        position_id = intent.getIntExtra("i", 0);

        // No order to pay until this invoice's id arrives: the static one is an earlier invoice's.
        orderId = null;
        // get order_id for new ad
        new order_id(this, id).execute();

        ads_payment_1_tv.setText(getString(R.string.ads_payment_1, id));

        // Clicks before orderId is set do nothing. The free/paid choice reads categoryPrice, which
        // setOrderData may have replaced.
        payment_btn.setOnClickListener(v -> {
            if (orderId == null) return;
            if (categoryPrice == 0) {
                new order_payment_free(orderId , this).execute();
            } else {
                new order_payment(orderId, this).execute();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    public static void setOrderData(int id, int price, int discount, String total_pay, Context context) {
        orderId = String.valueOf(id);
        // Only the -1 sentinel is overwritten. With no categoryPrice extra, the value is -1 and
        // becomes price; an extra of 0 stays 0 and shows as free.
        if (categoryPrice == -1) {
            categoryPrice = price;
        }
        if (categoryDiscountPrice == -1) {
            categoryDiscountPrice = discount;
        }
        ads_payment_3.setText(context.getString(R.string.ads_payment_3, categoryName));
        if (categoryPrice == 0) {
            total_pay_tv.setText(context.getString(R.string.free));
        } else {
            total_pay_tv.setText(Constant.thousandSep.format(categoryPrice) + " " + context.getString(R.string.c_s));
        }
        // The mode follows total_pay, not categoryPrice. A value of "0" hides the payment section,
        // shows ads_payment_5 and labels the button as a save. A non-numeric total_pay throws
        // NumberFormatException.
        if (Integer.parseInt(total_pay) == 0) {
            total_pay_tv2.setText(context.getString(R.string.ads_order_total, context.getString(R.string.free)));
            zarin_ll.setVisibility(View.GONE); ads_payment_5.setVisibility(View.VISIBLE);
            payment_btn.setText(context.getText(R.string.save_edit));
        } else {
            total_pay_tv2.setText(context.getString(R.string.ads_order_total, Constant.thousandSep.format(Integer.parseInt(total_pay))) + " " + context.getString(R.string.c_s));
            zarin_ll.setVisibility(View.VISIBLE); ads_payment_5.setVisibility(View.GONE);
            payment_btn.setText(context.getText(R.string.payment_btn));
        }
    }

    public static void setFreePayment(Context context) {
        Constant.showToast(context,context.getString(R.string.ads_save_success),Toast.LENGTH_SHORT);
        // Finishes through the static activity reference, so it acts on the latest Invoice to run
        // onCreate.
        activity.finish();
        if(isEdit) {
            adsAdapter.refreshData(MyItem.adsAdapter, position_id, 2);
        }
    }

    public static void setPaymentData(String payment_url , Context context) {
        // Opens payment_url through an ACTION_VIEW intent. startActivity throws
        // ActivityNotFoundException if no app handles it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment_url));
        context.startActivity(browserIntent);
    }

    private BroadcastReceiver broadcastReceiver = null;

    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(CONNECTIVITY_ACTION));
    }

    /**
     * Undoes the registration made in onResume; the two calls must stay paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
    }

    @Override
    public void onBackPressed() {
      // With pay set, back only refreshes the ad at position_id with code 1, and the screen stays
      // open.
      if(pay) {
          adsAdapter.refreshData(MyItem.adsAdapter, position_id , 1);
      } else {
          super.onBackPressed();
      }
    }
}
