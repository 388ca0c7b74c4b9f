/*
 * Drives Splash through its startup branches against the server that Host sets up. When the
 * server's version matches, Splash stores the provinces and opens Intro. When it differs, Splash
 * shows an update dialog and then a sheet of store links. An unreachable server or an error status
 * shows a retry button, and provinces already in the database are not fetched again. awaitStarted
 * polls for the next started Intent, and titles turns position models into their titles.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorbenex.taropoud.activities.Intro;
import com.dorbenex.taropoud.activities.Splash;
import com.dorbenex.taropoud.models.positionModel;
import com.dorbenex.taropoud.util.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void sameVersionStoresTheProvincesAndOpensIntro() {
        Host.connect();
        Splash splash = Host.launch(Splash.class);
        assertEquals("تاروپود", ((TextView) splash.findViewById(R.id.app_name_tv)).getText().toString());
        // The next activity may not have started yet, so awaitStarted polls until Host reports
        // one.
        Intent next = awaitStarted();
        assertEquals(Intro.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The provinces read back from the database must match these titles in exactly the order
        // getProvinces returns them.
        assertEquals(List.of("تهران", "اصفهان", "فارس"), titles(new DatabaseHelper(splash).getProvinces()));
    }

    @Test
    public void anotherVersionOffersTheUpdateLinks() throws IOException {
        // Serving version 3.4 makes the server's version differ from the app's, which leads Splash
        // to the update dialog instead of Intro.
        Host.connectWith(d -> d.addProperty("version", "3.4"));
        Splash splash = Host.launch(Splash.class);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.texts(splash).containsAll(List.of("به‌روزرسانی", "نسخه جدید برنامه آماده است. به‌روزرسانی می‌کنید؟")));
        // While the dialog is up, Splash must not have started anything.
        assertNull(Host.nextStarted());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the sheet; settle gives it time to show, after which
        // ShadowDialog reports it as the latest dialog.
        Host.settle(1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup items = sheet.findViewById(android.R.id.content);
        // The sheet's content view holds one container, and each child of that container is a
        // store item drawn as a TextView.
        items = (ViewGroup) items.getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            names.add(item.getText().toString());
            // Index 1 of the relative compound drawables is the top one, so each item must have an
            // icon above its label.
            assertNotNull(item.getCompoundDrawablesRelative()[1]);
        }
        assertEquals(List.of("دانلود مستقیم", "گوگل پلی", "کافه بازار", "مایکت"), names);
        // Child 1 is the second store item; tapping it starts a view Intent on that store's link,
        // finishes Splash and dismisses the sheet.
        items.getChildAt(1).performClick();
        Intent view = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/app/play", view.getDataString());
        assertTrue(splash.isFinishing());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void unreachableServerShowsRetryWhichRetries() throws IOException {
        // good keeps the working API base; after disconnect, it is put back into Constant.baseUrl
        // before the retry tap so that the retried request reaches the server.
        String good = Host.connect() + "/app/core/api/";
        Host.disconnect();
        Splash splash = Host.launch(Splash.class);
        View retry = splash.findViewById(R.id.retry_btn);
        Host.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertNull(Host.nextStarted());
        Constant.baseUrl = good;
        retry.performClick();
        assertEquals(Intro.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void anErrorStatusCountsAsVersionMinusOne() {
        // A path the server does not answer returns 404; Splash records that status, shows retry
        // and starts nothing.
        Constant.baseUrl = Host.connect() + "/app/core/nothing/";
        Splash splash = Host.launch(Splash.class);
        Host.waitFor(() -> splash.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE);
        assertEquals(404, Constant.responseCode);
        assertNull(Host.nextStarted());
    }

    @Test
    public void storedProvincesAreNotFetchedAgain() {
        Host.connect();
        DatabaseHelper helper = new DatabaseHelper(Taropoud.context);
        // A province is stored before launch, so Splash must keep it and not fetch the server's
        // list; afterwards it is the only province.
        helper.insertPosition(9, "البرز", 0, "province");
        Host.launch(Splash.class);
        awaitStarted();
        assertEquals(List.of("البرز"), titles(helper.getProvinces()));
    }

    private static Intent awaitStarted() {
        // A one-element array lets the lambda hand back the Intent it polled, since a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = Host.nextStarted()) != null);
        return next[0];
    }

    private static List<String> titles(List<positionModel> list) {
        List<String> titles = new ArrayList<>();
        for (positionModel p : list) titles.add(p.getTitle());
        return titles;
    }
}
