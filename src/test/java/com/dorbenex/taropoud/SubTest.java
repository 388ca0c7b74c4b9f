/*
 * Runs Sub end to end against the test server, several pages at once where needed. It covers
 * Constant.titles as the breadcrumb trail, paging in steps of ten, the filter badge count, and how
 * search, place and feature filters combine and reset. Several tests stop a first page with an
 * ActivityController, open a deeper page, then restart the first page to prove its state and views
 * are its own. freshProcess resets the statics of Sub, MainHeader, Submit and Constant, because
 * they outlive a test. Helpers build the Intents Main would send, wait for a page to load, and
 * pick spinner rows by the title entry of their map.
 */
package com.dorbenex.taropoud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorbenex.taropoud.activities.PopupWiki;
import com.dorbenex.taropoud.activities.Splash;
import com.dorbenex.taropoud.activities.Sub;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.adapters.filterAdapter;
import com.dorbenex.taropoud.fragments.MainHeader;
import com.dorbenex.taropoud.models.featuresModel;
import com.google.android.material.chip.Chip;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A category's page (Sub): children, breadcrumbs, banners, ads with paging, search and filters, the wiki popup, back. */
@RunWith(RobolectricTestRunner.class)
public class SubTest {

    @Before
    public void freshProcess() {
        // Each test begins connected to the default data; tests that need altered data call
        // connectWith again afterwards.
        Host.connect();
        // As on a phone: a spinner tells its listener of a selection once laid out, with the chosen row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The app's statics outlive a test here; these are their values in a fresh process.
        Constant.titles.clear();
        // An empty search word and query, a closed search and an empty feature array are what a
        // fresh process holds; leftovers would filter the next test's ads.
        Sub.searchWord = "";
        Sub.query = "";
        MainHeader.searchClosed = true;
        Submit.adsFeature = new JSONArray();
    }

    @After
    public void spinnersAsBefore() {
        // The property is set for the whole JVM, so clearing it keeps real spinner selection from
        // reaching other test classes in the same run.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void categoryPageShowsChildrenBannerAndAdsAndATapGoesDeeper() throws Exception {
        // open(20) builds Main's Intent for root category 20 and waits until its banners and ad
        // count are showing.
        Sub sub = open(20);
        assertEquals("وسایل نقلیه", text(sub, R.id.breadcrumbs_tv).trim());
        // The icon is set from the root category, and opening a child later leaves it unchanged,
        // as the last assertion shows.
        assertEquals(Constant.baseMediaUrl + "/media/cat/2.png", Constant.iconCategoryUrl);
        assertEquals(List.of("خودرو", "موتورسیکلت"), texts(sub.findViewById(R.id.category_rv)));
        assertEquals("3 آگهی", text(sub, R.id.total_row_tv));
        assertTrue(texts(sub.findViewById(R.id.ads_rv)).contains("فروش - پژو ۲۰۶ سفید"));
        // The slider's first child is its ViewPager; it has one page, and tapping that page starts
        // an activity whose adsId extra is 4.
        ViewPager banners = (ViewPager) ((ViewGroup) sub.findViewById(R.id.imageSlider)).getChildAt(0);
        assertEquals(1, banners.getAdapter().getCount());
        banners.getChildAt(0).performClick();
        assertEquals("4", Host.nextStarted().getStringExtra("adsId"));

        // deeper taps the child with this title and launches the Sub it starts, whose breadcrumb
        // adds that title after a separator.
        Sub car = deeper(sub, "خودرو");
        assertEquals("وسایل نقلیه > خودرو", text(car, R.id.breadcrumbs_tv).trim());
        assertEquals(List.of("سواری", "سنگین"), texts(car.findViewById(R.id.category_rv)));
        assertEquals("2 آگهی", text(car, R.id.total_row_tv));
        assertEquals(Constant.baseMediaUrl + "/media/cat/2.png", Constant.iconCategoryUrl);
    }

