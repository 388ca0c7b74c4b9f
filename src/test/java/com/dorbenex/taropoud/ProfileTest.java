/*
 * Drives Profile and ChangeAccount through Robolectric the way a user would. open signs in,
 * launches Main and reaches Profile from its menu. The tests then edit fields, pick pictures and
 * save, and compare the screen, Taropoud.localData and the server's copy of the user (read by me)
 * with one another. Picture flows are answered by hand: choose taps the camera or gallery item,
 * picture writes a 900x600 JPEG, crop returns the cropper's result, and Media or ScopedMedia
 * answer media-store calls. Host.disconnect and swaps of Constant.baseUrl decide which requests
 * fail.
 */
package com.dorbenex.taropoud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.dorbenex.taropoud.activities.ChangeAccount;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.Profile;
import com.dorbenex.taropoud.activities.Splash;
import com.dorbenex.taropoud.models.userModel;
import com.dorbenex.taropoud.util.DatabaseHelper;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Profile and the store account, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Set by open. Tests that never call open leave it null.
     */
    Main main;

    @Test
    public void profileOpensWithTheServersProfileAndTheStoreLineOpensEditStore() {
        Profile p = open("09122222222");
        Host.waitFor(() -> "201".equals(id(p.findViewById(R.id.city_sp))) && avatar(p.findViewById(R.id.user_img_iv)));
        // Seven fields joined by "|"; the empty email and job show as empty segments.
        assertEquals("خانم مریم احمدی|09122222222|مریم|احمدی||0012345678|", text(p, R.id.profile_name_tv, R.id.profile_type_tv,
                R.id.firstname_et, R.id.lastname_et, R.id.email_et, R.id.nat_code_et, R.id.job_et));
        // Position 1 is female; the edit test saves this position and the server then reports
        // "female".
        assertEquals(1, ((Spinner) p.findViewById(R.id.gender_sp)).getSelectedItemPosition());
        assertEquals("2", id(p.findViewById(R.id.province_sp)));
        assertEquals(View.GONE, p.findViewById(R.id.plus_tv).getVisibility());
        assertEquals("فروشگاه: فروشگاه فروشگاه مریم", text(p, R.id.profile_type_tv3));
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_type_tv3).getVisibility());
        assertEquals(p.getString(R.string.edit_store), text(p, R.id.change_person_to_store));
        p.findViewById(R.id.change_person_to_store).performClick();
        Intent edit = Host.nextStarted();
        assertEquals(ChangeAccount.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isEdit", false));
    }

    /**
     * The first save, with an empty first name, must end in the server-error toast and leave the
     * server's first name unchanged.
     */
    @Test
    public void editAndSaveRefusesAnEmptyNameThenPatchesStoresLocallyAndRenamesTheMenu() throws Exception {
        Profile p = open("09121111111");
        Host.waitFor(() -> "101".equals(id(p.findViewById(R.id.city_sp))));
        assertEquals(View.GONE, p.findViewById(R.id.profile_type_tv3).getVisibility());
        assertEquals(p.getString(R.string.change_person_to_store), text(p, R.id.change_person_to_store));
        type(p, R.id.firstname_et, "");
        p.findViewById(R.id.save_edit_btn).performClick();
        Host.waitFor(() -> p.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("علی", me().getString("first_name"));
        type(p, R.id.firstname_et, "سارا");

        type(p, R.id.lastname_et, "کریمی");
        type(p, R.id.email_et, "sara@example.com");
        type(p, R.id.nat_code_et, "1234567890");
        type(p, R.id.job_et, "طراح");
        ((Spinner) p.findViewById(R.id.gender_sp)).setSelection(1, false);
        pick(p.findViewById(R.id.province_sp), "3");
        // pick returns false until the cities of province 3 have loaded, so waitFor retries it
        // until city 301 can be selected.
        Host.waitFor(() -> pick(p.findViewById(R.id.city_sp), "301"));
        p.findViewById(R.id.save_edit_btn).performClick();
        Host.waitFor(() -> p.getString(R.string.profile_update_success).equals(ShadowToast.getTextOfLatestToast()));

        JSONObject u = me();
        assertEquals("سارا کریمی|female|sara@example.com|1234567890|طراح", fields(u, "name", "gender", "email", "national_code", "job"));
        assertEquals("3|301", fields(u.getJSONObject("address").getJSONObject("province"), "id") + "|" + fields(u.getJSONObject("address").getJSONObject("city"), "id"));
        // Passing null to fields reads the same keys from localData, so this shows the save was
        // copied locally.
        assertEquals("سارا کریمی|سارا|کریمی|female", fields(null, "name", "first_name", "last_name", "gender"));
        assertEquals("3 301", Taropoud.localData.getInt("provinceId", 0) + " " + Taropoud.localData.getInt("cityId", 0));
        // Main's menu now shows the female title before the new name.
        assertEquals("خانم سارا کریمی", text(main, R.id.name_tv));
    }

    @Test
    public void avatarFromTheCameraIsCroppedOvalUploadedAndShownInProfileAndMenu() throws Exception {
        Profile p = open("09121111111");
        Host.waitFor(() -> avatar(p.findViewById(R.id.user_img_iv)));
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera intent resolves; item 0 of
        // the dialog then starts it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        shadowOf(p.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        choose(p, R.id.upload_img, 0);
        ShadowActivity.IntentForResult shot = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app is answered with null data, so the photo must already be in the file named by
        // its EXTRA_OUTPUT uri.
        picture(new File(p.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        shadowOf(p).receiveResult(shot.intent, Activity.RESULT_OK, null);

        CropImageOptions options = crop(p);
        assertEquals(CropImageView.CropShape.OVAL, options.cropShape);
        assertTrue(options.fixAspectRatio);
        assertEquals(1, options.aspectRatioX);
        assertEquals(1, options.aspectRatioY);
        Host.waitFor(() -> p.getString(R.string.profile_img_upload_success).equals(ShadowToast.getTextOfLatestToast()));

        String avatar = me().getString("avatar");
        assertTrue(avatar.startsWith("/media/upload/"));
        assertEquals(200, ((HttpURLConnection) new URL(Constant.baseMediaUrl + avatar).openConnection()).getResponseCode());
        assertEquals(avatar, Taropoud.localData.getString("avatar", ""));
        // Both the photo and the crop result are written as 900x600 pictures, and the view is
        // expected to hold a bitmap 600 wide.
        assertEquals(600, ((BitmapDrawable) ((ImageView) p.findViewById(R.id.user_img_iv)).getDrawable()).getBitmap().getWidth());
        Host.waitFor(() -> avatar(main.findViewById(R.id.user_iv)));
    }

    @Test
    public void becomingAStoreSendsTheStoreWithItsCroppedHeaderAndTurnsTheAccountIntoAStore() throws Exception {
        Profile p = open("09121111111");
        p.findViewById(R.id.change_person_to_store).performClick();
        Intent intent = Host.nextStarted();
        assertFalse(intent.getBooleanExtra("isEdit", false));
        ChangeAccount c = Host.launch(intent);
        Host.settle(5);
        // Two spaces and an accented letter, so the slug checked below reads "taropoud--cafe".
        type(c, R.id.store_title_et, "Taropoud  Café");
        type(c, R.id.store_description_et, "فرش دستباف");
        pick(c.findViewById(R.id.store_type_sp), "شرکت");
        c.findViewById(R.id.to_store_btn).performClick();
        // Title, description and type are filled, so only the missing picture is reported.
        assertEquals(c.getString(R.string.store_image_empty), ShadowToast.getTextOfLatestToast());

        // Media.query maps the uri ending in 99 to this file, so the gallery pick below resolves
        // to a real picture.
        picture(new File(c.getCacheDir(), "media-99.jpg"));
        choose(c, R.id.image_cl, 1);
        ShadowActivity.IntentForResult pickIt = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickIt.intent.getAction());
        shadowOf(c).receiveResult(pickIt.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
        CropImageOptions options = crop(c);
        // The store header is cropped as a 3:2 rectangle, unlike the oval 1:1 avatar.
        assertEquals(CropImageView.CropShape.RECTANGLE, options.cropShape);
        assertEquals(3, options.aspectRatioX);
        assertEquals(2, options.aspectRatioY);
        assertEquals(View.VISIBLE, c.findViewById(R.id.header_img_iv).getVisibility());
        c.findViewById(R.id.to_store_btn).performClick();
        Host.waitFor(() -> Taropoud.localData.getString("roles_title", "").equals("store"));

        JSONObject u = me();
        assertEquals("store", u.getJSONArray("roles").getJSONObject(0).getString("title"));
        assertEquals("Taropoud  Café|taropoud--cafe|شرکت|فرش دستباف", fields(u, "store_title", "store_slug", "store_type", "store_description"));
        // The server and localData must agree on all four store fields.
        assertEquals(fields(u, "store_title", "store_type", "store_description", "store_header_img"),
                fields(null, "store_title", "store_type", "store_description", "store_header_img"));
        assertEquals("فروشگاه: شرکت Taropoud  Café", text(main, R.id.mobile_tv));
        assertTrue(Host.texts(p).contains("فروشگاه: شرکت Taropoud  Café"));// Profile's store line shows at once
        assertEquals(p.getString(R.string.edit_store), text(p, R.id.change_person_to_store));
        p.findViewById(R.id.change_person_to_store).performClick();
        assertTrue(Host.nextStarted().getBooleanExtra("isEdit", false));
    }

    @Test
    public void storeContactsListTheSavedValuesAndSaveAsPostPatchDeleteThenComeBackThroughUserId() throws Exception {
        ChangeAccount c = editStore();
        List<TextView> rows = contacts(c);
        // Each row is shown as hint=text: phone and Instagram hold saved values, and the other
        // three types get empty rows.
        assertEquals("تلفن=02188776655 وب‌سایت= اینستاگرام=@maryam.shop تلگرام= واتساپ=", describe(rows));
        rows.get(0).setText("02100000000");
        rows.get(1).setText("maryam.example");
        // Phone changed, website newly filled and Instagram emptied, so one save needs a PATCH, a
        // POST and a DELETE.
        rows.get(2).setText("");
        c.findViewById(R.id.to_store_btn).performClick();
        Host.waitFor(() -> Taropoud.localData.getString("store_contacts", "").contains("maryam.example"));

        JSONArray saved = me().getJSONArray("store_contacts");
        // Two contacts remain: phone keeps id 1 with its new value, and the website gets a new id
        // of at least 102.
        assertEquals(2, saved.length());
        assertEquals("1|تلفن|02100000000|1", fields(saved.getJSONObject(0), "id", "title", "value", "type"));
        assertTrue(saved.getJSONObject(1).getInt("id") >= 102);
        assertEquals("وب‌سایت|maryam.example|2", fields(saved.getJSONObject(1), "title", "value", "type"));
        // localData holds the same contacts array the server now returns.
        assertEquals(saved.toString(), new JSONArray(Taropoud.localData.getString("store_contacts", "")).toString());
    }

    @Test
    @Config(qualifiers = "fa-w360dp-h720dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onThePhonesScreenEditStoreBuildsARowForEveryContactTypeWithItsSavedValue() {
        // contacts reads only the RecyclerView's attached rows, so at this screen size all five
        // must be laid out and bound.
        assertEquals("تلفن=02188776655 وب‌سایت= اینستاگرام=@maryam.shop تلگرام= واتساپ=", describe(contacts(editStore())));
    }

    @Test
    public void editStoreShowsTheSavedStoreAndSavesItsChanges() throws Exception {
        ChangeAccount c = editStore();
        assertEquals(c.getString(R.string.edit_store) + "|فروشگاه مریم|لوازم دیجیتال و ملک", text(c, R.id.profile_name_tv, R.id.store_title_et, R.id.store_description_et));
        assertEquals("فروشگاه", ((Spinner) c.findViewById(R.id.store_type_sp)).getSelectedItem());
        assertEquals(View.GONE, c.findViewById(R.id.store_header_img_iv).getVisibility());
        type(c, R.id.store_title_et, "Maryam Digital");
        pick(c.findViewById(R.id.store_type_sp), "کارگاه");
        c.findViewById(R.id.to_store_btn).performClick();
        Host.waitFor(() -> Taropoud.localData.getString("store_title", "").equals("Maryam Digital"));

        JSONObject u = me();
        assertEquals("Maryam Digital|maryam-digital|کارگاه|لوازم دیجیتال و ملک", fields(u, "store_title", "store_slug", "store_type", "store_description"));
        // The header is uploaded again even though no new picture was chosen.
        assertTrue(u.getString("store_header_img").startsWith("/media/upload/"));
        assertEquals("فروشگاه: کارگاه Maryam Digital", text(main, R.id.mobile_tv));
        // A new edit screen must show the saved title and type.
        ChangeAccount again = Host.launch(new Intent(c, ChangeAccount.class).putExtra("isEdit", true));
        assertEquals("Maryam Digital", text(again, R.id.store_title_et));
        assertEquals("کارگاه", ((Spinner) again.findViewById(R.id.store_type_sp)).getSelectedItem());
    }

    @Test
    public void setProfileDataEmptiesLiteralNullsAndStopsTheAddressAtItsFirstMissingKey() {
        Profile p = open("09121111111");
        userModel u = new userModel();
        u.setId(1);
        u.setName("علی رضایی");
        u.setGender("male");
        u.setCellphone("09121111111");
        u.setEmail("null");
        u.setNational_code("null");
        u.setJob("nullable");
        u.setAddress("{}");
        // The user signed in as 09121111111 starts at province 1, city 101; an empty address keeps
        // both.
        assertEquals("1 101", place(p, u));
        // Exactly "null" becomes empty; "nullable" is kept as it is.
        assertEquals("||nullable", text(p, R.id.email_et, R.id.nat_code_et, R.id.job_et));
        u.setAddress("{\"city\":{\"id\":201}}");
        // A city without a province changes nothing, because reading stops at the missing province
        // key.
        assertEquals("1 101", place(p, u));
        u.setAddress("{\"province\":{\"id\":2}}");
        // A province alone is saved as 2 and city 101 stays.
        assertEquals("2 101", place(p, u));
        assertEquals("2", id(p.findViewById(R.id.province_sp)));
        u.setAddress("{\"province\":{\"id\":3},\"city\":{\"id\":301}}");
        assertEquals("3 301", place(p, u));
        assertEquals("آقای علی رضایی", text(main, R.id.name_tv));
    }

    @Test
    public void toSlugTurnsEachSpaceIntoAHyphenAndDropsWhatIsNotLatin() {
        // Each space becomes a hyphen, é becomes e, and characters such as ! are dropped; a
        // Persian title leaves only the hyphen from its space.
        assertEquals("my--shop", ChangeAccount.toSlug("My  Shop"));
        assertEquals("cafe-nour_2", ChangeAccount.toSlug("Café Nour_2!"));
        assertEquals("-", ChangeAccount.toSlug("فروشگاه مریم"));
    }

    @Test
    public void storeFieldsAreCheckedInTheOrderTitleDescriptionTypeImage() {
        Host.connect();
        Host.signIn("09121111111");
        // Created only: the type spinner reports its first choice when it is laid out.
        ActivityController<ChangeAccount> controller = Robolectric.buildActivity(ChangeAccount.class).create();
        ChangeAccount c = controller.get();
        List<String> said = new ArrayList<>();
        // Each pass clicks save, records the toast, then fills that field, so the three clicks
        // report title, description and type in turn; 0 marks the type, which has no text to fill.
        for (int field : new int[]{R.id.store_title_et, R.id.store_description_et, 0}) {
            c.findViewById(R.id.to_store_btn).performClick();
            said.add(ShadowToast.getTextOfLatestToast());
            if (field != 0) type(c, field, "x");
        }
        // Once laid out, the type spinner selects its first choice, so the last click can only
        // complain about the picture.
        controller.start().resume().visible();
        Host.settle(2);
        c.findViewById(R.id.to_store_btn).performClick();
        said.add(ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(c.getString(R.string.store_title_empty), c.getString(R.string.store_description_empty),
                c.getString(R.string.store_type_empty), c.getString(R.string.store_image_empty)), said);
    }

    /** Hands the profile to setProfileData; gives the province and city ids then saved. */
    private static String place(Profile p, userModel u) {
        Profile.setProfileData(p, u);
        return Taropoud.localData.getInt("provinceId", 0) + " " + Taropoud.localData.getInt("cityId", 0);
    }

    /** Signs in (after Splash has stored the provinces, as on a phone), opens Main and, from its menu, Profile. */
    private Profile open(String cellphone) {
        Host.connect();
        // Camera and storage permissions are granted up front, so the app's permission checks
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "media" is the MediaStore authority, so the app's media-store inserts and queries reach
        // Media.
        Robolectric.setupContentProvider(Media.class, "media");
        Host.launch(Splash.class);
        // Splash fetches the provinces; signing in only after they are stored matches the order on
        // a phone.
        Host.waitFor(() -> !new DatabaseHelper(RuntimeEnvironment.getApplication()).getProvinces().isEmpty());
        Host.signIn(cellphone);
        main = Host.launch(Main.class);
        while (Host.nextStarted() != null) ;
        main.findViewById(R.id.menu_profile_tv).performClick();
        Profile p = Host.launch(Host.nextStarted());
        // The cellphone in profile_type_tv marks the profile as loaded.
        Host.waitFor(() -> text(p, R.id.profile_type_tv).equals(cellphone));
        Host.settle(5);
        return p;
    }

    /** The store's ChangeAccount in edit mode, opened from Profile, with its contacts and header loaded. */
    private ChangeAccount editStore() {
        Profile p = open("09122222222");
        p.findViewById(R.id.change_person_to_store).performClick();
        ChangeAccount c = Host.launch(Host.nextStarted());
        // Ready only when all five contact rows exist and the stored header has been decoded into
        // the header view.
        Host.waitFor(() -> contacts(c).size() == 5 && ((ImageView) c.findViewById(R.id.header_img_iv)).getDrawable() instanceof BitmapDrawable);
        return c;
    }

    /** Answers the cropper the app started as CropImageActivity would, with a cropped picture; gives the options it was started with. */
    private static CropImageOptions crop(Activity a) {
        // Lets the app process its picture and start the cropper before the intent is read.
        Host.settle(1);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        android.os.Bundle extras = started.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE);
        assertNotNull(extras.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE));
        Uri cropped = Uri.fromFile(picture(new File(a.getCacheDir(), "cropped.jpg")));
        // The written picture is returned as both the original and the cropped uri, as a finished
        // crop would report it.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(cropped, cropped, null, new float[0], new Rect(), 0, new Rect(), 1)));
        return extras.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
    }

    private static File picture(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /** Clicks the view that offers camera (0) or gallery (1) and picks that item. */
    private static void choose(Activity a, int view, int item) {
        a.findViewById(view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** The signed-in user as the server now holds it. */
    private static JSONObject me() throws Exception {
        // GET user/{userId}/ with the stored bearer token; the whole body is read as UTF-8 JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(Constant.baseUrl + "user/" + Constant.userId + "/").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    private static List<TextView> contacts(Activity a) {
        List<TextView> rows = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.contact_rv);
        // Rows come from the attached children in display order, one text field per row.
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i).findViewById(R.id.tiet));
        return rows;
    }

    private static String describe(List<TextView> rows) {
        StringBuilder s = new StringBuilder();
        for (TextView row : rows)
            s.append(s.length() == 0 ? "" : " ").append(((TextInputLayout) row.getParent().getParent()).getHint()).append('=').append(row.getText());
        return s.toString();
    }

    /** The values of those keys of o, or of localData when o is null. */
    private static String fields(JSONObject o, String... keys) throws Exception {
        List<String> values = new ArrayList<>();
        // localData gives "" for a missing key, while JSONObject.getString throws.
        for (String k : keys) values.add(o == null ? Taropoud.localData.getString(k, "") : o.getString(k));
        return String.join("|", values);
    }

    private static boolean avatar(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable;
    }

    private static String text(Activity a, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) a.findViewById(id)).getText().toString());
        return String.join("|", texts);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String id(Spinner s) {
        Object row = s.getSelectedItem();
        // Spinner rows are maps with an "id"; null while nothing is selected.
        return row == null ? null : String.valueOf(((Map<?, ?>) row).get("id"));
    }

    /** Picks the row whose id (or, in a list of texts, whose text) is given, as a user's tap does; false while there is none. */
    private static boolean pick(Spinner s, String value) {
        for (int i = 0; i < s.getCount(); i++) {
            Object row = s.getItemAtPosition(i);
            // Maps are matched by their "id" and other rows by the row itself, such as the
            // store-type strings.
            if (value.equals(row instanceof Map ? ((Map<?, ?>) row).get("id") : row)) {
                s.setSelection(i, false);
                // Gives selection listeners and any requests they start time to run.
                Host.settle(3);
                return true;
            }
        }
        return false;
    }

    /** The phone's media store, as the app uses it: a picture saved into it, and a gallery pick read back by its file path. */
    public static class Media extends ContentProvider {
        /**
         * Counts inserts, so the uris handed out end in 1, 2, 3 and so on.
         */
        int last;

        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment() + ".jpg");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri saved = Uri.withAppendedPath(uri, String.valueOf(++last));
            // Whatever the app writes through this uri lands in media-N.jpg in the cache
            // directory.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(saved, () -> {
                try {
                    return new FileOutputStream(file(saved));
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return saved;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection and selection are ignored; the one DATA row is the cache file named by
            // the uri's last segment.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @Test
    public void savesWithTheNetworkDownSayServerErrorAndCloseTheirDialogs() throws Exception {
        // Each request that gets no answer tells the user and closes its dialog, with no crash.
        Profile p = open("09122222222");
        // Main's own requests are answered first, so the toast checked below belongs to the save.
        Host.settle(20);// Main's own requests are answered first
        String server = Constant.baseUrl;
        Host.disconnect();
        // Disconnecting changes Constant.baseUrl, so saving that value lets the test switch the
        // network off and on at chosen moments.
        String down = Constant.baseUrl;
        p.findViewById(R.id.save_edit_btn).performClick();
        // The save's progress dialog must close even though the request got no answer.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(p.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());

        // The store is saved, then the network drops before its contacts are sent.
        Constant.baseUrl = server;
        p.findViewById(R.id.change_person_to_store).performClick();
        ChangeAccount c = Host.launch(Host.nextStarted());
        Host.waitFor(() -> contacts(c).size() == 5 && ((ImageView) c.findViewById(R.id.header_img_iv)).getDrawable() instanceof BitmapDrawable);
        List<TextView> rows = contacts(c);
        rows.get(0).setText("02100000000");
        rows.get(1).setText("maryam.example");
        rows.get(2).setText("");
        // Toasts are counted from here, so the check below sees exactly the five this save
        // produces.
        int toasts = ShadowToast.shownToastCount();
        c.findViewById(R.id.to_store_btn).performClick();
        // The server has the store (its header is uploaded anew) before the app handles its answer.
        while (!me().getString("store_header_img").startsWith("/media/upload/")) Host.pause(10);
        Constant.baseUrl = down;
        // Saved; then a server error each for the contact's POST, PATCH and DELETE and for the user's reload.
        Host.waitFor(() -> ShadowToast.shownToastCount() == toasts + 5);
        Host.settle(3);
        // After more time there are still only five, so no request reports twice.
        assertEquals(toasts + 5, ShadowToast.shownToastCount());
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        Constant.baseUrl = server;
        // With the contact requests lost, the server still has the old phone and the Instagram
        // contact.
        assertEquals("02188776655 @maryam.shop", me().getJSONArray("store_contacts").getJSONObject(0).getString("value") + " "
                + me().getJSONArray("store_contacts").getJSONObject(1).getString("value"));
    }

    @Test
    public void anotherProvinceCanBeChosenWhileTheCitiesOfTheFirstFailedToLoad() throws Exception {
        Profile p = open("09121111111");
        Host.waitFor(() -> "101".equals(id(p.findViewById(R.id.city_sp))));
        Host.settle(25);// Main's first page and banner, which it asks for after 1 and 2 s
        Host.disconnect();
        pick(p.findViewById(R.id.province_sp), "3");
        // Province 3's cities fail to load and the user is told.
        assertEquals(p.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        pick(p.findViewById(R.id.province_sp), "1");
        assertEquals(View.VISIBLE, p.findViewById(R.id.city_sp).getVisibility());
        // The network is still down, yet choosing province 1 again brings back its cities with 101
        // selected.
        assertEquals("101", id(p.findViewById(R.id.city_sp)));
    }

    static final Uri PICKED = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99");

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)// decodes as a phone does: no picture from no file
    public void aGalleryPictureWithoutAFilePathGoesToTheCropByItsContentUri() {
        Profile p = open("09121111111");
        // Replaces Media for the "media" authority, so a gallery pick now has no file path.
        Robolectric.setupContentProvider(ScopedMedia.class, "media");
        assertEquals(PICKED, cropSource(p, R.id.upload_img));
        p.findViewById(R.id.change_person_to_store).performClick();
        // ChangeAccount's header picker must also pass the content uri itself to the cropper.
        assertEquals(PICKED, cropSource(Host.launch(Host.nextStarted()), R.id.image_cl));
    }

    /** Picks PICKED from the gallery; gives the picture the app then hands to the cropper. */
    private static Uri cropSource(Activity a, int view) {
        // Item 1 is the gallery; the pick is answered with PICKED.
        choose(a, view, 1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        Host.settle(1);
        return shadowOf(a).getNextStartedActivityForResult().intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE).getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE);
    }

    /** The media store under scoped storage: a picked picture has no file path. */
    public static class ScopedMedia extends Media {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // The DATA column is null, as for a picture with no readable path.
            cursor.addRow(new Object[]{null});
            return cursor;
        }
    }

    @Test
    public void editStoreSavedWithoutANewHeaderSendsTheHeaderAtItsStoredSize() throws Exception {
        ChangeAccount c = editStore();
        c.findViewById(R.id.to_store_btn).performClick();
        Host.waitFor(() -> Taropoud.localData.getString("store_header_img", "").startsWith("/media/upload/"));
        try (InputStream in = new URL(Constant.baseMediaUrl + Taropoud.localData.getString("store_header_img", "")).openStream()) {
            // Decoded with javax.imageio on the test JVM, so the size measured is that of the
            // uploaded bytes.
            java.awt.image.BufferedImage header = javax.imageio.ImageIO.read(in);
            assertEquals("48x48", header.getWidth() + "x" + header.getHeight());
        }
    }
}
