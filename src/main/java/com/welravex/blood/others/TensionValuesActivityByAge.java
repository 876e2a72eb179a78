/*
 * Shows a table of blood pressure values by age with a banner ad, and sometimes an interstitial ad
 * on exit. Each visit increments the count stored under "SHOW_INTERSTITIAL", and an ad becomes due
 * once the count reaches the remote config value "num_count_interstitial". When an ad is due,
 * onCreate starts loading one. Leaving, by back or by the up arrow, then shows it or opens
 * InterstitialOfflineActivity. Closing either ad resets the count to 0 and finishes the screen.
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

public class TensionValuesActivityByAge extends BaseActivity {

    private static final String TAG = "TensionValuesActivityByAge";
    /**
     * Threshold read from remote config and narrowed to int.
     */
    private int numInterstitial;
    /**
     * Visit count including the current visit.
     */
    private int timesInterstitial;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tension_values_by_age);

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        numInterstitial = (int) firebaseRemoteConfig.getLong("num_count_interstitial");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_tension_values_age);
        FrameLayout wrapper = findViewById(R.id.wrapperBanner);

        FirebaseManager.shared.analytics("open_table_pulse");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.loadAd(this, wrapper);

        // Example with a threshold of 2: a stored 0 becomes 1, which is below 2, so 1 is saved. On
        // the next visit 1 becomes 2, an ad is due, and the count is saved as 0 only once the ad
        // closes.
        timesInterstitial = Utils.getPreferencesInteger("SHOW_INTERSTITIAL");
        timesInterstitial += 1;

        if (timesInterstitial >= numInterstitial) {

            // API 26 (VERSION_CODES.O) skips the network ad, leaving interstitialAd null.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
                interstitialAd = Utils.loadInterstitial(this, new AdListener() {

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
                        // Goes straight to the base back handling so that openInterstitial is not
                        // reached again after the ad.
                        TensionValuesActivityByAge.super.onBackPressed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        // With the field cleared, openInterstitial uses the offline screen.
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

        // The offline screen was started with request code 1000; returning from it in any way
        // resets the count and leaves.
        if (requestCode == 1000) {
            Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
            super.onBackPressed();
        }
    }
}
