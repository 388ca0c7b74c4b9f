/*
 * Lets the user turn a personal profile into a store, or edit the existing store, by collecting a
 * title, description, type, header image and contact entries and handing them to network tasks.
 * The header image comes from the camera (request 0) or the gallery (request 1), passes through
 * onActivityResult into the cropper, and the crop result is scaled to 1200x800 and kept in
 * userImage as a base64 JPEG data URI; in edit mode the saved header loaded by Glide fills
 * userImage the same way. The static methods setContactData, setStoreContact and setStoreData work
 * on static fields and views that onCreate sets, so onCreate must have run before they are called.
 * A connectivity receiver is registered in onResume and unregistered in onPause.
 */
package com.dorbenex.taropoud.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.Taropoud;
import com.dorbenex.taropoud.adapters.contact_adapter;
import com.dorbenex.taropoud.fragments.MainMenu;
import com.dorbenex.taropoud.models.contactModel;
import com.dorbenex.taropoud.models.userModel;
import com.dorbenex.taropoud.services.contact;
import com.dorbenex.taropoud.services.store_contact_DELETE;
import com.dorbenex.taropoud.services.store_contact_PATCH;
import com.dorbenex.taropoud.services.store_contact_POST;
import com.dorbenex.taropoud.services.user_id;
import com.dorbenex.taropoud.services.user_legal;
import com.dorbenex.taropoud.util.InternetReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAccount extends AppCompatActivity {

    /**
     * Contact entries that setStoreData syncs one by one, each an object with at least an "id" and
     * a "value"; an id of -1 marks an entry the server does not have yet.
     */
    public static JSONArray store_contact = new JSONArray();
    /**
     * List shown in contact_rv; setContactData replaces it with the model list it is given.
     */
    static ArrayList<contactModel> contact = new ArrayList<>();
    static ConstraintLayout level_a;
    static ConstraintLayout level_b;
    static RecyclerView contact_rv;
    /**
     * JSON text of the saved store contacts, "[]" when there are none; onCreate loads it from
     * local storage and setStoreContact replaces it.
     */
    static String store_contacts;
    /**
     * Matches every character that is not an ASCII word character or a hyphen, so after NFD
     * normalization the separated accent marks are removed as well.
     */
    private static final Pattern NONLATIN = Pattern.compile("[^\\w-]");
    private static final Pattern WHITESPACE = Pattern.compile("\\s");
    /**
     * The latest instance, set in onCreate.
     */
    static Activity activity;
    /**
     * True while editing an existing store; read from the "isEdit" extra, and setStoreData sets it
     * to true and back to false.
     */
    static boolean isEdit = false;

    ImageView header_img_iv;
    String mCurrentPhotoPath;
    Uri photoURI;
    /**
     * Data URI of the header image; while it is empty the save button refuses to submit and shows
     * the image-missing toast.
     */
    String userImage = "";
    /**
     * Value from store_type_value at the selected spinner position; empty until the spinner
     * reports a selection.
     */
    String store_type = "";
    private BroadcastReceiver broadcastReceiver = null;
    ImageView store_header_img_iv;

    /**
     * On a successful crop, decodes the cropped content URI, shows a 1200x800 copy in
     * header_img_iv in place of the placeholder, and stores that copy as a quality-80 JPEG data
     * URI. An IOException is rethrown as a RuntimeException; a failed crop leaves the image and
     * userImage unchanged.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage =
            registerForActivityResult(new CropImageContract(), result -> {
                if (result.isSuccessful()) {

                    Uri uriContent = result.getUriContent();
                    result.getUriFilePath(ChangeAccount.this, true);
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uriContent);

                        header_img_iv.setImageBitmap(resizeBitmap(bitmap));
                        header_img_iv.setVisibility(View.VISIBLE);
                        store_header_img_iv.setVisibility(View.GONE);

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        Objects.requireNonNull(resizeBitmap(bitmap)).compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                        byte[] imageBytes = byteArrayOutputStream.toByteArray();
                        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                        userImage = "data:image/jpeg;base64," + encodedImage;
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // an error occurred
                    Exception exception = result.getError();
                }
            });

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_account);

        broadcastReceiver = new InternetReceiver(this);
        activity = ChangeAccount.this;

        // Defaults to false when the extra is absent, which opens the form empty for a new store.
        isEdit = getIntent().getBooleanExtra("isEdit", false);

        ImageView ads_back_iv = findViewById(R.id.ads_back_iv3);
        store_header_img_iv = findViewById(R.id.store_header_img_iv);
        header_img_iv = findViewById(R.id.header_img_iv);
        level_a = findViewById(R.id.level_a);
        level_b = findViewById(R.id.level_b);
        contact_rv = findViewById(R.id.contact_rv);
        ConstraintLayout image_cl = findViewById(R.id.image_cl);
        Button to_store_btn = findViewById(R.id.to_store_btn);
        Spinner store_type_sp = findViewById(R.id.store_type_sp);
        TextView profile_name_tv = findViewById(R.id.profile_name_tv);
        TextView profile_type_tv2 = findViewById(R.id.profile_type_tv2);
        EditText store_title_et = findViewById(R.id.store_title_et);
        EditText store_description_et = findViewById(R.id.store_description_et);

        // The spinner shows the same array that onItemSelected indexes, so a position maps
        // straight to the type value that is sent.
        String[] store_type_value = getResources().getStringArray(R.array.store_type_value);
        ArrayAdapter<String> storeTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.item_title_tv, store_type_value);
        store_type_sp.setAdapter(storeTypeAdapter);

        profile_type_tv2.setText(Taropoud.localData.getString("name", ""));

        // The "[]" default is the value setContactData treats as "nothing saved" and skips parsing
        // for.
        store_contacts = Taropoud.localData.getString("store_contacts", "[]");

        new contact(ChangeAccount.this).execute();

        if (isEdit) {
            profile_name_tv.setText(getText(R.string.edit_store));
            store_title_et.setText(Taropoud.localData.getString("store_title", ""));
            store_description_et.setText(Taropoud.localData.getString("store_description", ""));
            // Selects the saved type by finding its text among the adapter's entries.
            store_type_sp.setSelection(storeTypeAdapter.getPosition(Taropoud.localData.getString("store_type", "")));

            store_header_img_iv.setVisibility(View.GONE);
            header_img_iv.setVisibility(View.VISIBLE);

            // Loads the saved header from the media base URL plus the stored path and falls back
            // to the no_image drawable on error. On success the listener encodes the bitmap into
            // userImage, so saving without picking a new image still sends a header.
            Glide.with(this)
                    .asBitmap()
                    .load(Constant.baseMediaUrl + Taropoud.localData.getString("store_header_img", ""))
                    .error(R.drawable.no_image)
                    .centerCrop()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    // At the stored size, so a save sends the header back as it was, not scaled
                    // to this view.
                    .override(Target.SIZE_ORIGINAL)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide go on and show the error drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            setUserImage(resource);
                            // False lets Glide still place the bitmap into header_img_iv.
                            return false;
                        }
                    }).into(header_img_iv);
        }

        ads_back_iv.setOnClickListener(v -> finish());

        image_cl.setOnClickListener(v -> selectImage(ChangeAccount.this));

        // Checks title, description, type and image in that order; the first empty one shows its
        // own toast and stops. When all four are filled, it builds the store JSON, including a
        // slug made from the title, and hands it to the user_legal task.
        to_store_btn.setOnClickListener(v -> {
            String store_title = store_title_et.getText().toString();
            String store_description = store_description_et.getText().toString();

            if (!store_title.isEmpty()) {
                if (!store_description.isEmpty()) {
                    if (!store_type.isEmpty()) {
                        if (!userImage.isEmpty()) {
                            JSONObject store = new JSONObject();
                            try {
                                store.put("store_title", store_title);
                                store.put("store_slug", toSlug(store_title));
                                store.put("store_type", store_type);
                                store.put("store_description", store_description);
                                store.put("store_header_img", userImage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new user_legal(store, this).execute();
                        } else
                            Constant.showToast(ChangeAccount.this, getString(R.string.store_image_empty), Toast.LENGTH_SHORT);
                    } else
                        Constant.showToast(ChangeAccount.this, getString(R.string.store_type_empty), Toast.LENGTH_SHORT);
                } else
                    Constant.showToast(ChangeAccount.this, getString(R.string.store_description_empty), Toast.LENGTH_SHORT);
            } else
                Constant.showToast(ChangeAccount.this, getString(R.string.store_title_empty), Toast.LENGTH_SHORT);
        });

        store_type_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the type value, not the spinner label, for the request.
                store_type = store_type_value[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Encodes the bitmap at its own size, with no resize unlike the crop path, into the same JPEG
     * quality-80 base64 data URI form the save button sends.
     */
    void setUserImage(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        userImage = "data:image/jpeg;base64," + encodedImage;
    }

    // Method to open the camera and save the picture to a new file
    private void dispatchTakePictureIntent() {
        // Runs only when some app can handle image capture. The photo file is exposed through a
        // FileProvider URI and passed as EXTRA_OUTPUT, so the camera writes the full-size picture
        // there; the result comes back as request code 0. If the file cannot be created, nothing
        // is launched.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider authority declared for the app,
                // or getUriForFile throws.
                photoURI = FileProvider.getUriForFile(ChangeAccount.this, "com.dorbenex.taropoud.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    /**
     * Chooses a menu action by comparing the tapped label with the string resources: the camera
     * path, a gallery pick returning as request 1, or closing the dialog.
     */
    private void selectImage(final Context context) {
        final CharSequence[] options = {getString(R.string.take_Photo), getString(R.string.choose_from_gallery), getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.choose_your_profile_picture));

        builder.setItems(options, (dialog, item) -> {
            if (options[item].equals(getString(R.string.take_Photo))) {
                dispatchTakePictureIntent();
            } else if (options[item].equals(getString(R.string.choose_from_gallery))) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
            } else if (options[item].equals(getString(R.string.cancel))) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // Method to create a file to save the image and return the created file
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a generated string between prefix and suffix, so two photos taken
        // in the same second still get different files in the app's external pictures folder.
        File webFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // onActivityResult reads the photo through photoURI, not through this path.
        mCurrentPhotoPath = webFile.getAbsolutePath();

        return webFile;
    }

    /**
     * Fixes the crop frame to a 3:2 rectangle, the same ratio as resizeBitmap's 1200x800 target,
     * so the later scaling does not distort the image. The result arrives in the cropImage
     * callback.
     */
    private void startCropImageActivity(Uri uri) {
        CropImageOptions imageOptions = new CropImageOptions();
        imageOptions.guidelines = CropImageView.Guidelines.OFF;
        imageOptions.cropShape = CropImageView.CropShape.RECTANGLE;
        imageOptions.autoZoomEnabled = true;
        imageOptions.fixAspectRatio = true;
        imageOptions.aspectRatioX = 3;
        imageOptions.aspectRatioY = 2;
        imageOptions.activityTitle = getString(R.string.crop_title);
        imageOptions.cropMenuCropButtonTitle = getString(R.string.crop_button_title);
        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(uri, imageOptions);
        cropImage.launch(cropImageContractOptions);
    }

    /**
     * Always returns exactly 1200x800 whatever the input size; for example a 600x400 crop is
     * doubled on each side, and filtering smooths the scaled pixels.
     */
    public Bitmap resizeBitmap(Bitmap original) {
        int dim_Width = 1200;
        int dim_Height = 800;

        return Bitmap.createScaledBitmap(original, dim_Width, dim_Height, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 is the camera capture and request 1 is the gallery pick.
        switch (requestCode) {
            case 0:
                if (resultCode != RESULT_CANCELED) {
                    if (resultCode == RESULT_OK && photoURI != null) {
                        Bitmap imageBitmap = null;
                        try {
                            // Reads the full photo the camera wrote to photoURI. If decoding
                            // fails, imageBitmap stays null and requireNonNull throws a
                            // NullPointerException on the next line.
                            imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoURI);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Saves the bitmap through Constant.getImageUri and hands that URI to the
                        // cropper.
                        startCropImageActivity(Constant.getImageUri(getApplicationContext(), Objects.requireNonNull(imageBitmap)));
                    }
                }
                break;
            case 1:
                if (resultCode != RESULT_CANCELED) {
                    if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
                        Uri selectedImage = data.getData();
                        // Asks the content resolver for the picked image's file path column.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        if (selectedImage != null) {
                            Cursor cursor = getContentResolver().query(selectedImage,
                                    filePathColumn, null, null, null);
                            if (cursor != null) {
                                cursor.moveToFirst();

                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                String picturePath = cursor.getString(columnIndex);
                                Bitmap bm = BitmapFactory.decodeFile(picturePath);
                                // No path or an unreadable one (scoped storage, a provider's
                                // picture): the crop reads the picked URI itself.
                                startCropImageActivity(bm != null ? Constant.getImageUri(getApplicationContext(), bm) : selectedImage);
                                // The cursor is closed only after the crop has been launched.
                                cursor.close();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns whitespace into hyphens, splits accents from letters, drops everything outside word
     * characters and hyphens, and lowercases with a fixed locale; for example "Café Rose" becomes
     * "Café-Rose", then "Cafe" plus a combining accent, and finally "cafe-rose".
     */
    public static String toSlug(String input) {
        String nowhitespace = WHITESPACE.matcher(input).replaceAll("-");
        String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
        String slug = NONLATIN.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Copies the saved id and value onto the model item whose title matches each saved entry; only
     * the first match is updated, and saved entries with no matching title are ignored. It then
     * attaches a new vertical layout manager and adapter for model to contact_rv. Malformed saved
     * JSON is rethrown as a RuntimeException.
     */
    @SuppressLint("NotifyDataSetChanged")
    public static void setContactData(Context context, ArrayList<contactModel> model) {
        contact.clear();
        if (!store_contacts.equals("[]")) {
            try {
                JSONArray jsonarr = new JSONArray(store_contacts);

                for (int i = 0; i < jsonarr.length(); i++) {
                    JSONObject jsonobj = jsonarr.getJSONObject(i);
                    int id = jsonobj.getInt("id");
                    String contact_value = jsonobj.getString("value");
                    String title_contact = jsonobj.getString("title");


                    for (int j = 0; j < model.size(); j++) {
                        if (title_contact.equals(model.get(j).getTitle())) {
                            model.get(j).setId(id);
                            model.get(j).setValue(contact_value);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // The contact list's content does not change the RecyclerView's size.
        contact_rv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        contact_rv.setLayoutManager(layoutManager);
        contact_adapter adapter = new contact_adapter(context, model);
        contact_rv.setAdapter(adapter);

        // From here on, contact refers to the list that was handed to the adapter.
        contact = model;
    }

    /**
     * Stores the returned store fields locally and marks the role as "store", then updates the
     * Profile screen and syncs every entry of store_contact. It refreshes the user through the
     * user_id task, shows a success toast and refreshes the name in MainMenu. Profile's static
     * views must already exist.
     */
    @SuppressLint("SetTextI18n")
    public static void setStoreData(Context context, userModel model) {

        // Each put is committed separately, and apply writes to disk asynchronously.
        Taropoud.localData.edit().putString("roles_title", "store").apply();
        Taropoud.localData.edit().putString("store_title", model.getStore_title()).apply();
        Taropoud.localData.edit().putString("store_description", model.getStore_description()).apply();
        Taropoud.localData.edit().putString("store_type", model.getStore_type()).apply();
        Taropoud.localData.edit().putString("store_header_img", model.getStore_header_img()).apply();

        isEdit = true;

        Profile.change_person_to_store.setText(context.getText(R.string.edit_store));
        Profile.user_type = "store";

        for (int i = 0; i < store_contact.length(); i++) {
            try {
                JSONObject obj = store_contact.getJSONObject(i);
                int id = obj.getInt("id");
                String value = obj.getString("value");
                // An id of -1 with a value is created, a known id with a value is updated, and a
                // known id with an empty value is deleted; an id of -1 with an empty value is
                // skipped.
                if (id == -1 && !value.isEmpty())
                    new store_contact_POST(obj, context).execute();

                else if (id != -1 && !value.isEmpty())
                    new store_contact_PATCH(obj, String.valueOf(obj.getInt("id")), context).execute();

                else if (id != -1 && value.isEmpty()) {
                    // The delete body wraps the single id in an array, as {"id":[id]}.
                    JSONObject id_obj = new JSONObject();
                    JSONArray idArr = new JSONArray();

                    idArr.put(id);
                    id_obj.put("id", idArr);
                    new store_contact_DELETE(id_obj, context).execute();
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        new user_id(context, false).execute();

        Toast.makeText(context, context.getString(R.string.profile_update_success), Toast.LENGTH_SHORT).show();

        isEdit = false;

        // Joins type and title with a space, for example "Bakery" and "Rose" give "Bakery Rose",
        // which fills the store_type_txt format.
        String storeType = Taropoud.localData.getString("store_type", "") + " " +
                Taropoud.localData.getString("store_title", "");

        Profile.change_person_to_store.setText(context.getText(R.string.edit_store));
        Profile.profile_type_tv3.setText(context.getString(R.string.store_type_txt, storeType));
        Profile.profile_type_tv3.setVisibility(View.VISIBLE);

        MainMenu.refreshName(context);
    }

    /**
     * Persists the contacts JSON and updates the static copy, so the next setContactData call
     * reads it.
     */
    public static void setStoreContact(String jsonstring) {
        Taropoud.localData.edit().putString("store_contacts", jsonstring).apply();
        store_contacts = jsonstring;
    }

    /**
     * Registers the InternetReceiver for connectivity changes; the registration is paired with the
     * unregister in onPause.
     */
    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each register in onResume is matched by this unregister, so the receiver is only
        // registered while the screen is in the foreground.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        broadcastIntent();
    }

    @Override
    public void onBackPressed() {
        // Empties the static contact list before the screen closes.
        contact.clear();
        finish();
    }

}