    @Test
    public void searchAndPlaceFiltersNarrowTheAdsAndCountOnTheBadge() throws Exception {
        // Splash is run first so that the provinces it stores are in the database for the place
        // spinners.
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        Sub sub = open(20);
        openSearch(sub);
        EditText search = sub.findViewById(R.id.search_et);
        // Each text change reruns the search, and the badge counts the active filters, here only
        // the search word.
        search.setText("پژو");
        waitForTotal(sub, "1 آگهی");
        assertEquals("1", text(sub, R.id.filter_qnt_tv));
        // When no ad matches, the empty-content view shows instead of the list.
        search.setText("هیچ");
        Host.waitFor(() -> sub.findViewById(R.id.no_content_ll).getVisibility() == View.VISIBLE);
        search.setText("");
        waitForTotal(sub, "3 آگهی");

        // The badge goes up by one for each place level chosen, so province, city and
        // neighbourhood reach 3; each level is chosen only after the one above it, which the lower
        // lists depend on.
        choose(sub.findViewById(R.id.province_sp), "تهران");
        waitForTotal(sub, "1 آگهی");
        choose(sub.findViewById(R.id.city_sp), "ری");
        assertEquals("2", text(sub, R.id.filter_qnt_tv));
        choose(sub.findViewById(R.id.neighbour_sp), "باقرشهر");
        Host.waitFor(() -> sub.findViewById(R.id.no_content_ll).getVisibility() == View.VISIBLE);
        assertEquals("3", text(sub, R.id.filter_qnt_tv));
        // Choosing the all row at neighbourhood level drops only that filter, so the city's single
        // ad returns.
        choose(sub.findViewById(R.id.neighbour_sp), "همه");
        waitForTotal(sub, "1 آگهی");
        // remove_filters_btn clears every filter at once: all three ads come back, the list shows
        // and the badge is hidden.
        sub.findViewById(R.id.remove_filters_btn).performClick();
        waitForTotal(sub, "3 آگهی");
        assertEquals(View.VISIBLE, sub.findViewById(R.id.ads_rv).getVisibility());
        assertEquals(View.GONE, sub.findViewById(R.id.filter_qnt_tv).getVisibility());
    }

    @Test
    public void scrollingToTheBottomAppendsTheNextPageUntilTheLast() throws Exception {
        // Eleven copies of the ad at index 3, with new ids and titles, give category 20 a total of
        // 3 + 11 = 14 ads, more than one page of ten.
        Host.connectWith(data -> {
            JsonArray ads = data.getAsJsonArray("ads");
            for (int i = 1; i <= 11; i++) {
                JsonObject ad = ads.get(3).getAsJsonObject().deepCopy();
                ad.addProperty("id", 200 + i);
                ad.addProperty("title", "سواری " + i);
                ads.add(ad);
            }
        });
        Sub sub = open(20);
        assertEquals("14 آگهی", text(sub, R.id.total_row_tv));
        RecyclerView list = sub.findViewById(R.id.ads_rv);
        // Only the first page of ten is bound at first, while the total already reports all 14.
        assertEquals(10, list.getAdapter().getItemCount());
        NestedScrollView scroll = sub.findViewById(R.id.main_nsv);
        // Scrolling to the bottom asks for page 2, which appends the remaining 4 to reach 14
        // items.
        scrollToBottom(scroll);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 14);
        assertEquals(View.VISIBLE, sub.findViewById(R.id.top_fab).getVisibility());
        // top_fab shows once the page is scrolled, and tapping it returns the scroll view to the
        // top.
        sub.findViewById(R.id.top_fab).performClick();
        assertEquals(0, scroll.getScrollY());

