/*
 * Checks how the app reacts to connectivity broadcasts. The test swaps the active NetworkInfo that
 * Robolectric's ConnectivityManager shadow reports, broadcasts CONNECTIVITY_ACTION through the app
 * context, and lets the main looper run so the receiver can act. While the network is down, a
 * notice dialog shows and Constant.isNetworkConnected is false. Restoring the original info
 * dismisses the dialog and sets the flag back.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.dorbenex.taropoud.activities.Intro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InternetReceiverTest {
    @Test
    public void noticeShowsWhileTheConnectionIsDownAndGoesWhenItIsBack() {
        Activity screen = Host.launch(Intro.class);
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same connected info can be put back at the end; the closing assertions treat
        // it as connected.
        NetworkInfo up = cm.getActiveNetworkInfo();
        connection(cm, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertFalse(Constant.isNetworkConnected);
        TextView text = notice.findViewById(R.id.net_text);
        assertEquals("اتصال به اینترنت برقرار نیست", text.getText().toString());
        // Pressing restart while still disconnected only swaps the message; the dialog stays up.
        notice.findViewById(R.id.restart_app).performClick();
        assertEquals("اتصال را بررسی کرده و دوباره تلاش کنید", text.getText().toString());
        assertTrue(notice.isShowing());

        connection(cm, up);
        assertFalse(notice.isShowing());
        assertTrue(Constant.isNetworkConnected);
    }

    /**
     * Both steps are needed. The shadow alone changes only what the manager reports; the app hears
     * of it only through the broadcast. The settle round lets the receiver run on the main looper
     * before the caller asserts.
     */
    private static void connection(ConnectivityManager cm, NetworkInfo info) {
        shadowOf(cm).setActiveNetworkInfo(info);
        Taropoud.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(1);
    }
}
