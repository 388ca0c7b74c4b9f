/*
 * Robolectric test that opens Login and then Register through Host, clicks the terms control on
 * each, and checks that the intent each click started targets Terms. assertTermsPage then launches
 * that intent and checks the URL last loaded by the Terms WebView. Host.connect() runs before the
 * first launch.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dorbenex.taropoud.activities.Login;
import com.dorbenex.taropoud.activities.Register;
import com.dorbenex.taropoud.activities.Terms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    @Test
    public void termsOpenFromLoginAndRegisterAndLoadTheTermsPage() {
        Host.connect();
        Login login = Host.launch(Login.class);
        login.findViewById(R.id.terms_btn).performClick();
        assertTermsPage(Host.nextStarted());
        Register register = Host.launch(Register.class);
        register.findViewById(R.id.term_and_condition_tv).performClick();
        assertTermsPage(Host.nextStarted());
    }

    private static void assertTermsPage(Intent started) {
        assertEquals(Terms.class.getName(), started.getComponent().getClassName());
        Activity terms = Host.launch(started);
        WebView page = terms.findViewById(R.id.term_wv);
        // Only the end of the URL is checked, so the test passes whatever base address the page is
        // loaded from.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/general_terms_and_conditions/"));
    }
}
