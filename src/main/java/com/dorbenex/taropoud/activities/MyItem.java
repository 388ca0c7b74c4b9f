/*
 * Shows the current user's own ads in a vertical list that grows a page at a time, with an
 * empty-state view when nothing comes back. onCreate resets the shared paging state, wires the
 * views and the menu, header and footer fragments, and starts an ads_user request for the first
 * page. A scroll listener asks for each further page when the list hits its bottom. setUserAdsData
 * takes each page of results and updates the list. The views, list and counters are static so that
 * this static method can reach them.
 */
package com.dorbenex.taropoud.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dorbenex.taropoud.Constant;
import com.dorbenex.taropoud.R;
import com.dorbenex.taropoud.adapters.adsAdapter;
import com.dorbenex.taropoud.fragments.MainFooter;
import com.dorbenex.taropoud.fragments.MainHeader;
import com.dorbenex.taropoud.fragments.MainMenu;
import com.dorbenex.taropoud.models.adsModel;
import com.dorbenex.taropoud.services.ads_user;
import com.dorbenex.taropoud.util.InternetReceiver;

import java.util.ArrayList;

public class MyItem extends AppCompatActivity {

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it listens only
     * while the screen is in front.
     */
    private BroadcastReceiver broadcastReceiver = null;

    DrawerLayout drawerLayout;
    public static FloatingActionButton top_fab;
    static RecyclerView ads_rv;
    static adsAdapter adsAdapter;
    static LinearLayout no_content_ll;
    static ArrayList<adsModel> ads = new ArrayList<>();
    public static int page_num = 1, total_page_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_item);
        broadcastReceiver = new InternetReceiver(this);
        // The list and page counter are static and outlive any one instance, so without this reset
        // a reopened screen would append fresh results to old ones.
        ads.clear();
        page_num = 1;

        ads_rv = findViewById(R.id.ads_rv);
        no_content_ll = findViewById(R.id.no_content_ll);
        drawerLayout = findViewById(R.id.drawerLayout);
        top_fab = findViewById(R.id.top_fab);

        ads_rv.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        ads_rv.setLayoutManager(layoutManager);

        createMenu(drawerLayout);
        createHeader(drawerLayout);
        createFooter(drawerLayout);

        // The final false marks this as the first load, so setUserAdsData builds a new adapter
        // rather than refreshing one.
        new ads_user(this, String.valueOf(Constant.userId), false).execute();

        ads_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down. The
                // counter advances on every such event but a request goes out only up to
                // total_page_num: with 3 pages, hitting bottom after page 3 makes page_num 4 and
                // nothing is fetched.
                if (!recyclerView.canScrollVertically(1)) {
                    page_num++;
                    if (page_num <= total_page_num) {
                        new ads_user(MyItem.this, String.valueOf(Constant.userId), true).execute();
                    }

                }
            }
        });

        top_fab.setOnClickListener(view -> ads_rv.smoothScrollToPosition(0));
    }


    public void createFooter(DrawerLayout drawerLayout) {

        FragmentTransaction footer = getSupportFragmentManager().beginTransaction();
        footer.replace(R.id.footer_fragment, new MainFooter(Constant.menuMyAds, drawerLayout));
        footer.commit();

    }

    public void createMenu(DrawerLayout drawerLayout) {
        FragmentTransaction menuTran = getSupportFragmentManager().beginTransaction();
        menuTran.replace(R.id.menu_fragment, new MainMenu(Constant.menuMyAds, drawerLayout));
        menuTran.commit();
    }

    public void createHeader(DrawerLayout drawerLayout) {
        FragmentTransaction headerTran = getSupportFragmentManager().beginTransaction();
        headerTran.replace(R.id.header_fragment, new MainHeader(drawerLayout, Constant.menuMyAds));
        headerTran.commit();


    }

    /**
     * Appends the page to the shared list and records the total page count. The empty check runs
     * on the whole accumulated list, so an empty later page leaves earlier items on screen. On
     * loadMore the adapter built by the first load is refreshed in place.
     */
    public static void setUserAdsData(Context context, ArrayList<adsModel> data, int total_page, boolean loadMore) {

        total_page_num = total_page;
        ads.addAll(data);
        if (ads.isEmpty()) {
            no_content_ll.setVisibility(View.VISIBLE);
            ads_rv.setVisibility(View.GONE);
        } else {
            no_content_ll.setVisibility(View.GONE);
            ads_rv.setVisibility(View.VISIBLE);

            if (loadMore) {
                adsAdapter.notifyDataSetChanged();
            } else {
                adsAdapter = new adsAdapter(context, ads,true);
            }

        }
        // A further page keeps the adapter, and with it the list's scroll position.
        if (!loadMore) ads_rv.setAdapter(adsAdapter);
    }

    public void broadcastIntent() {
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Pairs with registerReceiver in onResume, so each unregister matches one registration.
     */
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    protected void onResume() {
        super.onResume();
        broadcastIntent();
    }

    @Override
    public void onBackPressed() {

        // Back first closes the right-side drawer if it is open, and leaves the screen only when
        // it is shut.
        if(drawerLayout.isDrawerOpen(Gravity.RIGHT))
        {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        else if(!drawerLayout.isDrawerOpen(Gravity.RIGHT))
        {
            super.onBackPressed();
        }
    }
}
