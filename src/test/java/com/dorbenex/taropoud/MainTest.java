/*
 * Runs Main against the test server. It covers the home list, category grid and banner slider;
 * search with a word and province, city and neighbourhood spinners; paging on scroll; the header
 * and drawer; footer and menu sign-in; logout and token expiry; a few side screens; and TimeAgo.
 * open() waits until the total row shows and the banner and spotlight settle, then takes the
 * spotlight out so it cannot catch clicks. waitTotal waits for a single result row reading n plus
 * the ads suffix. Main's list, query and total row are static fields, as is
 * MainHeader.searchClosed, so tests reset or reconnect before reading them.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbenex.taropoud.activities.*;
import com.dorbenex.taropoud.fragments.MainHeader;
import com.dorbenex.taropoud.models.categoryModel;
import com.dorbenex.taropoud.util.DatabaseHelper;
import com.dorbenex.taropoud.util.TimeAgo;
import com.google.gson.JsonObject;
import com.wooplr.spotlight.SpotlightView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Before
    public void searchClosed() {
        MainHeader.searchClosed = true;// static: a failed test may leave it open
        // As on a phone: a spinner tells its listener of a selection once laid out, with the chosen row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Cleared after each test, so real spinner selection stays limited to this class.
     */
    @After
    public void spinnersAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void loadsRootCategoriesTheBannerAndTheFirstPage() throws Exception {
        Host.connect();
        Main main = open();
        // The seed data gives four root categories, and the slider holds two banner pages.
        assertEquals(4, count(main, R.id.category_rv));
        assertTrue(Host.texts(main).containsAll(List.of("املاک", "وسایل نقلیه", "کالای دیجیتال", "خدمات")));
        assertTrue(main.findViewById(R.id.imageSlider).isShown());
        assertEquals(2, pager(main).getChildCount());
        // Main.total_row_tv is static; it reflects the Main just opened because open() waited for
        // it.
        assertEquals("9 آگهی", Main.total_row_tv.getText().toString());
        assertEquals(9, count(main, R.id.ads_rv));
        assertEquals("کلاس خصوصی ریاضی", Main.ads.get(0).getTitle());
        // only parents with slug "root" are kept
        ArrayList<categoryModel> items = new ArrayList<>();
        // Of these three parents, only the second has another slug, so two of the three remain.
        for (String parent : new String[]{"{\"slug\":\"root\"}", "{\"slug\":\"amlak\"}", "{\"id\":0,\"slug\":\"root\"}"}) {
            categoryModel c = new categoryModel();
            c.setParent(parent);
            items.add(c);
        }
        // setCategoryData replaces the grid's items, so the count drops from four to two.
        Main.setCategoryData(main, items);
        assertEquals(2, count(main, R.id.category_rv));
    }

    @Test
    public void removeFiltersSendsOnlySearchesForAllAdsAndLeavesNoEmptyRow() {
        Main main = searching();
        Spinner province = main.findViewById(R.id.province_sp), city = main.findViewById(R.id.city_sp);
        province.setSelection(1);
        // The city spinner shows only after a province is chosen and its cities load; its three
        // rows include the first, unfiltered one.
        Host.waitFor(() -> city.isShown() && city.getCount() == 3);
        city.setSelection(1);
        Host.waitFor(() -> main.findViewById(R.id.neighbour_sp).isShown());
        waitTotal(main, 3);
        // Cleared so only searches made after remove-filters are checked below.
        ShadowLog.clear();
        main.findViewById(R.id.remove_filters_btn).performClick();
        waitTotal(main, 9);
        Host.settle(5);
        // Every logged ads search must end in &status=1 alone, so no leftover province or city
        // part is sent.
        List<ShadowLog.LogItem> searches = ShadowLog.getLogsForTag("ads: ");
        assertFalse(searches.isEmpty());
        for (ShadowLog.LogItem search : searches) assertTrue(search.msg, search.msg.endsWith("&status=1"));
        assertFalse(main.findViewById(R.id.neighbour_ll).isShown());
    }

    @Test
    public void citiesComeWhileTheProvincesSearchIsEmptyAndRemoveFiltersThenListsAll() {
        Main main = searching();
        ((EditText) main.findViewById(R.id.search_et)).setText("هواپیما");
        waitTotal(main, 0);
        Spinner city = main.findViewById(R.id.city_sp);
        ((Spinner) main.findViewById(R.id.province_sp)).setSelection(3);// فارس: cities fetched, no ads (204)
        // One 100 ms step starts the city and ads tasks. The real pause then lets both responses
        // arrive before either result is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.pause(1000);// both answers are in before either task's onPostExecute runs
        Host.waitFor(() -> city.isShown() && city.getCount() == 3);
        // The empty ads result must not undo the cities that arrived with it.
        waitTotal(main, 0);
        main.findViewById(R.id.remove_filters_btn).performClick();
        waitTotal(main, 9);
    }

    @Test
    public void theBottomLoadsTheNextPageUntilTheLastTheTopButtonScrollsUpAndNoBannerHidesTheSlider() throws Exception {
        Host.connectWith(seed -> {
            for (int i = 0; i < 16; i++) {// 25 public ads: pages of 10, 10 and 5
                // deepCopy keeps each added ad apart from seed ad 8 and from the others; only id,
                // title and created differ.
                JsonObject ad = seed.getAsJsonArray("ads").get(8).getAsJsonObject().deepCopy();
                ad.addProperty("id", 60 + i);
                ad.addProperty("title", "کلاس " + i);
                ad.addProperty("created", "2026-11-" + (10 + i) + "T10:00:00");
                seed.getAsJsonArray("ads").add(ad);
            }
            seed.getAsJsonArray("banners").remove(0);// and none on the home page
            seed.getAsJsonArray("banners").remove(0);
        });
        Main main = open();
        // With both banners removed, the slider is hidden rather than shown empty.
        assertEquals(View.GONE, main.findViewById(R.id.imageSlider).getVisibility());
        assertEquals("25 آگهی", Main.total_row_tv.getText().toString());
        assertEquals(10, Main.ads.size());
        // toBottom scrolls to the end, which asks for the next page of ten.
        toBottom(main);
        Host.waitFor(() -> Main.ads.size() == 20);
        assertEquals("کلاس 15", Main.ads.get(9).getTitle());
        toBottom(main);
        Host.waitFor(() -> Main.ads.size() == 25);
        // The count is taken before the third bottom scroll. The list is complete at 25, so no
        // further loading toast may follow.
        int toasts = ShadowToast.shownToastCount();
        toBottom(main);
        Host.settle(20);
        assertEquals(25, Main.ads.size());
        assertEquals(toasts, ShadowToast.shownToastCount());// no "loading" for a fourth page
        View top = main.findViewById(R.id.top_fab);
        // The top button scrolls back to 0 and hides itself once there.
        top.performClick();
        Host.settle(2);
        assertEquals(0, ((NestedScrollView) main.findViewById(R.id.main_nsv)).getScrollY());
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void aWordListsItsAdsEvenAfterPagingAndAWordWithoutAdsShowsNoContent() {
        Host.connect();
        Main main = open();
        // Paging first, so the word search must replace the grown list rather than add to it.
        toBottom(main);
        Host.settle(5);
        searchIcon(main);
        EditText word = main.findViewById(R.id.search_et);
        word.setText("گوشی");
        waitTotal(main, 1);
        assertEquals("گوشی سامسونگ", Main.ads.get(0).getTitle());
        // The badge counts the word as one filter.
        assertEquals("1", text(main, R.id.filter_qnt_tv));
        word.setText("هواپیما");
        waitTotal(main, 0);
        // No ads: the no-content view takes the list's place.
        assertTrue(main.findViewById(R.id.no_content_ll).isShown());
        assertFalse(main.findViewById(R.id.ads_rv).isShown());
        assertEquals(1, Main.ads.size());// an empty result leaves the last list; the next one replaces it
        word.setText("آپارتمان");
        waitTotal(main, 2);
        assertTrue(main.findViewById(R.id.ads_rv).isShown());
        assertFalse(main.findViewById(R.id.no_content_ll).isShown());
    }

    @Test
    public void provinceCityAndNeighbourNarrowTheListAndCountOnTheBadge() {
        Main main = searching();
        Spinner province = main.findViewById(R.id.province_sp), city = main.findViewById(R.id.city_sp), neighbour = main.findViewById(R.id.neighbour_sp);
        // Four rows: the unfiltered first row plus three provinces.
        assertEquals(4, province.getCount());
        province.setSelection(1);// تهران
        Host.waitFor(() -> city.isShown() && city.getCount() == 3);// همه، تهران، ری, fetched through positions
        waitTotal(main, 4);
        // Main.query holds the chosen filters, each as an &key=id part.
        assertEquals("&province=1", Main.query);
        city.setSelection(1);// تهران
        Host.waitFor(() -> neighbour.isShown() && neighbour.getCount() == 3);
        waitTotal(main, 3);
        neighbour.setSelection(1);// ونک
        waitTotal(main, 1);
        // The pattern takes the three parts in any order, so the test does not depend on how Main
        // orders them.
        assertTrue(Main.query.matches("(&(province=1|city=101|neighbour=1011)){3}"));
        TextView badge = main.findViewById(R.id.filter_qnt_tv);
        // The badge counts active filters: three spinners here, and a word adds one more.
        assertEquals("3", badge.getText().toString());
        EditText word = main.findViewById(R.id.search_et);
        word.setText("گوشی");// ad 7 is in تجریش
        waitTotal(main, 0);
        assertEquals("4", badge.getText().toString());
        word.setText("");
        waitTotal(main, 1);
        assertEquals("3", badge.getText().toString());
        city.setSelection(0);// همه: the neighbourhood goes with the city
        waitTotal(main, 4);
        assertEquals("&province=1", Main.query);
        assertEquals("1", badge.getText().toString());
        assertFalse(main.findViewById(R.id.neighbour_ll).isShown());
        city.setSelection(1);
        Host.waitFor(() -> neighbour.isShown());
        neighbour.setSelection(1);
        waitTotal(main, 1);
        province.setSelection(0);// همه: city and neighbourhood go with the province
        waitTotal(main, 9);
        assertEquals("", Main.query);
        assertFalse(main.findViewById(R.id.neighbour_ll).isShown());
        province.setSelection(1);
        waitTotal(main, 4);
        // With search closed, the badge still shows, since the province filter stays active.
        MainHeader.closeSearch(main);
        Host.settle(3);
        assertTrue(badge.isShown());
        searchIcon(main);
        word.setText("آپارتمان");
        waitTotal(main, 1);
        // Remove-filters clears the query, the word and the province choice, and hides the city
        // row and the badge.
        main.findViewById(R.id.remove_filters_btn).performClick();
        waitTotal(main, 9);
        assertEquals("", Main.query);
        assertEquals("", word.getText().toString());
        assertEquals(0, province.getSelectedItemPosition());
        assertEquals(View.GONE, main.findViewById(R.id.city_ll).getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        // cities a province has in the local database are not fetched
        new DatabaseHelper(main).insertPosition(201, "اصفهان", 2, "city");
        province.setSelection(2);
        // Two rows: the first row plus the one city inserted above.
        Host.waitFor(() -> city.isShown() && city.getCount() == 2);
        waitTotal(main, 3);
    }

    @Test
    public void aCategoryOpensSubAnAdOpensAdsAndBannersOpenTheirAdOrLink() {
        Host.connect();
        Main main = open();
        ((RecyclerView) main.findViewById(R.id.category_rv)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent sub = Host.nextStarted();
        assertEquals(Sub.class.getName(), sub.getComponent().getClassName());
        assertEquals("20", sub.getStringExtra("categoryId"));
        assertEquals("وسایل نقلیه", sub.getStringExtra("categoryName"));
        assertEquals(Constant.baseMediaUrl + "/media/cat/2.png", sub.getStringExtra("categoryIcon"));
        assertEquals("خودرو و موتورسیکلت", sub.getStringExtra("categoryDescription"));
        assertTrue(sub.getStringExtra("features").contains("\"title_display\":\"رنگ\""));
        ((RecyclerView) main.findViewById(R.id.ads_rv)).findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent ads = Host.nextStarted();
        assertEquals(Ads.class.getName(), ads.getComponent().getClassName());
        assertEquals("7", ads.getStringExtra("adsId"));
        // The first banner opens its ad through adsId; the second opens its link with ACTION_VIEW.
        pager(main).getChildAt(0).performClick();
        assertEquals("1", Host.nextStarted().getStringExtra("adsId"));
        pager(main).getChildAt(1).performClick();
        Intent link = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/help", link.getDataString());
    }

    @Test
    public void headerIconsToggleSearchAndDrawerAndBackClosesThemBeforeAskingToLeave() {
        Host.connect();
        Main main = open();
        View search = main.findViewById(R.id.search_ll), footer = main.findViewById(R.id.footer_fragment);
        // Opening search hides the footer and the menu icon; a second tap brings them back.
        searchIcon(main);
        assertTrue(search.isShown());
        assertFalse(footer.isShown());
        assertFalse(main.findViewById(R.id.menu_iv).isShown());
        searchIcon(main);
        assertFalse(search.isShown());
        assertTrue(footer.isShown());
        main.findViewById(R.id.menu_iv).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // slide steps the drawer's scroll animation so that isDrawerOpen reflects the click.
        Host.slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // Back with the drawer open only closes it.
        main.onBackPressed();
        Host.slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        searchIcon(main);
        // Back with search open closes search and shows no exit prompt; only a further back asks
        // to leave.
        main.onBackPressed();
        Host.settle(5);
        assertFalse(search.isShown());
        assertFalse(Host.texts(main).contains(main.getString(R.string.exit_text)));
        main.onBackPressed();
        assertTrue(Host.texts(main).contains(main.getString(R.string.exit_text)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theSpotlightOverSubmitShowsOnceSettledAndGoesOnTouch() {
        Host.connect();
        Main main = Host.launch(Main.class);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // No spotlight right after launch; it is added only once the page has settled.
        assertNull(spotlight(decor));
        // 25 rounds of 100 ms let the data and posted delays run until the spotlight over submit
        // is added to the decor view.
        Host.settle(25);
        View spotlight = spotlight(decor);
        assertTrue(Host.texts(main).contains("ثبت آگهی"));
        // A down then up touch dismisses it, and the touch starts nothing.
        spotlight.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spotlight.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(spotlight(decor));
        assertNull(Host.nextStarted());
    }

    @Test
    public void theFooterSignsInThenShowsTheStoreAndOpensProfileSubmitDirectoryToolsAndHome() {
        Host.connect();
        Main main = open();
        // A guest tapping submit is sent to Login.
        assertEquals("Login", opened(main, R.id.submit));
        footerSignIn(main, "09122222222");
        assertEquals(main.getString(R.string.menu_profile), text(main, R.id.profile_tv));
        assertEquals("خانم مریم احمدی", text(main, R.id.name_tv));
        assertEquals("فروشگاه: فروشگاه فروشگاه مریم", text(main, R.id.mobile_tv));
        assertEquals(main.getString(R.string.logout), text(main, R.id.logout_tv));
        assertEquals("Profile", opened(main, R.id.profile_ll));
        assertEquals("Submit", opened(main, R.id.submit));
        assertEquals("Directory", opened(main, R.id.directory_ll));
        assertEquals("Tools", opened(main, R.id.filter_ll));
        NestedScrollView nsv = main.findViewById(R.id.main_nsv);
        // Once scrolled down, the home item scrolls back to the top and starts nothing.
        nsv.scrollTo(0, 700);
        assertNull(opened(main, R.id.home_ll));
        assertEquals(0, nsv.getScrollY());
    }

    @Test
    public void backFromACategoryTheHeaderAndSignInActOnMain() {
        Host.connect();
        // Built by hand so the test can pause, stop, restart and resume Main around the Sub
        // screen.
        ActivityController<Main> home = Robolectric.buildActivity(Main.class).setup();
        Main main = open(home);
        ((RecyclerView) main.findViewById(R.id.category_rv)).getChildAt(0).performClick();
        // Main is stopped while Sub runs, as when a new activity covers it.
        home.pause().stop();
        Sub sub = Host.launch(Host.nextStarted());
        // Sub has its own static total row; waiting for it shows Sub has loaded before back is
        // pressed.
        Host.waitFor(() -> Sub.total_row_tv.isShown());
        sub.onBackPressed();
        // After returning, the header, search and sign-in must still act on this Main.
        home.restart().resume();
        searchIcon(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_title_tv).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_iv).getVisibility());
        ((EditText) main.findViewById(R.id.search_et)).setText("گوشی");
        waitTotal(main, 1);
        searchIcon(main);
        // With search closed again, the badge shows the word's one filter.
        assertTrue(main.findViewById(R.id.filter_qnt_tv).isShown());
        assertEquals("1", text(main, R.id.filter_qnt_tv));
        footerSignIn(main, "09121111111");
        assertEquals(main.getString(R.string.menu_profile), text(main, R.id.profile_tv));
        assertEquals("آقای علی رضایی", text(main, R.id.name_tv));
    }

    @Test
    public void aGuestsMenuShowsTheAppNameAndSendsWhatNeedsAnAccountToLogin() {
        Host.connect();
        Main main = open();
        assertEquals(main.getString(R.string.app_name), text(main, R.id.name_tv));
        assertEquals(main.getString(R.string.login_btn), text(main, R.id.logout_tv));
        // Each of these needs an account, so a guest is sent to Login.
        for (int id : new int[]{R.id.menu_profile_tv, R.id.submit_ads_tv, R.id.menu_my_ads_tv, R.id.logout_tv}) {
            assertEquals("Login", opened(main, id));
        }
        assertEquals("About", opened(main, R.id.about_us_tv));
        assertEquals("VipAds", opened(main, R.id.vip_ads_tv));
        assertEquals("Messages", opened(main, R.id.tickets_tv));
        main.findViewById(R.id.share_app_tv).performClick();
        Intent share = Host.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.share_text), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        main.findViewById(R.id.menu_iv).performClick();
        Host.slide(drawer);
        // Home in the drawer starts nothing, and the drawer closes.
        assertNull(opened(main, R.id.home_page_tv));
        Host.slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void logoutAsksThenClearsLocalDataAndRestartsMainAsAFreshGuest() {
        Host.connect();
        // Splash runs first. Host.signIn then signs in and takes the activity Login starts.
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        Host.signIn("09121111111");
        Main main = open();
        assertEquals("آقای علی رضایی", text(main, R.id.name_tv));
        // This user's second line is empty, unlike the store user's.
        assertEquals("", text(main, R.id.mobile_tv));
        assertEquals("Profile", opened(main, R.id.menu_profile_tv));
        assertEquals("Submit", opened(main, R.id.submit_ads_tv));
        assertEquals("MyItem", opened(main, R.id.menu_my_ads_tv));
        searchIcon(main);
        ((EditText) main.findViewById(R.id.search_et)).setText("گوشی");
        waitTotal(main, 1);
        searchIcon(main);
        // Logout asks first. The positive button clears all local data, toasts, finishes Main and
        // starts a new Main.
        main.findViewById(R.id.logout_tv).performClick();
        assertTrue(Host.texts(main).contains(main.getString(R.string.logout_text)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(1);
        assertEquals(main.getString(R.string.logout_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(Taropoud.localData.getAll().isEmpty());
        assertTrue(main.isFinishing());
        Main guest = Host.launch(Host.nextStarted());
        Host.waitFor(() -> Main.total_row_tv.isShown());
        // The new Main lists all nine ads, so the search typed before logout did not carry over.
        assertEquals("9 آگهی", Main.total_row_tv.getText().toString());// the old search is gone
        assertEquals(guest.getString(R.string.login_btn), text(guest, R.id.profile_tv));
        assertEquals(guest.getString(R.string.app_name), text(guest, R.id.name_tv));
        // The province spinner is still filled after local data is cleared.
        assertEquals(4, ((Spinner) guest.findViewById(R.id.province_sp)).getCount());
    }

    @Test
    public void anExpiredTokenLogsTheUserOutAndRestartsMain() {
        Host.connect();
        Host.signIn("09121111111");
        // Reconnecting starts a new server, which does not know the saved token.
        Host.connect();// a new server knows no token
        Main main = open();
        main.findViewById(R.id.menu_my_ads_tv).performClick();
        Activity myItem = Host.launch(Host.nextStarted());
        // My ads sends the old token. The token-expired toast comes first, then the logout toast,
        // and the screen finishes.
        Host.settle(10);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.token_expire)));
        assertEquals(main.getString(R.string.logout_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(Taropoud.localData.getBoolean("login", false));
        assertTrue(myItem.isFinishing());
        Main guest = Host.launch(Host.nextStarted());
        assertEquals(guest.getString(R.string.login_btn), text(guest, R.id.profile_tv));
    }

    @Test
    public void aboutMessagesToolsDirectoryAndVipAdsOpenWithTheirTitle() {
        // Each side screen shows the app name in its title view.
        for (Class<? extends Activity> page : List.of(About.class, Messages.class, Tools.class, Directory.class, VipAds.class)) {
            Activity a = Host.launch(page);
            assertEquals(a.getString(R.string.app_name), text(a, R.id.term_app_name_tv));
        }
        Directory directory = Host.launch(Directory.class);
        directory.findViewById(R.id.textView10).performClick();
        Intent dial = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The directory's phone text dials the number, and its site text opens a view intent.
        assertEquals("tel:02155501234", dial.getDataString());
        directory.findViewById(R.id.textView21).performClick();
        assertEquals("https://site.example", Host.nextStarted().getDataString());
        WebView web = Host.launch(VipAds.class).findViewById(R.id.vip_wv);
        // VipAds loads its page into the WebView on create.
        assertEquals("https://appsite.example/special-banner-ads/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void timeAgoCountsInTheLargestWholeUnit() {
        TimeAgo t = new TimeAgo();
        android.content.Context c = Taropoud.context;
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
        // Each offset is shown in the largest whole unit; for example, 15 days reads as 2 weeks. A
        // time 60 s in the future reads as 0 seconds.
        long[] ago = {30, 5 * 60, 3 * 3600, 2 * 86400, 15 * 86400, 95 * 86400, 800 * 86400, -60};
        String[] texts = {"30 ثانیه", "5 دقیقه", "3 ساعت", "2 روز", "2 هفته", "3 ماه", "2 سال", "0 ثانیه"};
        for (int i = 0; i < ago.length; i++) {
            // Times with a Z suffix are read as UTC.
            assertEquals(texts[i] + " پیش", t.covertTimeToText(c, utc.format(Instant.now().minusSeconds(ago[i])) + "Z"));
        }
        String local = LocalDateTime.now().minusMinutes(7).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        // A time without a zone is read as local time, and fractional seconds do not change the
        // result.
        assertEquals("7 دقیقه پیش", t.covertTimeToText(c, local));
        assertEquals("7 دقیقه پیش", t.covertTimeToText(c, local + ".123456"));
        // The offset is applied. A clock reading 30 min ahead in UTC, labelled +03:30, is 1800 −
        // 12600 = −10800 s, so 3 hours ago.
        assertEquals("3 ساعت پیش", t.covertTimeToText(c, utc.format(Instant.now().plusSeconds(1800)) + "+03:30"));
        // Text that does not parse gives an empty string.
        assertEquals("", t.covertTimeToText(c, "dirooz"));
    }

    static Main open() {
        return open(Robolectric.buildActivity(Main.class).setup());
    }

    /**
     * Waits for the total row, then settles 25 rounds so the banner and spotlight are in place
     * before the spotlight is taken out of the decor view.
     */
    static Main open(ActivityController<Main> controller) {
        Main main = controller.get();
        Host.waitFor(() -> Main.total_row_tv.isShown());
        Host.settle(25);// the banner, then the spotlight, which is taken away
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        decor.removeView(spotlight(decor));
        return main;
    }

    /** Signs in from the footer's profile item: Login, then its result back to Main. */
    static void footerSignIn(Main main, String cellphone) {
        main.findViewById(R.id.profile_ll).performClick();
        Intent login = Host.nextStarted();
        Activity signedIn = Host.signIn(Host.launch(login), cellphone);
        // Login's result is handed to Main by hand; one settle round then lets Main redraw its
        // menu.
        shadowOf(main).receiveResult(login, shadowOf(signedIn).getResultCode(), shadowOf(signedIn).getResultIntent());
        Host.settle(1);
    }

    /** Main with its search open, once Splash has put the provinces into the local database. */
    static Main searching() {
        Host.connect();
        Host.launch(Splash.class);
        // Waiting on nextStarted also takes Splash's intent, so later calls see only what Main
        // starts.
        Host.waitFor(() -> Host.nextStarted() != null);
        Main main = open();
        searchIcon(main);
        return main;
    }

    static void waitTotal(Main main, int n) {
        ViewGroup result = main.findViewById(R.id.result_ll);
        // Requires exactly one child in the result row and the exact text, so a total left from an
        // earlier search does not end the wait. The extra settle lets the list updates that follow
        // finish.
        Host.waitFor(() -> result.getChildCount() == 1 && Main.total_row_tv.getText().toString().equals(n + " آگهی"));
        Host.settle(3);
    }

    static void searchIcon(Main main) {
        main.findViewById(R.id.search_iv).performClick();
        // Five rounds let the header's open or close change finish.
        Host.settle(5);
    }

    /** As a finger does: past where the category grid folds to one row, then to the bottom. */
    static void toBottom(Main main) {
        NestedScrollView nsv = main.findViewById(R.id.main_nsv);
        // The settle between the two scrolls lets the grid fold before the final scroll is
        // measured.
        nsv.scrollTo(0, 700);
        Host.settle(2);
        // The bottom scroll position is the content height minus the viewport height.
        nsv.scrollTo(0, nsv.getChildAt(0).getMeasuredHeight() - nsv.getMeasuredHeight());
    }

    /** Clicks the view; the simple name of the activity it started, or null. */
    static String opened(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle(1);
        Intent next = Host.nextStarted();
        // Strips everything up to the last dot, so a class name becomes its simple name.
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int count(Activity activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    static ViewGroup pager(Main main) {
        // The slider's first child is taken as the pager whose children are the banner pages.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.imageSlider)).getChildAt(0);
    }

    static View spotlight(ViewGroup decor) {
        // Looks only at the decor view's direct children and returns the first SpotlightView, or
        // null.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SpotlightView) return decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aSearchThatCannotReachTheServerSaysSoAndKeepsTheList() {
        Host.connect();
        Main main = open();
        searchIcon(main);
        // The list has loaded; from here on, requests fail to connect.
        Host.disconnect();
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.search_et)).setText("گوشی");
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // The failed search toasts server_error and keeps the old list rather than showing the
        // no-content view.
        assertTrue(main.findViewById(R.id.ads_rv).isShown());
        assertFalse(main.findViewById(R.id.no_content_ll).isShown());
    }

    @Test
    public void aNeighbourhoodChosenAfterPagingListsItsFirstPage() throws Exception {
        Host.connectWith(seed -> {
            for (int i = 0; i < 16; i++) {// تهران، تهران: 19 ads on 2 pages, of them only ad 1 in ونک
                JsonObject ad = seed.getAsJsonArray("ads").get(8).getAsJsonObject().deepCopy();
                ad.addProperty("id", 60 + i);
                seed.getAsJsonArray("ads").add(ad);
            }
        });
        Host.launch(Splash.class);
        Host.waitFor(() -> Host.nextStarted() != null);
        Main main = open();
        searchIcon(main);
        Spinner city = main.findViewById(R.id.city_sp), neighbour = main.findViewById(R.id.neighbour_sp);
        ((Spinner) main.findViewById(R.id.province_sp)).setSelection(1);
        Host.waitFor(() -> city.isShown() && city.getCount() == 3);
        city.setSelection(1);
        Host.waitFor(() -> neighbour.isShown() && neighbour.getCount() == 3);
        // Extra settling lets the city's ads load before waitTotal checks for nineteen.
        Host.settle(10);
        waitTotal(main, 19);
        // Scrolling to the bottom loads page 2, so all 19 are in the list before the neighbourhood
        // is chosen.
        toBottom(main);
        Host.waitFor(() -> Main.ads.size() == 19);
        neighbour.setSelection(1);// ونک
        waitTotal(main, 1);
        assertTrue("page 1, not the empty page 2", main.findViewById(R.id.ads_rv).isShown());
        // The first ad on the filtered list confirms that page 1 was requested for the new filter.
        assertEquals("آپارتمان ۸۰ متری ونک", Main.ads.get(0).getTitle());
    }
}