        // Scrolling past the last page must not append anything, so the count stays at 14 after
        // settling.
        scrollToBottom(scroll);
        Host.settle(10);
        assertEquals(14, list.getAdapter().getItemCount());
        openSearch(sub);
        ((EditText) sub.findViewById(R.id.search_et)).setText("سواری");
        // A new search starts paging over: 11 ads match the word, so the list again shows page 1
        // with 10 of them.
        waitForTotal(sub, "11 آگهی");
        Host.settle(5);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void featureFiltersNarrowTheAdsToThoseWithTheChosenValues() throws Exception {
        // Category 10's features become the filter rows: a spinner in row 1, a parking chip in row
        // 2.
        Sub sub = open(10);
        openSearch(sub);
        RecyclerView filters = sub.findViewById(R.id.filter_rv);
        assertEquals(List.of("متراژ", "تعداد اتاق", "همه", "پارکینگ"), texts(filters));
        // Choosing a value in the spinner row keeps only the ads that have that value.
        choose(filters.getChildAt(1).findViewById(R.id.spinner), "دو");
        waitForTotal(sub, "2 آگهی");
        Chip parking = filters.getChildAt(2).findViewById(R.id.cp);
        // The chip toggles: the first tap adds its filter, and the second removes it and restores
        // the spinner's total of two.
        parking.performClick();
        waitForTotal(sub, "1 آگهی");
        parking.performClick();
        waitForTotal(sub, "2 آگهی");
        // Tapping search_iv again closes this page's panel before the next Sub is opened.
        sub.findViewById(R.id.search_iv).performClick();

        Sub vehicles = open(20);
        openSearch(vehicles);
        // In category 20 the second filter row is a checkbox list held in a RecyclerView of its
        // own.
        RecyclerView boxes = ((RecyclerView) vehicles.findViewById(R.id.filter_rv)).getChildAt(1).findViewById(R.id.rcv);
        assertEquals(List.of("سانروف", "کروز کنترل", "دوربین عقب"), texts(boxes));
        boxes.getChildAt(0).performClick();
        waitForTotal(vehicles, "1 آگهی");
        // Tapping the row, not the box, checks the box and applies the filter; tapping it again
        // restores all three ads.
        assertTrue(((CheckBox) boxes.getChildAt(0).findViewById(R.id.ckb)).isChecked());
        boxes.getChildAt(0).performClick();
        waitForTotal(vehicles, "3 آگهی");
        // The filter rows must not write into Submit.adsFeature, which freshProcess left empty.
        assertEquals("Submit's features are not Sub's filters", 0, Submit.adsFeature.length());
    }

    @Test
    public void wikiShowsTheDescriptionAndOpensItsLinkOrHidesReadMore() throws Exception {
        // wiki taps the animation view and launches the PopupWiki that the tap starts, which shows
        // the category title, the description text and the read-more label.
        PopupWiki wiki = wiki(open(10));
        assertEquals(List.of("املاک", "خرید، فروش و اجاره ملک", "(ادامه مطلب)"), Host.texts(wiki));
        // Category 10's description has a link part, so read more opens it with a view Intent.
        wiki.findViewById(R.id.read_more_btn).performClick();
        Intent link = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/help/amlak", link.getDataString());
        wiki.findViewById(R.id.close_iv).performClick();
        assertTrue(wiki.isFinishing());

        // Category 20's description has no link: the tap hides read more as INVISIBLE, so its
        // space stays, and starts nothing.
        PopupWiki noLink = wiki(open(20));
        noLink.findViewById(R.id.read_more_btn).performClick();
        assertEquals(View.INVISIBLE, noLink.findViewById(R.id.read_more_btn).getVisibility());
        assertNull(Host.nextStarted());
    }

    @Test
    public void descriptionSplitsIntoTextAndLinkAtFiveEqualSigns() throws Exception {
        // Each case holds a description, the expected text and the expected link. Both sides of
        // the five equal signs are trimmed, and when there are no signs or nothing after them, the
        // link is empty.
        String[][] cases = {{"متن =====  https://a.example/x ", "متن", "https://a.example/x"}, {"متن=====", "متن", ""}, {"متن", "متن", ""}};
        for (String[] c : cases) {
            // The features extra is an empty JSON array, since only the description matters here.
            Sub sub = Host.launch(intent(10, "املاک", c[0], "/media/cat/1.png", "[]"));
            sub.findViewById(R.id.animationView).performClick();
            Intent popup = Host.nextStarted();
            // The raw description is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], popup.getStringExtra("desc_text"));
            assertEquals(c[0], c[2], popup.getStringExtra("desc_url"));
        }
    }

