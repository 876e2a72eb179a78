/*
 * Static helpers shared by the whole app: stored preferences, toasts and progress dialogs, the
 * keyboard, sharing, fonts and tints, the connectivity check, AdMob banners and interstitials, and
 * the date texts used by lists, charts, exports and reports. initializeInstance must run first
 * (BloodApplication does it) because the preference methods and makeToast take no Context.
 */
package com.welravex.blood.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.welravex.blood.BuildConfig;
import com.welravex.blood.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helper class with the app's shared static methods.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Stored keys that Constants does not hold.
     */
    private static final String DATE_VALIDATION = "date_validation";
    private static final String TARGET_AVERAGE = "target_average";
    private static final String TARGET_PULSE = "target_pulse";
    private static final String TARGET_RESPIRATION = "target_respiration";
    private static final String TARGET_GRAPH = "target_graph";
    private static final String TARGET_WEIGHT = "target_weight";

    /**
     * Day keys, sync dates and file names use fixed US digits, so a key written under one app
     * language still parses under another. Texts shown to the user follow the current locale.
     */
    private static final String SHORT_DATE = "dd/MM/yyyy HH:mm";
    private static final String DAY_KEY = "dd/MM/yyyy";

    private static Context context;

    /**
     * Keeps the application context. Each call replaces the previous one, so a new Application
     * instance (as in tests) never reads through a stale context.
     */
    public static synchronized void initializeInstance(Context context) {
        Utils.context = context.getApplicationContext();
    }

    /**
     * Same file as LocaleManager's "lang", so deleteAllPreferences also forgets the language.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Preferences

    public static boolean getPreferencesBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public static void setPreferencesBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String getPreferencesString(String key) {
        return preferences().getString(key, null);
    }

    /**
     * A null value removes the key, so a later read returns null again.
     */
    public static void setPreferencesString(String key, String value) {
        if (value == null) {
            preferences().edit().remove(key).apply();
        } else {
            preferences().edit().putString(key, value).apply();
        }
    }

    public static int getPreferencesInteger(String key) {
        return preferences().getInt(key, 0);
    }

    public static void setPreferencesInteger(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static long getPreferencesLong(String key) {
        return preferences().getLong(key, 0);
    }

    public static void setPreferencesLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static void deleteAllPreferences() {
        preferences().edit().clear().apply();
    }

    public static boolean isTerms() {
        return getPreferencesBoolean(Constants.KEY_TERMS);
    }

    public static void setTerms(boolean terms) {
        setPreferencesBoolean(Constants.KEY_TERMS, terms);
    }

    public static boolean isTargetAverageShowed() {
        return getPreferencesBoolean(TARGET_AVERAGE);
    }

    public static void setTargetAverage(boolean showed) {
        setPreferencesBoolean(TARGET_AVERAGE, showed);
    }

    public static boolean isTargetPulseShowed() {
        return getPreferencesBoolean(TARGET_PULSE);
    }

    public static void setTargetPulse(boolean showed) {
        setPreferencesBoolean(TARGET_PULSE, showed);
    }

    public static boolean isTargetRespirationShowed() {
        return getPreferencesBoolean(TARGET_RESPIRATION);
    }

    public static void setTargetRespiration(boolean showed) {
        setPreferencesBoolean(TARGET_RESPIRATION, showed);
    }

    public static boolean isTargetGraphShowed() {
        return getPreferencesBoolean(TARGET_GRAPH);
    }

    public static void setTargetGraph(boolean showed) {
        setPreferencesBoolean(TARGET_GRAPH, showed);
    }

    public static boolean isTargetWeightShowed() {
        return getPreferencesBoolean(TARGET_WEIGHT);
    }

    public static void setTargetWeight(boolean showed) {
        setPreferencesBoolean(TARGET_WEIGHT, showed);
    }

    /**
     * Time of the next remote-config version check, or null when none was ever stored.
     */
    public static Calendar getDateValidation() {
        long millis = getPreferencesLong(DATE_VALIDATION);
        if (millis == 0) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Stores now plus 36 hours, the same interval as the remote-config fetch cache.
     */
    public static void setDateValidation() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 36);
        setPreferencesLong(DATE_VALIDATION, calendar.getTimeInMillis());
    }

    /**
     * The weight unit: Constants.KG (1) when nothing is stored, otherwise the int stored under
     * Constants.TYPE_WEIGHT.
     */
    public static int getTypeWeight() {
        return preferences().getInt(Constants.TYPE_WEIGHT, Constants.KG);
    }

    // UI

    public static void makeToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a modal dialog that is already showing; the caller only dismisses it.
     */
    public static ProgressDialog showProgressDialog(Context context, int msgRes) {
        return ProgressDialog.show(context, null, context.getString(msgRes), true, false);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void sharedIntent(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void paintIconToolbarAccent(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.colorAccent));
        item.setIcon(icon);
    }

    /**
     * Each tab view holds its TextView among its children; TabLayout's first child is the strip
     * of tab views.
     */
    public static void applyFontedTab(Activity activity, TabLayout tabLayout) {
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ApLetter_regular.ttf");
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            if (!(tab instanceof ViewGroup)) continue;
            ViewGroup tabGroup = (ViewGroup) tab;
            for (int j = 0; j < tabGroup.getChildCount(); j++) {
                View child = tabGroup.getChildAt(j);
                if (child instanceof TextView) ((TextView) child).setTypeface(typeface);
            }
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Asks ConnectivityManager for the active network; no host is contacted.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Ads

    /**
     * Called on every resume and section change with the same wrapper, so the previous banner is
     * removed before the new one is added.
     */
    public static void loadAd(Activity activity, FrameLayout wrapper) {
        wrapper.removeAllViews();
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BuildConfig.DEBUG ? BuildConfig.ADMOB_BANNER_INFERIOR_TEST : BuildConfig.ADMOB_BANNER_INFERIOR);
        wrapper.addView(adView);
        adView.loadAd(getAdRequestPublicity());
    }

    public static InterstitialAd loadInterstitial(Activity activity, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(BuildConfig.DEBUG ? BuildConfig.ADMOB_INTERSTICIAL_TEST : BuildConfig.ADMOB_INTERSTICIAL);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(getAdRequestPublicity());
        return interstitialAd;
    }

    public static AdRequest getAdRequestPublicity() {
        return new AdRequest.Builder().build();
    }

    // Dates

    /**
     * Date and time as shown in shared texts, the Excel date column and logs, e.g. "3 Jun 2019,
     * 14:05".
     */
    public static String getPrettyDateText(Calendar calendar) {
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * "dd/MM/yyyy HH:mm": the first 10 characters are the day key that getShortDate parses.
     */
    public static String getShortDateText(long millis) {
        return new SimpleDateFormat(SHORT_DATE, Locale.US).format(millis);
    }

    /**
     * Parses a day key ("dd/MM/yyyy", the first 10 characters of getShortDateText) to midnight of
     * that day. A text that does not parse gives the current time.
     */
    public static Calendar getShortDate(String dayKey) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(DAY_KEY, Locale.US).parse(dayKey));
        } catch (ParseException e) {
            Log.e(TAG, "getShortDate: " + e.getMessage());
        }
        return calendar;
    }

    /**
     * Day header of the grouped lists, e.g. "Monday 3 June 2019".
     */
    public static String formatDateGroup(long millis) {
        return new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(millis);
    }

    public static String formatHour(Calendar calendar) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Short x-axis label, e.g. "03/06".
     */
    public static String getGraphDateText(Calendar calendar) {
        return new SimpleDateFormat("dd/MM", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Label of the selected chart point, e.g. "03/06/2019 14:05".
     */
    public static String getGraphValueSelectText(Calendar calendar) {
        return new SimpleDateFormat(SHORT_DATE, Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Part of the export file name, so it holds no '/' or ':', e.g. "20190603_140512".
     */
    public static String getDateExcel() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime());
    }

    /**
     * Date stored in report and suggestion documents, e.g. "2019-06-03 14:05:12".
     */
    public static String getSyncDate(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }

}
