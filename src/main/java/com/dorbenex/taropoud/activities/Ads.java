/*
 * Shows one ad's details: images, category, location, typed title, description, feature list and
 * phone numbers. onCreate reads the ad id, starts an ads_id task, and binds every view into static
 * fields. The static setAdsData fills those fields from an adsModel, so it only works once
 * onCreate has assigned them. The call button and number labels read the static mobile and phone
 * that setAdsData stores. A sliding panel holds the call options, and back closes it before
 * leaving. A connectivity receiver stays registered between onResume and onPause.
 */
package com.dorbenex.taropoud.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.adapters.showFeatureAdapter;
import com.dorbenex.taropoud.adapters.sliderAdapter;
import com.dorbenex.taropoud.models.adsModel;
import com.dorbenex.taropoud.services.ads_id;
import com.dorbenex.taropoud.util.InternetReceiver;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ads extends AppCompatActivity {

    /**
     * Views are static so the static setAdsData can reach them; they always point at the most
     * recently created Ads screen.
     */
    @SuppressLint("StaticFieldLeak")
    static TextView ads_id_tv, ads_category_tv, ads_position_tv,
            ads_title_tv, ads_desc_tv, call_mobile_tv, call_phone_tv,
            filters_tv;
    static Button more_btn;
    static String mobile, phone;
    /**
     * Shared between loads. Each map has a "feature" key for the row heading and a "title" key for
     * its value or comma-joined values.
     */
    static ArrayList<HashMap<String, String>> filters = new ArrayList<>();
    static RecyclerView filters_rv;
    private BroadcastReceiver broadcastReceiver = null;
    static SliderView sliderView;
    static ImageView ads_img;
    ImageView close_call_iv;

    private SlidingUpPanelLayout slidingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads);

        broadcastReceiver = new InternetReceiver(Ads.this);

        // Null when the launching intent carries no "adsId" extra.
        String adsId = getIntent().getStringExtra("adsId");
        // No numbers until this screen's ad has loaded: the static ones are an earlier ad's.
        mobile = phone = null;

        // Started before the views below are looked up.
        new ads_id(Ads.this, adsId, false).execute();

        ImageView back_iv = findViewById(R.id.back_iv);
        ImageView bookmark_iv = findViewById(R.id.bookmark_iv);
        Button call_btn = findViewById(R.id.call_btn);
        slidingLayout = findViewById(R.id.sliding_layout);
        ads_id_tv = findViewById(R.id.ads_id_tv);
        ads_position_tv = findViewById(R.id.ads_position_tv);
        ads_category_tv = findViewById(R.id.ads_category_tv);
        ads_img = findViewById(R.id.ads_img);
        call_mobile_tv = findViewById(R.id.call_mobile_tv);
        call_phone_tv = findViewById(R.id.call_phone_tv);
        more_btn = findViewById(R.id.more_btn);

        ads_title_tv = findViewById(R.id.ads_title_tv);
        ads_desc_tv = findViewById(R.id.ads_desc_tv);
        filters_tv = findViewById(R.id.filters_tv);
        filters_rv = findViewById(R.id.filters_rv);
        close_call_iv = findViewById(R.id.close_call_iv);

        filters_rv.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Ads.this,
                LinearLayoutManager.VERTICAL, false);
        filters_rv.setLayoutManager(linearLayoutManager);

        sliderView = findViewById(R.id.ads_img_iv);

        // The slider moves back and forth through the images every 3 seconds, using 600 ms
        // transitions.
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM); //set indicator animation
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
        sliderView.setSliderAnimationDuration(600);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setScrollTimeInSec(3);
        sliderView.setAutoCycle(true);
        sliderView.startAutoCycle();

        back_iv.setOnClickListener(view -> finish());

        bookmark_iv.setOnClickListener(view -> bookmark_iv.setImageDrawable(getDrawable(R.drawable.baseline_bookmark_added_24)));

        call_btn.setOnClickListener(view -> {
            // Until the ad has loaded there is nothing to call.
            if (phone == null) return;
            // An empty phone, or the text "null", means only a mobile number exists, so the dialer
            // opens with it directly instead of showing the panel. Otherwise the button toggles
            // the panel: it collapses when expanded or anchored and expands in any other state.
            if (phone.isEmpty() || phone.equals("null")) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mobile, null));
                startActivity(intent);
            } else if (slidingLayout != null &&
                    (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                            slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                // Throws NullPointerException if the layout has no sliding_layout view.
                Objects.requireNonNull(slidingLayout).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        close_call_iv.setOnClickListener(view -> slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));

        call_mobile_tv.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mobile, null));
            startActivity(intent);
        });
        call_phone_tv.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
            startActivity(intent);
        });
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open call panel; only a press with the panel already
        // collapsed leaves the screen.
        if (slidingLayout != null &&
                (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the static views from one ad. The gallery and filters arrive as JSON array strings,
     * and it also stores the numbers used by the call handlers.
     */
    public static void setAdsData(Context context, adsModel adsModel) {

        sliderAdapter imageSliderAdapter = new sliderAdapter(context);

        try {
            // Each gallery entry is an object whose "file" string is added to the slider. A
            // malformed array, or an entry without "file", is rethrown as a RuntimeException.
            JSONArray gallery = new JSONArray(adsModel.getGallery());

            for (int i = 0; i < gallery.length(); i++) {
                JSONObject galleryObj = gallery.getJSONObject(i);
                imageSliderAdapter.addItem(galleryObj.getString("file"));
            }

            // With no images, the slider is hidden and the single image view is shown instead.
            // Nothing here reverses this for a gallery that has images.
            if (gallery.length() == 0) {
                sliderView.setVisibility(View.GONE);
                ads_img.setVisibility(View.VISIBLE);
            }

            sliderView.setSliderAdapter(imageSliderAdapter);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Saved statically so the click handlers set up in onCreate dial this ad's numbers. A
        // non-null phone is also what lets the call button react.
        mobile = adsModel.getMobile();
        phone = adsModel.getPhone();

        ads_id_tv.setText(context.getString(R.string.ads_id, String.valueOf(adsModel.getId())));
        ads_category_tv.setText(adsModel.getCategory_parent() + ", " + adsModel.getCategory());
        ads_position_tv.setText(adsModel.getProvince() + ", " + adsModel.getCity());

        String types;
        // The match is case-sensitive. Any type other than "Sale" or "info", unknown ones
        // included, gets the third label.
        if (adsModel.getType().equals("Sale")) {
            types = "فروش";
        } else if (adsModel.getType().equals("info")) {
            types = "معرفی";
        } else {
            types = "نیازمندی";
        }

        // The span starts at 0 and covers the label plus the separator. The sale label has 4
        // characters, so 0..7 covers it and all of " - ". The info label has 5 characters, so 0..7
        // stops after " -". The third label has 8 characters, so 0..10 also stops after " -". The
        // label and separator alone reach each end index, so even an empty title never puts the
        // span past the text.
        Spannable wordToSpan = new SpannableString(types+" - "+ adsModel.getTitle());
        if (adsModel.getType().equals("Sale")) {
            wordToSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if (adsModel.getType().equals("info")) {
            wordToSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else {
            wordToSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ads_title_tv.setText(wordToSpan, TextView.BufferType.SPANNABLE);
        // Selecting the view is what lets a marquee-ellipsized TextView scroll its text.
        ads_title_tv.setSelected(true);

        ads_desc_tv.setText(adsModel.getDescription());

        //"[]" = no filters received from server
        if (adsModel.getFilters().equals("[]") || adsModel.getType().equals("info")) {
            filters_tv.setVisibility(View.GONE);
            filters_rv.setVisibility(View.GONE);
        } else {
            filters_tv.setVisibility(View.VISIBLE);
            filters_rv.setVisibility(View.VISIBLE);

            // Needed because the list is static: without clearing it, rows from the previously
            // shown ad would stay in the list.
            filters.clear();

            try {
                JSONArray filter = new JSONArray(adsModel.getFilters());
                for (int i = 0; i < filter.length(); i++) {
                    JSONObject filterObject = filter.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<>();
                    // Boolean features show one of two fixed labels, chosen by whether static_val
                    // is "1". Android's org.json getString turns a JSON null into the text "null",
                    // so that case falls back to the filter's own title. Any other static_val is
                    // shown as is.
                    if (filterObject.getJSONObject("feature").getString("show").equals("boolean")) {
                        if (filterObject.getString("static_val").equals("1")) {
                            map.put("title", "دارد");
                        } else {
                            map.put("title", "ندارد");
                        }
                    } else if (filterObject.getString("static_val").equals("null")) {
                        map.put("title", filterObject.getString("title"));
                    } else {
                        map.put("title", filterObject.getString("static_val"));
                    }
                    map.put("feature", filterObject.getJSONObject("feature").getString("title_display"));

                    // Several values for one feature merge into a single row. With features
                    // "Color/Red" and then "Color/Blue", the second call appends to the first row,
                    // giving the title "Red, Blue", and nothing new is added.
                    if(findAndAppend(map.get("feature"), map.get("title"))) {
                        SentryLogcatAdapter.e("filters", "again!");
                    }else {
                        filters.add(map);
                    }
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            showFeatureAdapter showFeatureAdapter = new showFeatureAdapter(context, filters);
            filters_rv.setAdapter(showFeatureAdapter);

            // Set only when features are shown. Any role other than "person" shows the button.
            if(adsModel.getUser_roles().equals("person")){
                more_btn.setVisibility(View.GONE);
            }else{
                more_btn.setVisibility(View.VISIBLE);
            }
        }

        // Filled in even when a number is null, so the label then shows the text "null".
        call_mobile_tv.setText(context.getString(R.string.call_mobile, mobile));
        call_phone_tv.setText(context.getString(R.string.call_phone, phone));
    }

    /**
     * Scans the rows linearly and updates the first one whose feature equals key, changing that
     * map in place. It returns false when none matches, so the caller adds a new row.
     * Objects.equals keeps a null key from throwing.
     */
    static boolean findAndAppend(String key, String title) {
        for ( int i = 0; i < filters.size(); i++) {
            if(Objects.equals(filters.get(i).get("feature"), key)) {
                String oldTitle = filters.get(i).get("title");
                filters.get(i).replace("title", oldTitle +", "+ title);
                return true;
            }
        }
        return false;
    }

    public void broadcastIntent() {
        // Called from onResume so that each registration pairs with the unregister in onPause.
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering needs the registration from onResume, or it throws
        // IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
    }
}
