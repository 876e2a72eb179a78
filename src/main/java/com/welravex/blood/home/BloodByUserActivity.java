/*
 * Lists one user's stored readings, newest first, under date headers, and gates leaving the screen
 * behind an interstitial ad shown every numInterstitial visits. onCreate raises a visit counter
 * kept in preferences. At the threshold it loads an ad (except on API 26); otherwise it saves the
 * new count. Back presses go through openInterstitial, which shows the ad, opens
 * InterstitialOfflineActivity, or simply leaves. Either ad path resets the counter to 0. EventBus
 * Refresh and Delete events rebuild or patch the list.
 */
package com.welravex.blood.home;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welravex.blood.R;
import com.welravex.blood.bus.Delete;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.InterstitialOfflineActivity;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.others.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import io.objectbox.Box;
import io.objectbox.query.Query;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BloodByUserActivity extends BaseActivity {
    private BloodAdapter adapter;
    private RecyclerView recyclerView;
    private String uuid;

    /**
     * Visit count after this visit's increment; compared with numInterstitial both in onCreate and
     * when leaving.
     */
    private int timesInterstitial;
    private int numInterstitial;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_by_user);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote-config threshold. With a threshold of 3 and a stored count of 2, this visit makes
        // 3, so an ad is loaded and the count is not saved until an ad path resets it.
        numInterstitial = (int) remoteConfig.getLong("num_count_interstitial");

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        timesInterstitial = Utils.getPreferencesInteger("SHOW_INTERSTITIAL");
        timesInterstitial++;

        if (timesInterstitial >= numInterstitial) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                interstitialAd = Utils.loadInterstitial(this, new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
                        // Calls the inherited back behaviour directly, bypassing this class's
                        // onBackPressed override so closing the ad does not reopen it.
                        BloodByUserActivity.super.onBackPressed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Nulling the ad makes openInterstitial fall through to the offline
                        // activity when leaving.
                        interstitialAd = null;
                    }
                });
            }
        } else {
            Utils.setPreferencesInteger("SHOW_INTERSTITIAL", timesInterstitial);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);

        FrameLayout wrapperBanner = findViewById(R.id.wrapperBanner);

        uuid = getIntent().getStringExtra("uuid");
        String name = getIntent().getStringExtra("name");
        String avatar = getIntent().getStringExtra("avatar");

        ImageView iAvatar = findViewById(R.id.avatar);

        toolbar.setTitle(name);

        // Looks the avatar up by drawable name from the intent extra; the result is 0 when no
        // drawable has that name.
        iAvatar.setImageResource(getResources().getIdentifier(avatar, "drawable", getPackageName()));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();

        Utils.loadAd(this, wrapperBanner);
    }

    /**
     * Loads at most 150 of this user's readings in descending date order and adds a DateGroupHome
     * header whenever the first 10 characters of the short date text change. For example, readings
     * from days A, A, B give header A, r1, r2, header B, r3. Runs from onCreate and again on each
     * Refresh event, each time building a new adapter.
     */
    private void init() {
        Box<Blood> boxBlood = ObjectBox.boxStore.boxFor(Blood.class);
        Query<Blood> rbQuery = boxBlood.query()
                .equal(Blood_.userUID, uuid)
                .orderDesc(Blood_.date)
                .build();

        List<Blood> list = rbQuery.find(0, 150);

        List<Object> items = new ArrayList<>();
        String date = null;

        for (Blood item : list) {
            if (date == null) date = Utils.getShortDateText(item.date).substring(0, 10);

            if (items.isEmpty()) {
                items.add(new DateGroupHome(date));
                items.add(item);
            } else {
                String tempDate = Utils.getShortDateText(item.date).substring(0, 10);
                if (date.equals(tempDate)) {
                    items.add(item);
                } else {
                    date = tempDate;
                    items.add(new DateGroupHome(date));
                    items.add(item);
                }
            }
        }

        adapter = new BloodAdapter(this, items, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // The list is only made visible when there is something to show; onRefreshEvent hides it
        // before rebuilding.
        if (adapter.getItemCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routes the toolbar up arrow through onBackPressed so the interstitial rule also
                // applies to it.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onRefreshEvent(Refresh refresh) {
        recyclerView.setVisibility(View.GONE);
        init();
    }

    @Subscribe
    public void onDeleteEvent(Delete del) {
        // The adapter removes the item with that uuid and adjusts its date groups; the list then
        // stays visible only if items remain.
        adapter.updateGroupWhenDeleteItem(del.getUuid());
        if (adapter.getItemCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the conditional register in onCreate, so this activity stops receiving
        // Refresh and Delete events once destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        openInterstitial();
    }

    /**
     * Order of choice: a loaded ad first; otherwise, at the threshold, the offline screen with
     * request code 1000; below the threshold, a normal exit.
     */
    private void openInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (timesInterstitial >= numInterstitial) {
                startActivityForResult(new Intent(this, InterstitialOfflineActivity.class), 1000);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The offline screen returning under code 1000 resets the counter and leaves, whatever its
        // resultCode.
        if (requestCode == 1000) {
            Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
            super.onBackPressed();
        }
    }
}
