/*
 * Collects first name, last name, mobile number and a gender choice, checks them in a fixed order,
 * and sends them as one JSON object to the register task, waiting for its result. A created status
 * hands the mobile number back to the calling activity through setResult and closes the screen. A
 * bad request is turned into a duplicate-phone, duplicate-e-mail or wrong-data message from the
 * server's error code, and any other status shows a server error. setUpGender fills the list that
 * the click handler later reads by spinner position, and a connectivity receiver is registered in
 * onResume and unregistered in onPause.
 */
package com.dorbenex.taropoud.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.services.register;
import com.dorbenex.taropoud.util.InternetReceiver;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    Spinner gender_sp;
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Spinner rows, each a map with keys "id" and "title". List index equals spinner position, and
     * only "id" is sent to the server.
     */
    ArrayList<HashMap<String, String>> gender = new ArrayList<>();

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // Only created here. It is registered in onResume, so the unregister in onPause always has
        // a matching registration.
        broadcastReceiver = new InternetReceiver(this);

        EditText firstname_et = findViewById(R.id.firstname_et);
        EditText lastname_et = findViewById(R.id.lastname_et);
        EditText mobile_et = findViewById(R.id.register_mobile_et);
        ImageView register_back_iv = findViewById(R.id.register_back_iv);
        Button register_btn = findViewById(R.id.register_btn);
        TextView term_and_condition_tv = findViewById(R.id.term_and_condition_tv);
        gender_sp = findViewById(R.id.gender_sp);
        CheckBox tac_cb = findViewById(R.id.tac_cb);
        TextView app_name_tv = findViewById(R.id.app_name_tv);

        // The gradient runs from the origin to (text width, text size), so the two colours blend
        // across the measured title. CLAMP repeats the end colours beyond that box.
        float width = app_name_tv.getPaint().measureText(app_name_tv.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, app_name_tv.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b"),
                }, null, Shader.TileMode.CLAMP);
        app_name_tv.getPaint().setShader(textShader);
        app_name_tv.setTypeface(Taropoud.mutif_font);

        // Must run after gender_sp is looked up, because it sets the spinner's adapter.
        setUpGender();

        firstname_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.person, 0);
        lastname_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.person, 0);
        mobile_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.device_phone_portrait, 0);

        term_and_condition_tv.setOnClickListener(v -> startActivity(new Intent(this, Terms.class)));

        register_back_iv.setOnClickListener(v -> finish());

        register_btn.setOnClickListener(v -> {
            String firstname = firstname_et.getText().toString().trim();
            String lastname = lastname_et.getText().toString().trim();
            // The emptiness and format checks below run on the PersianToNum result, not on the raw
            // field text.
            String mobile = Constant.PersianToNum(mobile_et.getText().toString().trim());
            // With the two entries from setUpGender, position 0 gives "male" and position 1 gives
            // "female". The value is logged on every click, before any field is checked, and
            // requireNonNull throws if the map has no "id".
            String gender_v = gender.get(gender_sp.getSelectedItemPosition()).get("id");
            SentryLogcatAdapter.e("gender", Objects.requireNonNull(gender_v));
            // The checks are nested, so only the first failing one shows a message: first name,
            // then last name, then mobile empty, then mobile format, then the terms box.
            if (!firstname.isEmpty()) {
                if (!lastname.isEmpty()) {
                    if (!mobile.isEmpty()) {
                        // matches() tests the whole string: an optional "+98" or "0", then 9, then
                        // exactly nine digits. "09123456789", "+989123456789" and "9123456789"
                        // pass, while "0912345678" (one digit short) fails.
                        if (mobile.matches("(\\+98|0)?9\\d{9}")) {
                            if (tac_cb.isChecked()) {
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("first_name", firstname);
                                    object.put("last_name", lastname);
                                    object.put("cellphone", mobile);
                                    object.put("gender", gender_v);
                                    // get() waits for the register task to finish. The status
                                    // below is then read from the task's own responseCode rather
                                    // than from the returned value.
                                    register task = new register(object, this);
                                    // The response body is kept in the shared
                                    // Constant.serverResult, which the bad-request branch parses
                                    // below.
                                    Constant.serverResult = task.execute().get();
                                    if (task.responseCode == Constant.created) {
                                        Intent intent = new Intent();
                                        intent.putExtra("cellphone", mobile);
                                        // Constant.userRegisterRequestCode is passed as the result
                                        // code, and the caller reads the number from the
                                        // "cellphone" extra.
                                        setResult(Constant.userRegisterRequestCode, intent);
                                        finish();
                                        // finish() only schedules the close, so this toast still
                                        // runs and shows after it.
                                        Constant.showToast(this,getString(R.string.register_ok), Toast.LENGTH_LONG);
                                    }else if (task.responseCode == Constant.badRequest) {
                                        // A bad-request body must be JSON containing error.code. A
                                        // missing field raises JSONException, which shows
                                        // server_error below.
                                        JSONObject response = new JSONObject(Constant.serverResult);
                                        JSONObject error = response.getJSONObject("error");
                                        int code = error.getInt("code");
                                        // 808: phone number already registered, 809: e-mail already registered
                                        if (code == 808) {
                                            Constant.showToast(this,getString(R.string.register_phone_duplicate), Toast.LENGTH_SHORT);
                                        }else if (code == 809) {
                                            Constant.showToast(this,getString(R.string.register_email_duplicate), Toast.LENGTH_SHORT);
                                        } else {
                                            Constant.showToast(this,getString(R.string.register_data_wrong), Toast.LENGTH_SHORT);
                                        }
                                    } else {
                                        // Reached for every status other than created or bad
                                        // request.
                                        Constant.showToast(this,getString(R.string.server_error), Toast.LENGTH_SHORT);
                                    }
                                } catch (ExecutionException | InterruptedException | JSONException e) {
                                    // Task and parsing failures are told as a server error.
                                    Constant.showToast(this,getString(R.string.server_error), Toast.LENGTH_SHORT);
                                }
                            } else {
                                Constant.showToast(this,getString(R.string.accept_term), Toast.LENGTH_SHORT);
                            }
                        } else {
                            Constant.showToast(this,getString(R.string.mobile_invalid_format), Toast.LENGTH_SHORT);
                        }
                    } else {
                        Constant.showToast(this,getString(R.string.mobile_num_empty), Toast.LENGTH_SHORT);
                    }
                } else {
                    Constant.showToast(this,getString(R.string.lastname_empty), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(this,getString(R.string.firstname_empty), Toast.LENGTH_SHORT);
            }

        });

    }

    /**
     * Listens for connectivity broadcasts. It is called from onResume, so the receiver is only
     * registered while the screen is in the foreground.
     */
    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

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

    /**
     * Adds male first and female second, which fixes the position-to-id mapping used by the click
     * handler. The adapter binds "id" to item_id_tv and "title" to item_title_tv in spinner_item.
     * It is called once from onCreate, and a second call would append duplicate rows.
     */
    void setUpGender() {
        HashMap<String, String> m = new HashMap<>();
        m.put("id", "male");
        m.put("title", getString(R.string.male));
        gender.add(m);
        HashMap<String, String> f = new HashMap<>();
        f.put("id", "female");
        f.put("title", getString(R.string.female));
        gender.add(f);
        SimpleAdapter simpleAdapter = new SimpleAdapter(
                Register.this, gender, R.layout.spinner_item,
                new String[]{"id", "title"},
                new int[]{R.id.item_id_tv, R.id.item_title_tv});
        gender_sp.setAdapter(simpleAdapter);

    }
}
