/*
 * Sets up process-wide services once when the app starts. These are the ObjectBox store, Firebase,
 * Facebook App Events, the Utils, DataBaseManager and FirebaseManager singletons, AdMob, the
 * default font through Calligraphy, and Crashlytics. It then starts an asynchronous connectivity
 * check. If the device is online, FirebaseManager uploads pending person, blood, pulse and
 * respiration data and sets the terms. Later locale changes are reapplied whenever the
 * configuration changes.
 */
package com.welravex.blood.application;

import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.welravex.blood.R;
import com.welravex.blood.db.DataBaseManager;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.LocaleManager;
import com.welravex.blood.helpers.Utils;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class BloodApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        // Init Application
        super.onCreate();
        // Application.onCreate runs before any service or activity is created, so the ObjectBox
        // store exists before AlarmService queries ObjectBox.boxStore.
        ObjectBox.build(this);

        // Init Firebase
        FirebaseApp.initializeApp(this);

        // Init Facebook App Events. Android creates the manifest's FacebookInitProvider first;
        // a host that does not (Robolectric) needs this call, which is a no-op after the provider.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Init the instance for Utils Methods
        Utils.initializeInstance(this);

        // Init the instance for Utils DB functions
        DataBaseManager.initializeInstance(this);

        // Init the instance from FirebaseManager.
        FirebaseManager.initializeInstance(this);

        // Init AdMob.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Init Calligraphy
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/ApLetter_regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        // Init Crash Analytics
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        // The core is built with disabled(false), so crash reporting is on for every build.
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        // Check for internet connection
        InternetTask.newInstance(connected -> {
            // When the device is offline, none of the pending syncs run, and nothing in this
            // method tries again later.
            if (connected) {
                FirebaseManager.shared.setTerms();
                FirebaseManager.shared.pendingSyncPerson();
                FirebaseManager.shared.pendingSyncBloods();
                FirebaseManager.shared.pendingSyncPulse();
                FirebaseManager.shared.pendingSyncRespiration();
            }
        }).execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the resources' locale, so the saved language is applied
        // again.
        LocaleManager.setNewLocale(this, LocaleManager.getLanguage(this));
    }
}
