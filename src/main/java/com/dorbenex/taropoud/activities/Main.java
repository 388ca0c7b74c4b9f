/*
 * Runs the app's home screen: a banner slider, a two-row strip of root categories, and a paged
 * list of ads that can be narrowed by a search word and by province, city and neighbourhood
 * spinners. onCreate wires the views and listeners and starts the category, ads and banner
 * requests. The public static setters (setCategoryData, setAdsData, setBannerData,
 * positionsAction) then fill the views from those results. Views and search state sit in static
 * fields, so the static methods act on whichever instance last ran onCreate. Every filter or
 * search change rebuilds the query string and requests page 1 again, and scrolling to the bottom
 * requests the next page.
 */
package com.dorbenex.taropoud.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.adapters.adsAdapter;
import com.dorbenex.taropoud.adapters.categoryAdapter;
import com.dorbenex.taropoud.adapters.sliderAdapter;
import com.dorbenex.taropoud.fragments.MainFooter;
import com.dorbenex.taropoud.fragments.MainHeader;
import com.dorbenex.taropoud.fragments.MainMenu;
import com.dorbenex.taropoud.models.adsModel;
import com.dorbenex.taropoud.models.bannerModel;
import com.dorbenex.taropoud.models.categoryModel;
import com.dorbenex.taropoud.models.positionModel;
import com.dorbenex.taropoud.services.ads_search;
import com.dorbenex.taropoud.services.banner;
import com.dorbenex.taropoud.services.category;
import com.dorbenex.taropoud.services.positions;
import com.dorbenex.taropoud.util.DatabaseHelper;
import com.dorbenex.taropoud.util.InternetReceiver;
import com.dorbenex.taropoud.util.PrefManager;
import com.dorbenex.taropoud.util.RtlGridLayoutManager;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.wooplr.spotlight.SpotlightView;
import com.xcoder.animator.Animations;
import com.xcoder.animator.ScrollAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Home activity that also holds the shared UI state the static callbacks below update.
 */
public class Main extends AppCompatActivity {

    static FloatingActionButton top_fab;
    public static FragmentContainerView footer_fragment;
    public static RecyclerView category_rv;
    public static LinearLayout search_ll, search_child_ll;
    public static NestedScrollView main_nsv;
    public static TextView total_row_tv;
    /**
     * Categories whose parent slug is "root", rebuilt on each setCategoryData call and shown in
     * category_rv.
     */
    static ArrayList<categoryModel> rootCategory = new ArrayList<>();
    static RecyclerView ads_rv;
    static SliderView sliderView;
    static sliderAdapter sliderAdapter;
    static Spinner province_sp, neighbour_sp, city_sp;
    static LinearLayout result_ll, no_content_ll, city_ll, province_ll, neighbour_ll;
    static ProgressBar progressBar, progressBar1;
    static ConstraintLayout search_head_cl;
    static adsAdapter mainAdsAdapter;
    /**
     * -1 means no selection at that level. ads_total_page_num is written only by setAdsData, so
     * the scroll loader never requests beyond the page count of the last result.
     */
    static int provinceId = -1, cityId = -1, neighbourId = -1, ads_total_page_num;
    /**
     * Page most recently requested by the scroll loader. It starts at 1 and is reset to 1 by every
     * non-scroll result that has rows.
     */
    public static int ads_page_num = 1;
    /**
     * searchWord is the text of the search box, and query is the filter string derived from
     * filterHashMap, for example "&province=5&city=12".
     */
    public static String searchWord = "", query = "";

    /**
     * Backing list for mainAdsAdapter. Scroll pages are appended to it and fresh results replace
     * it.
     */
    public static ArrayList<adsModel> ads = new ArrayList<>();
    static DatabaseHelper helper;
    /**
     * Position models read from DatabaseHelper, with the matching lists of "id"/"title" maps below
     * them that feed the spinners' SimpleAdapters.
     */
    static ArrayList<positionModel> provinces = new ArrayList<>();
    static ArrayList<positionModel> cities = new ArrayList<>();
    static ArrayList<positionModel> neighbours = new ArrayList<>();
    static ArrayList<HashMap<String, String>> province = new ArrayList<>();
    static ArrayList<HashMap<String, String>> city = new ArrayList<>();
    static ArrayList<HashMap<String, String>> neighbour = new ArrayList<>();
    /**
     * True while the category strip is shown as one row. It keeps the scroll listener from redoing
     * the collapse on every scroll event past 600.
     */
    boolean isCollapse = false;
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Active location filters keyed "&province", "&city" and "&neighbour". Its size is the filter
     * count shown in the header, plus one when a search word is present.
     */
    HashMap<String, String> filterHashMap = new HashMap<>();
    AlertDialog dialog;
    SpotlightView spotlightView;
    String search;
    EditText search_et;
    DrawerLayout drawerLayout;
    private PrefManager prefManager;
    RtlGridLayoutManager cat_layout_manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        broadcastReceiver = new InternetReceiver(this);  // Internet Connection
        prefManager = new PrefManager(Taropoud.context);

