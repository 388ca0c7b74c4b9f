/*
 * Shows a three-page welcome slider on the first launch and hands off to Main afterwards. onCreate
 * checks PrefManager's first-launch flag and goes straight to Main when it is cleared. Otherwise
 * it wires a ViewPager to an inner adapter that inflates one slide layout per entry of layouts.
 * The page-change listener and the Next button share the layouts array and the current pager
 * position. They redraw the dot indicator, relabel the button and, past the last page, clear the
 * flag and open Main. A connectivity receiver is registered in onResume and unregistered in
 * onPause.
 */
package com.dorbenex.taropoud.activities;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.util.InternetReceiver;
import com.dorbenex.taropoud.util.PrefManager;

import java.util.Objects;

public class Intro extends AppCompatActivity{

    private ViewPager viewPager;
    private Button btnNext;
    private PrefManager prefManager;
    private LinearLayout dotsLayout;
    /**
     * Slide layout ids. Its length sets the page count, the number of dots and which index counts
     * as the last page.
     */
    private int[] layouts;
    private BroadcastReceiver broadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        broadcastReceiver = new InternetReceiver(this);
        // Lets the layout extend under the status bar, which changeStatusBarColor then makes
        // transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        prefManager = new PrefManager(this);

        // Only a cleared first-launch flag sends the user straight to Main. launchHomeScreen
        // clears it, so the slides are shown once.
        if (!prefManager.isFirstTimeLaunch()) {
            launchHomeScreen();
            finish();
        }
        btnNext = findViewById(R.id.btn_next);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);

        layouts = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide3};
        // Draws the indicator for page 0 before any page change has happened.
        addBottomDots(0);
        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        // getItem is the one-based position, so it equals the next page's index. On the first page
        // (index 0) it gives 1 and the pager moves. On the last page (index 2) it gives 3, which
        // is not below 3, so Main opens.
        btnNext.setOnClickListener(v -> {
            int current = getItem();
            if (current < layouts.length) {
                viewPager.setCurrentItem(current);
            } else {
                launchHomeScreen();
            }
        });
    }
    /**
     * Rebuilds the dots from scratch for the given page. Both colour arrays are indexed by
     * currentPage, so each needs at least as many entries as there are slides. Every dot first
     * takes the page's inactive colour, then the current dot takes its active colour.
     */
    private void addBottomDots(int currentPage) {
        TextView[] dots = new TextView[layouts.length];
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);
        changeStatusBarColor();
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            // setTextSize(float) takes sp units.
            dots[i].setTextSize(70);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }
        // Skips the highlight when there are no slides.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }
    private int getItem() {
        return viewPager.getCurrentItem() + 1;
    }
    /**
     * Clears the first-launch flag before leaving, so later launches skip the slides.
     */
    private void launchHomeScreen() {
        prefManager.setFirstTimeLaunch(false);
        startActivity(new Intent(Intro.this, Main.class));
        finish();
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
        @Override
        public void onPageSelected(int position) {
            // Redraws the dots and labels the button Start on the last index and Next on any
            // other.
            addBottomDots(position);
            if (position == layouts.length - 1) {
                btnNext.setText(getString(R.string.start));
            } else {
                btnNext.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS come from API 21; the annotation
     * silences lint's version check.
     */
    @SuppressLint("NewApi")
    private void changeStatusBarColor() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
    public class MyViewPagerAdapter extends PagerAdapter {
        MyViewPagerAdapter() {
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false and then added by hand, so the same view is
            // returned as the page key. isViewFromObject compares that key by identity, and
            // destroyItem removes it.
            View view = Objects.requireNonNull(layoutInflater).inflate(layouts[position], container, false);
            container.addView(view);
            // Each slide layout must hold helptitle and helpdesc views, or the calls below throw
            // NullPointerException.
            TextView help_title = view.findViewById(R.id.helptitle);
            TextView help_desc = view.findViewById(R.id.helpdesc);
            help_desc.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            help_title.setTypeface(Taropoud.isfn_font, Typeface.BOLD);
            help_desc.setTypeface(Taropoud.isfn_font);
            return view;
        }
        @Override
        public int getCount() {
            return layouts.length;
        }
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    public void broadcastIntent() {
        // Registered in onResume and unregistered in onPause, so the receiver gets connectivity
        // broadcasts only while the screen is in front.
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

}
