/*
 * Robolectric tests drive the MyItem activity through the Host helper: each one signs in with
 * open() and waits with ready() until the first page of ads is laid out and its progress dialog is
 * gone. They then check titles, state labels, badge drawables, paging, the action sheet offered
 * for each state, and what each action starts or changes, both in the open list and after a
 * relaunch. Rows are read either from the laid-out list (row) or by binding a detached view holder
 * (bind, column), so off-screen positions can be checked too. sheet and choose read the latest
 * shown dialog, so the action sheet must be the most recent dialog when they run. The tests count
 * shown dialogs to tell how many requests a scroll started.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbenex.taropoud.activities.Ads;
import com.dorbenex.taropoud.activities.Invoice;
import com.dorbenex.taropoud.activities.Main;
import com.dorbenex.taropoud.activities.MyItem;
import com.dorbenex.taropoud.activities.Submit;
import com.dorbenex.taropoud.adapters.adsAdapter;
import com.dorbenex.taropoud.fragments.MainFooter;
import com.dorbenex.taropoud.fragments.MainHeader;
import com.dorbenex.taropoud.services.ads_DELETE;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My ads: user 1's ads 13,11,10,8,6,4,2,12,90,91 on page 1 (newest first) and 92,93,94 on page 2. */
@RunWith(RobolectricTestRunner.class)
public class MyItemTest {
    /**
     * State labels compared verbatim with state_tv text, so they must match the app's strings
     * exactly.
     */
    static final String UNPAID = "پرداخت نشده", REVIEW = "دردست بررسی", APPROVED = "تایید شده", ARCHIVED = "بایگانی";

    @Test
    public void listsOwnAdsNewestFirstWithBadgesPagesToTheEndAndScrollsBackToTop() {
        MyItem my = open();
        RecyclerView rv = my.findViewById(R.id.ads_rv);
        assertEquals(Arrays.asList("فروش - آپارتمان فروشی شیراز", "فروش - گوشی شیائومی", "فروش - اجاره سوئیت", "فروش - لپ\u200cتاپ اپل"),
                column(rv, R.id.title_tv).subList(0, 4));
        // Position follows the id order above, so position 0 is ad 13, 1 is ad 11 and 3 is ad 8,
        // as the intents in later tests confirm.
        assertEquals(Arrays.asList(UNPAID, REVIEW, UNPAID, APPROVED, APPROVED, APPROVED, APPROVED, ARCHIVED, REVIEW, ARCHIVED), column(rv, R.id.state_tv));
        // Badges map red to UNPAID, blue to REVIEW, green to APPROVED and yellow to ARCHIVED;
        // position 7 is the first archived row.
        assertEquals(R.drawable.red_circle, badge(bind(rv, 0)));
        assertEquals(R.drawable.blue_circle, badge(bind(rv, 1)));
        assertEquals(R.drawable.green_circle, badge(bind(rv, 3)));
        assertEquals(R.drawable.yellow_circle, badge(bind(rv, 7)));
        assertEquals(View.GONE, my.findViewById(R.id.no_content_ll).getVisibility());

        // Reaching the last row loads page 2, so the 10 rows grow to 13 and the new ones are
        // appended at 9 to 12.
        bottom(rv);
        List<String> titles = column(rv, R.id.title_tv);
        assertEquals(13, titles.size());
        assertEquals(Arrays.asList("فروش - میز تحریر", "نیازمندی - کتاب کنکور", "فروش - صندلی اداری", "معرفی - تدریس زبان"), titles.subList(9, 13));

        // Scrolling to the last row leaves the list able to scroll up; the fab must bring it back
        // to the first row, and settle(10) gives the smooth scroll time to finish.
        row(rv, 12);
        assertTrue(rv.canScrollVertically(-1));
        my.findViewById(R.id.top_fab).performClick();
        Host.settle(10);
        assertFalse(rv.canScrollVertically(-1));
    }

