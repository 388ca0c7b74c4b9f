/*
 * Shows a subcategory screen with the category's icon, a banner slider, a strip of child
 * categories, a feature filter list, province, city and neighbourhood spinners, a search box and a
 * paged ad list. onCreate reads the category from the Intent, binds views into static fields
 * through setViews, runs the category task and posts delayed ad-search and banner tasks. The
 * public static setters (setCategoryData, setAdsData, setBannerData, positionsAction,
 * setSpinnerData) then fill those views from lists handed to them. Every filter or search change
 * rebuilds the static query, resets ads_page_num to 1 and requests the first page again, while
 * reaching the bottom of the scroll requests the next page. Views and search state are static and
 * shared by stacked Sub screens, so onPause saves them per instance and onResume puts them back.
 * showDialog and showLoading move two shared progress bars into and out of layouts.
 */
package com.dorbenex.taropoud.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.adapters.adsAdapter;
import com.dorbenex.taropoud.adapters.filterAdapter;
import com.dorbenex.taropoud.adapters.sliderAdapter;
import com.dorbenex.taropoud.adapters.subCategoryAdapter;
import com.dorbenex.taropoud.fragments.MainFooter;
import com.dorbenex.taropoud.fragments.MainHeader;
import com.dorbenex.taropoud.fragments.MainMenu;
import com.dorbenex.taropoud.models.adsModel;
import com.dorbenex.taropoud.models.bannerModel;
import com.dorbenex.taropoud.models.categoryModel;
import com.dorbenex.taropoud.models.featuresModel;
import com.dorbenex.taropoud.models.positionModel;
import com.dorbenex.taropoud.services.ads_search;
import com.dorbenex.taropoud.services.banner;
import com.dorbenex.taropoud.services.category;
import com.dorbenex.taropoud.services.positions;
import com.dorbenex.taropoud.util.DatabaseHelper;
import com.dorbenex.taropoud.util.InternetReceiver;
import com.dorbenex.taropoud.util.RtlGridLayoutManager;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.xcoder.animator.Animations;
import com.xcoder.animator.ScrollAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and search state are static so the static setters below can reach them without an
 * instance; they belong to whichever Sub last ran setViews.
 */
public class Sub extends AppCompatActivity {

    static RecyclerView ads_rv, filter_rv, category_rv, breadcrumbs_rv;
    static LinearLayout no_content_ll, city_ll, province_ll, neighbour_ll, result_ll;
    public static LinearLayout search_ll;
    /**
     * Kept static so setCategoryData can change the span count after the category list arrives.
     */
    static GridLayoutManager cat_layout_manager;
    static SliderView sliderView;
    static sliderAdapter sliderAdapter;
    /**
     * progressBar is moved between the province, city and neighbourhood rows by showDialog;
     * progressBar1 is shown in result_ll by showLoading.
     */
    static ProgressBar progressBar, progressBar1;
    public static TextView total_row_tv;
    static TextView breadcrumbs_tv;
    static Spinner city_sp, province_sp, neighbour_sp;
    public static FragmentContainerView footer_fragment;

    static DatabaseHelper helper;
    /**
     * Position rows read from the local database through helper; childLoaded and positionsAction
     * replace these lists.
     */
    static ArrayList<positionModel> provinces = new ArrayList<>();
    static ArrayList<positionModel> cities = new ArrayList<>();
    static ArrayList<positionModel> neighbours = new ArrayList<>();

    /**
     * Spinner rows, each a map with "id" and "title"; the first row always has id -1, which the
     * spinner listeners read as "no choice at this level".
     */
    static ArrayList<HashMap<String, String>> province = new ArrayList<>();
    static ArrayList<HashMap<String, String>> city = new ArrayList<>();
    static ArrayList<HashMap<String, String>> neighbour = new ArrayList<>();
    /**
     * Feature ids chosen in the filter list; doFilter skips entries equal to -1.
     */
    public static ArrayList<Integer> featureFilter = new ArrayList<>();
    /**
     * Created in onCreate, registered in onResume through broadcastIntent and unregistered in
     * onPause, so registration follows the screen's visible lifetime.
     */
    private BroadcastReceiver broadcastReceiver = null;

    /**
     * -1 means nothing is chosen at that level; choosing "all" at a level resets it and every
     * level below.
     */
    static int provinceId = -1;
    static int cityId = -1;
    static int neighbourId = -1;

