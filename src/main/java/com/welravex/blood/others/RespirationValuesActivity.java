/*
 * Shows a respiration reference table with a banner ad, and on some visits an interstitial ad
 * before the user leaves. The visit counter stored under "SHOW_INTERSTITIAL" is compared with the
 * remote config threshold "num_count_interstitial". onCreate decides whether this visit is due and
 * starts loading an ad. Leaving by back or by the up arrow then shows that ad, opens
 * InterstitialOfflineActivity, or simply exits. After either kind of ad is closed, the counter is
 * reset to 0.
 */
package com.welravex.blood.others;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.helpers.InterstitialOfflineActivity;
import com.welravex.blood.helpers.Utils;

public class RespirationValuesActivity extends BaseActivity {

    private static final String TAG = "RespirationValuesActivity";

    /**
     * Threshold from remote config, narrowed from long to int.
     */
    private int numInterstitial;
    /**
     * Visits counted so far, including this one.
     */
    private int timesInterstitial;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_respiration_values);

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        numInterstitial = (int) firebaseRemoteConfig.getLong("num_count_interstitial");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_respiration_values);
        FrameLayout wrapper = findViewById(R.id.wrapperBanner);

        FirebaseManager.shared.analytics("open_table_respiration");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.loadAd(this, wrapper);

        // Example with a threshold of 3: a stored 1 becomes 2, which is below 3, so 2 is saved and
        // back exits normally. A stored 2 becomes 3, so an ad is due and nothing is saved here.
        timesInterstitial = Utils.getPreferencesInteger("SHOW_INTERSTITIAL");
        timesInterstitial += 1;

        if (timesInterstitial >= numInterstitial) {

            // On API 26 (VERSION_CODES.O) no network ad is loaded, so interstitialAd stays null
            // and leaving uses the offline screen.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
                interstitialAd = Utils.loadInterstitial(this, new AdListener() {

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
                        // Calls the base back handling directly; calling this class's override
                        // would run openInterstitial again.
                        RespirationValuesActivity.super.onBackPressed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        // Clearing the field sends openInterstitial to the offline screen.
                        interstitialAd = null;
                    }
                });
        } else {
            Utils.setPreferencesInteger("SHOW_INTERSTITIAL", timesInterstitial);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        openInterstitial();
    }

    private void openInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
        else if (timesInterstitial >= numInterstitial) {
            startActivityForResult(new Intent(this, InterstitialOfflineActivity.class), 1000);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code used for InterstitialOfflineActivity. Its result code is
        // ignored, so any return resets the counter and leaves.
        if (requestCode == 1000) {
            Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
            super.onBackPressed();
        }
    }
}
