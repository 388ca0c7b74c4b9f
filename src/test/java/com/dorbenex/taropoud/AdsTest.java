/*
 * Robolectric tests for the ad page. Each test opens Ads with an adsId extra through open, which
 * waits until the title has text, and then reads views directly or collects the feature list texts
 * as alternating label and value strings. Host.connect runs before each test, and the ids name
 * fixed ads whose titles, numbers and features the tests expect. Other tests cut the connection or
 * ask for an unknown id, then check that the failure toast appears and that nothing from an
 * earlier ad shows.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorbenex.taropoud.activities.Ads;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** One ad's page (Ads): pictures, details, features, the call panel, the bookmark. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void connect() {
        Host.connect();
    }

    @Test
    public void storeAdShowsGalleryDetailsFeaturesAndTheCallPanel() {
        // Ad 1 has two pictures, so the pager inside ads_img_iv holds two pages and the
        // single-picture view ads_img is hidden.
        Ads ads = open("1");
        ViewPager gallery = (ViewPager) ((ViewGroup) ads.findViewById(R.id.ads_img_iv)).getChildAt(0);
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals(View.GONE, ads.findViewById(R.id.ads_img).getVisibility());
        assertEquals("فروش - آپارتمان ۸۰ متری ونک", text(ads, R.id.ads_title_tv));
        assertEquals("شناسه آگهی: 1", text(ads, R.id.ads_id_tv));
        assertEquals("املاک, فروش آپارتمان", text(ads, R.id.ads_category_tv));
        assertEquals("تهران, تهران", text(ads, R.id.ads_position_tv));
        assertEquals("نوساز، طبقه سوم، آسانسور", text(ads, R.id.ads_desc_tv));
        // Features come back as flattened label and value pairs in display order.
        assertEquals(List.of("متراژ", "80", "تعداد اتاق", "دو", "پارکینگ", "دارد"), features(ads));
        assertEquals(View.VISIBLE, ads.findViewById(R.id.more_btn).getVisibility());

        SlidingUpPanelLayout panel = ads.findViewById(R.id.sliding_layout);
        // Host.slide is called after each panel change and before the panel's state is read.
        ads.findViewById(R.id.call_btn).performClick();
        Host.slide(panel);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        assertEquals("همراه: 09122222222", text(ads, R.id.call_mobile_tv));
        assertEquals("تلفن: 02188776655", text(ads, R.id.call_phone_tv));
        // With the panel expanded, back only collapses it and the activity stays open; the back
        // press at the end, with the panel collapsed, finishes it.
        ads.onBackPressed();
        Host.slide(panel);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        assertFalse(ads.isFinishing());
        ads.findViewById(R.id.call_btn).performClick();
        Host.slide(panel);
        ads.findViewById(R.id.close_call_iv).performClick();
        Host.slide(panel);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        // Tapping the landline row starts a dial intent carrying the tel: number.
        ads.findViewById(R.id.call_phone_tv).performClick();
        Intent dial = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02188776655", dial.getDataString());

        ImageView bookmark = ads.findViewById(R.id.bookmark_iv);
        // A tap swaps the bookmark icon to the added drawable, compared through its constant
        // state.
        bookmark.performClick();
        assertSame(ads.getDrawable(R.drawable.baseline_bookmark_added_24).getConstantState(), bookmark.getDrawable().getConstantState());
        ads.onBackPressed();
        assertTrue(ads.isFinishing());
    }

    @Test
    public void personAdWithoutPicturesOrPhoneShowsOnePictureAndDialsTheMobile() {
        // For ad 6 the single picture shows and the gallery is hidden, and the call button dials
        // the mobile at once without opening the panel.
        Ads ads = open("6");
        assertEquals(View.GONE, ads.findViewById(R.id.ads_img_iv).getVisibility());
        assertEquals(View.VISIBLE, ads.findViewById(R.id.ads_img).getVisibility());
        assertEquals(List.of("رنگ", "نقره‌ای"), features(ads));
        assertEquals(View.GONE, ads.findViewById(R.id.more_btn).getVisibility());
        ads.findViewById(R.id.call_btn).performClick();
        Intent dial = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09121111111", dial.getDataString());
        assertEquals(PanelState.COLLAPSED, ((SlidingUpPanelLayout) ads.findViewById(R.id.sliding_layout)).getPanelState());
    }

    @Test
    public void titleLabelIsColouredByTheAdsType() {
        // Each case holds an id, a label prefix and a colour; the colour is kept as a string to
        // fit the array and is parsed back below.
        String[][] cases = {{"1", "فروش -", "" + Color.RED}, {"9", "معرفی -", "" + Color.BLUE}, {"6", "نیازمندی -", "" + Color.GREEN}};
        for (String[] c : cases) {
            Spanned title = (Spanned) ((TextView) open(c[0]).findViewById(R.id.ads_title_tv)).getText();
            ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
            // The title must carry exactly one colour span, and the span's text, trimmed, must
            // equal the label.
            assertEquals(c[0], 1, spans.length);
            assertEquals(c[0], c[1], title.subSequence(title.getSpanStart(spans[0]), title.getSpanEnd(spans[0])).toString().trim());
            assertEquals(c[0], Integer.parseInt(c[2]), spans[0].getForegroundColor());
        }
    }

    @Test
    public void repeatedFeaturesMergeIntoOneRowAndRowsDoNotOutliveTheirAd() {
        // Ad 4's repeated feature label shows as a single row with its values joined by a comma.
        assertEquals(List.of("رنگ", "سفید", "امکانات", "سانروف, دوربین عقب", "کارکرد", "45000"), features(open("4")));
        // Ad 8, opened after ad 4, shows only its own rows.
        assertEquals(List.of("برند", "اپل", "گارانتی", "ندارد"), features(open("8")));
        Ads info = open("9");
        // For ad 9, both the feature list and its heading are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.filters_rv).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.filters_tv).getVisibility());
    }

    /** Ads as an ad's row or banner opens it. */
    static Ads open(String id) {
        // The id is passed as the String extra adsId.
        Ads ads = Host.launch(new Intent(RuntimeEnvironment.getApplication(), Ads.class).putExtra("adsId", id));
        // Returns only after the title has text, so callers can read the views straight away.
        Host.waitFor(() -> ((TextView) ads.findViewById(R.id.ads_title_tv)).length() > 0);
        Host.settle(2);
        return ads;
    }

    static String text(Ads ads, int id) {
        return ((TextView) ads.findViewById(id)).getText().toString();
    }

    static List<String> features(Ads ads) {
        List<String> texts = new ArrayList<>();
        Host.collect(ads.findViewById(R.id.filters_rv), texts);
        return texts;
    }

    @Test
    public void anAdThatCannotBeFetchedAfterAnotherWasSaysSoAndClosesItsDialog() {
        open("1");
        // Ad 1 has already loaded; the connection is then cut and old toasts are cleared so the
        // check sees only this launch's toast.
        Host.disconnect();
        ShadowToast.reset();
        Ads ads = Host.launch(new Intent(RuntimeEnvironment.getApplication(), Ads.class).putExtra("adsId", "6"));
        // The latest dialog closing marks the end of the failed request.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ads.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // The title stays empty, so nothing from ad 1 appears.
        assertEquals("", text(ads, R.id.ads_title_tv));
    }

    @Test
    public void anAdThatFailsToLoadCallsNoEarlierAdsNumber() {
        // Ad 6, which has a mobile number, is opened and closed before ad 999, which cannot be
        // loaded.
        open("6").finish();
        Ads failed = Host.launch(new Intent(RuntimeEnvironment.getApplication(), Ads.class).putExtra("adsId", "999"));
        Host.waitFor(() -> failed.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        // Pressing call after the failed load starts no intent and leaves the panel collapsed, so
        // no number from ad 6 is reused.
        failed.findViewById(R.id.call_btn).performClick();
        assertNull(Host.nextStarted());
        assertEquals(PanelState.COLLAPSED, ((SlidingUpPanelLayout) failed.findViewById(R.id.sliding_layout)).getPanelState());
    }
}
