/*
 * Robolectric tests that drive the ad form (Submit) through its category list, fields, submit,
 * photo step and pay button, and drive the payment screen (Invoice). Each test signs in, opens a
 * screen and clicks views as a user would. It then checks the toasts, started intents and visible
 * texts, and reads back from the server over HTTP what was saved. The static helpers share the
 * app's static state in Constant (base URL, token, category path) and the MyItem list. The order
 * matters: a category must be picked before fields exist, and a submit must succeed before the
 * photo and pay controls are used. Host waits and settles between steps so asynchronous loads
 * finish before the next assertion.
 */
package com.dorbenex.taropoud;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageOptions;
import com.dorbenex.taropoud.activities.*;
import com.dorbenex.taropoud.models.adsModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.imageio.ImageIO;

/** Posting an ad (Submit) with its photos, and paying for it (Invoice), signed in as user 1 against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
    /**
     * Text of the first category row once descriptions are switched on; the trailing suffix
     * carries the clickable span that opens the category's help page.
     */
    static final String AMLAK = "خرید، فروش و اجاره ملک (ادامه مطلب)";

    @Test
    public void categoriesGoDownAndBackWithPricesAndDescriptions() {
        signIn(true);
        Submit s = open();
        shows(s, "املاک", "وسایل نقلیه", "کالای دیجیتال", "خدمات");
        // Descriptions start hidden, so this text must not appear until the switch is clicked.
        assertFalse(Host.texts(s).contains(AMLAK));
        s.findViewById(R.id.show_desc_sw).performClick();
        TextView desc = row(s, R.id.category_rv, 0).findViewById(R.id.cat_desc_tv);
        assertEquals(AMLAK, desc.getText().toString());
        Spanned link = (Spanned) desc.getText();
        // The span's onClick is called directly; its effect is read back as the last started
        // intent.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(desc);
        assertEquals("https://example.com/help/amlak", started().getDataString());

        pick(s, "املاک");
        shows(s, "فروش آپارتمان", "50,000 تومان", "30,000 تومان", "اجاره");
        pick(s, "اجاره");
        shows(s, "املاک > اجاره ", "اجاره آپارتمان", "رایگان", "اجاره مغازه", "20,000 تومان");
        // Constant.oldCatId holds the path of category ids walked so far: [10, 12] after two
        // picks, [10] after one back, and empty at the top level.
        assertEquals(asList(10, 12), Constant.oldCatId);
        s.onBackPressed();
        Host.waitFor(() -> Host.texts(s).contains("فروش آپارتمان"));
        assertEquals(asList(10), Constant.oldCatId);
        s.onBackPressed();
        Host.waitFor(() -> Host.texts(s).contains("خدمات"));
        assertTrue(Constant.oldCatId.isEmpty());

        pick(s, "املاک", "فروش آپارتمان");
        assertEquals(View.VISIBLE, s.findViewById(R.id.ads_field_cl).getVisibility());
        // A leaf category opens the fields panel, whose subtitle is the path joined with " > " and
        // a trailing space.
        shows(s, "املاک > فروش آپارتمان ", "متراژ و طبقه را بنویسید", "مثال: آپارتمان ۸۰ متری");
    }

    @Test
    public void fieldsAreCheckedBeforeAnythingIsSent() throws Exception {
        signIn(true);
        Submit s = open();
        pick(s, "املاک", "فروش آپارتمان");
        Spinner city = placeLoaded(s);
        // With no previous choice, the province and city spinners start on the user's default
        // place.
        assertEquals("تهران تهران", title(s.findViewById(R.id.province_sp)) + " " + title(city));
        shows(s, "شماره تماس: 09121111111", "متراژ *", "تعداد اتاق *", "پارکینگ");
        ((Spinner) s.findViewById(R.id.type_sp)).setSelection(2);
        Host.settle(1);
        assertEquals(View.GONE, s.findViewById(R.id.feature_ll).getVisibility());
        assertEquals("ثبت آگهی معرفی", text(s, R.id.add_ads_title_tv));
        ((Spinner) s.findViewById(R.id.type_sp)).setSelection(0);
        Host.settle(1);
        assertEquals(View.VISIBLE, s.findViewById(R.id.feature_ll).getVisibility());
        s.findViewById(R.id.other_mobile_sw).performClick();
        // Switching on the extra-mobile option reveals its input row.
        assertEquals(View.VISIBLE, s.findViewById(R.id.mil).getVisibility());

        // Each submit reports only the first missing item, in this order: title, first required
        // feature, second required feature, then place.
        assertEquals("عنوان آگهی را وارد کنید", submit(s));
        type(s, R.id.tiet, "Flat");
        assertEquals("متراژ را وارد کنید", submit(s));
        type(feature(s, 0), R.id.tiet, "95");
        assertEquals("تعداد اتاق را وارد کنید", submit(s));
        ((Spinner) s.findViewById(R.id.province_sp)).setSelection(0, true);
        Host.settle(1);
        assertEquals(View.GONE, s.findViewById(R.id.city_ll).getVisibility());
        assertEquals("استان و شهر را انتخاب کنید", submit(s));
        // No ad 102 exists afterwards, so none of the refused submits reached the server.
        assertEquals(404, call("ads/102/").getResponseCode());
    }

    @Test
    public void submitPostsTheAdWithItsCleanedFilters() throws Exception {
        signIn(true);
        Submit s = open();
        pick(s, "املاک", "فروش آپارتمان");
        type(s, R.id.tiet, "Flat 95 m");
        type(s, R.id.diet, "Near the park");
        type(feature(s, 0), R.id.tiet, "95");
        choose(feature(s, 1), 2);
        feature(s, 2).findViewById(R.id.cp).performClick();
        s.findViewById(R.id.other_mobile_sw).performClick();
        // The extra-mobile switch is on but its field is empty, so the save is refused with the
        // generic failure toast.
        assertEquals("ثبت آگهی انجام نشد، اطلاعات را بررسی کنید", submit(s));
        type(s, R.id.miet, "09350000000");
        type(s, R.id.piet, "02112345678");
        submit(s);
        assertEquals(View.VISIBLE, s.findViewById(R.id.images_cl).getVisibility());

        JSONObject ad = server("ads/102/");
        // Checks the references the new ad was stored with: user 1, state 1, the slug made from
        // "Flat 95 m", both numbers, the Sale type, leaf category 11 and province 1 / city 101.
        assertEquals("user 1 state 1 flat-95-m 09350000000 02112345678 Sale category 11 place 1 101", "user " + id(ad, "user") + " state " + id(ad, "state") + " "
                + ad.getString("slug") + " " + ad.getString("mobile") + " " + ad.getString("phone") + " " + ad.getString("type")
                + " category " + id(ad, "category") + " place " + id(ad, "province") + " " + id(ad, "city"));
        // Feature 0's text gives 101=95, spinner position 2 of feature 1 gives item 202 with its
        // value, and the ticked checkbox gives 301=1.
        assertEquals("101=95 202=دو 301=1", filters(ad));
        // The order total is 30000, the discounted price shown for this category, not the 50,000
        // list price.
        assertEquals(30000, server("order/?ads=102").getJSONArray("list").getJSONObject(0).getInt("total"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosFromGalleryAndCameraAreCroppedResizedUploadedAndDeleted() throws Exception {
        signIn(false);
        // Without grants, the first open asks for CAMERA; once that is granted, the next open asks
        // for storage; with both granted, the third open asks for nothing.
        assertEquals(Manifest.permission.CAMERA, shadowOf(open()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(open()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Submit s = open();
        assertNull(shadowOf(s).getLastRequestedPermission());
        pick(s, "خدمات", "آموزش");
        type(s, R.id.tiet, "Math lessons");
        submit(s);
        // A category without features is saved with an empty filter array.
        assertEquals("[]", server("ads/102/").getString("filters"));

        AlertDialog chooser = chooser(s);
        shows(s, "گرفتن عکس", "انتخاب از گالری", "انصراف");
        // Item 2 of the chooser is cancel and only closes the dialog.
        chooser.getListView().performItemClick(null, 2, 2);
        assertFalse(chooser.isShowing());

        Uri picked = Uri.parse("content://gallery.app/images/7");
        // The cursor maps the picked content URI to a real file path in the DATA column, so the
        // activity can resolve the gallery pick to a file.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{jpeg(s, "picked.jpg").getPath()}});
        shadowOf(s.getContentResolver()).setCursor(picked, cursor);
        // Item 1 is the gallery choice and must start an ACTION_PICK for a result.
        chooser(s).getListView().performItemClick(null, 1, 1);
        IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(s);

        // Registering a resolver for ACTION_IMAGE_CAPTURE makes the camera choice find an app to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(s.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chooser(s).getListView().performItemClick(null, 0, 0);
        IntentForResult shot = shadowOf(s).getNextStartedActivityForResult();
        // The camera result is written as a 600x900 JPEG to the URI the form passed in
        // EXTRA_OUTPUT; the result intent itself carries no data.
        try (OutputStream out = s.getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(s).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop(s);

        RecyclerView images = s.findViewById(R.id.ads_images_rv);
        // Both the gallery and camera pictures reach the list and the server gallery.
        assertEquals(2, images.getAdapter().getItemCount());
        JSONArray gallery = server("ads/102/").getJSONArray("gallery");
        assertEquals(2, gallery.length());
        // crop always answers with a 900x600 picture, so each stored file being 600x400 shows a
        // 2/3 scale-down to width 600 that keeps the 3:2 ratio.
        for (int i = 0; i < 2; i++) {
            java.awt.image.BufferedImage stored = ImageIO.read(new URL(Constant.baseMediaUrl + gallery.getJSONObject(i).getString("file")));
            assertEquals("600x400", stored.getWidth() + "x" + stored.getHeight());
        }
        // Deleting row 0 removes that entry on the server too; the second stored picture becomes
        // the only one left.
        row(s, R.id.ads_images_rv, 0).findViewById(R.id.delete_iv).performClick();
        Host.settle(2);
        assertEquals(1, images.getAdapter().getItemCount());
        JSONArray left = server("ads/102/").getJSONArray("gallery");
        assertEquals(gallery.getJSONObject(1).toString(), left.getJSONObject(0).toString());
        assertEquals(1, left.length());
    }

    @Test
    public void payButtonOpensTheInvoiceOfTheNewAd() throws Exception {
        signIn(true);
        Submit s = open();
        pick(s, "خدمات", "تعمیرات");
        type(s, R.id.tiet, "Fridge repair");
        submit(s);
        s.findViewById(R.id.pay_btn).performClick();
        Intent invoice = started();
        assertEquals(Invoice.class.getName(), invoice.getComponent().getClassName());
        // The invoice gets the new ad's id 102 and this category's price 15000 and discount price
        // 5000 as extras.
        assertEquals("102 تعمیرات 15000 5000", invoice.getStringExtra("id") + " " + invoice.getStringExtra("categoryName") + " "
                + invoice.getIntExtra("categoryPrice", 0) + " " + invoice.getIntExtra("categoryDiscountPrice", 0));
        assertEquals("آگهی ثبت شد و پس از بررسی منتشر می‌شود", ShadowToast.getTextOfLatestToast());
        // Paying leaves the form: a toast says the ad awaits review and the activity finishes.
        assertTrue(s.isFinishing());
    }

    @Test
    public void freeInvoiceSettlesAndSendsTheAdToReview() throws Exception {
        signIn(true);
        Invoice invoice = invoice("10", "اجاره آپارتمان", 0, 0);
        // A zero price shows the free label everywhere and the save label on the button instead of
        // the pay label.
        shows(invoice, "پرداخت آگهی شماره 10", "دسته آگهی: اجاره آپارتمان", "رایگان", "مبلغ قابل پرداخت: رایگان", "ذخیره تغییرات");
        assertEquals(View.GONE, invoice.findViewById(R.id.zarin_ll).getVisibility());
        invoice.findViewById(R.id.payment_btn).performClick();
        Host.settle(3);
        assertEquals("آگهی با موفقیت ذخیره شد", ShadowToast.getTextOfLatestToast());
        assertTrue(invoice.isFinishing());
        // Paying a free invoice moves the ad to state 2 and marks its order paid without opening
        // any payment page.
        assertEquals(2, id(server("ads/10/"), "state"));
        assertTrue(server("order/?ads=10").getJSONArray("list").getJSONObject(0).getBoolean("paid"));
    }

    @Test
    public void paidInvoiceOpensTheUnpaidPaymentPage() throws Exception {
        signIn(true);
        Invoice invoice = invoice("13", "فروش آپارتمان", 50000, 30000);
        shows(invoice, "50,000 تومان", "مبلغ قابل پرداخت: 30,000 تومان", "پرداخت");
        invoice.findViewById(R.id.payment_btn).performClick();
        Host.settle(3);
        // A non-zero price opens the order's payment page in a browser intent; fetching that URL
        // shows order 101 still unpaid.
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        try (InputStream in = new URL(page.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Order 101 is unpaid"));
        }
        assertFalse(server("order/?ads=13").getJSONArray("list").getJSONObject(0).getBoolean("paid"));
        // Opening the page changes nothing on the server: the order stays unpaid and the ad stays
        // in state 1.
        assertEquals(1, id(server("ads/13/"), "state"));
    }

    @Test
    public void editOpensFilledSavesAndPays() throws Exception {
        signIn(true);
        MyItem my = Host.launch(MyItem.class);
        Host.waitFor(() -> Host.texts(my).contains("فروش - آپارتمان فروشی شیراز"));
        int i = rowOf(my, "فروش - آپارتمان فروشی شیراز");
        // The edit form receives the ad id, the edit and pay flags, and the row index i in MyItem,
        // so it can update that row in place.
        Submit s = Host.launch(new Intent(my, Submit.class).putExtra("isEdit", true).putExtra("pay", true).putExtra("adsId", "13").putExtra("i", i));
        Spinner city = placeLoaded(s);
        assertEquals(View.VISIBLE, s.findViewById(R.id.ads_field_cl).getVisibility());
        shows(s, "ویرایش آگهی 13 (فروش)", "دسته: املاک > فروش آپارتمان", "آپارتمان فروشی شیراز", "۱۵۰ متر، سه خواب", "09121111111", "150", "سه");
        assertEquals("فارس شیراز", title(s.findViewById(R.id.province_sp)) + " " + title(city));
        // The ad's phone field loads empty.
        assertEquals("", text(s, R.id.piet));
        // The saved checkbox feature loads ticked.
        assertTrue(((CompoundButton) feature(s, 2).findViewById(R.id.cp)).isChecked());
        assertEquals(1, ((RecyclerView) s.findViewById(R.id.ads_images_rv)).getAdapter().getItemCount());

        type(s, R.id.tiet, "Shiraz flat");
        assertEquals("آگهی با موفقیت ذخیره شد", submit(s));
        assertEquals(View.VISIBLE, s.findViewById(R.id.images_cl).getVisibility());
        JSONObject ad = server("ads/13/");
        // Changing only the title keeps the saved neighbourhood 3011 and the saved filters,
        // including 203 from the spinner feature.
        assertEquals("Shiraz flat 3011 101=150 203=سه 301=1", ad.getString("title") + " " + id(ad, "neighbour") + " " + filters(ad));
        s.findViewById(R.id.pay_btn).performClick();
        Intent invoice = started();
        // In edit mode the invoice gets categoryPrice -1, which makes Invoice read the amounts
        // from the order.
        assertEquals("13 -1 true", invoice.getStringExtra("id") + " " + invoice.getIntExtra("categoryPrice", 0) + " " + invoice.getBooleanExtra("pay", false));
        // The MyItem row at index i is rewritten with the new title and the unpaid status.
        assertTrue(texts(row(my, R.id.ads_rv, i)).containsAll(asList("فروش - Shiraz flat", "پرداخت نشده")));
        assertTrue(s.isFinishing());

        int k = rowOf(my, "فروش - لپ‌تاپ اپل");
        assertTrue(texts(row(my, R.id.ads_rv, k)).contains("تایید شده"));
        // An ad showing the approved status is opened without the pay flag.
        Submit approved = Host.launch(new Intent(my, Submit.class).putExtra("isEdit", true).putExtra("adsId", "8").putExtra("i", k));
        placeLoaded(approved);
        approved.findViewById(R.id.pay_btn).performClick();
        // Its pay button starts nothing and only sets its MyItem row to the under-review status.
        assertNull(started());
        assertTrue(texts(row(my, R.id.ads_rv, k)).contains("دردست بررسی"));
    }

    @Test
    public void invoiceTakesPriceAndDiscountFromTheOrderWhenTheIntentGivesMinusOne() throws Exception {
        signIn(true);
        // With -1 for both extras, the total and the static categoryDiscountPrice come from ad
        // 13's order: 50,000 and 30000.
        assertEquals("50,000 تومان", text(invoice("13", "فروش آپارتمان", -1, -1), R.id.total_pay_tv));
        assertEquals(30000, field(Invoice.class, "categoryDiscountPrice"));
        // A given price of 40000 is shown as is, while the -1 discount is still taken from the
        // order.
        assertEquals("40,000 تومان", text(invoice("13", "فروش آپارتمان", 40000, -1), R.id.total_pay_tv));
        assertEquals(30000, field(Invoice.class, "categoryDiscountPrice"));
        // A free order read with -1 extras still settles on pay and moves ad 10 to state 2.
        Invoice free = invoice("10", "اجاره آپارتمان", -1, -1);
        assertEquals("رایگان", text(free, R.id.total_pay_tv));
        free.findViewById(R.id.payment_btn).performClick();
        Host.settle(3);
        assertEquals(2, id(server("ads/10/"), "state"));
    }

    @Test
    public void eachFeatureKindIsValidatedAndCleanedAndTheNextAdStartsAfresh() throws Exception {
        signIn(true);
        Submit s = open();
        pick(s, "املاک", "فروش آپارتمان");
        type(s, R.id.tiet, "Car");
        assertEquals("متراژ را وارد کنید", submit(s));
        type(feature(s, 0), R.id.tiet, "95");
        assertEquals("تعداد اتاق را وارد کنید", submit(s));
        // Two backs climb from the leaf to the top-level list, so another branch can be picked in
        // the same form.
        s.onBackPressed();
        s.onBackPressed();
        pick(s, "وسایل نقلیه", "خودرو", "سواری");
        assertEquals("رنگ را وارد کنید", submit(s));
        choose(feature(s, 0), 1);
        RecyclerView options = feature(s, 1).findViewById(R.id.rcv);
        // Clicking option 0 twice unticks it again, so only option 2 (item 503) stays ticked.
        for (int i : new int[]{0, 2, 0}) options.findViewHolderForAdapterPosition(i).itemView.performClick();
        type(feature(s, 2), R.id.tiet, "45000");
        // Text typed and then cleared counts as empty, so the optional feature is left out of the
        // filters.
        type(feature(s, 2), R.id.tiet, "");
        // A successful save of a new ad shows no toast, so submit returns null.
        assertNull(submit(s));
        assertEquals("401=سفید 503=دوربین عقب", filters(server("ads/102/")));
        s.findViewById(R.id.pay_btn).performClick();

        Submit next = open();
        // A new form reloads the province list from scratch.
        assertEquals(4, ((Spinner) next.findViewById(R.id.province_sp)).getCount());
        pick(next, "وسایل نقلیه", "خودرو", "سواری");
        assertEquals("وسایل نقلیه > خودرو > سواری ", text(next, R.id.ads_sub_title_tv));
        ((RecyclerView) feature(next, 1).findViewById(R.id.rcv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        next.onBackPressed();
        pick(next, "سنگین");
        type(next, R.id.tiet, "Truck");
        choose(feature(next, 0), 2);
        submit(next);
        // The newest ad is the first entry of user 1's list.
        assertEquals("402=مشکی", filters(server("ads/" + server("ads/user/?user=1").getJSONArray("list").getJSONObject(0).getInt("id") + "/")));
    }

    @Test
    public void aRefusedSaveKeepsTheTickedOptionsForTheNextSave() throws Exception {
        signIn(true);
        Submit s = open();
        pick(s, "وسایل نقلیه", "خودرو", "سواری");
        type(s, R.id.tiet, "Car");
        choose(feature(s, 0), 1);
        RecyclerView options = feature(s, 1).findViewById(R.id.rcv);
        for (int i : new int[]{0, 2}) options.findViewHolderForAdapterPosition(i).itemView.performClick();
        s.findViewById(R.id.other_mobile_sw).performClick();
        // The refused save comes after two options were ticked.
        assertEquals("ثبت آگهی انجام نشد، اطلاعات را بررسی کنید", submit(s));
        type(s, R.id.miet, "09350000000");
        type(feature(s, 2), R.id.tiet, "45000");
        submit(s);
        // Both ticks survive the refusal and are sent together with the colour and the later
        // number.
        assertEquals("401=سفید 601=45000 501=سانروف 503=دوربین عقب", filters(server("ads/102/")));
    }

    @Test
    public void editKeepsBothSavedOptionsOfACheckboxFeature() throws Exception {
        signIn(true);
        // Both options saved on ad 4 must be loaded ticked so that a save that only changes the
        // title sends them back.
        Submit s = edit("فروش - پژو ۲۰۶ سفید");
        type(s, R.id.tiet, "Peugeot 206");
        assertEquals("آگهی با موفقیت ذخیره شد", submit(s));
        s.onBackPressed();
        assertEquals("401=سفید 601=45000 501=سانروف 503=دوربین عقب", filters(server("ads/4/")));
    }

    @Test
    public void editSavesTheMobileItsFormShows() throws Exception {
        signIn(true);
        Submit s = edit("فروش - آپارتمان فروشی شیراز");
        type(s, R.id.miet, "09350000000");
        assertEquals("آگهی با موفقیت ذخیره شد", submit(s));
        s.onBackPressed();
        // The mobile typed into the edit form is the one stored.
        assertEquals("09350000000", server("ads/13/").getString("mobile"));
    }

    @Test
    public void editNeitherShowsNorSendsTheNeighbourhoodOfANewAd() throws Exception {
        signIn(true);
        // A neighbourhood chosen in a new-ad form that is then abandoned must not reach a later
        // edit form.
        Submit begun = open();
        pick(begun, "خدمات", "تعمیرات");
        placeLoaded(begun);
        ((Spinner) begun.findViewById(R.id.neighbour_sp)).setSelection(1, true);
        Host.settle(1);
        begun.finish();
        Submit s = edit("فروش - اجاره سوئیت");
        // The edit form shows the placeholder, and the save keeps ad 10's stored neighbourhood
        // 1012.
        assertEquals("انتخاب کنید", title(s.findViewById(R.id.neighbour_sp)));
        type(s, R.id.tiet, "Suite");
        submit(s);
        s.onBackPressed();
        JSONObject ad = server("ads/10/");
        assertEquals("Suite 1012", ad.getString("title") + " " + id(ad, "neighbour"));
    }

    @Test
    @Config(qualifiers = "fa-w360dp-h720dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onThePhonesScreenEveryFeatureOfTheCategoryIsARowWithItsSavedValue() {
        signIn(true);
        Submit s = edit("فروش - پژو ۲۰۶ سفید");
        RecyclerView features = s.findViewById(R.id.ads_feature_rv);
        // On a 360x720dp screen, all three features of the category are laid out as rows, and the
        // third shows its saved number.
        assertEquals(3, features.getChildCount());
        assertEquals("45000", ((TextView) features.getChildAt(2).findViewById(R.id.tiet)).getText().toString());
    }

    @Test
    public void removeDuplicatesToSlugAndGetItemPosition() throws Exception {
        // The activity is only built, not created, so its pure methods can be called without
        // loading any screen.
        Submit s = Robolectric.buildActivity(Submit.class).get();
        JSONArray in = new JSONArray("[{\"id\":3,\"static\":\"a\"},{\"id\":5},{\"id\":3,\"static\":\"b\"}]");
        // Entries repeating an id are dropped and the first one wins, so id 3 keeps "a".
        assertEquals("[{\"id\":3,\"static\":\"a\"},{\"id\":5}]", s.removeDuplicates(in).toString());
        // toSlug lowercases, strips accents, turns each space into a dash and drops other
        // characters: two spaces give "--", and the Persian text keeps only its space as "-".
        assertEquals(asList("flat-95-m", "cafe--blue", "-"), asList(Submit.toSlug("Flat 95 m"), Submit.toSlug("Café  Blue"), Submit.toSlug("آپارتمان ۸۰")));

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String id : new String[]{"-1", "1", "2"}) {
            rows.add(new HashMap<>(Map.of("id", id)));
        }
        Method position = Submit.class.getDeclaredMethod("getItemPosition", ArrayList.class, int.class);
        position.setAccessible(true);
        // getItemPosition returns the index of the row whose id matches: 2 is at index 2, -1 at
        // index 0, and a missing 9 gives -1.
        assertEquals(asList(2, 0, -1), asList(position.invoke(null, rows, 2), position.invoke(null, rows, -1), position.invoke(null, rows, 9)));
    }

    /**
     * Starts from Splash and signs in as user 1's number; without grant, the form's permission
     * requests are left for the test to check.
     */
    static void signIn(boolean grant) {
        Host.connect();
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        Host.signIn("09121111111");
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Submit open() {
        Submit s = Host.launch(Submit.class);
        // The last top-level title appearing means the category list has loaded.
        Host.waitFor(() -> Host.texts(s).contains("خدمات"));
        return s;
    }

    /**
     * For each title in turn, waits for it to appear and then clicks each laid-out row containing
     * it; rows off screen are not searched.
     */
    static void pick(Submit s, String... titles) {
        RecyclerView rv = s.findViewById(R.id.category_rv);
        for (String title : titles) {
            Host.waitFor(() -> Host.texts(s).contains(title));
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (texts(rv.getChildAt(i)).contains(title)) rv.getChildAt(i).performClick();
            }
        }
        Host.settle(3);
    }

    static Spinner placeLoaded(Submit s) {
        Spinner city = s.findViewById(R.id.city_sp);
        // Both the city and the neighbourhood spinners must be filled before place fields can be
        // read or changed.
        Host.waitFor(() -> city.getCount() > 0 && ((Spinner) s.findViewById(R.id.neighbour_sp)).getCount() > 0);
        return city;
    }

    /** Opens the ad's edit form from its menu in My ads. */
    static Submit edit(String title) {
        MyItem my = Host.launch(MyItem.class);
        MyItemTest.ready(my.findViewById(R.id.ads_rv));
        row(my, R.id.ads_rv, rowOf(my, title)).performClick();
        MyItemTest.choose("ویرایش آگهی");
        // Launches the intent MyItem started for the edit menu entry.
        Submit s = Host.launch(Host.nextStarted());
        placeLoaded(s);
        return s;
    }

    static Invoice invoice(String id, String category, int price, int discount) {
        // Opens Invoice as a new ad with the given amounts; -1 makes the screen look up that
        // amount from the order.
        Invoice invoice = Host.launch(new Intent(RuntimeEnvironment.getApplication(), Invoice.class).putExtra("id", id).putExtra("isEdit", false)
                .putExtra("categoryName", category).putExtra("categoryPrice", price).putExtra("categoryDiscountPrice", discount));
        // The second total text being filled means the amounts have been worked out and shown.
        Host.waitFor(() -> !text(invoice, R.id.total_pay_tv2).isEmpty());
        return invoice;
    }

    static AlertDialog chooser(Submit s) {
        s.findViewById(R.id.add_ads_image_iv).performClick();
        Host.settle(1);
        // Clicking the add-photo image opens the source chooser: camera, gallery or cancel.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the crop screen as CropImageActivity does, with a 3:2 picture it wrote. */
    static void crop(Submit s) throws Exception {
        Host.settle(1);
        IntentForResult crop = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("com.canhub.cropper.CropImageActivity", crop.intent.getComponent().getClassName());
        CropImageOptions options = crop.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE).getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        assertEquals("3:2", options.aspectRatioX + ":" + options.aspectRatioY);
        // The crop and original rects both span the whole 900x600 picture.
        Rect whole = new Rect(0, 0, 900, 600);
        // The result points to a freshly written 900x600 file, so every crop yields the same 3:2
        // picture whatever the source.
        CropImage.ActivityResult result = new CropImage.ActivityResult(null, Uri.fromFile(jpeg(s, "cropped.jpg")), null, new float[0], whole, 0, whole, 1);
        shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        Host.settle(2);
    }

    static File jpeg(Activity a, String name) throws Exception {
        // A fixed name in the cache dir, so each call overwrites the previous file.
        File file = new File(a.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 900x600 bitmap compressed to JPEG at quality 90.
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static String submit(Submit s) {
        // Clearing toasts first means the return value comes from this click only, or is null if
        // it showed none.
        ShadowToast.reset();
        s.findViewById(R.id.submit_btn).performClick();
        Host.settle(5);
        return ShadowToast.getTextOfLatestToast();
    }

    static void shows(Activity a, String... texts) {
        List<String> shown = Host.texts(a);
        // On failure, the message lists every text on screen.
        assertTrue(shown.toString(), shown.containsAll(asList(texts)));
    }

    static View row(Activity a, int list, int position) {
        // findViewHolderForAdapterPosition returns null for positions not laid out, so the layout
        // is settled first.
        Host.settle(1);
        return ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    static int rowOf(MyItem my, String text) {
        // Scrolls to each position in turn, so row finds a laid-out holder, until one contains the
        // text.
        for (int i = 0; ; i++) {
            ((RecyclerView) my.findViewById(R.id.ads_rv)).scrollToPosition(i);
            if (texts(row(my, R.id.ads_rv, i)).contains(text)) return i;
        }
    }

    static View feature(Submit s, int position) {
        return row(s, R.id.ads_feature_rv, position);
    }

    static void choose(View feature, int position) {
        ((Spinner) feature.findViewById(R.id.spinner)).setSelection(position);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void type(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static String title(Spinner spinner) {
        // Spinner items are maps whose "title" entry is the shown name.
        return ((Map<String, String>) spinner.getSelectedItem()).get("title");
    }

    static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        Host.collect(v, texts);
        return texts;
    }

    static Intent started() {
        Intent last = null;
        // Calls Host.nextStarted until it returns null and keeps the last intent; the result is
        // null if nothing was started.
        for (Intent i = Host.nextStarted(); i != null; i = Host.nextStarted()) last = i;
        return last;
    }

    static int field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // getInt(null) reads a static field; an instance field would throw here.
        return f.getInt(null);
    }

    /**
     * References in the server JSON are nested objects; only their ids are compared.
     */
    static int id(JSONObject o, String key) throws Exception {
        return o.getJSONObject(key).getInt("id");
    }

    /** The ad's filters as the server holds them: item id = value. */
    static String filters(JSONObject ad) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray filters = ad.getJSONArray("filters");
        for (int i = 0; i < filters.length(); i++) {
            // Joins each entry as id=static_val with single spaces, e.g. "101=95 301=1".
            b.append(i == 0 ? "" : " ").append(filters.getJSONObject(i).getInt("id")).append('=').append(filters.getJSONObject(i).getString("static_val"));
        }
        return b.toString();
    }

    static HttpURLConnection call(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constant.baseUrl + path).openConnection();
        // Sends the signed-in user's bearer token from Constant, as the app's own calls do.
        c.setRequestProperty("Authorization", "Bearer " + Constant.access_token);
        return c;
    }

    static JSONObject server(String path) throws Exception {
        // getInputStream throws on an error status such as 404, so callers that need the code use
        // call instead.
        try (InputStream in = call(path).getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aLostConnectionOnSavingOrDeletingAPictureSaysSoForANewAdAndAnEdit() {
        signIn(true);
        Submit s = open();
        pick(s, "وسایل نقلیه", "خودرو", "سواری");
        type(s, R.id.tiet, "Car");
        choose(feature(s, 0), 1);
        s.findViewById(R.id.other_mobile_sw).performClick();
        // This refusal came from the server, with the extra mobile switched on but left empty.
        assertEquals("ثبت آگهی انجام نشد، اطلاعات را بررسی کنید", submit(s));
        // The same save without a connection is no refusal: the last status is not its answer.
        String server = Constant.baseUrl;
        Host.disconnect();
        assertEquals("خطا در ارتباط با سرور", submit(s));

        Constant.baseUrl = server;
        Submit edit = edit("فروش - آپارتمان فروشی شیراز");
        Host.disconnect();
        assertEquals("خطا در ارتباط با سرور", submit(edit));
        // After the failed edit save, the progress dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Constant.baseUrl = server;
        // With the address restored, the same edit saves.
        assertEquals("آگهی با موفقیت ذخیره شد", submit(edit));
        // The saved ad's pictures show; deleting one without a connection keeps it.
        Host.disconnect();
        ShadowToast.reset();
        row(edit, R.id.ads_images_rv, 0).findViewById(R.id.delete_iv).performClick();
        Host.settle(2);
        assertEquals("خطا در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        // The failed delete leaves the picture in the list.
        assertEquals(1, ((RecyclerView) edit.findViewById(R.id.ads_images_rv)).getAdapter().getItemCount());
    }

    @Test
    public void scrolledCategoryRowsShowOnlyTheirOwnDescriptionAndDiscount() throws Exception {
        // Services gets twelve more leaves: odd ones described and discounted, even ones neither.
        Host.connectWith(data -> {
            for (int i = 1; i <= 12; i++) {
                JsonObject leaf = new JsonObject();
                leaf.addProperty("id", 400 + i);
                leaf.addProperty("title", "Leaf " + i);
                leaf.addProperty("slug", "leaf-" + i);
                leaf.addProperty("parent", 40);
                if (i % 2 == 1) {
                    leaf.addProperty("description", "About " + i);
                    leaf.addProperty("price", 20000);
                    leaf.addProperty("discount_price", 10000);
                }
                data.getAsJsonArray("categories").add(leaf);
            }
        });
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        Host.signIn("09121111111");
        Submit s = open();
        pick(s, "خدمات");
        s.findViewById(R.id.show_desc_sw).performClick();
        RecyclerView rv = s.findViewById(R.id.category_rv);
        // Scrolls a third of the list at a time until the bottom, checking each row laid out after
        // each step.
        do {
            rv.scrollBy(0, rv.getHeight() / 3);
            Host.settle(1);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                String title = ((TextView) row.findViewById(R.id.cat_title_tv)).getText().toString();
                // Rows not named Leaf get n = 0 and are skipped by both checks.
                int n = title.startsWith("Leaf ") ? Integer.parseInt(title.substring(5)) : 0;
                // e.g. Leaf 3 must show exactly its title, "About 3" plus the suffix, 20,000 and
                // 10,000; a reused row must not keep another leaf's texts.
                if (n % 2 == 1) assertEquals(asList(title, "About " + n + " (ادامه مطلب)", "20,000 تومان", "10,000 تومان"), texts(row));
                // e.g. Leaf 4 shows only its title and the free label.
                if (n > 0 && n % 2 == 0) assertEquals(asList(title, "رایگان"), texts(row));
            }
        } while (rv.canScrollVertically(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editDeletesItsFirstPhotoAfterAnAddedOneAndAFailedUploadAddsNone() throws Exception {
        signIn(true);
        Submit s = edit("فروش - آپارتمان فروشی شیراز");
        // Saving first moves the edit form on to its photo step.
        submit(s);
        String api = Constant.baseUrl;
        // A photo from the gallery, uploaded; then another one while the server can't be reached.
        fromGallery(s);
        Host.disconnect();
        ShadowToast.reset();
        fromGallery(s);
        Constant.baseUrl = api;
        // The second upload fails with the server error toast.
        assertEquals(s.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        RecyclerView images = s.findViewById(R.id.ads_images_rv);
        // The list holds the ad's own photo and the first added one; the failed upload added
        // nothing.
        assertEquals(2, images.getAdapter().getItemCount());

        // Deleting the ad's own photo makes the added one the cover in My ads.
        row(s, R.id.ads_images_rv, 0).findViewById(R.id.delete_iv).performClick();
        Host.settle(2);
        assertEquals(1, images.getAdapter().getItemCount());
        JSONArray left = server("ads/13/").getJSONArray("gallery");
        assertEquals(1, left.length());
        // MyItem's static ads list backs its rows; Submit.position_id is the row being edited.
        Field ads = MyItem.class.getDeclaredField("ads");
        ads.setAccessible(true);
        // The remaining gallery file must now be that row's cover image.
        assertEquals(left.getJSONObject(0).getString("file"), ((List<adsModel>) ads.get(null)).get(Submit.position_id).getImage());
    }

    @Test
    public void aProvinceWithoutCitiesThenAnotherListsTheOthersCities() throws Exception {
        // Adds a province with id 4 for which the server lists no cities.
        Host.connectWith(data -> data.getAsJsonArray("positions").add(JsonParser.parseString("{'id':4,'title':'قم','parent':0,'type':'province'}")));
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        Host.signIn("09121111111");
        Submit s = open();
        pick(s, "خدمات", "آموزش");
        Spinner province = s.findViewById(R.id.province_sp), city = placeLoaded(s);
        province.setSelection(4, true);// قم: the server lists no cities
        Host.settle(3);
        province.setSelection(2, true);// اصفهان
        // After the empty province, choosing another must show the city row again and list its
        // three cities.
        Host.waitFor(() -> city.isShown() && city.getCount() == 3);
        assertEquals("کاشان", ((Map<?, ?>) city.getItemAtPosition(2)).get("title"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewAdLeftWithItsPhotoLeavesNoPhotoInTheNextForm() throws Exception {
        signIn(true);
        Submit s = open();
        pick(s, "خدمات", "آموزش");
        type(s, R.id.tiet, "Math lessons");
        submit(s);
        fromGallery(s);
        assertEquals(1, ((RecyclerView) s.findViewById(R.id.ads_images_rv)).getAdapter().getItemCount());
        // Up to five backs go through photos, fields and the categories until the activity
        // finishes.
        for (int i = 0; i < 5 && !s.isFinishing(); i++) {// photos, fields, then up the categories and out
            s.onBackPressed();
            Host.settle(3);
        }
        assertTrue(s.isFinishing());

        Submit next = open();
        pick(next, "خدمات", "آموزش");
        type(next, R.id.tiet, "Piano lessons");
        submit(next);
        assertEquals(View.VISIBLE, next.findViewById(R.id.images_cl).getVisibility());
        // The new ad's photo step starts empty, without the picture left in the earlier form.
        assertEquals(0, ((RecyclerView) next.findViewById(R.id.ads_images_rv)).getAdapter().getItemCount());
    }

    /** Picks a photo from the gallery and crops it, as a user does on the photo step. */
    static void fromGallery(Submit s) throws Exception {
        Uri picked = Uri.parse("content://gallery.app/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{jpeg(s, "picked.jpg").getPath()}});
        shadowOf(s.getContentResolver()).setCursor(picked, cursor);
        chooser(s).getListView().performItemClick(null, 1, 1);
        // Answers the pick with the mapped URI, as the gallery app would.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(s);
    }

    @Test
    public void anInvoiceWhoseOrderFailsPaysNoEarlierInvoicesOrder() throws Exception {
        signIn(true);
        // An earlier invoice loads ad 13's order and is then closed.
        invoice("13", "فروش آپارتمان", 50000, 30000).finish();
        // Ad 1 is another user's: the server gives no order for it.
        Invoice other = Host.launch(new Intent(RuntimeEnvironment.getApplication(), Invoice.class).putExtra("id", "1").putExtra("categoryName", "فروش آپارتمان"));
        Host.waitFor(() -> other.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        // Clears the intents started so far, so the check below sees only the pay click.
        started();
        other.findViewById(R.id.payment_btn).performClick();
        Host.settle(3);
        // Paying must not open ad 13's earlier order page; nothing is started.
        assertNull(started());
    }
}
