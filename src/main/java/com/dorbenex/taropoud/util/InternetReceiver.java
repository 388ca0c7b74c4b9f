/*
 * Shows a full-screen, non-cancelable no-internet dialog over the given activity whenever a
 * broadcast arrives with no connected network, and dismisses it once a broadcast finds the network
 * again. The dialog is built once and then reused.
 */
package com.dorbenex.taropoud.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;

public class InternetReceiver extends BroadcastReceiver {
    private final Activity activity;
    /**
     * Created on the first disconnected broadcast and kept for later ones.
     */
    private Dialog dialog;

    public InternetReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isConnected()) {
            if (dialog != null)
                dialog.dismiss();
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.net_check_layout);
            dialog.setCancelable(false);
            TextView net_text = dialog.findViewById(R.id.net_text);
            Button restart_app = dialog.findViewById(R.id.restart_app);
            net_text.setText(R.string.no_internet_connection_found);
            restart_app.setText(R.string.restart_btn);
            restart_app.setOnClickListener(v -> {
                // Checks again on each tap: if connected it closes the dialog and recreates the
                // activity, otherwise it only switches the text to the retry message.
                if (isConnected()) {
                    dialog.dismiss();
                    activity.recreate();
                } else
                    net_text.setText(R.string.no_internet_retry);
            });
        }
        dialog.show();
    }

    private boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Every check also updates the shared Constant.isNetworkConnected; a null active network
        // counts as disconnected.
        Constant.isNetworkConnected = info != null && info.isConnected();
        return Constant.isNetworkConnected;
    }
}
