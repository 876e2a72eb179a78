/*
 * Shows blood pressure reference values for diabetics with a banner ad, and sometimes an
 * interstitial ad before leaving. The count stored as "SHOW_INTERSTITIAL" goes up by one each
 * visit and is checked against "num_count_interstitial" from remote config. When an ad is due,
 * onCreate begins loading it. The back handling, also reached by the up arrow, then shows the ad,
 * starts InterstitialOfflineActivity, or exits directly. Closing either ad stores 0 so counting
 * starts over.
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

public class TensionValuesForDiabeticActivity extends BaseActivity {

    private static final String TAG = "TensionValuesForDiabeticActivity";
    /**
     * Remote config threshold, cast from long to int.
     */
    private int numInterstitial;
    /**
     * Count of visits, this one included.
     */
    private int timesInterstitial;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tension_values_for_diabetic);

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        numInterstitial = (int) firebaseRemoteConfig.getLong("num_count_interstitial");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_tension_values_for_diabetics);
        FrameLayout wrapper = findViewById(R.id.wrapperBanner);

        FirebaseManager.shared.analytics("open_table_pulse_glucose");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.loadAd(this, wrapper);

        // Example with a threshold of 5: a stored 3 becomes 4 and is saved, so the visit ends
        // without an ad. A stored 4 becomes 5, which meets the threshold, so an ad is loaded and
        // the count is not saved here.
        timesInterstitial = Utils.getPreferencesInteger("SHOW_INTERSTITIAL");
        timesInterstitial += 1;

        if (timesInterstitial >= numInterstitial) {

            // No network ad is requested on API 26 (VERSION_CODES.O), so the field stays null
            // there.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
                interstitialAd = Utils.loadInterstitial(this, new AdListener() {

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
                        // Bypasses this class's onBackPressed, which would otherwise try to show
                        // an ad again.
                        TensionValuesForDiabeticActivity.super.onBackPressed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        // Dropping the failed ad makes a later exit open the offline screen.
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

        // Request 1000 is the offline screen; the result code is not checked before the count is
        // reset and the screen closes.
        if (requestCode == 1000) {
            Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 0);
            super.onBackPressed();
        }
    }
}
