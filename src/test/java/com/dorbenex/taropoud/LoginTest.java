/*
 * Exercises the two-step Login screen against the test server that Host.connect starts. The phone
 * step validates the number and sends a code; the code step checks it, saves the user to
 * Taropoud.localData and returns a result. The send and enter helpers fill a field, click, settle
 * one round and return the latest toast text, so null means no toast was shown. onCodeStep reads
 * which layout is visible. Each test reconnects first, so codes and tokens come from a fresh
 * server.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbenex.taropoud.activities.Login;
import com.dorbenex.taropoud.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by each test before any helper runs; send, enter, onCodeStep and text all read it.
     */
    Login login;

    @Test
    public void phoneStepChecksTheNumberSendsACodeAndResendsAfterTheCountdown() {
        Host.connect();
        login = Host.launch(Login.class);
        // An empty number, a number one digit short and a well-formed number the server does not
        // know each give their own toast.
        assertEquals(text(R.string.mobile_num_empty), send(""));
        assertEquals(text(R.string.mobile_invalid_format), send("0912111111"));
        assertEquals(text(R.string.mobile_notFound), send("09129999999"));
        assertFalse(onCodeStep());
        // A null toast means success: the screen moves to the code step, and the server now holds
        // a code for the number.
        assertNull(send("09121111111"));
        assertTrue(onCodeStep());
        String first = Host.server.codeFor("09121111111");
        assertNotNull(first);

        TextView resend = login.findViewById(R.id.resend_tv);
        // Moves only the main looper's clock. After 30 s the remaining count reads 29 or 30,
        // depending on how a tick falls on the boundary, so the pattern accepts both.
        pass(Duration.ofSeconds(30));
        assertTrue(resend.getText().toString().matches(text(R.string.resend_txt_1) + " (29|30) " + text(R.string.resend_txt_2)));
        ShadowToast.reset();
        // A click during the countdown must neither toast nor ask for a new code, so the server's
        // code is still the first one.
        resend.performClick();
        Host.settle(1);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(first, Host.server.codeFor("09121111111"));
        // 30 s plus 31 s passes the whole countdown. The label then switches, and a click sends
        // again and restarts the countdown.
        pass(Duration.ofSeconds(31));
        assertEquals(text(R.string.resend_txt_3), resend.getText().toString());
        resend.performClick();
        Host.settle(1);
        assertEquals(text(R.string.code_send), ShadowToast.getTextOfLatestToast());
        assertTrue(resend.getText().toString().startsWith(text(R.string.resend_txt_1)));

        // Back on the code step returns to the phone step rather than closing the screen.
        login.onBackPressed();
        assertFalse(onCodeStep());
        assertFalse(login.isFinishing());
    }

    @Test
    public void codeStepSignsInAStoreUserAndReturnsTheLoginResult() {
        Host.connect();
        login = Host.launch(Login.class);
        send("09122222222");
        assertEquals(text(R.string.verify_num_empty), enter(""));
        assertFalse(login.isFinishing());
        enter(Host.server.codeFor("09122222222"));

        assertTrue(login.isFinishing());
        // The result code is Constant.userLoginRequestCode, and the result intent carries
        // login=true for the caller.
        assertEquals(Constant.userLoginRequestCode, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("login", false));
        // Each field the server returned for this store user is expected in local data under these
        // keys.
        SharedPreferences data = Taropoud.localData;
        assertTrue(data.getBoolean("login", false));
        assertEquals(2, Constant.userId);
        assertEquals(2, data.getInt("id", 0));
        assertFalse(Constant.access_token.isEmpty());
        assertEquals(Constant.access_token, data.getString("access_token", ""));
        assertEquals(Constant.refresh_token, data.getString("refresh_token", ""));
        assertEquals(1, data.getInt("status", 0));
        assertEquals("مریم احمدی", data.getString("name", ""));
        assertEquals("مریم", data.getString("first_name", ""));
        assertEquals("احمدی", data.getString("last_name", ""));
        assertEquals("female", data.getString("gender", ""));
        assertEquals("/media/user/2.png", data.getString("avatar", ""));
        assertEquals("09122222222", data.getString("cellphone", ""));
        assertEquals(2, data.getInt("provinceId", 0));
        assertEquals(201, data.getInt("cityId", 0));
        assertEquals("store", data.getString("roles_title", ""));
        assertEquals("فروشگاه", data.getString("store_type", ""));
        assertEquals("فروشگاه مریم", data.getString("store_title", ""));
        assertEquals("لوازم دیجیتال و ملک", data.getString("store_description", ""));
        assertEquals("/media/user/3.png", data.getString("store_header_img", ""));
        assertTrue(data.getString("store_contacts", "").contains("@maryam.shop"));
    }

    @Test
    public void signingInFromMainsFooterShowsTheUserInTheMenu() {
        Host.connect();
        Main main = Host.launch(Main.class);
        Host.settle(5);
        main.findViewById(R.id.profile_ll).performClick();
        // Main starts Login for a result. That same intent is launched here and later paired with
        // Login's result.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        login = Host.launch(asked);
        send("09122222222");
        enter(Host.server.codeFor("09122222222"));
        // Robolectric keeps the two activities apart, so Login's result is handed to Main here,
        // and Main then updates its menu.
        shadowOf(main).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(Constant.login);
        assertEquals(main.getString(R.string.menu_profile), ((TextView) main.findViewById(R.id.profile_tv)).getText().toString());
        assertEquals(Constant.getGender(main, "female") + "مریم احمدی", ((TextView) main.findViewById(R.id.name_tv)).getText().toString());
        assertEquals(main.getString(R.string.store_type_txt, "فروشگاه فروشگاه مریم"), ((TextView) main.findViewById(R.id.mobile_tv)).getText().toString());
        assertEquals(main.getString(R.string.logout), ((TextView) main.findViewById(R.id.logout_tv)).getText().toString());
    }

    @Test
    public void numberPatternTakesBothPrefixesAndPersianDigits() {
        // PersianToNum maps Persian digits to ASCII and leaves every other character as it is.
        assertEquals("0123456789 +a", Constant.PersianToNum("۰۱۲۳۴۵۶۷۸۹ +a"));
        Host.connect();
        login = Host.launch(Login.class);
        // These fail the format check: too long, a wrong prefix, a 0098 prefix, +98 followed by 0,
        // ten Persian digits (one short) and a trailing letter.
        for (String bad : new String[]{"091211111111", "08121111111", "0098912111111", "+98091211111", "۰۹۱۲۱۱۱۱۱۱", "0912111111a"}) {
            assertEquals(bad, text(R.string.mobile_invalid_format), send(bad));
        }
        // Accepted: ten digits without the 0, eleven Persian digits, and +98 with surrounding
        // spaces.
        for (String good : new String[]{"9121111111", "۰۹۱۲۱۱۱۱۱۱۱", " +989121111111 "}) {
            assertNull(good, send(good));
            assertTrue(good, onCodeStep());
            // Back returns to the phone step so the next number can be tried.
            login.onBackPressed();
        }
        // A +98 number signs in as the 0-prefixed account, and that normalized form is what gets
        // saved.
        send("+989121111111");
        enter(Host.server.codeFor("09121111111"));
        assertEquals(Constant.userLoginRequestCode, shadowOf(login).getResultCode());
        assertEquals("09121111111", Taropoud.localData.getString("cellphone", ""));
    }

    @Test
    public void wrongCodeIs801AndAnInactiveUserIs803() {
        Host.connect();
        login = Host.launch(Login.class);
        send("09123333333");
        // A wrong code toasts the wrong-code text. The right code for this user toasts the
        // inactive-user text, and neither leaves the code step or saves a login.
        assertEquals(text(R.string.verify_num_wrong), enter("1"));
        assertEquals(text(R.string.user_inactive), enter(Host.server.codeFor("09123333333")));
        assertTrue(onCodeStep());
        assertFalse(login.isFinishing());
        assertFalse(Taropoud.localData.getBoolean("login", false));
        login.onBackPressed();
        send("09121111111");
        // An active user with a wrong code also gets the wrong-code text and stays on the screen.
        assertEquals(text(R.string.verify_num_wrong), enter("1"));
        assertFalse(login.isFinishing());
    }

    private String send(String phone) {
        // Reset first, so a toast from an earlier step cannot be taken for this one's.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.mobile_et)).setText(phone);
        login.findViewById(R.id.send_code_btn).performClick();
        Host.settle(1);
        return ShadowToast.getTextOfLatestToast();
    }

    private String enter(String code) {
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.verify_code_et)).setText(code);
        login.findViewById(R.id.login_btn).performClick();
        Host.settle(1);
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean onCodeStep() {
        // Both layouts are checked, so a screen caught halfway between steps counts as not on the
        // code step.
        return login.findViewById(R.id.verify_lo).getVisibility() == View.VISIBLE && login.findViewById(R.id.login_lo).getVisibility() == View.GONE;
    }

    /**
     * Advances only the main looper's clock, running the countdown's posted ticks without waiting
     * in real time.
     */
    private static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private String text(int id) {
        return login.getString(id);
    }

    @Test
    public void aFailedRequestIsAServerErrorNotTheAnswerOfTheRequestBefore() throws Exception {
        Host.connect();
        login = Host.launch(Login.class);
        assertNull(send("09121111111"));
        // From here on, every request goes to a closed port and fails to connect.
        Host.disconnect();
        // A connect failure on the code step toasts server_error; the screen stays open and no
        // login is saved.
        assertEquals(text(R.string.server_error), enter("12345"));
        assertFalse(login.isFinishing());
        assertFalse(Taropoud.localData.getBoolean("login", false));
        login.onBackPressed();
        // Sending again also fails, so the screen stays on the phone step.
        assertEquals(text(R.string.server_error), send("09121111111"));
        assertFalse(onCodeStep());
    }
}
