/*
 * Logs a user in with a phone number and a verification code. The send-code button checks the
 * number and runs a reset_password request. On success it swaps the phone panel for the code panel
 * and starts a 60-second resend countdown; a result from Register lands in the same state. The
 * login button sends the number and code to the login service. For an active account it stores
 * tokens, profile, address, role and store fields in Taropoud.localData, sets the login flag,
 * returns a result and finishes. Each request blocks through get(), and the cellphone field
 * carries the number between the two steps.
 */
package com.dorbenex.taropoud.activities;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.services.login;
import com.dorbenex.taropoud.services.reset_password;
import com.dorbenex.taropoud.util.InternetReceiver;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity{

    EditText mobile_et;
    TextView resend_tv;
    /**
     * The number used by login and resend, set by the send-code button or by the register result.
     */
    String cellphone;
    /**
     * True only after a countdown has ended; resendCode ignores clicks while it is false.
     */
    boolean resendActive = false;
    /**
     * Phone-entry and code-entry panels. Every switch below shows one of them and hides the other.
     */
    ConstraintLayout login_lo, verify_lo;

    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Created as a field initializer because registerForActivityResult must be called before the
     * activity is started. Only the result code userRegisterRequestCode is handled, and the
     * returned intent must carry data or requireNonNull throws. It then fills in the number, opens
     * the code panel and starts the countdown.
     */
    ActivityResultLauncher<Intent> launchRegisterActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Constant.userRegisterRequestCode) {
            Intent data = result.getData();
            mobile_et.setText(Objects.requireNonNull(data).getStringExtra("cellphone"));
            cellphone = Objects.requireNonNull(data).getStringExtra("cellphone");
            login_lo.setVisibility(View.GONE);
            verify_lo.setVisibility(View.VISIBLE);
            resendFun();
        }
    });

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        broadcastReceiver = new InternetReceiver(this);
        mobile_et = findViewById(R.id.mobile_et);
        EditText verify_code_et = findViewById(R.id.verify_code_et);
        TextView app_name_tv = findViewById(R.id.app_name_tv);
        TextView register_tv = findViewById(R.id.register_tv);
        resend_tv = findViewById(R.id.resend_tv);
        TextView call_center_tv = findViewById(R.id.call_center_tv);
        Button send_code_btn = findViewById(R.id.send_code_btn);
        Button terms_btn = findViewById(R.id.terms_btn);
        Button login_btn = findViewById(R.id.login_btn);
        login_lo = findViewById(R.id.login_lo);
        verify_lo = findViewById(R.id.verify_lo);

        // The gradient runs from the origin to the measured text width across and the text size
        // down. CLAMP extends the end colours past that box.
        float width = app_name_tv.getPaint().measureText(app_name_tv.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, app_name_tv.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"),
                        Color.parseColor("#f6bd7b"),
                }, null, Shader.TileMode.CLAMP);
        app_name_tv.getPaint().setShader(textShader);
        app_name_tv.setTypeface(Taropoud.mutif_font);
        mobile_et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_phone_portrait, 0, 0, 0);
        verify_code_et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock, 0, 0, 0);
        mobile_et.setSelection(0);
        verify_code_et.setSelection(0);

        terms_btn.setOnClickListener(v->startActivity(new Intent(this,Terms.class)));
        // Register is started for a result, so a new user reaches the code panel without retyping
        // the number.
        register_tv.setOnClickListener(v->launchRegisterActivity.launch(new Intent(this, Register.class)));
        resend_tv.setOnClickListener(v->resendCode());
        call_center_tv.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + "+982100000000"));
            startActivity(intent);
        });
        send_code_btn.setOnClickListener((v) -> {
            // validation------------------------------------------------
            cellphone = Constant.PersianToNum(mobile_et.getText().toString().trim());
            // Format rule: an optional +98 or 0, then 9 and nine more digits. So 09123456789 and
            // 9123456789 pass, while 0912345678 is one digit short and fails.
            if (!cellphone.isEmpty()) {
                // validate format
                if (cellphone.matches("(\\+98|0)?9\\d{9}")) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("cellphone", cellphone);
                        // get() blocks the calling thread until the request ends. The status is
                        // then read from the task's own responseCode.
                        reset_password task = new reset_password(jsonObject,this);
                        // serverResult is a shared field in Constant that each request overwrites.
                        Constant.serverResult = task.execute().get();
                        // Only success moves on. Bad request, not found and unauthorised all show
                        // the same not-found toast, and any other code shows a server-error toast.
                        if (task.responseCode == Constant.success) {
                            login_lo.setVisibility(View.GONE);
                            verify_lo.setVisibility(View.VISIBLE);
                            resendFun();
                         } else if (task.responseCode == Constant.badRequest) {
                            Constant.showToast(this, getString(R.string.mobile_notFound), Toast.LENGTH_SHORT);
                        } else if (task.responseCode == Constant.notFound) {
                            Constant.showToast(this, getString(R.string.mobile_notFound), Toast.LENGTH_SHORT);
                        } else if (task.responseCode == Constant.unAuthorised) {
                            Constant.showToast(this, getString(R.string.mobile_notFound), Toast.LENGTH_SHORT);
                        } else {
                            Constant.showToast(this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                        }
                    } catch (ExecutionException | InterruptedException | JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Constant.showToast(this, getString(R.string.mobile_invalid_format), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(this, getString(R.string.mobile_num_empty), Toast.LENGTH_SHORT);
            }
        });
        // login----------------------------------------------------------------
        login_btn.setOnClickListener((v) -> {
            // validation------------------------------------------------
            String reset_code = verify_code_et.getText().toString().trim();
            // Only an empty code is rejected here. cellphone comes from the send-code step or from
            // the register result.
            if (!reset_code.isEmpty()) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("username", cellphone);
                    data.put("password", reset_code);
                    login task = new login(data,this);
                    Constant.serverResult = task.execute().get();
                    if (task.responseCode == Constant.success) {
                        JSONObject obj = new JSONObject(Constant.serverResult);
                        // An inactive account goes back to the phone panel with a toast, and
                        // nothing is stored.
                        boolean is_active = obj.getBoolean("is_active");
                        if (is_active) {
                            // The tokens and user id go both to Constant for this session and to
                            // localData. Each apply queues its own asynchronous write.
                            Constant.access_token = obj.getString("access_token");
                            Constant.refresh_token = obj.getString("refresh_token");
                            Constant.userId = obj.getInt("id");
                            Taropoud.localData.edit().putString("access_token", Constant.access_token).apply();
                            Taropoud.localData.edit().putString("refresh_token", Constant.refresh_token).apply();
                            Taropoud.localData.edit().putInt("id", obj.getInt("id")).apply();
                            Taropoud.localData.edit().putInt("status", obj.getInt("status")).apply();
                            Taropoud.localData.edit().putString("name", obj.getString("name")).apply();
                            Taropoud.localData.edit().putString("first_name", obj.getString("first_name")).apply();
                            Taropoud.localData.edit().putString("last_name", obj.getString("last_name")).apply();
                            Taropoud.localData.edit().putString("gender", obj.getString("gender")).apply();
                            Taropoud.localData.edit().putString("avatar", obj.getString("avatar")).apply();
                            Taropoud.localData.edit().putString("cellphone", obj.getString("cellphone")).apply();

                            // An address of exactly "{}" is skipped. Any other value must parse as
                            // an object with province and city ids; if that parsing fails, the
                            // error is logged and the login continues.
                            if (!obj.getString("address").equals("{}")) {
                                try {
                                    JSONObject address = new JSONObject(obj.getString("address"));
                                    // province
                                    JSONObject province = address.getJSONObject("province");
                                    Taropoud.localData.edit().putInt("provinceId", province.getInt("id")).apply();
                                    // city
                                    JSONObject city = address.getJSONObject("city");
                                    Taropoud.localData.edit().putInt("cityId", city.getInt("id")).apply();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            String roles = obj.getString("roles");
                            JSONArray rolesArray = new JSONArray(roles);
                            // Only the first role's title is kept. An empty roles array throws
                            // JSONException, and the outer catch then skips the login flag,
                            // setResult and finish.
                            JSONObject firstRole = rolesArray.getJSONObject(0);
                            Taropoud.localData.edit().putString("roles_title", firstRole.getString("title")).apply();
                            // Store fields are written only for store accounts.
                            boolean is_store = obj.getBoolean("is_store");

                            if (is_store) {
                                Taropoud.localData.edit().putString("store_type", obj.getString("store_type")).apply();
                                Taropoud.localData.edit().putString("store_title", obj.getString("store_title")).apply();
                                Taropoud.localData.edit().putString("store_description", obj.getString("store_description")).apply();
                                Taropoud.localData.edit().putString("store_header_img", obj.getString("store_header_img")).apply();
                                Taropoud.localData.edit().putString("store_contacts", obj.getString("store_contacts")).apply();
                            }
                            // The login flag is written last, so it is not stored if a key is
                            // missing and parsing throws.
                            Taropoud.localData.edit().putBoolean("login", true).apply();
                            Intent intent = new Intent();
                            intent.putExtra("login", true);
                            // The result code userLoginRequestCode, with the login extra set to
                            // true, reports success to the caller.
                            setResult(Constant.userLoginRequestCode, intent);
                            finish();
                        } else {
                            login_lo.setVisibility(View.VISIBLE);
                            verify_lo.setVisibility(View.GONE);
                            Constant.showToast(this, getString(R.string.user_inactive), Toast.LENGTH_SHORT);
                        }
                    } else if (task.responseCode == Constant.unAuthorised) {
                        JSONObject response = new JSONObject(Constant.serverResult);
                        JSONObject error = response.getJSONObject("error");
                        int error_code = error.getInt("code");
                        if (error_code == 801) {
                            Constant.showToast(this, getString(R.string.verify_num_wrong), Toast.LENGTH_SHORT);
                        } else if (error_code == 803) {
                            Constant.showToast(this, getString(R.string.user_inactive), Toast.LENGTH_SHORT);
                        }
                    } else {
                        Constant.showToast(this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                    }

                } catch (JSONException | ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    Constant.showToast(this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(this, getString(R.string.verify_num_empty), Toast.LENGTH_SHORT);
            }
        });

    }

    /**
     * Does nothing until the countdown has finished. On success it locks resend and restarts the
     * countdown. Unlike the send-code path, an unauthorised reply falls through to the
     * server-error toast.
     */
    public void resendCode() {
        if (resendActive) {
            try {
                JSONObject data = new JSONObject();
                data.put("cellphone", cellphone);
                reset_password task = new reset_password(data,this);
                Constant.serverResult = task.execute().get();
                if (task.responseCode == Constant.success) {
                    resendActive = false;
                    resendFun();
                    Constant.showToast(this, getString(R.string.code_send), Toast.LENGTH_SHORT);
                 } else if (task.responseCode == Constant.badRequest) {
                     Constant.showToast(this, getString(R.string.mobile_notFound), Toast.LENGTH_SHORT);
                 } else if (task.responseCode == Constant.notFound) {
                     Constant.showToast(this, getString(R.string.mobile_notFound), Toast.LENGTH_SHORT);
                 } else {
                    Constant.showToast(this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                }
            } catch (JSONException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void resendFun() {
        // Counts down 60 s in 1 s ticks, shown in whole seconds. With 42500 ms left the text shows
        // 42. onFinish re-enables resend.
        // Each countdown locks resend until then.
        resendActive = false;
        new CountDownTimer(60000, 1000) {
            @SuppressLint("DefaultLocale")
            public void onTick(long millisUntilFinished) {
                resend_tv.setText(getString(R.string.resend_txt_1) + " " + millisUntilFinished / 1000 + " " + getString(R.string.resend_txt_2));
            }
            public void onFinish() {
                resendActive = true;
                resend_tv.setText(getText(R.string.resend_txt_3));
            }
        }.start();
    }

    public void broadcastIntent() {
        // Registered in onResume and unregistered in onPause, so broadcasts arrive only while the
        // screen is in front.
        registerReceiver(broadcastReceiver, new IntentFilter(CONNECTIVITY_ACTION));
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

    @Override
    public void onBackPressed() {
        // From the code panel, back returns to the phone panel instead of leaving the screen.
        if (verify_lo.getVisibility() == View.VISIBLE) {
           login_lo.setVisibility(View.VISIBLE);
           verify_lo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

}
