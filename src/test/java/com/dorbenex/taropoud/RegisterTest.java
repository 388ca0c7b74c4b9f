/*
 * Tests Register on its own and as a step started from Login. fill sets the first name, last name
 * and mobile fields. submit clears earlier toasts, clicks register, settles for one second and
 * returns the latest toast, so each check names the message that one click produced. The first
 * test follows a new user from Login through Register and back to Login's code step and a finished
 * sign-in. The other two check the order of the field checks and how server refusals and failed
 * requests are reported.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorbenex.taropoud.activities.Login;
import com.dorbenex.taropoud.activities.Register;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    Register register;

    @Test
    public void aNewUserRegistersAndLoginOpensOnTheCodeStep() {
        Host.connect();
        Login login = Host.launch(Login.class);
        login.findViewById(R.id.register_tv).performClick();
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        register = Host.launch(asked);
        // The mobile number is typed in Persian digits; Login later shows it in ASCII digits, so
        // the digits are converted along the way.
        fill("سارا", "نیکو", "۰۹۱۲۴۴۴۴۴۴۴");
        ((Spinner) register.findViewById(R.id.gender_sp)).setSelection(1);
        ((CheckBox) register.findViewById(R.id.tac_cb)).setChecked(true);
        assertEquals(register.getString(R.string.register_ok), submit());
        assertTrue(register.isFinishing());
        // Register returns Constant.userRegisterRequestCode as its result code, and Login reads it
        // below.
        assertEquals(Constant.userRegisterRequestCode, shadowOf(register).getResultCode());

        // Hands Register's result to Login, which then shows the code step with the number filled
        // in.
        shadowOf(login).receiveResult(asked, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(View.VISIBLE, login.findViewById(R.id.verify_lo).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_lo).getVisibility());
        assertEquals("09124444444", ((EditText) login.findViewById(R.id.mobile_et)).getText().toString());
        ((EditText) login.findViewById(R.id.verify_code_et)).setText(Host.server.codeFor("09124444444"));
        login.findViewById(R.id.login_btn).performClick();
        Host.settle(1);
        assertEquals(Constant.userLoginRequestCode, shadowOf(login).getResultCode());
        // The new user is given id 102.
        assertEquals(102, Constant.userId);
        assertEquals("سارا نیکو", Taropoud.localData.getString("name", ""));
        assertEquals("female", Taropoud.localData.getString("gender", ""));
        assertEquals("person", Taropoud.localData.getString("roles_title", ""));
    }

    @Test
    public void fieldsAreCheckedInOrderAndADuplicateNumberIsToldFromOtherErrors() {
        Host.connect();
        register = Host.launch(Register.class);
        // With every field empty, the first name is reported first.
        assertEquals(register.getString(R.string.firstname_empty), submit());
        fill("", "نیکو", "09124444444");
        assertEquals(register.getString(R.string.firstname_empty), submit());
        fill("سارا", "", "");
        assertEquals(register.getString(R.string.lastname_empty), submit());
        fill("سارا", "نیکو", "");
        assertEquals(register.getString(R.string.mobile_num_empty), submit());
        fill("سارا", "نیکو", "0912444444");
        // A 10-digit number fails the format check.
        assertEquals(register.getString(R.string.mobile_invalid_format), submit());
        fill("سارا", "نیکو", "09121111111");
        assertEquals(register.getString(R.string.accept_term), submit());
        ((CheckBox) register.findViewById(R.id.tac_cb)).setChecked(true);
        // 09121111111 already belongs to a user, and the server's refusal has its own message.
        assertEquals(register.getString(R.string.register_phone_duplicate), submit());
        // A 160-character first name makes the server refuse the data for a reason other than a
        // duplicate number.
        fill("سارا".repeat(40), "نیکو", "09124444444");
        assertEquals(register.getString(R.string.register_data_wrong), submit());
        assertFalse(register.isFinishing());
        // No code was issued for the new number, so no registration went through.
        assertNull(Host.server.codeFor("09124444444"));
    }

    private void fill(String first, String last, String mobile) {
        ((EditText) register.findViewById(R.id.firstname_et)).setText(first);
        ((EditText) register.findViewById(R.id.lastname_et)).setText(last);
        ((EditText) register.findViewById(R.id.register_mobile_et)).setText(mobile);
    }

    private String submit() {
        ShadowToast.reset();
        register.findViewById(R.id.register_btn).performClick();
        Host.settle(1);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aFailedRequestAfterARefusedOneIsAServerErrorAndTheFormStays() throws Exception {
        Host.connect();
        register = Host.launch(Register.class);
        fill("سارا", "نیکو", "09121111111");
        ((CheckBox) register.findViewById(R.id.tac_cb)).setChecked(true);
        assertEquals(register.getString(R.string.register_phone_duplicate), submit());
        Host.disconnect();
        fill("سارا", "نیکو", "09124444444");
        // After a refusal, a request that gets no answer shows the server-error message rather
        // than repeating the duplicate message, and the form stays open.
        assertEquals(register.getString(R.string.server_error), submit());
        assertFalse(register.isFinishing());
    }
}