    @Test
    public void withNoAdsShowsTheNoContentView() throws Exception {
        MyItem my = open();
        // These are all thirteen of the user's ads from both pages, so nothing is left to list
        // afterwards.
        JSONObject all = new JSONObject("{\"id\":[2,4,6,8,10,11,12,13,90,91,92,93,94]}");
        // get() waits for the deletion to finish before the relaunch, since the open activity
        // still shows the old list.
        new ads_DELETE(all, my).execute().get();
        my = Host.launch(MyItem.class);
        done();
        assertEquals(View.VISIBLE, my.findViewById(R.id.no_content_ll).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.ads_rv).getVisibility());
        assertTrue(Host.texts(my).contains(my.getString(R.string.no_content_msg)));
    }

    @Test
    public void headerHasNoSearchIconMenuOpensAndBackClosesItFooterGoesHome() {
        MyItem my = open();
        assertEquals(View.GONE, MainHeader.search_iv.getVisibility());
        DrawerLayout drawer = my.findViewById(R.id.drawerLayout);
        // The drawer opens from the right; slide is needed because the test never draws frames.
        MainHeader.menu_iv.performClick();
        slide(drawer, true);
        // Back first closes the open drawer instead of finishing the activity.
        my.onBackPressed();
        slide(drawer, false);
        assertFalse(my.isFinishing());
        // The menu entry for the user's ads starts MyItem again.
        my.findViewById(R.id.menu_my_ads_tv).performClick();
        assertEquals(MyItem.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertEquals(my.getString(R.string.menu_profile), MainFooter.profile_tv.getText().toString());
        my.findViewById(R.id.home_ll).performClick();
        assertEquals(Main.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(my.isFinishing());
    }

    @Test
    public void unpaidAdMenuEditsWithPayPaysAtTheServersPricesAndDeletes() {
        MyItem my = open();
        RecyclerView rv = my.findViewById(R.id.ads_rv);
        // Row 0 is ad 13, which is unpaid.
        View row = row(rv, 0);
        row.performClick();
        assertEquals(Arrays.asList(my.getResources().getStringArray(R.array.ads_menu_1)), sheet());
        choose("ویرایش آگهی");
        Intent edit = Host.nextStarted();
        assertEquals(Submit.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isEdit", false));
        // pay is set only for an unpaid ad; i carries the adapter position, here 0.
        assertTrue(edit.getBooleanExtra("pay", false));
        assertEquals("13", edit.getStringExtra("adsId"));
        assertEquals(0, edit.getIntExtra("i", -1));

        row.performClick();
        choose("پرداخت");
        Intent pay = Host.nextStarted();
        assertEquals(Invoice.class.getName(), pay.getComponent().getClassName());
        assertEquals("13", pay.getStringExtra("id"));
        // The intent carries -1 as the price, so the amounts the invoice shows must come from its
        // own request, which is why done() waits before its texts are read.
        assertEquals(-1, pay.getIntExtra("categoryPrice", 0));
        Invoice invoice = Host.launch(pay);
        done();
        String shown = String.join(" | ", Host.texts(invoice));
        assertTrue(shown, shown.contains(invoice.getString(R.string.ads_payment_3, "فروش آپارتمان")));
        assertTrue(shown, shown.contains("50,000") && shown.contains("30,000"));

        row.performClick();
        choose("حذف آگهی");
        // Deletion removes the row locally, 10 down to 9, without reloading the page.
        confirm();
        assertEquals(my.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(9, rv.getAdapter().getItemCount());
        assertFalse(column(rv, R.id.title_tv).contains("فروش - آپارتمان فروشی شیراز"));
        // A fresh launch shows ad 11 first, so the deletion reached the server as well.
        MyItem again = Host.launch(MyItem.class);
        ready(again.findViewById(R.id.ads_rv));
        assertEquals("فروش - گوشی شیائومی", column(again.findViewById(R.id.ads_rv), R.id.title_tv).get(0));
    }

    @Test
    public void underReviewAdMenuOnlyEdits() {
        MyItem my = open();
        row(my.findViewById(R.id.ads_rv), 1).performClick();
        // An ad under review offers edit alone, without pay.
        assertEquals(Arrays.asList("ویرایش آگهی"), sheet());
        choose("ویرایش آگهی");
        Intent edit = Host.nextStarted();
        assertEquals(Submit.class.getName(), edit.getComponent().getClassName());
        assertEquals("11", edit.getStringExtra("adsId"));
        assertTrue(edit.getBooleanExtra("isEdit", false));
        assertFalse(edit.getBooleanExtra("pay", false));
    }

    @Test
    public void approvedAdMenuEditsViewsAndArchives() {
        MyItem my = open();
        RecyclerView rv = my.findViewById(R.id.ads_rv);
        View row = row(rv, 3);
        row.performClick();
        assertEquals(Arrays.asList(my.getResources().getStringArray(R.array.ads_menu_3)), sheet());
        choose("ویرایش آگهی");
        Intent edit = Host.nextStarted();
        assertEquals(Submit.class.getName(), edit.getComponent().getClassName());
        assertEquals("8", edit.getStringExtra("adsId"));
        assertFalse(edit.getBooleanExtra("pay", false));

        row.performClick();
        choose("مشاهده آگهی");
        Intent view = Host.nextStarted();
        assertEquals(Ads.class.getName(), view.getComponent().getClassName());
        assertEquals("8", view.getStringExtra("adsId"));

        row.performClick();
        choose("بایگانی آگهی");
        confirm();
        assertEquals(my.getString(R.string.archived_success), ShadowToast.getTextOfLatestToast());
        // Archiving relabels row 3 in place, and its badge turns yellow with the label.
        assertEquals(ARCHIVED, column(rv, R.id.state_tv).get(3));
        assertEquals(R.drawable.yellow_circle, badge(bind(rv, 3)));
        // An archived row opens no sheet, so the count of shown dialogs stays the same after the
        // click.
        int shown = ShadowDialog.getShownDialogs().size();
        row(rv, 3).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        MyItem again = Host.launch(MyItem.class);
        ready(again.findViewById(R.id.ads_rv));
        assertEquals(ARCHIVED, column(again.findViewById(R.id.ads_rv), R.id.state_tv).get(3));
    }

    @Test
    public void aRejectedTokenLogsOutFromTheListAndFromADelete() {
        MyItem my = open();
        // The replaced token makes the server reject both the delete and, after relaunch, the
        // first page load.
        Constant.access_token = "expired";
        row(my.findViewById(R.id.ads_rv), 0).performClick();
        choose("حذف آگهی");
        confirm();
        assertLoggedOut(my);

        my = Host.launch(MyItem.class);
        done();
        assertLoggedOut(my);
    }

    @Test
    public void refreshDataRelabelsStatesOneTwoFiveAndTheBadgeFollowsTheLabel() {
        MyItem my = open();
        RecyclerView rv = my.findViewById(R.id.ads_rv);
        adsAdapter adapter = (adsAdapter) rv.getAdapter();
        // refreshData takes the adapter, a position and a state code: 5 gives ARCHIVED, 2 gives
        // REVIEW and 1 gives UNPAID.
        adsAdapter.refreshData(adapter, 3, 5);
        assertEquals(ARCHIVED, column(rv, R.id.state_tv).get(3));
        assertEquals(R.drawable.yellow_circle, badge(bind(rv, 3)));
        adsAdapter.refreshData(adapter, 3, 2);
        assertEquals(REVIEW, column(rv, R.id.state_tv).get(3));
        assertEquals(R.drawable.blue_circle, badge(bind(rv, 3)));
        adsAdapter.refreshData(adapter, 3, 1);
        assertEquals(UNPAID, column(rv, R.id.state_tv).get(3));
        assertEquals(R.drawable.red_circle, badge(bind(rv, 3)));
        row(rv, 3).performClick();
        assertEquals(Arrays.asList(my.getResources().getStringArray(R.array.ads_menu_1)), sheet());
        ShadowDialog.getLatestDialog().dismiss();
        // Other ids keep the old label (and so the old badge) but take the new menu.
        adsAdapter.refreshData(adapter, 3, 3);
        assertEquals(UNPAID, column(rv, R.id.state_tv).get(3));
        row(rv, 3).performClick();
        assertEquals(Arrays.asList(my.getResources().getStringArray(R.array.ads_menu_3)), sheet());
    }

    @Test
    public void pagingStopsAtTheLastPageAndAReopenedListStartsAtPageOne() {
        MyItem my = open();
        RecyclerView rv = my.findViewById(R.id.ads_rv);
        // Each page request shows one progress dialog, so the dialog count stands for the request
        // count.
        int requests = ShadowDialog.getShownDialogs().size();
        bottom(rv);
        assertEquals(requests + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(13, rv.getAdapter().getItemCount());
        bottom(rv);
        // Scrolling back to the top makes the next bottom a new scroll to the end; after the last
        // page it must start no request.
        row(rv, 0);
        bottom(rv);
        assertEquals(requests + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(13, rv.getAdapter().getItemCount());

        MyItem again = Host.launch(MyItem.class);
        ready(again.findViewById(R.id.ads_rv));
        List<String> titles = column(again.findViewById(R.id.ads_rv), R.id.title_tv);
        // A reopened list shows only page 1, 10 rows, starting again from ad 13.
        assertEquals(10, titles.size());
        assertEquals("فروش - آپارتمان فروشی شیراز", titles.get(0));
    }

    private static MyItem open() {
        // Connect before signing in, and sign in before launching, so the first page load is
        // answered for this user.
        Host.connect();
        Host.signIn("09121111111");
        MyItem my = Host.launch(MyItem.class);
        ready(my.findViewById(R.id.ads_rv));
        return my;
    }

    /** Waits until the list is laid out, then until the request that may start is answered and shown. */
    static void ready(RecyclerView rv) {
        // Waiting for layout first lets any request that scrolling starts show its dialog before
        // done() looks at the latest dialog.
        Host.waitFor(() -> !rv.isLayoutRequested());
        done();
        // The second wait lets the answered page reach the adapter and be laid out.
        Host.waitFor(() -> !rv.hasPendingAdapterUpdates() && !rv.isLayoutRequested());
    }

    private static void bottom(RecyclerView rv) {
        // With 10 rows this scrolls to position 9, the row that triggers the next page.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        ready(rv);
    }

    /** Lets the drawer slide: on a phone each drawn frame runs its computeScroll, which Robolectric doesn't draw. */
    private static void slide(DrawerLayout drawer, boolean open) {
        Host.waitFor(() -> {
            drawer.computeScroll();
            // Closing waits for the drawer to be invisible, not merely not open, because a closing
            // drawer stays visible until it has slid fully out.
            return open ? drawer.isDrawerOpen(Gravity.RIGHT) : !drawer.isDrawerVisible(Gravity.RIGHT);
        });
    }

    private static void assertLoggedOut(MyItem my) {
        // Expects the token-expired toast, the cleared login flag, a start of Main and the
        // activity finishing.
        assertTrue(ShadowToast.showedToast(my.getString(R.string.token_expire)));
        assertFalse(Taropoud.localData.getBoolean("login", false));
        assertEquals(Main.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(my.isFinishing());
        while (Host.nextStarted() != null) ShadowToast.reset();
    }

    /** Scrolls the list to pos as a finger would, lets the app react, and returns that row. */
    private static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        ready(rv);
        // findViewHolderForAdapterPosition needs the row laid out, which ready() waits for.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** A row as the adapter binds it, on or off screen. */
    private static View bind(RecyclerView rv, int pos) {
        // A detached holder of view type 0 is bound, so on-screen rows are untouched and any
        // position can be read.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, pos);
        return h.itemView;
    }

    private static List<String> column(RecyclerView rv, int id) {
        List<String> texts = new ArrayList<>();
        // Covers every adapter position, including rows scrolled off screen.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) texts.add(((TextView) bind(rv, i).findViewById(id)).getText().toString());
        return texts;
    }

    private static int badge(View row) {
        // Returns the drawable resource the label's background was created from, which identifies
        // the badge colour.
        return shadowOf(row.findViewById(R.id.state_tv).getBackground()).getCreatedFromResId();
    }

    private static List<String> sheet() {
        List<String> items = new ArrayList<>();
        // The sheet's first content child holds one TextView per menu item, in order.
        ViewGroup list = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) items.add(((TextView) list.getChildAt(i)).getText().toString());
        return items;
    }

    static void choose(String item) {
        ViewGroup list = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks each item whose text matches; with no match nothing is clicked.
            if (((TextView) list.getChildAt(i)).getText().toString().equals(item)) list.getChildAt(i).performClick();
        }
        Host.settle(2);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(1);
        done();
    }

    /** Waits until the latest request's progress dialog is gone. */
    private static void done() {
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLostConnectionKeepsMyAdsAsTheyWereAndSaysSoOnPagingArchivingAndDeleting() {
        MyItem my = open();
        RecyclerView rv = my.findViewById(R.id.ads_rv);
        // The list's own 200 is no answer to the requests that follow: none reaches the server.
        Host.disconnect();
        ShadowToast.reset();
        // With no connection the next page fails with server_error and the list keeps its 10 rows.
        bottom(rv);
        assertEquals(my.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(10, rv.getAdapter().getItemCount());
        // Each pair is a row position and the item to choose: row 3 (ad 8, approved) is archived
        // and row 0 (ad 13, unpaid) is deleted.
        String[][] rowAndItem = {{"3", "بایگانی آگهی"}, {"0", "حذف آگهی"}};
        for (String[] c : rowAndItem) {
            ShadowToast.reset();
            row(rv, Integer.parseInt(c[0])).performClick();
            choose(c[1]);
            confirm();
            // The item text is the assertion message, so a failure names the action.
            assertEquals(c[1], my.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        }
        // Row 3 is still approved and no row was removed.
        assertEquals(APPROVED, column(rv, R.id.state_tv).get(3));
        assertEquals(10, rv.getAdapter().getItemCount());
    }

    @Test
    public void aFurtherPageKeepsTheListWhereItWasScrolled() {
        RecyclerView rv = open().findViewById(R.id.ads_rv);
        bottom(rv);
        assertEquals(13, rv.getAdapter().getItemCount());
        // Still scrollable upward after the append, so loading page 2 did not jump the list back
        // to the top.
        assertTrue(rv.canScrollVertically(-1));
    }
}
