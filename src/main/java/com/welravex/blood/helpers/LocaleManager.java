/*
 * Stores the chosen app language in default shared preferences under "lang". Applies it to the JVM
 * default locale and to a context's resources. setLocale re-applies the stored choice, and
 * setNewLocale saves a new one before applying it.
 */
package com.welravex.blood.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Helper class to handle Locale.
 */

public class LocaleManager {

    public static void setLocale(Context context) {
        String language = getLanguage(context);
        setNewLocale(context, language);
    }

    public static void setNewLocale(Context context, String language) {
        persistLanguage(context, language);
        updateResources(context, language);
    }

    /**
     * Falls back to the device's current language when nothing is stored, so the first setLocale
     * call saves that language.
     */
    public static String getLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("lang", Locale.getDefault().getLanguage());
    }

    private static void persistLanguage(Context context, String language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("lang", language);
        // apply() writes to disk asynchronously, but the value is visible at once to later reads
        // in this process.
        editor.apply();
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Context context, String language) {
        // Only a language code is used, so "es" gives a locale with no country. Copying the
        // existing configuration keeps its other settings.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

}