    @Test
    public void backClosesTheSearchThenLeavesOneLevel() throws Exception {
        Sub sub = open(20);
        Sub car = deeper(sub, "خودرو");
        // Constant.titles holds one title per open Sub, in order, and the breadcrumbs are built
        // from it.
        assertEquals(List.of("وسایل نقلیه", "خودرو"), Constant.titles);
        openSearch(car);
        // While the search panel is open, the first back only closes it and the page stays.
        car.onBackPressed();
        Host.settle(5);
        assertFalse(car.isFinishing());
        assertEquals(View.GONE, car.findViewById(R.id.search_ll).getVisibility());
        // The second back finishes the page and removes its title, so the parent's breadcrumb
        // shows only its own title again.
        car.onBackPressed();
        assertTrue(car.isFinishing());
        assertEquals(List.of("وسایل نقلیه"), Constant.titles);
        assertEquals("وسایل نقلیه", text(sub, R.id.breadcrumbs_tv).trim());
        sub.onBackPressed();
        assertTrue(sub.isFinishing());
        // Leaving the root empties the list, which is why freshProcess has to clear it between
        // tests.
        assertTrue(Constant.titles.isEmpty());
    }

    @Test
    public void eachPagesSearchIconAndBackFollowItsOwnSearchPanel() throws Exception {
        // A controller lets the test pause and stop the first page while the child is in front,
        // then restart and resume it, as happens to the page beneath.
        ActivityController<Sub> controller = Robolectric.buildActivity(Sub.class, root(20)).setup();
        Sub first = loaded(controller.get());
        openSearch(first);
        controller.pause().stop();
        Sub car = deeper(first, "خودرو");
        openSearch(car);
        car.onBackPressed();
        Host.settle(5);
        assertEquals(View.GONE, car.findViewById(R.id.search_ll).getVisibility());
        car.onBackPressed();
        assertTrue(car.isFinishing());
        // The first page's panel was left open before the child opened; after resuming, back must
        // close that panel rather than finish the page.
        controller.restart().resume();

        first.onBackPressed();
        Host.settle(5);
        assertFalse(first.isFinishing());
        assertEquals(View.GONE, first.findViewById(R.id.search_ll).getVisibility());
    }

    @Test
    public void backFromADeeperCategoryItsPagingFiltersAndSearchActOnTheFirst() throws Exception {
        Host.connectWith(data -> {
            JsonArray ads = data.getAsJsonArray("ads");
            for (int i = 1; i <= 11; i++) {// vehicles: 14 ads on 2 pages; its car category keeps 2
                // Copies of the ad at index 5 land in the vehicles category but not in its car
                // child, which keeps its two ads.
                JsonObject ad = ads.get(5).getAsJsonObject().deepCopy();
                ad.addProperty("id", 200 + i);
                ad.addProperty("title", "موتور " + i);
                ads.add(ad);
            }
        });
        ActivityController<Sub> controller = Robolectric.buildActivity(Sub.class, root(20)).setup();
        Sub first = loaded(controller.get());
        controller.pause().stop();
        Sub car = deeper(first, "خودرو");
        openSearch(car);
        ((EditText) car.findViewById(R.id.search_et)).setText("کامیون");
        // The child is left narrowed to one ad; the two backs then close its panel and finish it.
        waitForTotal(car, "1 آگهی");
        car.onBackPressed();
        car.onBackPressed();
        // From here every action goes to the first page: paging, a feature filter and a search
        // must act on its own list.
        controller.restart().resume();

        RecyclerView list = first.findViewById(R.id.ads_rv);
        scrollToBottom(first.findViewById(R.id.main_nsv));
        // Paging on the first page still fetches its own second page, reaching 14 items.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 14);
        openSearch(first);
        RecyclerView boxes = ((RecyclerView) first.findViewById(R.id.filter_rv)).getChildAt(1).findViewById(R.id.rcv);
        boxes.getChildAt(0).performClick();
        waitForTotal(first, "1 آگهی");
        boxes.getChildAt(0).performClick();
        // Unchecking the box restores the full 14.
        waitForTotal(first, "14 آگهی");
        ((EditText) first.findViewById(R.id.search_et)).setText("هوندا");
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("1 آگهی", text(first, R.id.total_row_tv));
        assertEquals("1", text(first, R.id.filter_qnt_tv));
        // The finished child still shows the one ad its own search left, so nothing from the first
        // page was written into it.
        assertEquals("1 آگهی", text(car, R.id.total_row_tv));
        assertEquals(1, ((RecyclerView) car.findViewById(R.id.ads_rv)).getAdapter().getItemCount());
    }