        // ads and the search state are static and outlive an activity instance, so they are reset
        // before the first page loads.
        ads.clear();
        // Leaves the first ads request below with no search word, no filters and page 1.
        searchWord = query = "";
        ads_page_num = 1;

        drawerLayout = findViewById(R.id.drawerLayout);
        footer_fragment = findViewById(R.id.footer_fragment);
        category_rv = findViewById(R.id.category_rv);
        ads_rv = findViewById(R.id.ads_rv);
        search_ll = findViewById(R.id.search_ll);
        search_child_ll = findViewById(R.id.search_child_ll);
        total_row_tv = findViewById(R.id.total_row_tv);
        sliderView = findViewById(R.id.imageSlider);

        province_sp = findViewById(R.id.province_sp);
        neighbour_sp = findViewById(R.id.neighbour_sp);
        city_sp = findViewById(R.id.city_sp);

        result_ll = findViewById(R.id.result_ll);
        city_ll = findViewById(R.id.city_ll);
        province_ll = findViewById(R.id.province_ll);
        neighbour_ll = findViewById(R.id.neighbour_ll);
        search_et = findViewById(R.id.search_et);
        search_head_cl = findViewById(R.id.search_head_cl);

        // banner settings
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
        sliderView.setSliderAnimationDuration(600);
        sliderView.setIndicatorEnabled(false);
        sliderView.setScrollTimeInSec(3);
        sliderView.setAutoCycle(true);
        // The slider is configured here, but it stays empty until setBannerData gives it an
        // adapter, or hides it when no banners come back.
        sliderView.startAutoCycle();

        main_nsv = findViewById(R.id.main_nsv);

        Button remove_filters_btn = findViewById(R.id.remove_filters_btn);
        top_fab = findViewById(R.id.top_fab);
        no_content_ll = findViewById(R.id.no_content_ll);

        city_ll.setEnabled(false);

        // Each create method commits a FragmentTransaction, which only schedules the fragment.
        // Views such as MainFooter.submit therefore are not available yet during onCreate.
        createMenu(drawerLayout);// Load Menu fragment
        createHeader(drawerLayout);// Load Header fragment
        createFooter(drawerLayout);//Load Footer fragment

        category_rv.setHasFixedSize(true);
        ads_rv.setHasFixedSize(true);

        // Two horizontal rows of categories. The scroll listener switches this between 2 and 1
        // spans.
        cat_layout_manager = new RtlGridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        category_rv.setLayoutManager(cat_layout_manager);
        ads_rv.setLayoutManager(linearLayoutManager);

