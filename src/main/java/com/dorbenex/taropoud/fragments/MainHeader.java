/*
 * Header bar that opens the navigation drawer from the right and switches the screen between
 * normal and search mode. openSearch slides the footer away, hides the menu icon and app name,
 * shows the filter title, swaps the icon to close and slides the search panel up; closeSearch
 * reverses each step. Both choose Main's or Sub's static footer and search panel by the calling
 * context's class name. They also share static views, animations and the searchClosed and qnt
 * values, which onResume rebinds to the header that is shown.
 */
package com.dorbenex.taropoud.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Sub;

/**
 * App header with a menu button, title and search/filter toggle. Its state is static so openSearch
 * and closeSearch can be called without an instance, and the fields refer to the header of the
 * screen that shows (set again in onResume).
 */
public class MainHeader extends Fragment {

    /**
     * Last count passed to setFilterCount; closeSearch shows the badge again only when it is above
     * 0.
     */
    static int qnt;
    DrawerLayout drawerLayout;
    public static ImageView menu_iv;
    public static TextView main_app_name_tv;
    public static ImageView search_iv;
    static TextView filter_title_tv;
    static TextView filter_qnt_tv;
    String categoryId, categoryName;
    int currentMenu;
    public static boolean searchClosed = true;
    /**
     * Any context whose class simple name differs from this is treated as Sub.
     */
    static String className = "Main";
    public static Animation fadeIn;
    public static Animation fadeOut;
    public static Animation slideRight;
    public static Animation slideLeft;


    public MainHeader() {
        // Required empty public constructor
    }

