/*
 * Shows the table of normal resting pulse by age with a banner ad and, once enough visits have
 * accumulated, an interstitial ad when the user leaves. The stored "SHOW_INTERSTITIAL" count goes
 * up by one per visit and is compared with the remote config value "num_count_interstitial".
 * onCreate either saves the higher count or starts loading an ad. onBackPressed, which the up
 * arrow also reaches, shows the loaded ad, falls back to InterstitialOfflineActivity, or exits.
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

public class PulseAgeActivity extends BaseActivity {

    private static final String TAG = "PulseAgeActivity";
    /**
     * Remote config threshold cast to int.
     */
    private int numInterstitial;
    /**
     * Stored count plus one for this visit.
     */
    private int timesInterstitial;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulse_age);

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        numInterstitial = (int) firebaseRemoteConfig.getLong("num_count_interstitial");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_pulse_reference);
        FrameLayout wrapper = findViewById(R.id.wrapperBanner);

        FirebaseManager.shared.analytics("open_table_age");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.loadAd(this, wrapper);

        // Example with a threshold of 4: a stored 2 becomes 3 and is saved, so the visit ends
        // without an ad. A stored 3 becomes 4, so an ad is due and the count is left unsaved until
        // an ad resets it.
        timesInterstitial = Utils.getPreferencesInteger("SHOW_INTERSTITIAL");
        timesInterstitial += 1;

        if (timesInterstitial >= numInterstitial) {

            // On API 26 (VERSION_CODES.O) interstitialAd stays null, so a due ad is always the
            // offline screen.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
                interstitialAd = Utils.loadInterstitial(this, new AdListener() {

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
                        // Uses the base back handling, because the override would call
                        // openInterstitial a second time.
                        PulseAgeActivity.super.onBackPressed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        // A failed load leaves the field null, so leaving falls back to the
                        // offline screen.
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

        // Any result from the offline screen, whatever its result code, resets the counter and
        // closes this screen.
        if (requestCode == 1000) {
            Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
            super.onBackPressed();
        }
    }
}