        // Categories are requested at once, all ads after 1 second and the banner after 2 seconds.
        // Each result comes back through the matching static setter.
        new category(Main.this, "-1", false).execute();// category
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            new ads_search(Main.this, "-1", searchWord, ads_page_num, false, true, query).execute();// all ads
        }, 1000);
        handler.postDelayed(() -> {
            new banner(Main.this, "1").execute();// banner
        }, 2000);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progressBar1 = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);

        filterHashMap.clear();

        helper = new DatabaseHelper(this);
        // The helper is closed here and then used for the queries that follow.
        helper.close();

        provinces.clear();
        province.clear();
        province_sp.setVisibility(View.GONE);
        // Shows the shared small progress bar in the province row until setSpinnerData("province",
        // …) removes it and reveals the spinner.
        showDialog(province_ll, true);
        provinces = helper.getProvinces();

        // Provinces
        HashMap<String, String> prMap = new HashMap<>();
        // The first spinner row carries id -1. The spinner listeners read -1 as "all", which
        // removes that level's filter.
        prMap.put("id", "-1");
        prMap.put("title", getString(R.string.select_all));
        province.add(prMap);
        for (positionModel item : provinces) {
            HashMap<String, String> provMap = new HashMap<>();
            provMap.put("id", String.valueOf(item.getId()));
            provMap.put("title", item.getTitle());
            province.add(provMap);
        }
        setSpinnerData(Main.this, "province", province);

        Animation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setInterpolator(new AccelerateInterpolator());
        inAnimation.setDuration(150);

        Animation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setInterpolator(new DecelerateInterpolator());
        outAnimation.setDuration(150);

        // Scroll handling does two things: it collapses or expands the category strip around
        // scrollY 600, and it detects the bottom of the page to load more ads.
        main_nsv.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Near the top, the categories go back to two rows and the jump-to-top button is
            // hidden. This branch runs on every scroll event within the first 600 pixels.
            if (scrollY <= 600) {
                category_rv.startAnimation(outAnimation);
                cat_layout_manager.setSpanCount(2);
                cat_layout_manager.requestLayout();
                category_rv.startAnimation(inAnimation);
                isCollapse = false;
                top_fab.setVisibility(View.GONE);
            } else if (!isCollapse) {
                category_rv.startAnimation(outAnimation);
                cat_layout_manager.setSpanCount(1);
                cat_layout_manager.requestLayout();
                category_rv.startAnimation(inAnimation);
                isCollapse = true;
                top_fab.setVisibility(View.VISIBLE);
            }

            // The bottom is reached when scrollY equals content height minus viewport height. For
            // example, with content 3000 and viewport 1800, that is scrollY 1200.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                // The page number goes up on every arrival at the bottom, even once the last page
                // is passed. The request is sent only while it stays within ads_total_page_num.
                ads_page_num++;
                if (ads_page_num <= ads_total_page_num) {
                    // isScroll is true here, so setAdsData appends this page instead of replacing
                    // the list.
                    new ads_search(Main.this, "-1", searchWord, ads_page_num, true, false, query).execute();// all ads
                }
            }
        });
        top_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // fling(0) stops any fling still running, so scrollTo(0, 0) is not overridden by
                // leftover momentum.
                main_nsv.fling(0);
                main_nsv.scrollTo(0, 0);
            }
        });


        // Remove Filters
        remove_filters_btn.setOnClickListener(v -> {
            neighbour_ll.setVisibility(View.GONE);
            city_sp.setAdapter(null);
            // Moving the province spinner back to row 0, the "all" row, runs its listener if the
            // selection actually changes. That listener drops the city and neighbourhood filters.
            province_sp.setSelection(0);
            searchWord = "";
            ads_page_num = 1;
            filterHashMap.clear();
            query = "";
            showLoading(true);
            // The search box's watcher sends the search for all ads.
            search_et.setText("");
        });


        // Search Listener
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is captured here and used in afterTextChanged, which fires once the
                // edit is applied.
                search = s.toString();
            }

            public void afterTextChanged(Editable s) {
                // An empty word still sends a request, with the current filter query, so clearing
                // the box brings back the list without a search word.
                searchWord = search;
                if (search.isEmpty())
                    MainHeader.setFilterCount(filterHashMap.size());
                else {
                    total_row_tv.setVisibility(View.GONE);
                    showLoading(true);
                    // The search word counts as one extra filter in the header badge.
                    MainHeader.setFilterCount(filterHashMap.size() + 1);
                }
                // Search results always start at page 1 with isScroll false, so setAdsData
                // replaces the list.
                new ads_search(Main.this, "-1", search, 1, false, false, query).execute();// all ads
            }
        });

        // Listener Spinner provinces
        province_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The id is read from the hidden item_id_tv of the selected row. The row's map put
                // it there through setSpinnerData's SimpleAdapter binding.
                TextView item_id_tv = view.findViewById(R.id.item_id_tv);
                int id = Integer.parseInt(item_id_tv.getText().toString());

                if (id != -1) {
                    // provinceId must be set before the positions request, because positionsAction
                    // reads provinceId, not the id passed here, to query the database once the
                    // download finishes.
                    provinceId = id;
                    city_ll.setVisibility(View.VISIBLE);
                    city_sp.setVisibility(View.GONE);
                    showDialog(city_ll, true);
                    // childLoaded fills cities from the local database. If it finds no rows, the
                    // cities are requested from the server, and positionsAction fills the spinner
                    // later.
                    if (childLoaded("city", id)) {
                        city.clear();
                        HashMap<String, String> cityMap = new HashMap<>();
                        cityMap.put("id", "-1");
                        cityMap.put("title", getString(R.string.select_all));
                        city.add(cityMap);
                        for (positionModel item : cities) {
                            HashMap<String, String> cityMap2 = new HashMap<>();
                            cityMap2.put("id", String.valueOf(item.getId()));
                            cityMap2.put("title", item.getTitle());
                            city.add(cityMap2);
                        }
                        setSpinnerData(Main.this, "city", city);
                    } else {
                        new positions(Main.this, true, id, "city", Constant.mainClass).execute();
                    }
                    if (filterHashMap.containsKey("&province")) {
                        filterHashMap.replace("&province", id + "");
                    } else {
                        filterHashMap.put("&province", id + "");
                    }
                    MainHeader.setFilterCount(filterHashMap.size());
                } else {
                    // "All" also drops the city and neighbourhood below it.
                    provinceId = cityId = neighbourId = -1;
                    filterHashMap.remove("&province");
                    filterHashMap.remove("&city");
                    filterHashMap.remove("&neighbour");
                    city_ll.setVisibility(View.GONE);
                    neighbour_ll.setVisibility(View.GONE);
                    MainHeader.setFilterCount(filterHashMap.size());
                }
                // The query is built from HashMap.toString. For example, {&province=5, &city=12}
                // becomes "&province=5&city=12". The order of the keys follows the HashMap's
                // iteration order.
                query = filterHashMap.toString().replace("{", "").replace("}", "").replace(", ", "");
                total_row_tv.setVisibility(View.GONE);
                showLoading(true);
                // Each selection change reloads page 1 with the current search word and the new
                // query.
                new ads_search(Main.this, "-1", searchWord, 1, false, false, query).execute();// all ads
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Listener Spinner City
        city_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TextView item_id_tv = view.findViewById(R.id.item_id_tv);
                int id = Integer.parseInt(item_id_tv.getText().toString());
                if (id != -1) {
                    // cityId is set before the positions request for the same reason as
                    // provinceId: positionsAction reads it from the static field.
                    cityId = id;
                    neighbour_ll.setVisibility(View.VISIBLE);
                    neighbour_sp.setVisibility(View.GONE);
                    showDialog(neighbour_ll, true);
                    if (childLoaded("neighbour", id)) {
                        // childLoaded already loaded neighbours for this id. They are read again
                        // here, and this list is headed by the select_title string, while
                        // positionsAction uses select_all.
                        neighbours = helper.getChild(String.valueOf(id));
                        neighbour.clear();
                        HashMap<String, String> neighbourMap = new HashMap<>();
                        neighbourMap.put("id", "-1");
                        neighbourMap.put("title", getString(R.string.select_title));
                        neighbour.add(neighbourMap);
                        for (positionModel item : neighbours) {
                            HashMap<String, String> neighbourMap2 = new HashMap<>();
                            neighbourMap2.put("id", String.valueOf(item.getId()));
                            neighbourMap2.put("title", item.getTitle());
                            neighbour.add(neighbourMap2);
                        }
                        setSpinnerData(Main.this, "neighbour", neighbour);
                    } else {
                        new positions(Main.this, true, cityId, "neighbour", Constant.mainClass).execute();
                    }
                    if (filterHashMap.containsKey("&city")) {
                        filterHashMap.replace("&city", id + "");
                    } else {
                        filterHashMap.put("&city", id + "");
                    }
                    MainHeader.setFilterCount(filterHashMap.size());
                } else {
                    // Selecting "all" cities also clears the neighbourhood below, both its id and
                    // its filter key.
                    cityId = neighbourId = -1;
                    filterHashMap.remove("&city");
                    filterHashMap.remove("&neighbour");
                    neighbour_ll.setVisibility(View.GONE);
                    MainHeader.setFilterCount(filterHashMap.size());
                }

                query = filterHashMap.toString().replace("{", "").replace("}", "").replace(", ", "");
                total_row_tv.setVisibility(View.GONE);
                showLoading(true);
                new ads_search(Main.this, "-1", searchWord, 1, false, false, query).execute();// all ads
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Listener Spinner Neighbour
        neighbour_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TextView item_id_tv = view.findViewById(R.id.item_id_tv);
                int id = Integer.parseInt(item_id_tv.getText().toString());
                if (id != -1) {
                    // Filter Ads
                    neighbourId = id;
                    if (filterHashMap.containsKey("&neighbour")) {
                        filterHashMap.replace("&neighbour", id + "");
                    } else {
                        filterHashMap.put("&neighbour", id + "");
                    }
                    MainHeader.setFilterCount(filterHashMap.size());
                } else {
                    neighbourId = -1;
                    filterHashMap.remove("&neighbour");
                    MainHeader.setFilterCount(filterHashMap.size());
                }
                // The neighbourhood is the last level, so only its own filter key changes before
                // the query is rebuilt.
                query = filterHashMap.toString().replace("{", "").replace("}", "").replace(", ", "");
                total_row_tv.setVisibility(View.GONE);
                showLoading(true);
                new ads_search(Main.this, "-1", searchWord, 1, false, false, query).execute();// all ads
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Handler handler1 = new Handler();
        handler1.postDelayed(() -> {
            // After 2 seconds, shows a one-time spotlight over MainFooter.submit. The library
            // records each usageId it has shown, so later launches skip it.
            spotlightView = new SpotlightView.Builder(this)
                    .introAnimationDuration(400)
                    .enableRevealAnimation(true)
                    .performClick(true)
                    .fadeinTextDuration(400)
                    .headingTvColor(Color.parseColor("#785B27"))
                    .headingTvSize(26)
                    .headingTvText("ثبت آگهی")
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(14)
                    .subHeadingTvText("در این بخش میتوانید\nآگهی، نیازمندی یا معرفی\n خود را ثبت کنید.")
                    .maskColor(Color.parseColor("#dc000000"))
                    .target(MainFooter.submit)
                    .lineAnimDuration(400)
                    .lineAndArcColor(Color.parseColor("#785B27"))
                    .dismissOnTouch(true)
                    .dismissOnBackPress(true)
                    .usageId("usageId")
                    .show();
        }, 2000);


    } // end of onCreate

    /**
     * Fills the city or neighbourhood spinner from the local database after a positions download.
     * It uses the static provinceId or cityId set by the spinner listener that started the
     * download.
     */
    public static void positionsAction(Context context, String type) {
        if (type.equals("city")) {
            cities.clear();
            cities = helper.getChild(String.valueOf(provinceId));
            // When no cities are found, the city spinner is left untouched.
            if (!cities.isEmpty()) {
                city.clear();
                HashMap<String, String> cityMap = new HashMap<>();
                cityMap.put("id", "-1");
                cityMap.put("title", context.getString(R.string.select_all));
                city.add(cityMap);
                for (positionModel item : cities) {
                    HashMap<String, String> cityMap2 = new HashMap<>();
                    cityMap2.put("id", String.valueOf(item.getId()));
                    cityMap2.put("title", item.getTitle());
                    city.add(cityMap2);
                }
                setSpinnerData(context, type, city);
            }
        } else if (type.equals("neighbour")) {
            neighbours.clear();
            neighbours = helper.getChild(String.valueOf(cityId));
            // The neighbour list is always rebuilt. setSpinnerData hides the row when only the
            // "all" entry is present.
            neighbour.clear();
            HashMap<String, String> neighbourMap = new HashMap<>();
            neighbourMap.put("id", "-1");
            neighbourMap.put("title", context.getString(R.string.select_all));
            neighbour.add(neighbourMap);
            for (positionModel item : neighbours) {
                HashMap<String, String> neighbourMap2 = new HashMap<>();
                neighbourMap2.put("id", String.valueOf(item.getId()));
                neighbourMap2.put("title", item.getTitle());
                neighbour.add(neighbourMap2);
            }
            setSpinnerData(context, type, neighbour);
        }
    }

    /**
     * Puts a MainFooter into footer_fragment, marked with the home menu constant. The menu and
     * header below follow the same replace-and-commit pattern for their containers.
     */
    public void createFooter(DrawerLayout drawerLayout) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MainFooter mainFooter = new MainFooter(Constant.menuHome, drawerLayout);
        transaction.replace(R.id.footer_fragment, mainFooter);
        transaction.commit();
    }

    public void createMenu(DrawerLayout drawerLayout) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MainMenu mainMenu = new MainMenu(Constant.menuHome, drawerLayout);
        transaction.replace(R.id.menu_fragment, mainMenu);
        transaction.commit();
    }

    public void createHeader(DrawerLayout drawerLayout) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MainHeader mainHeader = new MainHeader(drawerLayout);
        transaction.replace(R.id.header_fragment, mainHeader);
        transaction.commit();
    }

    /**
     * Clears every entry in Taropoud.localData and marks the user as logged out. It then starts a
     * fresh Main and finishes all activities in the task. context must be an Activity, or the cast
     * throws ClassCastException.
     */
    public static void logoutUser(Context context) {
        Toast.makeText(context, context.getString(R.string.logout_msg), Toast.LENGTH_SHORT).show();
        Taropoud.localData.edit().clear().apply();
        Constant.login = false;
        context.startActivity(new Intent(context, Main.class));
        ((Activity) context).finishAffinity();
    }

    /**
     * An empty banner list hides the slider completely. Otherwise a new adapter replaces any
     * earlier one.
     */
    public static void setBannerData(Context context, ArrayList<bannerModel> items) {
        if (items.isEmpty()) {
            sliderView.setVisibility(View.GONE);
        } else {
            sliderAdapter = new sliderAdapter(context, items, true, false);
            sliderView.setSliderAdapter(sliderAdapter);
            sliderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only items whose parent JSON has slug "root" and copies each into a new model. It
     * throws JSONException if a parent is not a JSON object or has no "slug" key.
     */
    public static void setCategoryData(Context context, ArrayList<categoryModel> items) throws JSONException {
        rootCategory.clear();
        for (int i = 0; i < items.size(); i++) {
            JSONObject parent = new JSONObject(items.get(i).getParent());
            String slug = parent.getString("slug");
            if (slug.equals("root")) {
                categoryModel model = new categoryModel();
                model.setId(items.get(i).getId());
                model.setTitle(items.get(i).getTitle());
                model.setSlug(items.get(i).getSlug());
                model.setParent(items.get(i).getParent());
                model.setIcon(items.get(i).getIcon());
                model.setFeatures(items.get(i).getFeatures());
                model.setDescription(items.get(i).getDescription());
                rootCategory.add(model);
            }
        }
        // The adapter must be set before runLayoutAnimation, which requires a non-null adapter.
        categoryAdapter mainCategoryAdapter = new categoryAdapter(context, rootCategory, true);
        category_rv.setAdapter(mainCategoryAdapter);

        runLayoutAnimation(category_rv);


    }

    /**
     * Receives one page of ads. isScroll appends to the current list. Otherwise the list is
     * replaced, or the no-content view is shown when the page is empty. totalPageNumber bounds
     * later scroll requests.
     */
    public static void setAdsData(Context context, ArrayList<adsModel> items, int totalRows, int totalPageNumber, boolean isScroll) {
        ads_total_page_num = totalPageNumber;
        total_row_tv.setText(context.getString(R.string.total_row, String.valueOf(totalRows)));
        total_row_tv.setVisibility(View.VISIBLE);
        showLoading(false);

        // The append branch uses mainAdsAdapter made by an earlier non-scroll result. Scroll
        // requests need ads_total_page_num from such a result before they are sent.
        if (isScroll) {
            ads.addAll(items);
            mainAdsAdapter.notifyDataSetChanged();
            ads_rv.setAdapter(mainAdsAdapter);
        } else {
            // An empty fresh result leaves ads and ads_page_num unchanged and only swaps which
            // view is visible.
            if (items.isEmpty()) {
                ads_rv.setVisibility(View.GONE);
                no_content_ll.setVisibility(View.VISIBLE);
            } else {
                ads.clear();
                // The page counter goes back to 1 so that scroll loading continues from this new
                // result set.
                ads_page_num = 1;
                ads.addAll(items);
                mainAdsAdapter = new adsAdapter(context, ads, false);
                ads_rv.setVisibility(View.VISIBLE);
                no_content_ll.setVisibility(View.GONE);
                ads_rv.setAdapter(mainAdsAdapter);

                ScrollAnimator.create()
                        .withAnimation("alpha")
                        .withInterpolator(Animations.INTERPOLATOR_OVERSHOOT)
                        .tillDuration(500)
                        .playOnlyOnDownScroll(true)
                        .animate(ads_rv);
            }
        }
    }

    /**
     * Applies R.anim.layout_animation to the list and refreshes the adapter, so the items are laid
     * out again with the animation.
     */
    private static void runLayoutAnimation(RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation);
        recyclerView.setLayoutAnimation(controller);
        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    // Detect change in net connection on real time
    public void broadcastIntent() {
        // Registered in onResume and unregistered in onPause, so the receiver is registered only
        // while the activity is in the foreground.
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
     * Loads the children of id from the local database into cities or neighbours, as a side
     * effect. Any type other than "city" is treated as neighbour. Returns true when at least one
     * child exists.
     */
    static boolean childLoaded(String type, int id) {// Search childs of a typeId in data base
        int count;
        if (type.equals("city")) {
            cities = helper.getChild(String.valueOf(id));
            count = cities.size();
        } else {
            neighbours = helper.getChild(String.valueOf(id));
            count = neighbours.size();
        }
        return count > 0;
    }

    // Show Progress Bar
    public static void showDialog(LinearLayout linearLayout, boolean value) {
        // The single progressBar is added only when it is not already a child (index -1) and
        // removed only when present. Repeated calls with the same value therefore do nothing.
        int index = linearLayout.indexOfChild(progressBar);
        if (value) {
            if (index == -1)
                linearLayout.addView(progressBar);
        } else {
            if (index != -1)
                linearLayout.removeView(progressBar);
        }
    }

    public static void showLoading(boolean value) {
        // Same add-once and remove-once rule as showDialog, using progressBar1 in the results
        // area.
        int index = result_ll.indexOfChild(progressBar1);
        if (value) {
            if (index == -1)
                result_ll.addView(progressBar1);
        } else {
            if (index != -1)
                result_ll.removeView(progressBar1);
        }
    }


    // Set Spinner List Item
    public static void setSpinnerData(Context context, String type, ArrayList<HashMap<String, String>> arrayList) {
        // Binds each map's "id" and "title" to the row's id and title text views. It then removes
        // the row's progress bar and shows the spinner for the given type.
        SimpleAdapter adapter;
        switch (type) {
            case "province":
                adapter = new SimpleAdapter(context, arrayList, R.layout.spinner_item,
                        new String[]{"id", "title"},
                        new int[]{R.id.item_id_tv, R.id.item_title_tv});
                province_sp.setAdapter(adapter);
                showDialog(province_ll, false);
                province_sp.setVisibility(View.VISIBLE);
                break;
            case "city":
                adapter = new SimpleAdapter(context, arrayList, R.layout.spinner_item,
                        new String[]{"id", "title"},
                        new int[]{R.id.item_id_tv, R.id.item_title_tv});
                city_sp.setAdapter(adapter);
                // city_ll starts disabled in onCreate and is enabled once cities exist.
                city_ll.setEnabled(true);
                showDialog(city_ll, false);
                city_sp.setVisibility(View.VISIBLE);
                break;
            case "neighbour":
                // A size of 1 means only the "all" row exists, so the city has no neighbourhoods
                // and the row is hidden.
                if (arrayList.size() > 1) {
                    neighbour_ll.setVisibility(View.VISIBLE);
                    adapter = new SimpleAdapter(context, arrayList, R.layout.spinner_item,
                            new String[]{"id", "title"},
                            new int[]{R.id.item_id_tv, R.id.item_title_tv});
                    neighbour_sp.setAdapter(adapter);
                    showDialog(neighbour_ll, false);
                    neighbour_sp.setVisibility(View.VISIBLE);
                } else {
                    showDialog(neighbour_ll, false);
                    neighbour_ll.setVisibility(View.GONE);
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open header search, then the right-hand drawer. Only when the
        // search panel is gone does it ask to exit.
        if (!MainHeader.searchClosed) {
            MainHeader.closeSearch(this);
        } else {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else if ((search_ll.getVisibility() == View.GONE) &
                    !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.exit_title))
                        .setMessage(getString(R.string.exit_text))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(R.string.yes_btn), (dialogInterface, i) -> {
                            // System.exit(0) ends the whole process, not just this activity.
                            System.exit(0);
                        })
                        .setNegativeButton(getString(R.string.no_btn), (dialogInterface, i) -> {
                            dialog.dismiss();
                        })
                        .show();
                // The message view is looked up after show(), once the dialog's content exists, to
                // give it the app font.
                TextView messageText = dialog.findViewById(android.R.id.message);
                Objects.requireNonNull(messageText).setTypeface(Taropoud.isfn_font);
            }
        }
    }
}