    public MainHeader(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public MainHeader(DrawerLayout drawerLayout, int current) {
        this.drawerLayout = drawerLayout;
        this.currentMenu = current;
    }

    public MainHeader(DrawerLayout drawerLayout, String id, String title) {
        this.drawerLayout = drawerLayout;
        this.categoryId = id;
        this.categoryName = title;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.main_header, container, false);
        menu_iv = view.findViewById(R.id.menu_iv);
        filter_title_tv = view.findViewById(R.id.filter_title_tv);
        filter_qnt_tv = view.findViewById(R.id.filter_qnt_tv);
        main_app_name_tv = view.findViewById(R.id.main_app_name_tv);
        search_iv = view.findViewById(R.id.search_iv);
        main_app_name_tv.setTypeface(Taropoud.mutif_font);
        // Width is measured after the font is set, so the gradient runs diagonally from the start
        // of the text to its measured width and text-size height; CLAMP repeats the end colours
        // beyond that box.
        float width = main_app_name_tv.getPaint().measureText(main_app_name_tv.getText().toString());
        Shader textShader = new LinearGradient(0, 0, width, main_app_name_tv.getTextSize(),
                new int[]{
                        Color.parseColor("#ac6c4b"), Color.parseColor("#f6bd7b"),
                },
                null, Shader.TileMode.CLAMP);
        main_app_name_tv.getPaint().setShader(textShader);
        // These animations are shared statics: each openSearch or closeSearch call changes some
        // durations and offsets at its end, so the next call plays with those values. For example,
        // the first openSearch fades the icon out after a 1000 ms offset, but a run that follows
        // closeSearch uses offset 0 and 150 ms.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);

        // Translates 1000 pixels along x: slideRight moves a view out to the right, and slideLeft
        // brings it back from there.
        slideRight = new TranslateAnimation(0.0f, 1000.0f, 0.0f, 0.0f);
        slideLeft = new TranslateAnimation(1000.0f, 0.0f, 0.0f,  0.0f);
        slideRight.setInterpolator(new AccelerateInterpolator());
        slideRight.setDuration(150);
        slideLeft.setInterpolator(new AccelerateInterpolator());
        slideLeft.setDuration(150);
        // When the header is built for Constant.menuMyAds, the search toggle is hidden.
        if (currentMenu == Constant.menuMyAds) {
            search_iv.setVisibility(View.GONE);
        }
        menu_iv.setOnClickListener(view1 -> drawerLayout.openDrawer(Gravity.RIGHT));
        search_iv.setOnClickListener(view1 -> {
            // While the search is closed the icon opens it; otherwise it closes it.
            if (searchClosed) {
                openSearch(requireActivity());
            } else {
                closeSearch(requireActivity());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        menu_iv = requireView().findViewById(R.id.menu_iv);
        filter_title_tv = requireView().findViewById(R.id.filter_title_tv);
        filter_qnt_tv = requireView().findViewById(R.id.filter_qnt_tv);
        main_app_name_tv = requireView().findViewById(R.id.main_app_name_tv);
        search_iv = requireView().findViewById(R.id.search_iv);
        // The flag is shared by every screen: it is set again from this header, whose filter title
        // shows only while its own screen's search is open.
        searchClosed = filter_title_tv.getVisibility() != View.VISIBLE;
    }

    /**
     * A positive count is written into the badge; 0 or less hides it.
     */
    public static void setFilterCount(int filterQnt) {
        qnt = filterQnt;
        if (filterQnt > 0) {
            filter_qnt_tv.setText(String.valueOf(filterQnt));
        } else {
            filter_qnt_tv.setVisibility(View.GONE);
        }
    }

    public static void closeSearch(Context context) {
        if (isMainClass(context)) {
            // The footer slides back in from the right while it is made visible.
            Main.footer_fragment.startAnimation(slideLeft);
            Main.footer_fragment.setVisibility(View.VISIBLE);

        } else {
            Sub.footer_fragment.startAnimation(slideLeft);
            Sub.footer_fragment.setVisibility(View.VISIBLE);
        }

        search_iv.startAnimation(fadeOut);
        search_iv.setImageDrawable(context.getDrawable(R.drawable.baseline_filter_alt_24));
        search_iv.startAnimation(fadeIn);
        slideLeft.setDuration(300);
        main_app_name_tv.startAnimation(slideLeft);
        filter_title_tv.startAnimation(slideRight);
        menu_iv.startAnimation(slideLeft);
        menu_iv.setVisibility(View.VISIBLE);
        main_app_name_tv.setVisibility(View.VISIBLE);
        filter_title_tv.setVisibility(View.GONE);
        // Set after this call's own fade-out has started, so these values apply to the next one.
        fadeOut.setStartOffset(0);
        fadeOut.setDuration(150);
        searchClosed = true;
        // The badge that openSearch hid returns only if a filter count above 0 was set.
        if (qnt > 0) {
            filter_qnt_tv.setVisibility(View.VISIBLE);
        }
        if (isMainClass(context)) {
            slideDown(Main.search_ll, context);
        } else {
            slideDown(Sub.search_ll, context);
        }

    }

    public static void openSearch(Context context) {
        if (isMainClass(context)) {
            // The footer slides out to the right and is removed from layout while search is open.
            Main.footer_fragment.startAnimation(slideRight);
            Main.footer_fragment.setVisibility(View.GONE);
        } else {
            Sub.footer_fragment.startAnimation(slideRight);
            Sub.footer_fragment.setVisibility(View.GONE);
        }
        filter_title_tv.setVisibility(View.VISIBLE);
        filter_title_tv.startAnimation(slideLeft);
        search_iv.startAnimation(fadeOut);
        search_iv.setImageDrawable(context.getDrawable(R.drawable.baseline_close_24));
        filter_qnt_tv.setVisibility(View.GONE);
        search_iv.startAnimation(fadeIn);
        slideRight.setDuration(150);
        main_app_name_tv.startAnimation(slideRight);
        menu_iv.startAnimation(slideRight);
        menu_iv.setVisibility(View.GONE);
        main_app_name_tv.setVisibility(View.INVISIBLE);
        // Restored to the values set in onCreateView, undoing closeSearch's changes for later
        // calls.
        fadeOut.setStartOffset(1000);
        fadeIn.setDuration(1000);
        searchClosed = false;
        if (isMainClass(context)) {
            slideUp(Main.search_ll, context);
        } else {
            slideUp(Sub.search_ll, context);
        }
    }

    /**
     * Plays the slide-down animation, makes the view unclickable at once, and hides it 250 ms
     * later, clearing the animation so it does not replay; the Handler posts to the looper of the
     * calling thread.
     */
    static void slideDown(View view, Context context) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down));
        view.setClickable(false);
        new Handler().postDelayed(() -> {
            view.setVisibility(View.GONE);
            view.clearAnimation();
        }, 250);
    }

    /**
     * Counterpart of slideDown: the view is clickable at once and visible after 250 ms.
     */
    static void slideUp(View view, Context context) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up));
        view.setClickable(true);
        new Handler().postDelayed(() -> {
            view.setVisibility(View.VISIBLE);
            view.clearAnimation();
        }, 250);
    }

    static boolean isMainClass(Context context) {
        // Compares the context's simple class name with className, so only a context whose class
        // is named Main counts.
        return (context.getClass().getSimpleName().equals(className));
    }
}
