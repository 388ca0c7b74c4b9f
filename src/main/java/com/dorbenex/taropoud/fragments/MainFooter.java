/*
 * Footer bar with five buttons (profile, filter, directory, home, submit) that open the matching
 * screens. currentMenu, given by the host screen, marks the button whose screen is already shown,
 * so tapping that button does nothing, except home, which scrolls the main screen back to the top.
 * Profile and submit need a logged-in user: when Constant.login is false they open Login through
 * launchLoginActivity, whose result updates the login flag, the profile label and the menu.
 */
package com.dorbenex.taropoud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.activities.Directory;
import com.dorbenex.taropoud.activities.Login;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Profile;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.activities.Tools;

import java.util.Objects;

public class MainFooter extends Fragment {

    /**
     * Compared with the Constant menu ids; the no-argument constructor leaves it at 0.
     */
    int currentMenu;
    /**
     * These static fields are set in onCreateView and again in onResume, so they point at the
     * footer of the screen that shows.
     */
    public static LinearLayout submit;
    public static TextView profile_tv;
    DrawerLayout drawerLayout;
    /**
     * Registered in a field initializer, so registration happens before the fragment starts, as
     * the activity result API requires.
     */
    ActivityResultLauncher<Intent> launchLoginActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Constant.userLoginRequestCode) {
                    // requireNonNull throws if Login returned this result code without an Intent;
                    // a missing extra counts as logged out.
                    Constant.login = Objects.requireNonNull(result.getData()).getBooleanExtra("login", false);
                    profile_tv.setText(requireContext().getString(R.string.menu_profile));
                    MainMenu.loginAction(requireActivity());
                }
            });
    /**
     * Used when the system recreates the fragment; currentMenu is then 0 and drawerLayout is null.
     */
    public MainFooter() {
    }

    public MainFooter(int current) {
        this.currentMenu = current;
    }

    public MainFooter(int current, DrawerLayout drawerLayout) {
        this.currentMenu = current;
        this.drawerLayout = drawerLayout;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.main_footer, container, false);
        // Synced from local storage on each view creation so that the label below matches the
        // stored login state.
        Constant.login = Taropoud.localData.getBoolean("login", false);
        LinearLayout profile_ll = view.findViewById(R.id.profile_ll);
        LinearLayout directory_ll = view.findViewById(R.id.directory_ll);
        LinearLayout home_ll = view.findViewById(R.id.home_ll);
        LinearLayout filter_ll = view.findViewById(R.id.filter_ll);
        submit = view.findViewById(R.id.submit);
        profile_tv = view.findViewById(R.id.profile_tv);
        if (Constant.login) {
            profile_tv.setText(requireContext().getString(R.string.menu_profile));
        } else {
            profile_tv.setText(requireContext().getString(R.string.login_btn));
        }
        profile_ll.setOnClickListener(view1 -> {
            if (currentMenu != Constant.menuProfile) {
                if (Constant.login) {
                    startActivity(new Intent(requireActivity(), Profile.class));
                } else {
                    launchLoginActivity.launch(new Intent(requireActivity(), Login.class));
                }
            }
        });
        filter_ll.setOnClickListener(view1 -> {
            if (currentMenu != Constant.menuFilter) {
                startActivity(new Intent(requireActivity(), Tools.class));
                Constant.showToast(getContext(), "این بخش موقتاٌ غیرفعال می باشد", Toast.LENGTH_SHORT);
            }
        });
        directory_ll.setOnClickListener(view1 -> {
            if (currentMenu != Constant.menuDirectory) {
                startActivity(new Intent(requireActivity(), Directory.class));
            }
        });
        home_ll.setOnClickListener(view1 -> {
            if (currentMenu != Constant.menuHome) {
                Constant.titles.clear();
                startActivity(new Intent(requireActivity(), Main.class));
                // finishAffinity closes this activity and those beneath it in the task, so the new
                // Main has no back stack; the titles are cleared first.
                requireActivity().finishAffinity();
            } else {
                // fling(0) stops any running fling before the scroll view and the category list
                // are reset to the top.
                Main.main_nsv.fling(0);
                Main.main_nsv.scrollTo(0, 0);
                Main.category_rv.scrollToPosition(0);
            }
        });
        submit.setOnClickListener(view1 -> {
            if (currentMenu != Constant.menuSubmit) {
                if (Constant.login) {
                    startActivity(new Intent(requireActivity(), Submit.class));
                } else {
                    launchLoginActivity.launch(new Intent(requireActivity(), Login.class));
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        submit = requireView().findViewById(R.id.submit);
        profile_tv = requireView().findViewById(R.id.profile_tv);
    }
}
