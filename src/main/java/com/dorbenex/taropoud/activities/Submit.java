/*
 * Drives a screen for posting a new ad or editing an existing one in three panels: pick a
 * category, fill in the fields, then add images. Views and selection state live in static fields,
 * so public static methods such as setCategoryData, setSubmitData, setAdsData and positionsAction
 * can update the screen given only a Context. The province, city and neighbour spinners cascade.
 * Choosing a parent fills the child list from the local database or starts a positions request,
 * with a shared progress bar showing meanwhile. Submitting builds a JSON body, checks it against
 * adsFeature and sends it with ads_POST or ads_id_PATCH. Images come from the camera or the
 * gallery, are cropped to 3:2 and scaled to 600×400 before reaching adsImageAdapter.
 */
package com.dorbenex.taropoud.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.adapters.adsAdapter;
import com.dorbenex.taropoud.adapters.adsImageAdapter;
import com.dorbenex.taropoud.adapters.filterAdapter;
import com.dorbenex.taropoud.adapters.submitCategoryAdapter;
import com.dorbenex.taropoud.models.adsModel;
import com.dorbenex.taropoud.models.categoryModel;
import com.dorbenex.taropoud.models.featuresModel;
import com.dorbenex.taropoud.models.positionModel;
import com.dorbenex.taropoud.services.ads_POST;
import com.dorbenex.taropoud.services.ads_id;
import com.dorbenex.taropoud.services.ads_id_PATCH;
import com.dorbenex.taropoud.services.category;
import com.dorbenex.taropoud.services.positions;
import com.dorbenex.taropoud.util.DatabaseHelper;
import com.dorbenex.taropoud.util.InternetReceiver;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields outlive each instance, so values such as categoryId, adsId and adsImage carry into
 * the next launch unless reset. The new-ad path resets the category path, and the exits clear
 * adsImage.
 */
public class Submit extends AppCompatActivity {

