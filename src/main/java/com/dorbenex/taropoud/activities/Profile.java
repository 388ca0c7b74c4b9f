/*
 * Shows and edits the signed-in user's profile: name, gender, email, national code, job, province,
 * city and avatar. Cached values in Taropoud.localData fill the form at once, while setProfileData
 * overwrites them with a fresh userModel and caches it again. Provinces come from the local
 * DatabaseHelper. Cities come from the same database through getChild, or the positions task is
 * started when none are stored yet. The public static methods work on the static view and list
 * fields, so they need onCreate to have bound those fields first. An avatar goes from camera or
 * gallery to onActivityResult, then to the cropper and its callback, and is uploaded as a base64
 * JPEG data URI.
 */
package com.dorbenex.taropoud.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.fragments.MainMenu;
import com.dorbenex.taropoud.models.positionModel;
import com.dorbenex.taropoud.models.userModel;
import com.dorbenex.taropoud.services.positions;
import com.dorbenex.taropoud.services.user_PATCH;
import com.dorbenex.taropoud.services.user_id;
import com.dorbenex.taropoud.services.user_upload;
import com.dorbenex.taropoud.util.DatabaseHelper;
import com.dorbenex.taropoud.util.InternetReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {
    /**
     * Role title read from localData in onCreate, defaulting to "person"; any other value switches
     * the screen to its store variant.
     */
    public static String user_type;
    static Spinner province_sp, city_sp, gender_sp, neighbour_sp;
    /**
     * Static lists shared by onCreate, the spinner listeners and the static callbacks; provinces
     * and cities hold the database models, and province and city hold the adapter rows built from
     * them.
     */
    static ArrayList<positionModel> provinces = new ArrayList<>();
    static ArrayList<positionModel> cities = new ArrayList<>();
    /**
     * Adapter rows are maps with string keys "id" and "title"; index 0 is always a placeholder
     * with id "-1", which the listeners read as no choice.
     */
    static ArrayList<HashMap<String, String>> province = new ArrayList<>();
    static ArrayList<HashMap<String, String>> city = new ArrayList<>();
    /**
     * Request codes passed to requestPermissions; only the storage code is acted on in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    private static final int STORAGE_PERMISSION_CODE = 101;
    public static TextView profile_name_tv, profile_type_tv3;
    public static Button change_person_to_store;
    static NestedScrollView msv;
    /**
     * The single small progress bar that showDialog moves between the province, city and neighbour
     * rows.
     */
    static ProgressBar progressBar;
    static com.mikhaellopez.circularimageview.CircularImageView user_img_iv;
    static TextView profile_type_tv, plus_tv;
    /**
     * The value -1 means nothing chosen; the save handler only adds these ids to the PATCH body
     * when they differ from -1.
     */
    static int cityId = -1;
    static int provinceId = -1;
    static LinearLayout neighbour_ll, city_ll, province_ll;
    static DatabaseHelper helper;
    static EditText firstname_et, lastname_et, email_et, nat_code_et, job_et;
    /**
     * FileProvider URI handed to the camera as EXTRA_OUTPUT, so the full-size photo is written
     * there and read back in onActivityResult request 0.
     */
    Uri photoURI;
    ArrayList<HashMap<String, String>> gender = new ArrayList<>();
    String userImage, gender_value, mCurrentPhotoPath;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only listens
     * while the screen is in the foreground.
     */
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; startCropImageActivity launches it and the lambda receives the
     * cropped image.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(),
            result -> {
                // handle result of crop
                if (result.isSuccessful()) {
                    // use the returned uri
                    Uri uriContent = result.getUriContent();
                    String uriFilePath = result.getUriFilePath(this, true); // optional usage

                    try {
                        // The cropper writes its output to uriContent, and the bitmap is decoded
                        // from there.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uriContent);
                        plus_tv.setVisibility(View.GONE);
                        user_img_iv.setImageDrawable(null);
                        // resizeBitmap is called twice, so one 600x600 copy is shown and a second
                        // one is compressed below.
                        user_img_iv.setImageBitmap(resizeBitmap(bitmap));
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // JPEG quality 80 is applied to the already scaled image, so the upload
                        // size depends on the 600x600 frame and not on the camera resolution.
                        Objects.requireNonNull(resizeBitmap(bitmap)).compress(Bitmap.CompressFormat.JPEG, 80, stream);

                        // The data URI prefix is glued to the Base64 text; Base64.DEFAULT breaks
                        // its output into lines, and those line breaks stay inside the string that
                        // user_upload receives.
                        userImage = "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                        new user_upload(userImage, this).execute();
                    } catch (IOException e) {
                        // A failed read of the cropped file is rethrown unchecked and ends the
                        // activity with a crash.
                        throw new RuntimeException(e);
                    }

                } else {
                    // an error occurred
                    Exception error = result.getError();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // Only created here; it starts receiving connectivity broadcasts when onResume calls
        // broadcastIntent.
        broadcastReceiver = new InternetReceiver(this);
        job_et = findViewById(R.id.job_et);
        profile_name_tv = findViewById(R.id.profile_name_tv);
        profile_type_tv = findViewById(R.id.profile_type_tv);
        profile_type_tv3 = findViewById(R.id.profile_type_tv3);
        ImageView back_iv = findViewById(R.id.ads_back_iv3);
        firstname_et = findViewById(R.id.firstname_et);
        lastname_et = findViewById(R.id.lastname_et);
        email_et = findViewById(R.id.email_et);
        nat_code_et = findViewById(R.id.nat_code_et);
        msv = findViewById(R.id.msv);
        ConstraintLayout user_img_ll = findViewById(R.id.upload_img);
        plus_tv = findViewById(R.id.plus_tv);
        user_img_iv = findViewById(R.id.user_img_iv);
        change_person_to_store = findViewById(R.id.change_person_to_store);
        province_sp = findViewById(R.id.province_sp);
        gender_sp = findViewById(R.id.gender_sp);
        city_sp = findViewById(R.id.city_sp);
        city_ll = findViewById(R.id.city_ll);
        province_ll = findViewById(R.id.province_ll);
        Button save = findViewById(R.id.save_edit_btn);
        // Must run after gender_sp is bound and before the cached gender is applied, since the
        // selection by index needs the adapter.
        setUpGender();
        // Cached ids are restored before any spinner is filled, because setSpinnerData looks up
        // these ids to preselect rows.
        provinceId = Taropoud.localData.getInt("provinceId", -1);
        cityId = Taropoud.localData.getInt("cityId", -1);
        // Not attached to any layout yet; showDialog adds it where a list is still loading.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);

        helper = new DatabaseHelper(this);
        helper.close();
        provinces.clear();
        // The province spinner stays hidden behind the progress bar until
        // setSpinnerData("province") at the end of onCreate shows it.
        province_sp.setVisibility(View.GONE);
        Profile.showDialog(province_ll, true);

        provinces.clear();
        // Replaces the static list with the database rows; the clear on the line before only
        // empties the previous list object.
        provinces = helper.getProvinces();
        province.clear();
        // Placeholder row at index 0 with id -1, so picking it resets provinceId through the
        // listener.
        HashMap<String, String> data = new HashMap<>();
        data.put("id", "-1");
        data.put("title", getString(R.string.select_title));
        province.add(data);
        for (positionModel o : provinces) {
            HashMap<String, String> book = new HashMap<>();
            book.put("id", String.valueOf(o.getId()));
            book.put("title", o.getTitle());
            province.add(book);
        }
        // childLoaded also replaces cities with the stored rows for provinceId, and the loop below
        // depends on that. The city spinner is prebuilt only when a city was cached and its
        // province's cities are already in the database.
        if (childLoaded(provinceId) && cityId != -1) {
            city.clear();
            HashMap<String, String> citydata = new HashMap<>();
            citydata.put("id", "-1");
            citydata.put("title", getString(R.string.select_title));
            city.add(citydata);
            for (positionModel o : cities) {
                HashMap<String, String> book = new HashMap<>();
                book.put("id", String.valueOf(o.getId()));
                book.put("title", o.getTitle());
                city.add(book);
            }
            setSpinnerData(Profile.this, "city", city);
        }
        // Starts the user_id task with this activity before the province spinner is filled at the
        // end of onCreate.
        new user_id(Profile.this, true).execute();
        // Storage is requested first; the camera request here and the one in
        // onRequestPermissionsResult each do nothing when camera access is already granted.
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_CODE);
        checkPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_CODE);

        user_type = Taropoud.localData.getString("roles_title", "person");
        gender_value = Taropoud.localData.getString("gender", "male");
        // Index 0 is male and index 1 is female, following setUpGender; any stored value other
        // than "male" selects female.
        if (gender_value.equals("male")) {
            gender_sp.setSelection(0, true);
        } else {
            gender_sp.setSelection(1, true);
        }
        // The name is prefixed with whatever Constant.getGender returns for the cached gender
        // value.
        profile_name_tv.setText(Constant.getGender(this, gender_value) + Taropoud.localData.getString("name", ""));
        // Non-person accounts see the button relabelled as store editing, plus a line built from
        // the cached store type and title.
        if (!user_type.equals("person")) {
            String storeType = Taropoud.localData.getString("store_type", "") + " " + Taropoud.localData.getString("store_title", "");
            change_person_to_store.setText(getText(R.string.edit_store));
            profile_type_tv3.setText(getString(R.string.store_type_txt, storeType));
            profile_type_tv3.setVisibility(View.VISIBLE);
        }

        firstname_et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.person, 0, 0, 0);
        lastname_et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.person, 0, 0, 0);
        nat_code_et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.person, 0, 0, 0);
        email_et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.person, 0, 0, 0);


        change_person_to_store.setOnClickListener(v -> {
            Intent intent = new Intent(Profile.this, ChangeAccount.class);
            // The isEdit extra is only sent for store accounts, so ChangeAccount can tell
            // conversion from editing.
            if (!user_type.equals("person")) {
                intent.putExtra("isEdit", true);
            }
            startActivity(intent);
        });
        back_iv.setOnClickListener(v -> this.finish());
        user_img_ll.setOnClickListener(v -> selectImage(this));
        save.setOnClickListener(v -> {
            // The gender id is taken from the gender list at the spinner's position, which works
            // because the adapter and list share the order from setUpGender.
            String gender = Profile.this.gender.get(gender_sp.getSelectedItemPosition()).get("id");
            String firstname = firstname_et.getText().toString();
            String lastname = lastname_et.getText().toString();
            String email = email_et.getText().toString();
            String job = job_et.getText().toString();
            String nat_code = nat_code_et.getText().toString();

            JSONObject body = new JSONObject();
            try {
                // First name, last name and gender are always sent, even when empty. The other
                // fields are only sent when filled or chosen. For example, with province 5 chosen
                // and city left on the placeholder, the body gets "province": 5 and no "city".
                body.put("first_name", firstname);
                body.put("last_name", lastname);
                body.put("gender", gender);
                if (!email.isEmpty()) body.put("email", email);
                if (!nat_code.isEmpty()) body.put("national_code", nat_code);
                if (provinceId != -1) body.put("province", provinceId);
                if (cityId != -1) body.put("city", cityId);
                if (!job.isEmpty()) body.put("job", job);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            new user_PATCH(Profile.this, body).execute();
        });

        province_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id is read from the row's item_id_tv text that SimpleAdapter bound from the
                // "id" key, not from the position, so the placeholder yields -1.
                int id_item = Integer.parseInt(((TextView) view.findViewById(R.id.item_id_tv)).getText().toString());
                if (id_item != -1) {
                    provinceId = id_item;
                    // The city row is shown with its spinner hidden behind the progress bar until
                    // a city list is set.
                    city_ll.setVisibility(View.VISIBLE);
                    city_sp.setVisibility(View.GONE);
                    Profile.showDialog(city_ll, true);

                    // childLoaded fills cities from the database when this province's cities are
                    // stored, and the spinner is rebuilt at once. Otherwise the positions task is
                    // started for the province with type "city", and positionsAction later reads
                    // the same table by provinceId.
                    if (childLoaded(id_item)) {
                        city.clear();
                        HashMap<String, String> citydata = new HashMap<>();
                        citydata.put("id", "-1");
                        citydata.put("title", getString(R.string.select_title));
                        city.add(citydata);
                        for (positionModel o : cities) {
                            HashMap<String, String> book = new HashMap<>();
                            book.put("id", String.valueOf(o.getId()));
                            book.put("title", o.getTitle());
                            city.add(book);
                        }
                        Profile.setSpinnerData(Profile.this, "city", city);
                    } else {
                        new positions(Profile.this, true, id_item, "city", Constant.profileClass).execute();
                    }


                } else {
                    // Choosing the placeholder clears the province and hides the whole city row.
                    provinceId = -1;
                    city_ll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        city_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Same id lookup as for provinces; the placeholder row sets cityId back to -1.
                int id_item = Integer.parseInt(((TextView) view.findViewById(R.id.item_id_tv)).getText().toString());
                if (id_item != -1) {
                    cityId = id_item;

                } else {
                    cityId = -1;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Filling the province spinner last removes its progress bar and preselects the cached
        // provinceId, with both listeners already attached.
        setSpinnerData(Profile.this, "province", province);

    }

    private void selectImage(Context context) {
        // Clicks are matched by the option text rather than the index, so each branch compares
        // against the same string resources.
        final CharSequence[] options = {getString(R.string.take_Photo), getString(R.string.choose_from_gallery), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.choose_your_profile_picture));

        builder.setItems(options, (dialog, item) -> {
            if (options[item].equals(getString(R.string.take_Photo))) {
                dispatchTakePictureIntent();
            } else if (options[item].equals(getString(R.string.choose_from_gallery))) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 marks a gallery pick in onActivityResult, and the camera path
                // uses 0.
                startActivityForResult(intent, 1);
            } else if (options[item].equals(getString(R.string.cancel))) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void checkPermission(String permission, int requestCode) {
        // Asks only when the permission is currently denied; the answer arrives in
        // onRequestPermissionsResult with the given request code.
        if (ContextCompat.checkSelfPermission(Profile.this, permission) == PackageManager.PERMISSION_DENIED) {
            // Requesting the permission
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }


    /**
     * Does nothing when no app handles ACTION_IMAGE_CAPTURE or when the target file cannot be
     * created.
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

            if (photoFile != null) {
                // The authority string has to match a FileProvider declared in the manifest, or
                // getUriForFile throws.
                photoURI = FileProvider.getUriForFile(Profile.this, "com.dorbenex.taropoud.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 0);

            }
        }
    }

    /**
     * Creates an empty file in the app-specific external Pictures folder for the camera to fill.
     * createTempFile adds random digits between prefix and suffix, giving names like
     * JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg.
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

        // The absolute path is kept next to photoURI, which is what onActivityResult reads.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage answer is handled; when it is granted, the camera permission is checked
        // next. A camera answer is ignored.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermission(android.Manifest.permission.CAMERA, CAMERA_PERMISSION_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        // A cancelled camera or gallery result falls through without any change.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 0:
                    if (resultCode == Activity.RESULT_OK && photoURI != null) {
                        try {
                            // Reads the full-size photo the camera wrote to photoURI.
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoURI);
                        } catch (IOException e) {
                            e.printStackTrace();
                            bitmap = null;
                        }

                        // A failed read leaves bitmap null, and requireNonNull then throws.
                        // Otherwise the bitmap goes through Constant.getImageUri to get a URI for
                        // the cropper.
                        startCropImageActivity(Constant.getImageUri(getApplicationContext(), Objects.requireNonNull(bitmap)));
                    }
                    break;
                case 1:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Uri uri = data.getData();
                        // Asks the media store for the DATA column, the file path behind the
                        // picked URI.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        if (uri != null) {
                            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

                            if (cursor != null) {
                                // The cursor is moved to its first row before reading, and it is
                                // closed only after the crop has been launched.
                                cursor.moveToFirst();

                                String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                                Bitmap bm = BitmapFactory.decodeFile(picturePath);

                                // No path or an unreadable one (scoped storage, a provider's
                                // picture): the crop reads the picked URI itself.
                                startCropImageActivity(bm != null ? Constant.getImageUri(getApplicationContext(), bm) : uri);
                                cursor.close();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The oval, fixed 1:1 crop means the 600x600 scaling in resizeBitmap keeps the proportions;
     * the result comes back in the cropImage callback.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImageOptions imageOptions = new CropImageOptions();
        imageOptions.guidelines = CropImageView.Guidelines.OFF;
        imageOptions.cropShape = CropImageView.CropShape.OVAL;
        imageOptions.autoZoomEnabled = false;
        imageOptions.fixAspectRatio = true;
        imageOptions.aspectRatioX = 1;
        imageOptions.aspectRatioY = 1;
        imageOptions.activityTitle = getString(R.string.crop_title);
        imageOptions.cropMenuCropButtonTitle = getString(R.string.crop_button_title);
        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(imageUri, imageOptions);
        cropImage.launch(cropImageContractOptions);
    }

    /**
     * Scales to exactly 600x600 whatever the input size, with filtering on. For example, a
     * 1200x1200 crop is halved on each side, while a non-square input would be stretched.
     */
    public Bitmap resizeBitmap(Bitmap bitmapInput) {
        return Bitmap.createScaledBitmap(bitmapInput, 600, 600, true);
    }

    public static void setProfileData(Context context, userModel userModel) {
        // Each value is written with its own edit and apply, and the id is also copied into
        // Constant.userId.
        Taropoud.localData.edit().putInt("id", userModel.getId()).apply();
        Constant.userId = userModel.getId();

        Taropoud.localData.edit().putString("name", userModel.getName()).apply();

        Taropoud.localData.edit().putString("first_name", userModel.getFirst_name()).apply();
        firstname_et.setText(userModel.getFirst_name());
        Taropoud.localData.edit().putString("last_name", userModel.getLast_name()).apply();
        lastname_et.setText(userModel.getLast_name());
        Taropoud.localData.edit().putString("gender", userModel.getGender()).apply();
        Taropoud.localData.edit().putString("avatar", userModel.getAvatar()).apply();
        Taropoud.localData.edit().putString("cellphone", userModel.getCellphone()).apply();
        // An address of exactly "{}" means none is stored. Otherwise the province and city ids are
        // read from nested objects.
        if(!userModel.getAddress().equals("{}")){
            try {
                JSONObject object=new JSONObject(userModel.getAddress());

                // The province id is stored and selected before the city is read, so a missing
                // "city" object throws after the province is already applied and leaves cityId
                // unchanged.
                provinceId=object.getJSONObject("province").getInt("id");

                Taropoud.localData.edit().putInt("provinceId",provinceId).apply();
                int pos=getItemPosition(province,provinceId);

                province_sp.setSelection(pos,true);

                cityId=object.getJSONObject("city").getInt("id");

                Taropoud.localData.edit().putInt("cityId",cityId).apply();
                // The city is looked up in whatever rows the static city list holds at this
                // moment.
                int pos2=getItemPosition(city,cityId);
                city_sp.setSelection(pos2,true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        profile_type_tv.setText(userModel.getCellphone());
        profile_name_tv.setText(Constant.getGender(context, userModel.getGender()) + userModel.getName());
        // The literal text "null" is treated as no value and shown as an empty field; the same
        // rule applies to national code and job.
        if (userModel.getEmail().equals("null")) {
            email_et.setText("");
        } else {
            email_et.setText(userModel.getEmail());
        }
        if (userModel.getNational_code().equals("null")) {
            nat_code_et.setText("");
        } else {
            nat_code_et.setText(userModel.getNational_code());
        }
        if (userModel.getJob().equals("null")) {
            job_et.setText("");
        } else {
            job_et.setText(userModel.getJob());
        }

        // Repeats the store label from onCreate using the passed context, since this static method
        // has no activity of its own.
        if (!user_type.equals("person")) {
            String storeType = Taropoud.localData.getString("store_type", "") + " " + Taropoud.localData.getString("store_title", "");
            change_person_to_store.setText(context.getText(R.string.edit_store));
            profile_type_tv3.setText(context.getString(R.string.store_type_txt, storeType));
            profile_type_tv3.setVisibility(View.VISIBLE);
        }
        // The avatar path is appended to Constant.baseMediaUrl; a failed load shows no_image, and
        // the plus sign is hidden in either case.
        Glide.with(context)
                .load(Constant.baseMediaUrl + userModel.getAvatar())
                .error(R.drawable.no_image)
                .centerCrop()
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()
                .into(user_img_iv);
        plus_tv.setVisibility(View.GONE);
        MainMenu.refreshName(context);
    }

    /**
     * Each case binds "id" to the hidden item_id_tv and "title" to item_title_tv, which is where
     * the selection listeners read ids from.
     */
    public static void setSpinnerData(Context context, String type, ArrayList<HashMap<String, String>> items) {

        switch (type) {
            case "province": {

                SimpleAdapter adapter = new SimpleAdapter(
                        context, items, R.layout.spinner_item,
                        new String[]{"id", "title"}, new int[]{R.id.item_id_tv, R.id.item_title_tv});
                province_sp.setAdapter(adapter);

                Profile.showDialog(province_ll, false);
                // The position is searched in the static province list, which is the list onCreate
                // passes in. For example, rows [-1, 3, 7] with provinceId 7 give position 2.
                int pos = getItemPosition(province, provinceId);

                province_sp.setSelection(pos, true);
                province_sp.setVisibility(View.VISIBLE);
            }
            break;
            case "city": {

                SimpleAdapter adapter = new SimpleAdapter(
                        context, items, R.layout.spinner_item,
                        new String[]{"id", "title"}, new int[]{R.id.item_id_tv, R.id.item_title_tv});
                city_sp.setAdapter(adapter);
                // The city case removes the progress bar added by the province listener and
                // preselects cityId in the static city list.
                city_ll.setEnabled(true);
                Profile.showDialog(city_ll, false);
                int pos = getItemPosition(city, cityId);
                city_sp.setSelection(pos, true);

                city_sp.setVisibility(View.VISIBLE);
            }
            break;
            case "neighbour": {
                // More than one row is needed because row 0 is the placeholder; a list holding
                // only the placeholder hides the neighbour row instead.
                if (items.size() > 1) {
                    neighbour_ll.setVisibility(View.VISIBLE);
                    SimpleAdapter adapter = new SimpleAdapter(
                            context, items, R.layout.spinner_item,
                            new String[]{"id", "title"}, new int[]{R.id.item_id_tv, R.id.item_title_tv});
                    neighbour_sp.setAdapter(adapter);
                    Profile.showDialog(neighbour_ll, false);
                    neighbour_sp.setVisibility(View.VISIBLE);
                } else {
                    Profile.showDialog(neighbour_ll, false);
                    neighbour_ll.setVisibility(View.GONE);
                }
            }
            break;
        }
    }


    /**
     * One ProgressBar instance serves every layout. A View can have only one parent, so it must be
     * removed from one layout (show false) before it is shown in another, or addView throws. It is
     * added only when absent, so a second show in the same layout keeps the one bar.
     */
    public static void showDialog(LinearLayout ll, boolean show) {
        int index = ll.indexOfChild(progressBar);
        if (show) {
            if (index == -1)
                ll.addView(progressBar);
        } else {
            if (index != -1)
                ll.removeView(progressBar);
        }
    }

    /**
     * Ids are compared as strings because the adapter rows store them as text. It returns the
     * first match or -1. An unset id of -1 matches the placeholder, so it returns position 0.
     */
    static int getItemPosition(ArrayList<HashMap<String, String>> items, int id) {
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).get("id"), String.valueOf(id))) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Only the "city" type is handled. It reloads the children of the current provinceId, and an
     * empty result leaves the spinner and progress bar untouched.
     */
    public static void positionsAction(Context context, String type) {


        if (type.equals("city")) {
            cities.clear();
            cities = helper.getChild((String.valueOf(provinceId)));
            if (!cities.isEmpty()) {
                city.clear();
                HashMap<String, String> citydata = new HashMap<>();
                citydata.put("id", "-1");
                citydata.put("title", context.getString(R.string.select_title));
                city.add(citydata);
                for (positionModel o : cities) {
                    HashMap<String, String> book = new HashMap<>();
                    book.put("id", String.valueOf(o.getId()));
                    book.put("title", o.getTitle());
                    city.add(book);
                }
                setSpinnerData(context, type, city);
            }


        }
    }

    /**
     * As a side effect it replaces the static cities list, which callers read right after a true
     * result.
     */
    static boolean childLoaded(int provinceId) {

        cities = helper.getChild((String.valueOf(provinceId)));
        return cities.size() > 0;
    }

    public void broadcastIntent() {
        // Listens for CONNECTIVITY_ACTION; called from onResume and undone in onPause.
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
     * The gender list is an instance field filled once per onCreate; its order fixes index 0 as
     * male and 1 as female for onCreate and the save handler.
     */
    void setUpGender() {
        HashMap<String, String> man = new HashMap<>();
        man.put("id", "male");
        man.put("title", getString(R.string.male));
        gender.add(man);
        HashMap<String, String> woman = new HashMap<>();
        woman.put("id", "female");
        woman.put("title", getString(R.string.female));
        gender.add(woman);
        SimpleAdapter adapter = new SimpleAdapter(
                this, gender, R.layout.spinner_item,
                new String[]{"id", "title"}, new int[]{R.id.item_id_tv, R.id.item_title_tv});
        gender_sp.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // The static lists outlive the activity, so they are emptied before finishing so that the
        // next Profile builds them from scratch; finish is called directly rather than through
        // super.
        provinces.clear();
        province.clear();
        cities.clear();
        city.clear();
        this.finish();
    }
}