    @Test
    public void aCategoryOpenedAgainOrDeeperStartsWithAnEmptySearchNoPlaceFilterAndOneListOfProvinces() throws Exception {
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        ActivityController<Sub> controller = Robolectric.buildActivity(Sub.class, root(20)).setup();
        Sub first = loaded(controller.get());
        openSearch(first);
        ((EditText) first.findViewById(R.id.search_et)).setText("پژو");
        waitForTotal(first, "1 آگهی");
        // The two backs close the panel and finish the page, and destroy then ends it.
        first.onBackPressed();
        first.onBackPressed();
        controller.pause().stop().destroy();

        // A new page of the same category must not inherit the old search word, so all three ads
        // are counted.
        Sub again = open(20);
        assertEquals("3 آگهی", text(again, R.id.total_row_tv));
        // Four rows: the all row plus the three stored provinces, listed once and not added again
        // when the category reopens.
        assertEquals(4, ((Spinner) again.findViewById(R.id.province_sp)).getAdapter().getCount());
        openSearch(again);
        choose(again.findViewById(R.id.province_sp), "تهران");
        waitForTotal(again, "1 آگهی");
        // The child opens with no place filter even though its parent chose a province, so its two
        // ads are counted, and its province list again has four rows.
        Sub car = deeper(again, "خودرو");
        assertEquals("2 آگهی", text(car, R.id.total_row_tv));
        assertEquals(4, ((Spinner) car.findViewById(R.id.province_sp)).getAdapter().getCount());
    }

    @Test
    public void backFromADeeperCategoryTheFirstListsTheCitiesAndNeighbourhoodsOfItsOwnPlace() throws Exception {
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        ActivityController<Sub> controller = Robolectric.buildActivity(Sub.class, root(20)).setup();
        Sub first = loaded(controller.get());
        openSearch(first);
        choose(first.findViewById(R.id.province_sp), "تهران");
        choose(first.findViewById(R.id.city_sp), "ری");
        first.onBackPressed();
        controller.pause().stop();
        Sub car = deeper(first, "خودرو");
        openSearch(car);
        // The child chooses another province and city, and its neighbourhood list fills from that
        // city.
        choose(car.findViewById(R.id.province_sp), "فارس");
        choose(car.findViewById(R.id.city_sp), "شیراز");
        Host.waitFor(() -> titles(car.findViewById(R.id.neighbour_sp)).contains("زرهی"));
        car.onBackPressed();
        car.onBackPressed();
        controller.restart().resume();

        // After the child finishes, the first page still lists the cities of its own province and
        // the neighbourhoods of its own city, each after the all row.
        assertEquals(List.of("همه", "تهران", "ری"), titles(first.findViewById(R.id.city_sp)));
        assertEquals(List.of("همه", "شهرری", "باقرشهر"), titles(first.findViewById(R.id.neighbour_sp)));
    }