    /**
     * Views are static so the static methods below, which receive only a Context, can reach them;
     * every onCreate reassigns them to the current instance's views.
     */
    static Spinner  type_sp , province_sp , city_sp , neighbour_sp;
    static TextView ads_sub_title_tv , breadcrumbs_tv2 ;
    public static TextView ads_hint_tv ;
    public static TextView ads_mobile_tv , add_ads_title_tv ;
    static ConstraintLayout select_cat_cl , add_on_cl , images_cl;
    static NestedScrollView ads_field_cl;
    SwitchMaterial other_mobile_sw;
    public static ImageView category_iv2;
    public static ImageView add_ads_image_iv;
    SwitchMaterial show_desc_sw;
    /**
     * Holds copies of the categories whose parent slug is "root"; setCategoryData clears and
     * refills it on each call.
     */
    static ArrayList<categoryModel> rootCategory = new ArrayList<>();
    static submitCategoryAdapter submitCategoryAdapter;
    static RecyclerView category_rv , ads_feature_rv;
    static LinearLayout other_mobile_ll , city_ll , neighbour_ll , province_ll , feature_ll;
    /**
     * Depth in the category tree, 1 for the root list; onBackPressed lowers it and leaves the
     * screen once it reaches 0.
     */
    public static int categoryLevel = 1 ;
    /**
     * Kept so the pay button's handler can finish the screen through it; onCreate sets it to the
     * current instance.
     */
    @SuppressLint("StaticFieldLeak")
    static Activity activity ;
    public static TextInputEditText tiet , diet , miet , piet;
    static Button submit_btn;
    static ProgressBar progressBar;
    public static TextInputLayout til , dil , mil , pil ;
    private BroadcastReceiver broadcastReceiver = null;
    @SuppressLint("StaticFieldLeak")
    static DatabaseHelper helper ;
    /**
     * -1 means nothing chosen. The submit handler sends nothing until provinceId and cityId differ
     * from -1, while neighbourId is optional and sent only when set.
     */
    static int categoryId = -1 , provinceId = -1 , cityId = -1 , neighbourId = -1 ;
    /**
     * One of "Sale", "Purchase" or "info", set by the type spinner's listener; "info" skips
     * feature validation and hides the feature section.
     */
    static String adsType = "Sale";
    /**
     * Rows for the type spinner, filled by setUpType with an "id" and a "title" each.
     */
    ArrayList<HashMap<String,String>> type = new ArrayList<>();
    /**
     * Kept in step with adsFeature by index: showMandatoryAlert reads the title of
     * featuresModels.get(i) for the adsFeature entry at i.
     */
    static ArrayList<featuresModel> featuresModels = new ArrayList<>();
    /**
     * Entries carry an "id" and may carry "is_mandatory" and "static". The array is checked by
     * validateFeature, then a copy trimmed by cleanFeatureJson is sent as "filters".
     */
    public static JSONArray adsFeature = new JSONArray();
    /**
     * Position models read from the database. childLoaded and positionsAction replace these lists,
     * and the map lists below are rebuilt from them for the spinner adapters.
     */
    static ArrayList<positionModel> cities = new ArrayList<>();
    static ArrayList<positionModel> provinces = new ArrayList<>();
    static ArrayList<positionModel> neighbours = new ArrayList<>();
    /**
     * Spinner rows as maps holding "id" and "title", each list headed by a "-1" placeholder row,
     * so position 0 always means no choice.
     */
    static ArrayList<HashMap<String,String>> city = new ArrayList<>();
    static ArrayList<HashMap<String,String>> province = new ArrayList<>();
    static ArrayList<HashMap<String,String>> neighbour = new ArrayList<>();
    /**
     * Rows shown by adsImageAdapter, which is built on this same list; since it is static, the
     * exits clear it so a later launch starts without these images.
     */
    static ArrayList<HashMap<String , Object>> adsImage = new ArrayList<>();
    static adsImageAdapter adsImageAdapter;
    /**
     * adsId comes from the intent when editing and from setSubmitData after a new ad is created;
     * the crop callback and the pay button both use it.
     */
    static String adsId , user_mobile;
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the activity result API requires. A successful crop is decoded from its content URI, scaled
     * and appended to the image grid under adsId.
     */
    final private ActivityResultLauncher<CropImageContractOptions> cropImage =
            registerForActivityResult(new CropImageContract(), result -> {

                if (result.isSuccessful()) {
                    // use the returned uri
                    Uri uriContent = result.getUriContent();
                    result.getUriFilePath(Submit.this, true);

                    try {
                        // A failed read is rethrown as a RuntimeException rather than reported to
                        // the user.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uriContent);

                        // resizeBitmap always yields 600×400, and since the crop frame is fixed at
                        // 3:2, that scale keeps the picture's proportions.
                        adsImageAdapter.addItem(resizeBitmap(bitmap), adsId);

                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                } else {
                    // an error occurred
                    result.getError();
                }
            });

    /**
     * Binds views, loads provinces from the database, and wires the cascading spinners and
     * buttons. Editing then loads the ad and opens step 2; a new ad opens step 1 with the location
     * last stored in localData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit);

        // Created here but registered only in onResume and dropped in onPause.
        broadcastReceiver = new InternetReceiver(this);

        activity = this ;
        Intent intent = getIntent();
        isEdit = intent.getBooleanExtra("isEdit", false);

        type_sp = findViewById(R.id.type_sp);

        ads_sub_title_tv = findViewById(R.id.ads_sub_title_tv);
        add_ads_title_tv = findViewById(R.id.add_ads_title_tv);

        select_cat_cl = findViewById(R.id.select_cat_cl);
        ads_field_cl = findViewById(R.id.ads_field_cl);
        images_cl = findViewById(R.id.images_cl);
        add_on_cl = findViewById(R.id.add_on_cl);

        category_rv = findViewById(R.id.category_rv);

        breadcrumbs_tv2 = findViewById(R.id.breadcrumbs_tv2);
        ads_mobile_tv = findViewById(R.id.ads_mobile_tv);
        show_desc_sw = findViewById(R.id.show_desc_sw);

        category_iv2 = findViewById(R.id.category_iv2);
        add_ads_image_iv = findViewById(R.id.add_ads_image_iv);
        ads_feature_rv = findViewById(R.id.ads_feature_rv);

        ads_hint_tv = findViewById(R.id.ads_hint_tv);
        province_sp = findViewById(R.id.province_sp);
        neighbour_sp = findViewById(R.id.neighbour_sp);
        city_sp = findViewById(R.id.city_sp);

        city_ll = findViewById(R.id.city_ll);
        province_ll = findViewById(R.id.province_ll);
        neighbour_ll = findViewById(R.id.neighbour_ll);
        other_mobile_ll = findViewById(R.id.other_mobile_ll);
        feature_ll = findViewById(R.id.feature_ll);

        other_mobile_sw = findViewById(R.id.other_mobile_sw);
        RecyclerView ads_images_rv = findViewById(R.id.ads_images_rv);
        Button payBtn = findViewById(R.id.pay_btn);

        til = findViewById(R.id.til);
        dil = findViewById(R.id.dil);
        mil = findViewById(R.id.mil);
        pil = findViewById(R.id.pil);

        tiet = findViewById(R.id.tiet);
        diet = findViewById(R.id.diet);
        miet = findViewById(R.id.miet);
        piet = findViewById(R.id.piet);
        submit_btn = findViewById(R.id.submit_btn);
        ImageView adsBackIv = findViewById(R.id.ads_back_iv);

        // Each permission is requested only if currently denied; onRequestPermissionsResult checks
        // the camera once more after storage is granted.
        checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE ,STORAGE_PERMISSION_CODE);
        checkPermission(android.Manifest.permission.CAMERA,CAMERA_PERMISSION_CODE);

        // Falls back to "0" and 0 when no cellphone or id is stored; userId goes into every
        // request body as "user".
        user_mobile = Taropoud.localData.getString("cellphone","0");
        userId = Taropoud.localData.getInt("id",0);

        ads_mobile_tv.setText(getString(R.string.ads_mobile,user_mobile));

        category_rv.setHasFixedSize(true);
        ads_feature_rv.setHasFixedSize(true);
        ads_images_rv.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        GridLayoutManager layoutManager2 = new GridLayoutManager(this, 3);

        category_rv.setLayoutManager(layoutManager);
        ads_feature_rv.setLayoutManager(layoutManager1);
        ads_images_rv.setLayoutManager(layoutManager2);

        // Built on the static adsImage list, so setAdsData can fill that list and then call
        // notifyDataSetChanged.
        adsImageAdapter = new adsImageAdapter(this , isEdit , adsImage);
        ads_images_rv.setAdapter(adsImageAdapter);

        setUpType();

        // Must exist before the first showDialog call below, since showDialog adds this one shared
        // bar to a row.
        progressBar = new ProgressBar(Submit.this, null, android.R.attr.progressBarStyleSmall);

        helper = new DatabaseHelper(this);
        helper.close();

        provinces.clear();

        // The province spinner stays hidden, with the progress bar in its row, until
        // setSpinnerData fills and shows it at the end of onCreate.
        province_sp.setVisibility(View.GONE);
        showDialog(province_ll , true);

        // Starts the category request for the current categoryId, the first step of loading the
        // category panel.
        new category(this, String.valueOf(categoryId) , true).execute();

        show_desc_sw.setOnCheckedChangeListener((buttonView, isChecked) -> submitCategoryAdapter.showHide());

        // Editing skips the category list and opens the fields panel; position_id indexes
        // MyItem.ads for the row the pay button updates later.
        if (isEdit){
            adsId               = intent.getStringExtra("adsId");
            pay                 = intent.getBooleanExtra("pay",false);
            position_id         = intent.getIntExtra("i",0);
            // No preset: the ad's own province comes with setAdsData, and its neighbourhood
            // (known only by title) stays on the server unless one is picked.
            provinceId          = -1;
            neighbourId         = -1;

            new ads_id(this , adsId , true).execute();
            selectStep(Submit.this,2);

            payBtn.setText(getText(R.string.save_edit));
        } else {
            // A new ad starts at the category list, with province, city and neighbour preset from
            // localData and the category path reset to its root.
            selectStep(Submit.this,1);
            city_ll.setEnabled(false);
            changeSubText(getString(R.string.ads_sub_title));

            provinceId = Taropoud.localData.getInt("provinceId", -1);
            cityId = Taropoud.localData.getInt("cityId", -1);
            neighbourId = Taropoud.localData.getInt("neighbourId", -1);
            categoryLevel = 1;
            Constant.oldCatId.clear();
            Constant.submitTitles.clear();
        }

        // Province rows: the "-1" placeholder first, then one row per database province in the
        // order getProvinces returns them.
        provinces.clear();
        provinces = helper.getProvinces();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", "-1");
        hashMap.put("title", getString(R.string.select_title));
        province.clear();
        province.add(hashMap);

        for (positionModel provincesModel : provinces) {
            HashMap<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(provincesModel.getId()));
            map.put("title", provincesModel.getTitle());
            province.add(map);
        }

        // childLoaded fills cities from the database as a side effect, and the loop below reads
        // that list; the city rows are built up front only when a preset city exists.
        if (childLoaded("city", provinceId)) {
            if (cityId != -1) {
                city.clear();

                HashMap<String, String> hashMap1 = new HashMap<>();
                hashMap1.put("id", "-1");
                hashMap1.put("title", getString(R.string.select_title));
                city.add(hashMap1);

                for (positionModel citiesModel : cities) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(citiesModel.getId()));
                    map.put("title", citiesModel.getTitle());
                    city.add(map);
                }

                setSpinnerData(Submit.this, "city", city);
            }
        }

        // Same for neighbours of the preset city; the list is read from the database again here
        // before its rows are built.
        if (childLoaded("neighbour", cityId)) {
            if (neighbourId != -1) {
                neighbour.clear();
                neighbours = helper.getChild(String.valueOf(cityId));

                HashMap<String, String> hashMap1 = new HashMap<>();
                hashMap1.put("id", "-1");
                hashMap1.put("title", getString(R.string.select_title));
                neighbour.add(hashMap1);

                for (positionModel neighboursModel : neighbours) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(neighboursModel.getId()));
                    map.put("title", neighboursModel.getTitle());
                    neighbour.add(map);
                }

                setSpinnerData(Submit.this, "neighbour", neighbour);
            }
        }

        // The extra mobile field shows only while the switch is on; in that case the submit
        // handler sends its text instead of the stored cellphone.
        other_mobile_sw.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                mil.setVisibility(View.VISIBLE);
            } else {
                mil.setVisibility(View.GONE);
            }
        });

        // Positions 0, 1 and 2 follow the order setUpType adds Sale, Purchase and info; each
        // branch sets adsType, the screen title and the description hint.
        type_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if (isEdit) {
                        add_ads_title_tv.setText(getString(R.string.ads_edit, adsId, getString(R.string.ads)));
                    } else {
                        add_ads_title_tv.setText(getString(R.string.submit_ads, getString(R.string.ads)));
                    }

                    dil.setHint(getString(R.string.ads_desc_v, getString(R.string.ads)));
                    adsType = "Sale";
                    feature_ll.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    if (isEdit) {
                        add_ads_title_tv.setText(getString(R.string.ads_edit, adsId, getString(R.string.order)));
                    } else {
                        add_ads_title_tv.setText(getString(R.string.submit_ads, getString(R.string.order)));
                    }
                    dil.setHint(getString(R.string.ads_desc_v, getString(R.string.order)));
                    adsType = "Purchase";
                    feature_ll.setVisibility(View.VISIBLE);
                } else {
                    if (isEdit) {
                        add_ads_title_tv.setText(getString(R.string.ads_edit, adsId, getString(R.string.info)));
                    } else {
                        add_ads_title_tv.setText(getString(R.string.submit_ads, getString(R.string.info)));
                    }
                    dil.setHint(getString(R.string.ads_desc_v, getString(R.string.info)));
                    adsType = "info";
                    feature_ll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The chosen id is read back from the row's item_id_tv, where setSpinnerData binds "id". A
        // real province shows the city row with the progress bar, then fills it from the database
        // or starts a positions request; the placeholder resets provinceId and hides the city row.
        province_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int pid = Integer.parseInt(((TextView) view.findViewById(R.id.item_id_tv)).getText().toString());
                if (pid != -1) {
                    provinceId = pid;

                    city_ll.setVisibility(View.VISIBLE);
                    city_sp.setVisibility(View.GONE);
                    showDialog(city_ll, true);

                    if (childLoaded("city", provinceId)) {
                        city.clear();

                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("id", "-1");
                        hashMap.put("title", getString(R.string.select_title));
                        city.add(hashMap);

                        for (positionModel citiesModel : cities) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", String.valueOf(citiesModel.getId()));
                            map.put("title", citiesModel.getTitle());
                            city.add(map);
                        }

                        setSpinnerData(Submit.this, "city", city);
                    } else {
                        // No cities for this province in the database yet; positionsAction
                        // rebuilds the city list from the database once they are there.
                        new positions(Submit.this, true, provinceId, "city", Constant.submitClass).execute();
                    }
                } else {
                    provinceId = -1;
                    city_ll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Works like the province listener one level down, filling the neighbour row for the
        // chosen city.
        city_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int cid = Integer.parseInt(((TextView) view.findViewById(R.id.item_id_tv)).getText().toString());
                if (cid != -1) {
                    cityId = cid;

                    neighbour_ll.setVisibility(View.VISIBLE);
                    neighbour_sp.setVisibility(View.GONE);
                    showDialog(neighbour_ll, true);

                    if (childLoaded("neighbour", cityId)) {
                        neighbours = helper.getChild(String.valueOf(cityId));
                        neighbour.clear();
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("id", "-1");
                        hashMap.put("title", getString(R.string.select_title));
                        neighbour.add(hashMap);

                        for (positionModel neighboursModel : neighbours) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", String.valueOf(neighboursModel.getId()));
                            map.put("title", neighboursModel.getTitle());
                            neighbour.add(map);
                        }

                        setSpinnerData(Submit.this, "neighbour", neighbour);
                    } else {
                        new positions(Submit.this, true, cityId, "neighbour", Constant.submitClass).execute();
                    }
                } else {
                    cityId = -1;
                    neighbour_ll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A real id is kept; the placeholder row sets neighbourId to -1, so the request omits
        // "neighbour".
        neighbour_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int nid = Integer.parseInt(((TextView) view.findViewById(R.id.item_id_tv)).getText().toString());
                if (nid != -1) {
                    neighbourId = nid;
                } else {
                    neighbourId = -1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Set after the listeners, so that the preset province loads its cities.
        setSpinnerData(this, "province", province);

        // Checks province, then city, then title, and shows a message for the first one that
        // fails. Each text field is read with a "" prefix, so the values are Strings.
        submit_btn.setOnClickListener(view -> {
            til.setError(null);
            String title = "" + Objects.requireNonNull(tiet.getText());
            String description = "" + Objects.requireNonNull(diet.getText());
            String mobile = "" + Objects.requireNonNull(miet.getText());
            String phone_number = "" + Objects.requireNonNull(piet.getText());

            if (provinceId != -1) {
                if (cityId != -1) {
                    if (!title.isEmpty()) {

                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("title", title);
                            // The slug is derived from the title by toSlug; "Blue Car" gives
                            // "blue-car".
                            jsonObject.put("slug", toSlug(title));
                            jsonObject.put("category", Constant.selectedCategory);
                            jsonObject.put("user", userId);
                            jsonObject.put("description", description);
                            jsonObject.put("province", provinceId);
                            jsonObject.put("city", cityId);
                            if (neighbourId != -1) {
                                jsonObject.put("neighbour", neighbourId);
                            }
                            if (!phone_number.isEmpty()) {
                                jsonObject.put("phone", phone_number);
                            }
                            // "mobile" is always sent: the typed value when the switch is on or
                            // when editing (the form shows the ad's mobile), otherwise the stored
                            // cellphone.
                            if (other_mobile_sw.isChecked() || isEdit) {
                                jsonObject.put("mobile", mobile);
                            } else {
                                jsonObject.put("mobile", user_mobile);
                            }

                            jsonObject.put("type", adsType);

                            // For Sale and Purchase the request goes out only when validateFeature
                            // returns false, meaning every required feature has a value. The
                            // filters sent are cleanFeatureJson's trimmed copy, with repeated ids
                            // dropped.
                            if (isEdit) {
                                if (!adsType.equals("info")) {
                                    if (!validateFeature()) {

                                        SentryLogcatAdapter.e("mmm: ", adsFeature.toString());
                                        jsonObject.put("filters", removeDuplicates(cleanFeatureJson()));

                                        new ads_id_PATCH(adsId, jsonObject, Submit.this).execute();
                                    }
                                } else {
                                    new ads_id_PATCH(adsId, jsonObject, Submit.this).execute();
                                }
                            } else {
                                if (!adsType.equals("info")) {
                                    if (!validateFeature()) {

                                        SentryLogcatAdapter.e("mmm: ", adsFeature.toString());
                                        jsonObject.put("filters", removeDuplicates(cleanFeatureJson()));

                                        new ads_POST(jsonObject, Submit.this).execute();
                                    }
                                } else {
                                    new ads_POST(jsonObject, Submit.this).execute();
                                }
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        til.setError(getString(R.string.title_empty));
                        Constant.showToast(Submit.this, getString(R.string.title_empty), Toast.LENGTH_SHORT);
                    }
                } else {
                    Constant.showToast(Submit.this, getString(R.string.province_or_city_not_selected), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(Submit.this, getString(R.string.province_or_city_not_selected), Toast.LENGTH_SHORT);
            }
        });

        add_ads_image_iv.setOnClickListener(view -> selectImage(Submit.this));

        adsBackIv.setOnClickListener(view -> onBackPressed());

        // A new ad goes on to Invoice with the chosen category's name and prices. When editing,
        // the MyItem row is refreshed: pay decides between opening Invoice with prices of -1 and
        // only refreshing. The row's title, type, province and city are then copied from the form.
        payBtn.setOnClickListener(view -> {
            if (!isEdit) {
                Intent intent1 = new Intent(Submit.this, Invoice.class);
                intent1.putExtra("id", adsId);
                intent1.putExtra("isEdit", false);
                intent1.putExtra("categoryName", categoryName);
                intent1.putExtra("categoryPrice", categoryPrice);
                intent1.putExtra("categoryDiscountPrice", categoryDiscountPrice);
                startActivity(intent1);
            } else {
                if (pay) {
                    adsAdapter.refreshData(MyItem.adsAdapter, position_id, 1);
                    Intent intent1 = new Intent(Submit.this, Invoice.class);
                    intent1.putExtra("id", adsId);
                    intent1.putExtra("isEdit", false);
                    intent1.putExtra("pay", true);
                    intent1.putExtra("categoryName", categoryName);
                    intent1.putExtra("categoryPrice", -1);
                    intent1.putExtra("categoryDiscountPrice", -1);
                    startActivity(intent1);
                } else {
                    adsAdapter.refreshData(MyItem.adsAdapter, position_id, 2);
                }

                MyItem.ads.get(position_id).setTitle(Objects.requireNonNull(tiet.getText()).toString());
                MyItem.ads.get(position_id).setType(adsType);
                // Titles come from the map lists at the spinners' selected positions, so those
                // lists must still match the adapters shown.
                MyItem.ads.get(position_id).setProvince(province.get(province_sp.getSelectedItemPosition()).get("title"));
                MyItem.ads.get(position_id).setCity(city.get(city_sp.getSelectedItemPosition()).get("title"));
            }

            Constant.showToast(Submit.this, getString(R.string.ads_submit_success), Toast.LENGTH_SHORT);

            // Clearing the static image list before finishing keeps these images out of the next
            // launch.
            adsImage.clear();
            activity.finish();
        });
    }

    /**
     * The fixed 3:2 frame matches resizeBitmap's 600×400 target, so scaling after the crop does
     * not stretch the picture.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImageOptions imageOptions = new CropImageOptions();
        imageOptions.guidelines = CropImageView.Guidelines.OFF;
        imageOptions.cropShape = CropImageView.CropShape.RECTANGLE;
        imageOptions.autoZoomEnabled = true;
        imageOptions.fixAspectRatio = true;
        imageOptions.aspectRatioX = 3;
        imageOptions.aspectRatioY = 2;
        imageOptions.activityTitle = getString(R.string.crop_title);
        imageOptions.cropMenuCropButtonTitle = getString(R.string.crop_button_title);
        cropImage.launch(new CropImageContractOptions(imageUri, imageOptions));
    }

    /**
     * Scales to exactly 600×400 whatever the input size; a 1500×1000 crop is reduced by a factor
     * of 2.5 on both sides.
     */
    public Bitmap resizeBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, 600, 400, true);
    }

    /**
     * Updates the image of the row at position_id in MyItem's list, the same row the pay button
     * edits.
     */
    public static void refreshAdsAdapterImage(String url){
        adsAdapter.refreshImage(MyItem.adsAdapter , position_id , url);
    }

    /**
     * An id of -1 means creation failed: a toast shows and the fields panel stays. Otherwise the
     * id is kept in adsId, which the crop callback passes to adsImageAdapter and the pay button
     * sends to Invoice, and the images panel opens.
     */
    public static void setSubmitData(int id, Context context) throws JSONException {
        if (id != -1) {
            selectStep(context, 3);
            adsId = String.valueOf(id);
        } else {
            Constant.showToast(context, context.getString(R.string.ads_control_input_faild), Toast.LENGTH_SHORT);
        }
    }

    /**
     * After an edit is saved, the flow goes on to the images panel, as it does after creating a
     * new ad.
     */
    public static void setPatchedData(Context context) {
        Toast.makeText(context, context.getString(R.string.ads_save_success), Toast.LENGTH_SHORT).show();
        selectStep(context, 3);
    }

    public static void changeSubText(String text) {
        ads_sub_title_tv.setText(text);
    }

    /**
     * Shows one of the three panels and stores the step in Constant.selectedStep, which
     * onBackPressed and setFeatures read. add_on_cl is hidden in every case, and any other step
     * value changes nothing.
     */
    public static void selectStep(Context context, int step) {
        switch (step) {
            case 1:
                Constant.selectedStep = 1;
                changeSubText(context.getString(R.string.ads_sub_title));
                select_cat_cl.setVisibility(View.VISIBLE);
                ads_field_cl.setVisibility(View.GONE);
                images_cl.setVisibility(View.GONE);
                add_on_cl.setVisibility(View.GONE);

                // Only "Sale" maps to the ads label here; any other type uses the order label.
                String type = adsType.equals("Sale") ? context.getString(R.string.ads) : context.getString(R.string.order);
                add_ads_title_tv.setText(context.getString(R.string.submit_ads, type));
                break;
            case 2:
                Constant.selectedStep = 2;
                // Step 2's subtitle is the breadcrumb text that setBreadcrumbsData built.
                changeSubText(breadcrumbs_tv2.getText().toString());
                select_cat_cl.setVisibility(View.GONE);
                ads_field_cl.setVisibility(View.VISIBLE);
                images_cl.setVisibility(View.GONE);
                add_on_cl.setVisibility(View.GONE);
                break;
            case 3:
                Constant.selectedStep = 3;
                changeSubText(context.getString(R.string.add_image));
                select_cat_cl.setVisibility(View.GONE);
                ads_field_cl.setVisibility(View.GONE);
                images_cl.setVisibility(View.VISIBLE);
                add_on_cl.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Parses each model's parent field as JSON, and a parent slug of "root" puts a copy of the
     * model into rootCategory. Level 1 lists only those roots; deeper levels list the whole given
     * list and show the breadcrumb and icon. A parent that is not valid JSON, or that lacks
     * "slug", throws JSONException to the caller.
     */
    public static void setCategoryData(Context context, ArrayList<categoryModel> categoryModels) throws JSONException {
        rootCategory.clear();
        for (int i = 0; i < categoryModels.size(); i++) {
            JSONObject jsonObject = new JSONObject(categoryModels.get(i).getParent());
            if (jsonObject.getString("slug").equals("root")) {
                categoryModel rootCategoryTemp = new categoryModel();

                rootCategoryTemp.setId(categoryModels.get(i).getId());
                rootCategoryTemp.setTitle(categoryModels.get(i).getTitle());
                rootCategoryTemp.setSlug(categoryModels.get(i).getSlug());
                rootCategoryTemp.setParent(categoryModels.get(i).getParent());
                rootCategoryTemp.setIcon(categoryModels.get(i).getIcon());
                rootCategoryTemp.setDescription(categoryModels.get(i).getDescription());
                rootCategoryTemp.setFeatures(categoryModels.get(i).getFeatures());
                rootCategoryTemp.setChilds(categoryModels.get(i).getChilds());
                rootCategoryTemp.setPrice(categoryModels.get(i).getPrice());
                rootCategoryTemp.setDiscount_price(categoryModels.get(i).getDiscount_price());

                rootCategory.add(rootCategoryTemp);
            }
        }

        if (categoryLevel == 1) {
            submitCategoryAdapter = new submitCategoryAdapter(context, rootCategory ,true);
        } else {
            submitCategoryAdapter = new submitCategoryAdapter(context, categoryModels ,false);

            setBreadcrumbsData();

            breadcrumbs_tv2.setVisibility(View.VISIBLE);
            category_iv2.setVisibility(View.VISIBLE);
        }
        category_rv.setAdapter(submitCategoryAdapter);
    }

    /**
     * Acts only at step 2, so a features payload arriving at another step is ignored. It rebuilds
     * featuresModels and adsFeature together, one placeholder entry per feature, then hands the
     * rows to a filterAdapter told whether this is an edit. An empty items string hides the
     * feature section, and a feature missing any key read here aborts with a RuntimeException.
     */
    public static void setFeatures(Context context, String items, String filters) {
        if (Constant.selectedStep == 2) {
            featuresModels.clear();
            adsFeature = new JSONArray();
            if (items.isEmpty()) {
                feature_ll.setVisibility(View.GONE);
            } else {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(items);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        featuresModel featuresModel = new featuresModel();

                        featuresModel.setId(jsonObject.getInt("id"));
                        featuresModel.setTitle(jsonObject.getString("title_display"));
                        featuresModel.setKind(jsonObject.getString("kind"));
                        featuresModel.setShow(jsonObject.getString("show"));
                        featuresModel.setItems(jsonObject.getString("items"));
                        featuresModel.setIs_mandatory(jsonObject.getBoolean("is_mandatory"));
                        // The same filters string goes to every feature model.
                        featuresModel.setFilter(filters);

                        featuresModels.add(featuresModel);
                        // A placeholder per row, as filterAdapter's, so that the saved options a
                        // checkbox row appends in edit mode come after every row's own entry.
                        adsFeature.put(new JSONObject().put("id", -2).put("static", "-2"));
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                filterAdapter filterAdapter = new filterAdapter(context, featuresModels, false, isEdit);
                ads_feature_rv.setAdapter(filterAdapter);
            }
        }
    }

    /**
     * Keeps the first entry for each id, in order; [5, 5, 7] gives [5, 7]. An entry without an int
     * "id" stops the loop, and the entries gathered so far are returned.
     */
    public JSONArray removeDuplicates(JSONArray jsonArray) {
        JSONArray newJsonArray = new JSONArray();
        Set<Integer> uniqueIds = new HashSet<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("id");

                if (!uniqueIds.contains(id)) {
                    uniqueIds.add(id);
                    newJsonArray.put(jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newJsonArray;
    }

    /**
     * Returns a trimmed copy of adsFeature, whose entries stay at their rows' positions for a save
     * after a refused one. It strips "is_mandatory" from each entry and drops entries that
     * have no "static" key. After each removal, i-- makes the loop revisit the slot the following
     * entry shifted into.
     */
    JSONArray cleanFeatureJson() {
        try {
            JSONArray adsFeature = new JSONArray(Submit.adsFeature.toString());
            // Trace: for [{id -2, static}, {id 4, static, is_mandatory}, {id 6}], slot 0 is kept,
            // then removed as a placeholder, and the loop returns to 0. Id 4 loses is_mandatory
            // and stays, and id 6 has no "static" and is removed, leaving [{id 4, static}].
            for (int i = 0; i < adsFeature.length(); i++) {
                JSONObject jsonObject = adsFeature.getJSONObject(i);
                if (jsonObject.has("is_mandatory")) {
                    jsonObject.remove("is_mandatory");
                }
                if (jsonObject.has("static")) {
                    adsFeature.put(i, jsonObject);
                } else {
                    adsFeature.remove(i);
                    i--;
                }

                // Placeholders from setFeatures carry id -2 and a "static" value, so they pass the
                // first test and are removed here. An entry just removed above lacks "static", so
                // it is never removed twice.
                if (jsonObject.has("static") && jsonObject.getInt("id") == -2) {
                    adsFeature.remove(i);
                    i--;
                }
            }
            return adsFeature;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true, after showing an alert, at the first required entry that still lacks a
     * "static" value; an entry is required when is_mandatory is true or the key is absent. Entries
     * with is_mandatory false may stay empty. The placeholders from setFeatures carry "static", so
     * rows never touched pass, and false means the array may be sent.
     */
    boolean validateFeature() {
        try {
            for (int i = 0; i < adsFeature.length(); i++) {
                JSONObject jsonObject = adsFeature.getJSONObject(i);
                if (jsonObject.has("is_mandatory")) {

                    if (jsonObject.getBoolean("is_mandatory")) {

                        if (!jsonObject.has("static")) {

                            showMandatoryAlert(i);

                            return true;
                        }

                    }

                } else {

                    if (!jsonObject.has("static")) {

                        showMandatoryAlert(i);

                        return true;
                    }

                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return false;
    }

    /**
     * Looks up the title by the adsFeature index, relying on featuresModels having the same order.
     */
    void showMandatoryAlert(int i) {
        Constant.showToast(this, getString(R.string.feature_mandatory, featuresModels.get(i).getTitle()), Toast.LENGTH_SHORT);
    }

    /**
     * In the new-ad flow, back moves within the screen: step 1 climbs one category level, step 2
     * returns to the category list, and steps 3 and 4 go back one panel. In edit mode it clears
     * the images and closes.
     */
    @Override
    public void onBackPressed() {
        if (!isEdit) {
            switch (Constant.selectedStep) {
                case 1:
                    // At level 1 the decrement reaches 0: the category state resets and the
                    // activity closes. Deeper, one level is popped and its parent's list is
                    // requested again; from level 3, for example, the level becomes 2, oldCatId
                    // loses the entry at index 1 and the request uses the id now last in that
                    // list.
                    categoryLevel--;
                    if (categoryLevel == 0) {
                        categoryId = -1;
                        categoryLevel = 1;
                        breadcrumbs_tv2.setVisibility(View.GONE);
                        category_iv2.setVisibility(View.GONE);
                        Constant.submitTitles.clear();
                        adsImage.clear();
                        super.onBackPressed();
                    } else {
                        Constant.oldCatId.remove(categoryLevel - 1);
                        Constant.submitTitles.remove(Constant.submitTitles.size() - 1);

                        if (categoryLevel == 1) {
                            breadcrumbs_tv2.setVisibility(View.GONE);
                            category_iv2.setVisibility(View.GONE);
                        }

                        if (categoryLevel == 1) {
                            new category(Submit.this, String.valueOf(-1), true).execute();
                        } else {
                            new category(Submit.this, Constant.oldCatId.get(Constant.oldCatId.size() - 1).toString(), true).execute();
                            breadcrumbs_tv2.setVisibility(View.VISIBLE);
                            category_iv2.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 2:
                    // Leaving the fields panel also drops the chosen leaf from the category path
                    // and clears Constant.selectedCategory, so a different category can be picked.
                    categoryLevel--;
                    Constant.oldCatId.remove(categoryLevel - 1);
                    Constant.submitTitles.remove(Constant.submitTitles.size() - 1);

                    setBreadcrumbsData();
                    Constant.selectedCategory = -1;

                    selectStep(this, 1);
                    break;
                case 3:
                    selectStep(this, 2);
                    break;
                case 4:
                    selectStep(this, 3);
                    break;
            }
        } else {
            adsImage.clear();
            finish();
        }
    }

    /**
     * Joins submitTitles with " > " and cuts the last two characters: ["A", "B"] builds "A > B > "
     * and shows "A > B ".
     */
    public static void setBreadcrumbsData() {
        StringBuilder breadcrumbsTitle = new StringBuilder();
        for (int i = 0; i < Constant.submitTitles.size(); i++) {
            breadcrumbsTitle.append(Constant.submitTitles.get(i)).append(" > ");
        }

        breadcrumbs_tv2.setText(breadcrumbsTitle.substring(0, breadcrumbsTitle.length() - 2));
    }

    /**
     * For each type it binds the list's "id" and "title" to spinner_item's two text views, removes
     * the progress bar, shows the spinner and selects the row matching the current id. The
     * selection reaches the listener set in onCreate, which is how a preset province goes on to
     * its cities and a preset city to its neighbours.
     */
    public static void setSpinnerData(Context context, String type, ArrayList<HashMap<String, String>> address) {
        switch (type) {
            case "province":
                SimpleAdapter provinceAdapter = new SimpleAdapter(context, address, R.layout.spinner_item,
                        new String[]{"id", "title"}, new int[]{R.id.item_id_tv, R.id.item_title_tv});
                province_sp.setAdapter(provinceAdapter);
                showDialog(province_ll, false);

                province_sp.setVisibility(View.VISIBLE);

                int provincePosition = getItemPosition(address, provinceId);
                province_sp.setSelection(provincePosition, true);
                break;
            case "city":
                SimpleAdapter cityAdapter = new SimpleAdapter(context, address, R.layout.spinner_item,
                        new String[]{"id", "title"}, new int[]{R.id.item_id_tv, R.id.item_title_tv});
                city_sp.setAdapter(cityAdapter);
                city_ll.setEnabled(true);
                showDialog(city_ll, false);

                city_sp.setVisibility(View.VISIBLE);

                int cityPosition = getItemPosition(address, cityId);
                city_sp.setSelection(cityPosition, true);
                break;
            case "neighbour":
                // More than one row means at least one real neighbour besides the placeholder;
                // otherwise the row is hidden and no neighbour can be chosen.
                if (address.size() > 1) {
                    neighbour_ll.setVisibility(View.VISIBLE);
                    SimpleAdapter neighbourAdapter = new SimpleAdapter(context, address, R.layout.spinner_item,
                            new String[]{"id", "title"}, new int[]{R.id.item_id_tv, R.id.item_title_tv});
                    neighbour_sp.setAdapter(neighbourAdapter);
                    showDialog(neighbour_ll, false);

                    neighbour_sp.setVisibility(View.VISIBLE);

                    int neighbourPosition = getItemPosition(address, neighbourId);
                    neighbour_sp.setSelection(neighbourPosition, true);
                } else {
                    showDialog(neighbour_ll, false);
                    neighbour_ll.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Requests the permission only when it is denied at the moment of the call; otherwise nothing
     * happens.
     */
    public void checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        }
    }

    /**
     * Once storage is granted, the camera permission is checked again; a denial, or the camera
     * request's own result, leads to no further request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermission(android.Manifest.permission.CAMERA,CAMERA_PERMISSION_CODE);
            }
        }
    }

    /**
     * The camera writes its photo into a new file exposed through FileProvider, whose authority
     * string must match a provider declared for the app. The result arrives in onActivityResult
     * with request code 0, where photoURI is read back. Nothing starts if no camera app handles
     * the intent or the file cannot be made.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                photoURI = FileProvider.getUriForFile(this,
                        "com.dorbenex.taropoud.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    /**
     * createTempFile adds a unique part between the timestamp prefix and ".jpg", so two photos
     * taken in the same second get separate files in the app's external Pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Options are matched by their label text; a gallery pick comes back with request code 1.
     */
    private void selectImage(Context context) {
        final CharSequence[] options = {getString(R.string.take_Photo), getString(R.string.choose_from_gallery), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.choose_your_profile_picture));
        builder.setItems(options, (dialogInterface, i) -> {
            if (options[i].equals(getString(R.string.take_Photo))) {

                dispatchTakePictureIntent();

            } else if (options[i].equals(getString(R.string.choose_from_gallery))) {

                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, 1);

            } else if (options[i].equals(getString(R.string.cancel))) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Code 0 is a camera photo read from photoURI and code 1 a gallery pick; both end in
     * startCropImageActivity, whose result comes back through cropImage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (resultCode != RESULT_CANCELED) {
                    if (resultCode == RESULT_OK) {
                        if (photoURI != null) {
                            Bitmap bitmap = null;
                            try {
                                Bitmap selectedImageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI);
                                Matrix matrix = new Matrix();
                                // Every camera photo is turned 90 degrees, so a 4000×3000 image
                                // becomes 3000×4000 before cropping.
                                matrix.postRotate(90);
                                bitmap = Bitmap.createBitmap(selectedImageBitmap, 0, 0, selectedImageBitmap.getWidth(), selectedImageBitmap.getHeight(), matrix, true);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // If the photo could not be read, bitmap stays null and requireNonNull
                            // throws here.
                            Uri tempUri = Constant.getImageUri(getApplicationContext(), Objects.requireNonNull(bitmap));
                            startCropImageActivity(tempUri);
                        }
                    }
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // The image is loaded through the file path in the DATA column, and
                        // through the content URI only when that path gives none.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        if (selectedImage != null) {
                            Cursor cursor = getContentResolver().query(selectedImage,
                                    filePathColumn, null, null, null);
                            if (cursor != null) {
                                // The path is taken from the first row only; the cursor is closed
                                // once the crop has been launched.
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                String picturePath = cursor.getString(columnIndex);
                                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);

                                startCropImageActivity(bitmap != null ? Constant.getImageUri(getApplicationContext(), bitmap) : selectedImage);


                                cursor.close();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * One ProgressBar instance is shared by the province, city and neighbour rows. A View can have
     * only one parent, so it must be removed from one row before showDialog(…, true) puts it in
     * another, or addView throws IllegalStateException. setSpinnerData does that removal once each
     * list is filled.
     * A repeated call on the same row changes nothing.
     */
    public static void showDialog(LinearLayout linearLayout, boolean show) {
        int index = linearLayout.indexOfChild(progressBar);
        if (show) {
            if (index == -1)
                linearLayout.addView(progressBar);
        } else {
            if (index != -1)
                linearLayout.removeView(progressBar);
        }
    }

    /**
     * Matches any character that is neither a word character nor a hyphen; toSlug deletes every
     * match.
     */
    private static final Pattern NONE_LATIN = Pattern.compile("[^\\w-]");
    /**
     * One hyphen per whitespace character: "a  b" with two spaces gives "a--b".
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s");

    /**
     * Turns whitespace into hyphens, normalizes to NFD, removes what NONE_LATIN matches, then
     * lowercases with English rules; "Blue Car!" becomes "Blue-Car!", then "Blue-Car", then
     * "blue-car".
     */
    public static String toSlug(String input) {
        String nowhitespace = WHITESPACE.matcher(input).replaceAll("-");
        String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
        String slug = NONE_LATIN.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Compares ids as strings: for rows with ids -1, 8 and 12, an id of 12 gives 2 and -1 gives
     * the placeholder at 0. Returns -1 when no row matches.
     */
    static int getItemPosition(ArrayList<HashMap<String, String>> arrayList, int id) {
        for (int i = 0; i < arrayList.size(); i++) {
            if (Objects.equals(arrayList.get(i).get("id"), String.valueOf(id))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Set from the intent extra in every onCreate and read by static methods such as setFeatures.
     */
    static boolean isEdit;
    String mCurrentPhotoPath;
    Uri photoURI;
    /**
     * Sent to Invoice by the pay button; setAdsData sets categoryName from the loaded ad.
     */
    public static String categoryName;
    public static int categoryPrice;
    public static int categoryDiscountPrice;
    /**
     * Index of the ad's row in MyItem.ads and MyItem.adsAdapter, taken from the "i" extra when
     * editing.
     */
    public static int position_id;
    /**
     * From the "pay" extra when editing; it decides whether the pay button opens Invoice.
     */
    static boolean pay;
    static int userId;
    /**
     * Request codes for requestPermissions; only the storage code is acted on in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    private static final int STORAGE_PERMISSION_CODE = 101;

    /**
     * Rebuilds a spinner list from the database for the current provinceId or cityId. The city
     * list is replaced only when the province has cities, while the neighbour list is always
     * rebuilt. An empty neighbour result therefore reaches setSpinnerData as just the placeholder
     * and hides the neighbour row.
     */
    public static void positionsAction(Context context, String type){
        if (type.equals("city")) {
            cities.clear();
            cities = helper.getChild(String.valueOf(provinceId));

            if (!cities.isEmpty()) {
                city.clear();

                HashMap<String, String> hashMap1 = new HashMap<>();
                hashMap1.put("id", "-1");
                hashMap1.put("title", context.getString(R.string.select_title));
                city.add(hashMap1);
                for (positionModel citiesModel : cities) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(citiesModel.getId()));
                    map.put("title", citiesModel.getTitle());
                    city.add(map);
                }

                setSpinnerData(context, type, city);
            }

        } else if (type.equals("neighbour")) {
            neighbours.clear();
            neighbours = helper.getChild(String.valueOf(cityId));
            neighbour.clear();

            HashMap<String, String> hashMap1 = new HashMap<>();
            hashMap1.put("id", "-1");
            hashMap1.put("title", context.getString(R.string.select_title));
            neighbour.add(hashMap1);

            for (positionModel neighboursModel : neighbours) {
                HashMap<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(neighboursModel.getId()));
                map.put("title", neighboursModel.getTitle());
                neighbour.add(map);
            }

            setSpinnerData(context, type, neighbour);
        }
    }

    /**
     * Reads the children of id from the database into cities or neighbours and reports whether any
     * exist; callers then build spinner rows from that list. Any type other than "city" is treated
     * as neighbour.
     */
    static boolean childLoaded(String type, int id) {
        if (type.equals("city")) {
            cities = helper.getChild(String.valueOf(id));

            return cities.size() > 0;
        } else {
            neighbours = helper.getChild(String.valueOf(id));

            return neighbours.size() > 0;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so the receiver is active only while the
     * screen is in the foreground and each unregister follows a register.
     */
    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
    }

    /**
     * The order added here, Sale, Purchase and info, fixes the positions 0, 1 and 2 that the type
     * listener and setAdsData use.
     */
    void setUpType() {
        HashMap<String, String> hashMap1 = new HashMap<>();
        hashMap1.put("id", "Sale");
        hashMap1.put("title", getString(R.string.ads));
        type.add(hashMap1);

        HashMap<String, String> hashMap2 = new HashMap<>();
        hashMap2.put("id", "Purchase");
        hashMap2.put("title", getString(R.string.order));
        type.add(hashMap2);

        HashMap<String, String> hashMap3 = new HashMap<>();
        hashMap3.put("id", "info");
        hashMap3.put("title", getString(R.string.info));
        type.add(hashMap3);

        SimpleAdapter typeAdapter = new SimpleAdapter(this, type, R.layout.spinner_item, new String[]{"id", "title"}, new int[]{R.id.item_id_tv, R.id.item_title_tv});
        type_sp.setAdapter(typeAdapter);
    }

    /**
     * Fills the form from a loaded ad for editing: titles and hints, type, province and city,
     * contact fields, description, features and gallery. The type selection goes through type_sp's
     * listener, which sets adsType.
     */
    public static void setAdsData(Context context, adsModel model){
        // Three-way label: "Sale" and "info" have their own strings, and any other type uses the
        // order label.
        String type = model.getType().equals("Sale") ? context.getString(R.string.ads) : model.getType().equals("info") ? context.getString(R.string.info) : context.getString(R.string.order);
        add_ads_title_tv.setText(context.getString(R.string.ads_edit, String.valueOf(model.getId()) , type));
        changeSubText(context.getString(R.string.ads_edit_cat, model.getCategory_parent() + " > " + model.getCategory()));
        ads_hint_tv.setText(model.getHint());
        til.setHint(context.getString(R.string.ads_example) + " " + model.getPlaceholder());
        tiet.setText(model.getTitle());

        categoryName = model.getCategory();

        Constant.selectedCategory = model.getCategory_id();
        if (model.getType().equals("Sale")) {
            type_sp.setSelection(0, true);
        } else if (model.getType().equals("info")) {
            type_sp.setSelection(2, true);
        } else {
            type_sp.setSelection(1, true);
        }

        provinceId = model.getProvince_id();
        // Selections look up the ad's ids in the province and city lists as they stand when this
        // runs.
        int provincePosition = getItemPosition(province, provinceId);
        province_sp.setSelection(provincePosition, true);

        cityId = model.getCity_id();
        int cityPosition = getItemPosition(city, cityId);
        city_sp.setSelection(cityPosition, true);

        ads_mobile_tv.setVisibility(View.GONE);
        other_mobile_ll.setVisibility(View.GONE);

        // show the mobile field
        mil.setVisibility(View.VISIBLE);
        miet.setText(model.getMobile());
        // A phone stored as the text "null" shows as an empty field.
        piet.setText(model.getPhone().equals("null") ? "" : model.getPhone());

        diet.setText(model.getDescription());

        submit_btn.setText(context.getString(R.string.submit_btn2));

        String type2 = adsType.equals("Sale") ? context.getString(R.string.ads) : context.getString(R.string.order);
        dil.setHint(context.getString(R.string.ads_desc_v, type2));

        if (model.getType().equals("info")) {
            feature_ll.setVisibility(View.GONE);
        } else {
            setFeatures(context, model.getFeatures(), model.getFilters());
        }

        try {
            // Each gallery entry becomes a row with its "id" and its "file" string under the
            // "bitmap" key, for the adapter that was created knowing whether this is an edit.
            JSONArray jsonArray = new JSONArray(model.getGallery());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                HashMap<String, Object> image = new HashMap<>();
                image.put("id", jsonObject.getInt("id"));
                image.put("bitmap", jsonObject.getString("file"));

                adsImage.add(image);
            }

            // One notify after the loop refreshes the grid for all the added images.
            adsImageAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
