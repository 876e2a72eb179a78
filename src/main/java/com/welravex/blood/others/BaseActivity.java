/*
 * Base of the app's activities. It applies the saved language and the Calligraphy default font to
 * every screen, and holds what several screens share: a modal progress dialog, the rate prompt,
 * the store page and a Google sign-in client used to sign out.
 */
package com.welravex.blood.others;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.welravex.blood.R;
import com.welravex.blood.helpers.LocaleManager;
import com.welravex.blood.helpers.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shared {@link AppCompatActivity} for the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private GoogleApiClient googleApiClient;

    /**
     * LocaleManager changes the base context's resources in place; ViewPump then wraps it so the
     * font set up in BloodApplication is applied when layouts are inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager.setLocale(newBase);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Shows a modal spinner with no text; updateProgress sets its message.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void updateProgress(int msgRes) {
        if (progressDialog != null) progressDialog.setMessage(getString(msgRes));
    }

    /**
     * Safe to call when nothing is showing or twice in a row.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Either answer stores "rate_show", so the prompt is not offered again; dismissing it with
     * Back leaves it to come back on a later resume.
     */
    protected void rateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_positive, (dialog, which) -> {
                    Utils.setPreferencesBoolean("rate_show", true);
                    rate();
                })
                .setNegativeButton(R.string.rate_dialog_negative, (dialog, which) ->
                        Utils.setPreferencesBoolean("rate_show", true))
                .show();
    }

    /**
     * Opens this app's store page: the market URI first, the web page when no store app handles
     * it.
     */
    protected void rate() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Built on the first call, with the same sign-in options as LoginActivity. It is not
     * auto-managed (LoginActivity auto-manages its own client), so it is connected here and
     * disconnected in onDestroy; Auth.GoogleSignInApi.signOut needs a connected client.
     */
    protected GoogleApiClient getGoogleApiClient() {
        if (googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            googleApiClient.connect();
        }
        return googleApiClient;
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        if (googleApiClient != null) googleApiClient.disconnect();
        super.onDestroy();
    }
}
