/*
 * Builds the navigation drawer menu: onCreateView inflates it, shows the signed-in user's avatar,
 * name and store line from Taropoud.localData (or a gradient-styled name when signed out), and
 * wires each entry to an activity. Entries that need an account send signed-out users to Login
 * through launchLoginActivity, whose result calls loginAction to redraw the menu in place. The
 * static view fields are shared with the static refreshName, refreshData and loginAction methods,
 * which other screens can call to update the menu without holding the fragment. Constant.login is
 * the shared sign-in flag this menu both reads and writes.
 */
package com.dorbenex.taropoud.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.activities.About;
import com.dorbenex.taropoud.activities.Login;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Messages;
import com.dorbenex.taropoud.activities.MyItem;
import com.dorbenex.taropoud.activities.Profile;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.activities.VipAds;

import java.util.Objects;

public class MainMenu extends Fragment {

    /**
     * These are static so the static refresh methods can reach them without an instance. They
     * point at the views of the menu of the screen that shows (set in onCreateView and again in
     * onResume), so those methods need a view to have been created first.
     */
    static TextView name_tv, mobile_tv, logout_tv;
    static ImageView user_iv;
    Dialog dialog;
    DrawerLayout drawerLayout;
    /**
     * Which screen hosts this menu; it is compared with Constant.menuHome to decide whether Home
     * starts Main or only closes the drawer.
     */
    int currentMenu;

    /**
     * The framework uses this constructor when it recreates the fragment, and then currentMenu
     * stays 0 and drawerLayout stays null.
     */
    public MainMenu() {
    }

    /**
     * drawerLayout is the drawer this menu sits in; Home closes it from the right edge when this
     * menu belongs to the home screen.
     */
    public MainMenu(int currentMenu, DrawerLayout drawerLayout) {
        this.currentMenu = currentMenu;
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main_menu, container, false);

        // Read again on each view creation, so the menu matches the flag last stored at sign-in or
        // sign-out.
        Constant.login = Taropoud.localData.getBoolean("login", false);

        name_tv = view.findViewById(R.id.name_tv);
        TextView home_page_tv = view.findViewById(R.id.home_page_tv);
        mobile_tv = view.findViewById(R.id.mobile_tv);
        TextView about_us_tv = view.findViewById(R.id.about_us_tv);
        TextView menu_profile_tv = view.findViewById(R.id.menu_profile_tv);
        TextView submit_ads_tv = view.findViewById(R.id.submit_ads_tv);
        TextView menu_my_ads_tv = view.findViewById(R.id.menu_my_ads_tv);
        TextView tickets_tv = view.findViewById(R.id.tickets_tv);
        TextView vip_ads_tv = view.findViewById(R.id.vip_ads_tv);
        TextView version_tv = view.findViewById(R.id.version_tv);
        logout_tv = view.findViewById(R.id.logout_tv);
        TextView share_app_tv = view.findViewById(R.id.share_app_tv);

        user_iv = view.findViewById(R.id.user_iv);
        // The version is shown as the name, a space and the code in brackets, so versionName 1.4
        // and versionCode 12 give "1.4 (12)".
        version_tv.setText(Constant.versionName + " (" + Constant.versionCode + ")");

        if (Constant.login) {
            // The avatar path kept in local storage is appended to the media base URL, and
            // no_image is shown if the load fails.
            Glide.with(requireActivity())
                    .load(Constant.baseMediaUrl + Taropoud.localData.getString("avatar", ""))
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(user_iv);

            name_tv.setText(Constant.getGender(requireActivity(), Taropoud.localData.getString("gender", ""))
                    + Taropoud.localData.getString("name", ""));
            // A missing roles_title counts as "person", so only accounts stored with another role
            // get the store line, built as store_type, a space, then store_title.
            if (!Taropoud.localData.getString("roles_title", "person").equals("person")) {
                String store = Taropoud.localData.getString("store_type", "")
                        + " " + Taropoud.localData.getString("store_title", "");
                mobile_tv.setText(getString(R.string.store_type_txt, store));
            }
            logout_tv.setText(getString(R.string.logout));
        } else {
            // Signed out, the name view keeps its layout text, drawn in the mutif font with a
            // gradient.
            name_tv.setTypeface(Taropoud.mutif_font);
            // The gradient runs from the origin to the measured width of the current text and down
            // to the text size, so the two colours span the words; CLAMP extends the end colours
            // past that box.
            float width = name_tv.getPaint().measureText(name_tv.getText().toString());
            Shader textShader = new LinearGradient(0, 0, width, name_tv.getTextSize(),
                    new int[]{
                            Color.parseColor("#ac6c4b"),
                            Color.parseColor("#f6bd7b"),}, null, Shader.TileMode.CLAMP);

            // The shader stays on the paint until loginAction removes it.
            name_tv.getPaint().setShader(textShader);
        }