    static adsAdapter subAdsAdapter;
    static ArrayList<adsModel> subAds;
    static FloatingActionButton top_fab;
    /**
     * One-based page of the ad list; each new search sets it back to 1 and each bottom-of-scroll
     * event raises it.
     */
    public static int ads_page_num = 1;
    /**
     * Page count from the last setAdsData call; the scroll listener sends no request once
     * ads_page_num passes it.
     */
    static int ads_total_page_num;

    /**
     * search holds the text captured in onTextChanged for afterTextChanged; desc fields hold the
     * two halves of the category description.
     */
    String categoryName, categoryIcon, search;
    EditText search_et;
    public static String searchWord = "";
    /**
     * features is the JSON array string from the Intent that setCategoryData parses into filter
     * rows.
     */
    static String categoryId, features;

    DrawerLayout drawerLayout;
    static ConstraintLayout search_head_cl;

    /**
     * Built from filterHashMap: a map printing as {&province=3, &city=12} loses its braces and ",
     * " separators to become &province=3&city=12; the key order follows HashMap iteration, not the
     * order of choice.
     */
    public static String query = "";
    /**
     * Per-screen filter entries keyed "&province", "&city" and "&neighbour"; its size is the
     * filter count shown in the header.
     */
    HashMap<String, String> filterHashMap = new HashMap<>();
    String desc_text, desc_url;
    // This screen's statics when it left the front, for onResume.
    ArrayList<adsModel> shownAds;
    adsAdapter shownAdsAdapter;
    ArrayList<Integer> shownFeatureFilter;
    ProgressBar shownProgressBar, shownProgressBar1;
    int shownPageNum, shownTotalPageNum;
    String shownSearchWord, shownQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub);

        // The search state is static and shared, so values left by a previous Sub screen are cleared here.
        featureFilter.clear();
        searchWord = query = "";
        ads_page_num = 1;
        // A screen underneath keeps the city and neighbourhood lists its spinners show.
        city = new ArrayList<>();
        neighbour = new ArrayList<>();
        // The receiver is only created here; it starts listening when onResume calls
        // broadcastIntent.
        broadcastReceiver = new InternetReceiver(Sub.this);

        Intent intent = getIntent();
        categoryId = intent.getStringExtra("categoryId");
        categoryName = intent.getStringExtra("categoryName");
        categoryIcon = intent.getStringExtra("categoryIcon");
        // String concatenation turns a missing extra into the text null followed by a space, so
        // the split below always has a string; the added space is removed by trim.
        String categoryDescription = Objects.requireNonNull(intent.getStringExtra("categoryDescription") + " ");
        // For a description "Some text=====target", desc_text becomes "Some text" and desc_url
        // "target"; with no separator desc_url is empty.
        String[] splitDesc = categoryDescription.split("=====");
        desc_text = splitDesc[0].trim();
        desc_url = splitDesc.length > 1 ? splitDesc[1].trim() : "";

        ImageView category_iv  = findViewById(R.id.category_iv);
        ImageView animationView  = findViewById(R.id.animationView);
        // Tapping the animation opens PopupWiki with the category name and both halves of the
        // split description.
        animationView.setOnClickListener(view -> {
            Intent intent1 = new Intent(Sub.this , PopupWiki.class);
            intent1.putExtra("categoryName",categoryName);
            intent1.putExtra("desc_text",desc_text);
            intent1.putExtra("desc_url",desc_url);
            startActivity(intent1);
        });

        // Constant.titles is the breadcrumb trail; when it is empty this is the first Sub in the
        // stack, whose icon is stored in Constant.iconCategoryUrl and reused by every deeper Sub.
        if (Constant.titles.isEmpty()) {
            Glide.with(Sub.this)
                    .load(categoryIcon)
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(category_iv);
            Constant.iconCategoryUrl = categoryIcon;
        }
        else {
            Glide.with(Sub.this)
                    .load(Constant.iconCategoryUrl)
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(category_iv);
        }

        features = intent.getStringExtra("features");
        // Added after the icon check so that check sees the trail as it was before this screen;
        // onBackPressed removes the name again.
        Constant.titles.add(categoryName);

        drawerLayout = findViewById(R.id.drawerLayout);
        // Binds the static view fields to this layout; every static view use below depends on it
        // running first.
        setViews();
        // Slider cycles back and forth every 3 seconds with the indicator hidden; it has no
        // adapter until setBannerData sets one.
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
        sliderView.setSliderAnimationDuration(600);
        sliderView.setIndicatorEnabled(false);
        sliderView.setScrollTimeInSec(3); //set scroll delay in seconds :
        sliderView.setAutoCycle(true);
        sliderView.startAutoCycle();
        NestedScrollView nsv = findViewById(R.id.main_nsv);
        Button remove_filters_btn = findViewById(R.id.remove_filters_btn);

        // Menu, header and footer fragments all receive the same drawer, and the header also gets
        // this category's id and name.
        createMenu(drawerLayout);
        createHeader(drawerLayout, categoryId, categoryName);
        createFooter(drawerLayout);

        category_rv.setHasFixedSize(true);
        ads_rv.setHasFixedSize(true);
        filter_rv.setHasFixedSize(true);
        // The city row stays disabled until setSpinnerData fills it for a chosen province.
        city_ll.setEnabled(false);
        breadcrumbs_rv.setHasFixedSize(true);

        // Starts as a single horizontal row; setCategoryData switches to two rows when there are
        // more than four categories.
        cat_layout_manager = new RtlGridLayoutManager(Sub.this, 1, RecyclerView.HORIZONTAL, false);
        // reverseLayout true lays the breadcrumb items out from the far end of the row.
        LinearLayoutManager breadcrumbs_layout_manager = new LinearLayoutManager(Sub.this, RecyclerView.HORIZONTAL, true);
        LinearLayoutManager ads_layout_manager = new LinearLayoutManager(Sub.this, RecyclerView.VERTICAL, false);
        LinearLayoutManager filter_layout_manager = new LinearLayoutManager(Sub.this, RecyclerView.VERTICAL, false);

        category_rv.setLayoutManager(cat_layout_manager);
        ads_rv.setLayoutManager(ads_layout_manager);
        filter_rv.setLayoutManager(filter_layout_manager);
        breadcrumbs_rv.setLayoutManager(breadcrumbs_layout_manager);

        //sub category
        setBreadcrumbsData();
        new category(Sub.this, categoryId, false).execute();

        // The Handler uses the main thread's looper, and the lambdas read the static searchWord,
        // ads_page_num and query when they run, so a filter changed within the first second is
        // already in the first ad request.
        Handler handler = new Handler();
        //subclass
        handler.postDelayed(() -> new ads_search(Sub.this, categoryId, searchWord, ads_page_num, false, true, query).execute(), 1000);

        //banner
        handler.postDelayed(() -> new banner(Sub.this, String.valueOf(categoryId)).execute(), 2000);

        //init progress bar
        progressBar = new ProgressBar(Sub.this, null, android.R.attr.progressBarStyleSmall);
        progressBar1 = new ProgressBar(Sub.this, null, android.R.attr.progressBarStyleSmall);

        //initializing spinners
        filterHashMap.clear();
        // The helper is kept in a static field because the static position methods and childLoaded
        // query it.
        helper = new DatabaseHelper(Sub.this);
        helper.close();

        provinces.clear();
        province.clear();
        // The province spinner is hidden and the progress bar shown in its row until
        // setSpinnerData("province") reverses both, which happens within this method since
        // provinces come from the local database.
        province_sp.setVisibility(View.GONE);
        showDialog(province_ll, true);
        provinces = helper.getProvinces();

        // Header row with id -1; choosing it clears province, city and neighbourhood filters in
        // the listener below.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", "-1");
        hashMap.put("title", getString(R.string.select_all));
        province.add(hashMap);
        for (positionModel provinceModel : provinces) {
            HashMap<String, String> hashMap1 = new HashMap<>();
            hashMap1.put("id", String.valueOf(provinceModel.getId()));
            hashMap1.put("title", provinceModel.getTitle());
            province.add(hashMap1);
        }
        setSpinnerData(Sub.this, "province", province);

        Animation fadeIn = new AlphaAnimation(0,1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(150);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(150);

        breadcrumbs_tv.setSelected(true);


        // One listener handles both the back-to-top button and paging.
        nsv.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

            // The top button appears only once the content has scrolled more than 600 pixels.
            if (scrollY <= 600) {
                top_fab.setVisibility(View.GONE);

            } else {
                top_fab.setVisibility(View.VISIBLE);
            }

            // True only at the very bottom: with content 3000 pixels high in an 1800-pixel
            // viewport, that is scrollY 1200.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())  ) {
                // The page number rises on every bottom hit even past the total; no request is
                // sent then, and the next new search resets it to 1.
                ads_page_num++;
                if (ads_page_num <= ads_total_page_num) {
                    // The only call here with its fifth argument true; the results are meant to be
                    // added below the list already shown.
                    new ads_search(Sub.this, categoryId, searchWord, ads_page_num, true, false, query).execute();
                }
            }
        });

        top_fab.setOnClickListener(v ->{
            // fling(0) halts any fling still moving before the jump to the top.
            nsv.fling(0);
            nsv.scrollTo(0, 0);
        });

        // Resets spinners, text and map filters; the search box is cleared last so its watcher
        // sends the request with the already reset values.
        remove_filters_btn.setOnClickListener(v->{
            //reset all filters
            neighbour_ll.setVisibility(View.GONE);
            // Removing the city adapter empties the city spinner, and the province spinner goes
            // back to its select-all row.
            city_sp.setAdapter(null);
            province_sp.setSelection(0);

            searchWord = "";
            ads_page_num = 1;
            filterHashMap.clear();
            query = "";

            showLoading(true);
            // The search box's watcher sends the search for all ads.
            search_et.setText("");
        });

        // Every edit, including clearing the box, starts a first-page search with the current
        // query.
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Kept in a field because afterTextChanged receives only the Editable.
                search = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchWord = search;

                // Non-empty text counts as one more filter in the header: province and city chosen
                // plus text shows 3.
                if (search.isEmpty()) {
                    MainHeader.setFilterCount(filterHashMap.size());
                } else {
                    total_row_tv.setVisibility(View.GONE);
                    showLoading(true);
                    MainHeader.setFilterCount(filterHashMap.size() + 1);
                }

                ads_page_num = 1;
                new ads_search(Sub.this, categoryId, search, ads_page_num, false, false, query).execute();
            }
        });

        province_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The id comes from the hidden item_id_tv of the chosen row, which setSpinnerData
                // binds to each map's "id" entry.
                int provinceId_filter = Integer.parseInt(((TextView) view.findViewById(R.id.item_id_tv)).getText().toString());

                if (provinceId_filter != -1) {
                    provinceId = provinceId_filter;
                    city_ll.setVisibility(View.VISIBLE);
                    city_sp.setVisibility(View.GONE);

                    showDialog(city_ll, true);

                    // childLoaded fills cities from the database; when the database has none, the
                    // positions task is started for this province, otherwise the rows are built
                    // from the cities it just read.
                    if (!childLoaded("city", provinceId)) {
                        new positions(Sub.this, true, provinceId, "city", Constant.subClass).execute();
                    } else {
                        city.clear();
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("id", "-1");
                        hashMap.put("title", getString(R.string.select_all));
                        city.add(hashMap);
                        for (positionModel cityModel : cities) {
                            HashMap<String, String> hashMap1 = new HashMap<>();
                            hashMap1.put("id", String.valueOf(cityModel.getId()));
                            hashMap1.put("title", cityModel.getTitle());
                            city.add(hashMap1);
                        }
                        setSpinnerData(Sub.this, "city", city);
                    }

                    // Either branch leaves exactly one "&province" entry, so the map never holds
                    // duplicates for a level.
                    if (filterHashMap.containsKey("&province")) {
                        filterHashMap.replace("&province", provinceId + "");
                    } else {
                        filterHashMap.put("&province", "" + provinceId);
                    }

                    // Changing the province keeps any city or neighbourhood entry until those
                    // spinners report their own selection.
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

                // The query is rebuilt from the whole map so it always matches the choices at
                // every level.
                query = filterHashMap.toString().replace("{", "").replace("}", "").replace(", ", "");

                total_row_tv.setVisibility(View.GONE);
                showLoading(true);

                // A new filter always asks for page 1 without appending.
                ads_page_num = 1;
                new ads_search(Sub.this, categoryId, searchWord, ads_page_num, false, false, query).execute();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same pattern as the province spinner one level down: a real city loads neighbourhoods
        // and sets "&city", while the header row clears city and neighbourhood.
        city_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                int cityId_filter = Integer.parseInt(((TextView) view.findViewById(R.id.item_id_tv)).getText().toString());

                if (cityId_filter != -1) {
                    cityId = cityId_filter;

                    neighbour_ll.setVisibility(View.VISIBLE);
                    neighbour_sp.setVisibility(View.GONE);

                    showDialog(neighbour_ll, true);

                    // childLoaded reads this city's neighbourhoods; the positions task is started
                    // only when the database has none.
                    if (!childLoaded("neighbour", cityId)) {
                        new positions(Sub.this, true, cityId, "neighbour", Constant.subClass).execute();
                    } else {
                        neighbours = helper.getChild(String.valueOf(cityId));
                        neighbour.clear();
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("id", "-1");
                        // This path labels the first row with select_title, while positionsAction
                        // uses select_all for the same row.
                        hashMap.put("title", getString(R.string.select_title));
                        neighbour.add(hashMap);
                        for (positionModel neighborModel : neighbours) {
                            HashMap<String, String> hashMap1 = new HashMap<>();
                            hashMap1.put("id", String.valueOf(neighborModel.getId()));
                            hashMap1.put("title", neighborModel.getTitle());
                            neighbour.add(hashMap1);
                        }

                        setSpinnerData(Sub.this, "neighbour", neighbour);
                    }

                    if (filterHashMap.containsKey("&city")) {
                        filterHashMap.replace("&city", cityId + "");
                    } else {
                        filterHashMap.put("&city", "" + cityId);
                    }
                    MainHeader.setFilterCount(filterHashMap.size());

                } else {

                    // Clearing the city also clears the neighbourhood beneath it but leaves the
                    // province filter in place.
                    cityId = neighbourId = -1;
                    filterHashMap.remove("&city");
                    filterHashMap.remove("&neighbour");
                    neighbour_ll.setVisibility(View.GONE);
                    MainHeader.setFilterCount(filterHashMap.size());

                }

                query = filterHashMap.toString().replace("{", "").replace("}", "").replace(", ", "");

                total_row_tv.setVisibility(View.GONE);
                showLoading(true);

                ads_page_num = 1;
                new ads_search(Sub.this, categoryId, searchWord, ads_page_num, false, false, query).execute();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The neighbourhood is the last level, so choosing it only updates the map and searches
        // again.
        neighbour_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                int neighbourId_filter = Integer.parseInt(((TextView) view.findViewById(R.id.item_id_tv)).getText().toString());

                if (neighbourId_filter != -1) {
                    neighbourId = neighbourId_filter;

                    if (filterHashMap.containsKey("&neighbour")) {
                        filterHashMap.replace("&neighbour", neighbourId + "");
                    } else {
                        filterHashMap.put("&neighbour", "" + neighbourId);
                    }

                    MainHeader.setFilterCount(filterHashMap.size());

                } else {
                    neighbourId = -1;
                    filterHashMap.remove("&neighbour");

                    MainHeader.setFilterCount(filterHashMap.size());
                }

                query = filterHashMap.toString().replace("{", "").replace("}", "").replace(", ", "");

                total_row_tv.setVisibility(View.GONE);
                showLoading(true);

                ads_page_num = 1;
                new ads_search(Sub.this, categoryId, searchWord, ads_page_num, false, false, query).execute();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Sends a first-page search with the chosen feature ids added to the current query for this
     * request only; query itself is left as is, so the next spinner or text search goes without
     * the feature filter.
     */
    public static void doFilter(Context context) {

        ArrayList<Integer> filterArray = new ArrayList<>();
        for (int i = 0; i < featureFilter.size(); i++) {
            if (featureFilter.get(i) != -1) {
                filterArray.add(featureFilter.get(i));
            }

        }
        // For featureFilter [3, -1, 7] the list prints as [3, 7], giving "&filter=3,7"; an empty
        // or all -1 list gives "&filter=" with nothing after it.
        String filterText = "&filter=" + filterArray.toString().replace("[", "").replace("]", "").replace(" ", "");

        total_row_tv.setVisibility(View.GONE);
        showLoading(true);
        ads_page_num = 1;
        new ads_search(context, categoryId, searchWord, ads_page_num, false, false, query + filterText).execute();
    }

    /**
     * Builds spinner rows from the database for the given division using the province or city
     * chosen last; the string must be "city" or "neighbour", anything else does nothing.
     */
    public static void positionsAction(Context context, String division) {

        if (division.equals("city")) {
            cities.clear();
            cities = helper.getChild(String.valueOf(provinceId));

            // With no cities in the database nothing is rebuilt, so the city spinner keeps its old
            // adapter and the progress bar stays in the city row.
            if (!cities.isEmpty()) {
                city.clear();
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("id", "-1");
                hashMap.put("title", context.getString(R.string.select_all));
                city.add(hashMap);

                for (positionModel cityModel : cities) {
                    HashMap<String, String> hashMap1 = new HashMap<>();
                    hashMap1.put("id", String.valueOf(cityModel.getId()));
                    hashMap1.put("title", cityModel.getTitle());
                    city.add(hashMap1);
                }
                setSpinnerData(context, division, city);
            }


        } else if (division.equals("neighbour")) {
            neighbours.clear();
            neighbours = helper.getChild(String.valueOf(cityId));

            // The neighbourhood rows are always rebuilt; with no neighbourhoods only the header
            // row remains, and setSpinnerData then hides the row.
            neighbour.clear();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("id", "-1");
            hashMap.put("title", context.getString(R.string.select_all));
            neighbour.add(hashMap);
            for (positionModel neighborModel : neighbours) {
                HashMap<String, String> hashMap1 = new HashMap<>();
                hashMap1.put("id", String.valueOf(neighborModel.getId()));
                hashMap1.put("title", neighborModel.getTitle());
                neighbour.add(hashMap1);
            }
            setSpinnerData(context, division, neighbour);
        }
    }

    /**
     * In append mode the page joins the adapter's list, so subAdsAdapter must already exist from an
     * earlier non-append call. In replace mode an empty result shows the empty view and leaves the
     * page number and adapter untouched. A non-empty result resets paging to page 1.
     */
    public static void setAdsData(Context context, ArrayList<adsModel> adsModelList, int totalRows, int total_ads_page_num, boolean append_ad) {
        // Stores the page count used by the scroll listener and shows the total row count, then
        // removes the list progress bar whatever the result.
        ads_total_page_num = total_ads_page_num;
        total_row_tv.setText(context.getString(R.string.total_row, String.valueOf(totalRows)));
        total_row_tv.setVisibility(View.VISIBLE);
        showLoading(false);

        if (append_ad) {
            subAds.addAll(adsModelList);
            subAdsAdapter.notifyDataSetChanged();
            // The adapter is set again after the change notice, on the same list it already holds.
            ads_rv.setAdapter(subAdsAdapter);
        } else {
            if (adsModelList.isEmpty()) {
                ads_rv.setVisibility(View.GONE);
                no_content_ll.setVisibility(View.VISIBLE);
            } else {
                ads_page_num = 1;
                subAds = adsModelList;
                subAdsAdapter = new adsAdapter(context, adsModelList, false);
                ads_rv.setVisibility(View.VISIBLE);
                no_content_ll.setVisibility(View.GONE);
                ads_rv.setAdapter(subAdsAdapter);

                // Ads fade in on downward scrolling only, with an overshooting 500 ms animation;
                // this is set up again for each non-empty replacement.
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
     * replace leaves one footer fragment in its container however often this runs; the menu and
     * header methods below work the same way on their own containers.
     */
    public void createFooter(DrawerLayout drawer) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        MainFooter mainFooter = new MainFooter(Constant.menuSub, drawer);
        fragmentTransaction.replace(R.id.footer_fragment, mainFooter);
        fragmentTransaction.commit();

    }

    public void createMenu(DrawerLayout drawer) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        MainMenu mainMenu = new MainMenu(Constant.menuSub, drawer);
        fragmentTransaction.replace(R.id.menu_fragment, mainMenu);
        fragmentTransaction.commit();

    }

    public void createHeader(DrawerLayout drawer, String categoryId, String categoryName) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        MainHeader mainHeader = new MainHeader(drawer, categoryId, categoryName);
        fragmentTransaction.replace(R.id.header_fragment, mainHeader);
        fragmentTransaction.commit();

    }

    /**
     * An empty list gets one fixed banner entry, and the adapter's last flag is true only in that
     * case; the list passed in is changed by this.
     */
    public static void setBannerData(Context context, ArrayList<bannerModel> bannerModelList) {
        if (bannerModelList.isEmpty()) {
            bannerModel bannerModel1 = new bannerModel();
            bannerModel1.setUrl("https://banner-host.example/special-banner-ads/");
            bannerModelList.add(bannerModel1);

            sliderAdapter = new sliderAdapter(context, bannerModelList,true, true);
        } else {
            sliderAdapter = new sliderAdapter(context, bannerModelList, true,false);
        }
        sliderView.setSliderAdapter(sliderAdapter);
        sliderView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the child-category strip while its adapter and the filter list are set, then shows it
     * again 400 ms later with the row count chosen.
     */
    public static void setCategoryData(Context context, ArrayList<categoryModel> categoryModelList) throws JSONException {

        category_rv.setVisibility(View.GONE);
        subCategoryAdapter subCategoryAdapter = new subCategoryAdapter(context, categoryModelList);
        category_rv.setAdapter(subCategoryAdapter);

        ArrayList<featuresModel> filterModels = new ArrayList<>();
        // Each element of features must hold id, title_display, kind, show, items and is_mandatory
        // with matching types, or a JSONException leaves this method before the filter list is
        // set.
        JSONArray jsonArray = new JSONArray(features);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            featuresModel featuresModel = new featuresModel();
            featuresModel.setId(jsonObject.getInt("id"));
            featuresModel.setTitle(jsonObject.getString("title_display"));
            featuresModel.setKind(jsonObject.getString("kind"));
            featuresModel.setShow(jsonObject.getString("show"));
            featuresModel.setItems(jsonObject.getString("items"));
            featuresModel.setIs_mandatory(jsonObject.getBoolean("is_mandatory"));
            filterModels.add(featuresModel);
        }

        filterAdapter filterAdapter = new filterAdapter(context, filterModels, true, false);
        filter_rv.setAdapter(filterAdapter);

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // Four or fewer categories use one row and more use two: 5 categories fill two rows of
            // three columns at most.
            if (categoryModelList.size() <= 4) {
                cat_layout_manager.setSpanCount(1);
            } else {
                cat_layout_manager.setSpanCount(2);
            }

            category_rv.setVisibility(View.VISIBLE);
        }, 400);
    }

    /**
     * Binds each row's "id" to the hidden item_id_tv that the listeners read and "title" to the
     * visible text, then replaces the row's progress bar with the spinner.
     */
    public static void setSpinnerData(Context context, String division, ArrayList<HashMap<String, String>> data) {
        switch (division) {
            case "city":
                SimpleAdapter cityAdapter = new SimpleAdapter(context, data, R.layout.spinner_item,
                        new String[]{"id", "title"},
                        new int[]{R.id.item_id_tv, R.id.item_title_tv});

                city_sp.setAdapter(cityAdapter);
                city_ll.setEnabled(true);
                showDialog(city_ll, false);
                city_sp.setVisibility(View.VISIBLE);
                break;
            // An empty division does nothing.
            case "":
                break;
            case "province":
                SimpleAdapter provinceAdapter = new SimpleAdapter(context, data, R.layout.spinner_item,
                        new String[]{"id", "title"},
                        new int[]{R.id.item_id_tv, R.id.item_title_tv});

                province_sp.setAdapter(provinceAdapter);
                showDialog(province_ll, false);
                province_sp.setVisibility(View.VISIBLE);
                break;
            case "neighbour":

                // More than one row means at least one real neighbourhood after the header row;
                // otherwise the whole row is hidden.
                if (data.size() > 1) {
                    neighbour_ll.setVisibility(View.VISIBLE);

                    SimpleAdapter neighbourAdapter = new SimpleAdapter(context, data, R.layout.spinner_item,
                            new String[]{"id", "title"},
                            new int[]{R.id.item_id_tv, R.id.item_title_tv});

                    neighbour_sp.setAdapter(neighbourAdapter);
                    showDialog(neighbour_ll, false);
                    neighbour_sp.setVisibility(View.VISIBLE);

                } else {
                    showDialog(neighbour_ll, false);
                    neighbour_ll.setVisibility(View.GONE);
                }

                break;
        }

    }

    /**
     * Joins the breadcrumb trail: titles [A, B] give "A > B > ", and cutting the last two
     * characters leaves "A > B ". An empty trail gives a negative end index and substring throws,
     * so onCreate adds this category's name before calling it.
     */
    public static void setBreadcrumbsData() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < Constant.titles.size(); i++) {
            stringBuilder.append(Constant.titles.get(i)).append(" > ");
        }

        breadcrumbs_tv.setText(stringBuilder.substring(0, stringBuilder.length() - 2));
    }

    @Override
    public void onBackPressed() {

        // Back closes the open search first, then the drawer, and leaves only when the search area
        // is hidden; otherwise it does nothing.
        if (!MainHeader.searchClosed) {
            MainHeader.closeSearch(Sub.this);
        } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (search_ll.getVisibility() == View.GONE & !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            // Removes the first title equal to this name, so with duplicate names in the trail an
            // earlier entry is removed.
            Constant.titles.remove(categoryName);
            super.onBackPressed();
        }

    }

    /**
     * Listens for connectivity changes; onPause undoes this, so each resume registers it once.
     */
    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the shared statics before a deeper Sub overwrites them in its onCreate.
        unregisterReceiver(broadcastReceiver);
        shownAds = subAds;
        shownAdsAdapter = subAdsAdapter;
        // A copy is kept because a new Sub calls clear() on the same featureFilter list object,
        // which would empty a saved reference.
        shownFeatureFilter = new ArrayList<>(featureFilter);
        shownProgressBar = progressBar;
        shownProgressBar1 = progressBar1;
        shownPageNum = ads_page_num;
        shownTotalPageNum = ads_total_page_num;
        shownSearchWord = searchWord;
        shownQuery = query;
    }

    /**
     * A deeper Sub, once created, holds the statics. When this screen shows again they point at its
     * own views, category, list, paging and search, as they were when it left the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
        // The static ads_rv differs from this layout's own list only after another Sub has bound
        // its views; on the first resume after onCreate they match, and the saved fields, still
        // unset then, are not read.
        if (ads_rv != findViewById(R.id.ads_rv)) {
            setViews();
            // categoryId and features come from this screen's own Intent, while the other values
            // come from what onPause saved.
            categoryId = getIntent().getStringExtra("categoryId");
            features = getIntent().getStringExtra("features");
            subAds = shownAds;
            subAdsAdapter = shownAdsAdapter;
            featureFilter = shownFeatureFilter;
            progressBar = shownProgressBar;
            progressBar1 = shownProgressBar1;
            ads_page_num = shownPageNum;
            ads_total_page_num = shownTotalPageNum;
            searchWord = shownSearchWord;
            query = shownQuery;
        }
    }

    /**
     * Points every static view field at this activity's layout; onCreate runs it before using any
     * view, and onResume runs it again to take the fields back from a deeper Sub.
     */
    void setViews() {
        category_rv = findViewById(R.id.category_rv);
        result_ll = findViewById(R.id.result_ll);
        footer_fragment = findViewById(R.id.footer_fragment);
        top_fab = findViewById(R.id.top_fab);
        province_sp = findViewById(R.id.province_sp);
        neighbour_sp = findViewById(R.id.neighbour_sp);
        city_sp = findViewById(R.id.city_sp);
        city_ll = findViewById(R.id.city_ll);
        province_ll = findViewById(R.id.province_ll);
        neighbour_ll = findViewById(R.id.neighbour_ll);
        search_ll = findViewById(R.id.search_ll);
        search_et = findViewById(R.id.search_et);
        search_head_cl = findViewById(R.id.search_head_cl);
        total_row_tv = findViewById(R.id.total_row_tv);
        ads_rv = findViewById(R.id.ads_rv);
        filter_rv = findViewById(R.id.filter_rv);
        no_content_ll = findViewById(R.id.no_content_ll);
        sliderView = findViewById(R.id.imageSlider);
        breadcrumbs_rv = findViewById(R.id.breadcrumbs_rv);
        breadcrumbs_tv = findViewById(R.id.breadcrumbs_tv);
    }

    // check db for subclasses
    static boolean childLoaded(String childDivision, int parentId) {

        // Reads the children of parentId from the database into cities or neighbours as a side
        // effect, so callers may use that list right after a true result; any division other than
        // "city" counts as a neighbourhood.
        if (childDivision.equals("city")) {
            cities = helper.getChild(String.valueOf(parentId));
            return cities.size() > 0;
        } else {
            neighbours = helper.getChild(String.valueOf(parentId));
            return neighbours.size() > 0;
        }

    }

    /**
     * Adds progressBar1 to the end of result_ll when true and removes it when false; repeated
     * calls with the same value change nothing.
     */
    public static void showLoading(boolean status) {
        int index = result_ll.indexOfChild(progressBar1);
        if (status) {
            if (index == -1) {
                result_ll.addView(progressBar1);
            }
        } else {
            if (index != -1) {
                result_ll.removeView(progressBar1);
            }
        }

    }

    /**
     * The single shared progressBar can have only one parent. Every call with true must be matched
     * by a call with false on the same layout before it is added elsewhere, or addView throws
     * IllegalStateException.
     * A repeated call on the same layout changes nothing.
     */
    public static void showDialog(LinearLayout linearLayout, boolean status) {
        int index = linearLayout.indexOfChild(progressBar);
        if (status) {
            if (index == -1) {
                linearLayout.addView(progressBar);
            }
        } else {
            if (index != -1) {
                linearLayout.removeView(progressBar);
            }
        }
    }

}