    @Test
    public void filterAdapterKeepsOneSubmitJsonEntryPerFeatureByItsKind() throws Exception {
        // The models are category 10's features plus category 20's second feature, the checkbox
        // list, copied field by field from the server JSON.
        JSONArray features = new JSONObject(get("category/10/")).getJSONArray("features");
        features.put(new JSONObject(get("category/20/")).getJSONArray("features").getJSONObject(1));
        ArrayList<featuresModel> models = new ArrayList<>();
        for (int i = 0; i < features.length(); i++) {
            JSONObject f = features.getJSONObject(i);
            featuresModel m = new featuresModel();
            m.setId(f.getInt("id"));
            m.setTitle(f.getString("title_display"));
            m.setKind(f.getString("kind"));
            m.setShow(f.getString("show"));
            m.setItems(f.getString("items"));
            m.setIs_mandatory(f.getBoolean("is_mandatory"));
            models.add(m);
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView rows = new RecyclerView(host);
        rows.setLayoutManager(new LinearLayoutManager(host));
        // The adapter is bound directly in a bare activity, so only its own rows write to
        // Submit.adsFeature.
        rows.setAdapter(new filterAdapter(host, models, false, false));
        host.setContentView(rows);
        Host.settle(2);
        // Binding alone seeds one entry per row, in row order. The text row gets -2 ids, the
        // spinner gets only is_mandatory, the chip gets item 302 with static 0, and the checkbox
        // list gets -2 ids with static -2.
        json("[{'is_mandatory':true,'id':-2,'feature_id':-2},{'is_mandatory':true},{'is_mandatory':false,'id':302,'feature_id':3,'static':'0'},{'is_mandatory':false,'id':-2,'feature_id':-2,'static':'-2'}]", Submit.adsFeature);

        EditText area = rows.getChildAt(0).findViewById(R.id.tiet);
        area.setText("80");
        // Typing fills the text row's entry with its item id, feature id and the text as static;
        // clearing the text leaves only is_mandatory.
        json("{'is_mandatory':true,'id':101,'feature_id':1,'static':'80'}", Submit.adsFeature.get(0));
        area.setText("");
        json("{'is_mandatory':true}", Submit.adsFeature.get(0));
        choose(rows.getChildAt(1).findViewById(R.id.spinner), "دو");
        json("{'is_mandatory':true,'id':202,'feature_id':2,'static':'دو'}", Submit.adsFeature.get(1));
        // Choosing the prompt row resets the spinner's entry to is_mandatory alone.
        choose(rows.getChildAt(1).findViewById(R.id.spinner), "انتخاب کنید");
        json("{'is_mandatory':true}", Submit.adsFeature.get(1));
        // Tapping the chip changes its entry from item 302 with static 0 to item 301 with static
        // 1.
        rows.getChildAt(2).findViewById(R.id.cp).performClick();
        json("{'is_mandatory':false,'id':301,'feature_id':3,'static':'1'}", Submit.adsFeature.get(2));
        RecyclerView boxes = rows.getChildAt(3).findViewById(R.id.rcv);
        // A checked box appends its own entry after the four seeds, at index 4, and unchecking it
        // removes that entry, leaving four.
        boxes.getChildAt(2).performClick();
        json("{'is_mandatory':false,'id':503,'feature_id':5,'static':'دوربین عقب'}", Submit.adsFeature.get(4));
        boxes.getChildAt(2).performClick();
        assertEquals(4, Submit.adsFeature.length());
    }

    @Test
    public void chosenFeatureFiltersStayWhenLaterFilterRowsOrSubmitsFeaturesAreBound() throws Exception {
        // Real estate's filters with more between them than the search panel shows at once, parking last;
        // teaching, in the submit form, gets one feature more.
        Host.connectWith(data -> {
            // Parking, feature 3, comes last in category 0's list, at position 7, beyond the rows
            // laid out at once, as the next assertion checks.
            data.getAsJsonArray("categories").get(0).getAsJsonObject().add("features", JsonParser.parseString("[1,2,4,5,6,7,8,3]"));
            data.getAsJsonArray("categories").get(14).getAsJsonObject().add("features", JsonParser.parseString("[1,2,3,4,5,6,7,8,9]"));
        });
        Sub sub = open(10);
        openSearch(sub);
        RecyclerView filters = sub.findViewById(R.id.filter_rv);
        assertTrue(filters.getChildCount() < 8);
        choose(filters.getChildAt(1).findViewById(R.id.spinner), "دو");
        waitForTotal(sub, "2 آگهی");
        // Scrolling brings position 7 into view so its view holder exists; binding the rows in
        // between must keep the spinner choice made above.
        filters.scrollToPosition(7);
        Host.settle(3);
        Chip parking = filters.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.cp);
        parking.performClick();
        waitForTotal(sub, "1 آگهی");

        // The footer's submit form, opened from here, binds the features of a category of its own.
        Host.signIn("09121111111");
        // SubmitTest opens the submit form, where picking a category binds that category's nine
        // features, and finishing the form returns to this page.
        Submit submit = SubmitTest.open();
        SubmitTest.pick(submit, "خدمات", "آموزش");
        submit.finish();
        // Untapping parking must bring back the spinner's two ads, so binding the submit form did
        // not clear this page's chosen filters.
        parking.performClick();
        waitForTotal(sub, "2 آگهی");
    }