        // From another screen's menu this starts Main; on the home screen it only closes the
        // drawer.
        home_page_tv.setOnClickListener(view1 -> {
            if (currentMenu != Constant.menuHome) {
                startActivity(new Intent(requireActivity(), Main.class));
            } else {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });
        about_us_tv.setOnClickListener(v -> startActivity(new Intent(requireActivity(), About.class)));
        // Profile, Submit and My items need an account; without one they open Login for a result
        // instead, so the menu can update when Login returns.
        menu_profile_tv.setOnClickListener(view13 -> {
            if (Constant.login) {
                startActivity(new Intent(requireActivity(), Profile.class));
            } else {
                launchLoginActivity.launch(new Intent(requireActivity(), Login.class));
            }
        });

        submit_ads_tv.setOnClickListener(view12 -> {
            if (Constant.login) {
                startActivity(new Intent(requireActivity(), Submit.class));
            } else {
                launchLoginActivity.launch(new Intent(requireActivity(), Login.class));
            }
        });

        menu_my_ads_tv.setOnClickListener(view14 -> {
            if (Constant.login) {
                startActivity(new Intent(requireActivity(), MyItem.class));
            } else {
                launchLoginActivity.launch(new Intent(requireActivity(), Login.class));
            }
        });
        vip_ads_tv.setOnClickListener(view14 -> {
            startActivity(new Intent(requireActivity(), VipAds.class));
        });
        tickets_tv.setOnClickListener(view15 -> {
            startActivity(new Intent(requireActivity(), Messages.class));
        });
        // Sends the share_text string as plain text to whichever app handles ACTION_SEND.
        share_app_tv.setOnClickListener(view1 -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_text));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        });
        // When signed in, this entry reads as logout and asks for confirmation; when signed out,
        // it opens Login like the other account entries.
        logout_tv.setOnClickListener(v -> {
            if (Constant.login) {
                dialog = new AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.logout_title))
                        .setMessage(getString(R.string.logout_text))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(R.string.yes_btn), (dialogInterface, i) -> {
                            // Clears the session through Main.logoutUser, then finishAffinity
                            // finishes this activity and the ones beneath it in the task that
                            // share its affinity.
                            Main.logoutUser(requireActivity());
                            requireActivity().finishAffinity();
                        })
                        .setNegativeButton(getString(R.string.no_btn), (dialogInterface, i) -> dialog.dismiss()).show();
                // The message view exists only after show(), so it is looked up here;
                // requireNonNull throws if the dialog has no android.R.id.message view.
                TextView textView = dialog.findViewById(android.R.id.message);
                Objects.requireNonNull(textView).setTypeface(Taropoud.isfn_font);
            } else {
                launchLoginActivity.launch(new Intent(requireActivity(), Login.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        name_tv = requireView().findViewById(R.id.name_tv);
        mobile_tv = requireView().findViewById(R.id.mobile_tv);
        logout_tv = requireView().findViewById(R.id.logout_tv);
        user_iv = requireView().findViewById(R.id.user_iv);
    }

    /**
     * Updates the views of the menu of the screen that shows. It touches views, so call it on the
     * main thread after onCreateView.
     */
    public static void refreshName(Context context) {
        // Gives the same text as onCreateView: a gender prefix from Constant.getGender followed by
        // the stored name. The store line is rewritten only for non-person roles; otherwise
        // mobile_tv keeps what it already shows.
        name_tv.setText(Constant.getGender(context, Taropoud.localData.getString("gender", ""))
                + Taropoud.localData.getString("name", ""));
        if (!Taropoud.localData.getString("roles_title", "person").equals("person")) {
            String store = Taropoud.localData.getString("store_type", "")
                    + " " + Taropoud.localData.getString("store_title", "");
            mobile_tv.setText(context.getString(R.string.store_type_txt, store));
        }
    }

    /**
     * Shows the given avatar path instead of the stored one; clearing the image first keeps the
     * old picture from showing while the new one loads.
     */
    public static void refreshData(Context context, String avatar) {
        user_iv.setImageDrawable(null);
        Glide.with(context)
                .load(Constant.baseMediaUrl + avatar)
                .error(R.drawable.no_image)
                .centerCrop()
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(user_iv);


    }

    /**
     * Switches the menu from its signed-out look to the signed-in one without recreating the view:
     * store line, a visible mobile_tv, the isfn font instead of the gradient, then avatar, name
     * and the logout label. It works through the static views, so a menu view must already exist.
     */
    public static void loginAction(Context context) {
        if (!Taropoud.localData.getString("roles_title", "person").equals("person")) {
            String store = Taropoud.localData.getString("store_type", "")
                    + " " + Taropoud.localData.getString("store_title", "");
            mobile_tv.setText(context.getString(R.string.store_type_txt, store));
        }
        mobile_tv.setVisibility(View.VISIBLE);
        name_tv.setTypeface(Taropoud.isfn_font);
        // Removes the gradient set for the signed-out name; without this the signed-in name would
        // still be drawn with it.
        name_tv.getPaint().setShader(null);

        Glide.with(context)
                .load(Constant.baseMediaUrl + Taropoud.localData.getString("avatar", ""))
                .error(R.drawable.no_image)
                .centerCrop()
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(user_iv);

        name_tv.setText(Constant.getGender(context, Taropoud.localData.getString("gender", ""))
                + Taropoud.localData.getString("name", ""));
        logout_tv.setText(context.getString(R.string.logout));
    }

    /**
     * Registered as a field initializer, so registration happens while the fragment is constructed
     * and before it is created, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> launchLoginActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only a result code equal to Constant.userLoginRequestCode counts as a sign-in;
                // requireNonNull throws if Login returned that code without an Intent.
                if (result.getResultCode() == Constant.userLoginRequestCode) {
                    Constant.login = Objects.requireNonNull(result.getData()).getBooleanExtra("login", false);
                    loginAction(requireActivity());
                    // Also relabels the footer's profile entry through MainFooter's static
                    // profile_tv.
                    MainFooter.profile_tv.setText(requireContext().getString(R.string.menu_profile));
                }
            });
}