    static void json(String expected, Object actual) {
        // Expected JSON is written with single quotes to avoid escaping and compared with the
        // exact toString output, so keys must be listed in the order it emits them.
        assertEquals(expected.replace('\'', '"'), actual.toString());
    }

    static String get(String path) throws Exception {
        // Reads a path below Constant.baseUrl as UTF-8 text; try-with-resources closes the stream
        // even when reading fails.
        try (InputStream in = new URL(Constant.baseUrl + path).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** The Intent Main's categoryAdapter builds for a category. */
    static Intent intent(int id, String title, String description, String icon, String features) {
        // categoryId is passed as a string, and the icon path is prefixed with
        // Constant.baseMediaUrl.
        return new Intent(RuntimeEnvironment.getApplication(), Sub.class).putExtra("categoryId", String.valueOf(id))
                .putExtra("categoryName", title).putExtra("categoryDescription", description)
                .putExtra("categoryIcon", Constant.baseMediaUrl + icon).putExtra("features", features);
    }

    /** Sub as Main opens it on a root category that the server lists, once its ads and banners are in. */
    static Sub open(int id) throws Exception {
        return loaded(Host.launch(root(id)));
    }

    /** The Intent Main builds for a root category that the server lists. */
    static Intent root(int id) throws Exception {
        // Looks up the id among the level-1 categories with status 1 and copies its title,
        // description, icon and features into the Intent; an id that is not listed fails the test.
        JSONArray roots = new JSONObject(get("category/?status=1&level=1")).getJSONArray("list");
        for (int i = 0; i < roots.length(); i++) {
            JSONObject c = roots.getJSONObject(i);
            if (c.getInt("id") == id) return intent(id, c.getString("title"), c.getString("description"), c.getString("icon"), c.getString("features"));
        }
        throw new AssertionError("no root " + id);
    }

    static Sub loaded(Sub sub) {
        // Banners and ads arrive separately, so a page counts as loaded only when both the slider
        // and the total row are visible.
        Host.waitFor(() -> sub.findViewById(R.id.imageSlider).getVisibility() == View.VISIBLE && sub.findViewById(R.id.total_row_tv).getVisibility() == View.VISIBLE);
        return sub;
    }

    static Sub deeper(Sub sub, String title) {
        RecyclerView children = sub.findViewById(R.id.category_rv);
        for (int i = 0; i < children.getChildCount(); i++) {
            // Every child with a matching title is tapped; deeper then launches the Intent the tap
            // started and waits for that page to load.
            if (title.equals(text(children.getChildAt(i), R.id.cat_tv))) children.getChildAt(i).performClick();
        }
        return loaded(Host.launch(Host.nextStarted()));
    }

    static PopupWiki wiki(Sub sub) {
        sub.findViewById(R.id.animationView).performClick();
        return Host.launch(Host.nextStarted());
    }

    static void openSearch(Activity sub) {
        sub.findViewById(R.id.search_iv).performClick();
        // Once the panel shows, settle lets its filter rows bind before the test touches them.
        Host.waitFor(() -> sub.findViewById(R.id.search_ll).getVisibility() == View.VISIBLE);
        Host.settle(2);
    }

    static void choose(Spinner spinner, String title) {
        Host.waitFor(() -> spinner.getVisibility() == View.VISIBLE && spinner.getAdapter() != null);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Spinner rows are maps matched by their title entry, so with duplicate titles the
            // last match wins; settle lets the real selection listener run.
            if (title.equals(((Map<?, ?>) spinner.getAdapter().getItem(i)).get("title"))) spinner.setSelection(i);
        }
        Host.settle(3);
    }

    static List<Object> titles(Spinner spinner) {
        List<Object> titles = new ArrayList<>();
        // The all row is included, which is why the expected place lists begin with it.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) titles.add(((Map<?, ?>) spinner.getAdapter().getItem(i)).get("title"));
        return titles;
    }

    static void scrollToBottom(NestedScrollView scroll) {
        // The bottom offset is the content height minus the viewport height, both taken from the
        // last measure pass.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    static void waitForTotal(Activity sub, String total) {
        // The total row must also be visible, so a matching total that is still hidden does not
        // end the wait.
        Host.waitFor(() -> total.equals(text(sub, R.id.total_row_tv)) && sub.findViewById(R.id.total_row_tv).getVisibility() == View.VISIBLE);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Host.collect(view, texts);
        return texts;
    }

    @Test
    public void aPageWithoutBannersShowsItsSliderThoughASearchIsAnsweredBeforeItsBannerIsHandled() throws Exception {
        // The banner task branches on its own 204, not on the status of the search sent right after it.
        Sub sub = Host.launch(root(10));
        openSearch(sub);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));// the banner is asked for
        ((EditText) sub.findViewById(R.id.search_et)).setText("آپارتمان");
        Host.pause(2000);// both answered before the page handles either
        // loaded must still see the slider show, even though the search answer arrived first.
        loaded(sub);
        ViewPager banners = (ViewPager) ((ViewGroup) sub.findViewById(R.id.imageSlider)).getChildAt(0);
        assertEquals(1, banners.getAdapter().getCount());// the slider's own banner, as for any page without banners
        // This total comes from the search: two of category 10's ads match the word.
        assertEquals("2 آگهی", text(sub, R.id.total_row_tv));
    }

    @Test
    public void afterPagingAPlaceListsItsFirstPageAllDropsTheLevelsBelowAndAProvinceWithoutCitiesLetsAnotherBeChosen() throws Exception {
        Host.connectWith(data -> {
            JsonArray ads = data.getAsJsonArray("ads");
            for (int i = 1; i <= 11; i++) {// vehicles: 14 ads, 12 in تهران، ری, of them only the first in شهرری
                JsonObject ad = ads.get(3).getAsJsonObject().deepCopy();
                ad.addProperty("id", 200 + i);
                ad.remove("neighbour");
                ads.add(ad);
            }
            data.getAsJsonArray("positions").add(JsonParser.parseString("{'id':4,'title':'قم','parent':0,'type':'province'}"));// no cities
        });
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        Sub sub = open(20);
        openSearch(sub);
        Spinner province = sub.findViewById(R.id.province_sp), city = sub.findViewById(R.id.city_sp);
        choose(province, "تهران");
        choose(city, "ری");
        // Choosing a city shows the neighbourhood spinner; settle lets its list fill before the
        // total is checked.
        Host.waitFor(() -> sub.findViewById(R.id.neighbour_sp).isShown());
        Host.settle(10);
        waitForTotal(sub, "12 آگهی");
        RecyclerView list = sub.findViewById(R.id.ads_rv);
        scrollToBottom(sub.findViewById(R.id.main_nsv));
        // Paging brings in the city's remaining ads, 12 in all, past the first page of ten.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Narrowing after paging must list page 1 of the new result, with its one ad.
        choose(sub.findViewById(R.id.neighbour_sp), "شهرری");
        waitForTotal(sub, "1 آگهی");
        assertEquals("page 1, not the empty page 2", View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // The all row at province level also drops the city and neighbourhood filters, so all 14
        // ads count.
        choose(province, "همه");
        waitForTotal(sub, "14 آگهی");
        // A province without cities is chosen first; another province must still be selectable,
        // and its city list then fills with the all row and its two cities.
        choose(province, "قم");
        choose(province, "اصفهان");
        Host.waitFor(() -> city.isShown() && titles(city).equals(List.of("همه", "اصفهان", "کاشان")));
    }
}
