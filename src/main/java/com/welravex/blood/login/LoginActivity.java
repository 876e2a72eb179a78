/*
 * Signs the user in with Google or Facebook, turns the provider token into a Firebase credential,
 * then imports the user's remote records into the local ObjectBox store. Both buttons require the
 * terms checkbox and a passing internet check. Google returns through onActivityResult with
 * RC_SIGN_IN, while Facebook results are forwarded to the CallbackManager. After Firebase sign-in
 * succeeds, login flags and profile values go to preferences and FirebaseManager is asked for the
 * person; it then calls back through the list methods and finally onComplete or onError.
 * onComplete saves and links everything in the background and closes with RESULT_OK, while onError
 * wipes local data and signs out of every provider.
 */
package com.welravex.blood.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.welravex.blood.R;
import com.welravex.blood.alarm.Alarm;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Tasking;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.others.BaseActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.person.Person_;
import com.welravex.blood.respiration.Respiration;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as FirebaseManager's login listener, so while registered FirebaseManager's data callbacks
 * land on this instance.
 */
public class LoginActivity extends BaseActivity implements LoginView,
        GoogleApiClient.OnConnectionFailedListener,
        FirebaseManager.FirebaseLoginComplete {

    private static final String TAG = "LoginActivity";

    /**
     * Request code that marks the Google sign-in result; onActivityResult treats every other code
     * as belonging to Facebook.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Current progress dialog, or null when none is tracked; hideProgress resets it, so repeated
     * hides do nothing.
     */
    private ProgressDialog progressDialog;
    private GoogleApiClient googleApiClient;
    /**
     * SDK login button that loginFb clicks programmatically; the user presses facebookButton
     * instead.
     */
    private LoginButton facebook;
    private CallbackManager callbackManager;
    /**
     * Injected by the presenter in onCreate through instanceFirebaseAuth; every sign-in and
     * sign-out path below dereferences it.
     */
    FirebaseAuth auth;
    LoginPresenterImpl presenter;

    private CheckBox checkTerms;
    /**
     * Filled by FirebaseManager callbacks before onComplete; persons is replaced on each call
     * while the other three lists accumulate across calls, and any list still null at onComplete
     * is skipped. onError drops all four.
     */
    private List<Person> persons;
    private List<Blood> bloods;
    private List<Chrono> chronos;
    private List<Respiration> respirations;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FirebaseManager delivers list, completion and error callbacks through this static
        // reference; onDestroy clears it so no callback reaches a destroyed activity.
        FirebaseManager.loginListener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        setContentView(R.layout.activity_login);
        // The ID token requested here is what firebaseAuthWithGoogle turns into a Firebase
        // credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // routes failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        facebook = findViewById(R.id.facebook);

        findViewById(R.id.googleButton).setOnClickListener(view -> signIn());
        findViewById(R.id.facebookButton).setOnClickListener(view -> loginFb());

        checkTerms = findViewById(R.id.checkTerms);
        TextView textTerms = findViewById(R.id.textTerms);
        // OR-ing in the underline flag keeps any paint flags already set on the text.
        textTerms.setPaintFlags(textTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textTerms.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy-host.example/policy.html"))));

        // These two calls inject auth and callbackManager through instanceFirebaseAuth and
        // instanceCallbackManager, which every later sign-in step uses.
        presenter = new LoginPresenterImpl(this);
        presenter.startCallbackManager();
        presenter.startFirebaseAuth();
    }

    public void signIn() {
        // The checkbox state is stored even when unchecked, so the saved terms value always
        // mirrors the last attempt.
        Utils.setTerms(checkTerms.isChecked());
        if (checkTerms.isChecked()) {
            presenter.showProgress(R.string.message_progress_signIn);
            FirebaseManager.shared.analytics("open_sign_in_google");
            // The sign-in intent is launched only when the connectivity check passes; otherwise
            // the progress shown above is dismissed and an internet message appears.
            InternetTask.newInstance(isConnected -> {
                if (isConnected) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    // Clearing the default account on a connected client stops Google from
                    // silently reusing the last account, so the user picks one.
                    if (googleApiClient.isConnected()) {
                        googleApiClient.clearDefaultAccountAndReconnect();
                    }
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                } else {
                    presenter.hideProgress();
                    presenter.showMessage(R.string.message_check_internet);
                }
            }).execute();
        } else {
            Utils.makeToast(R.string.message_accept_terms);
        }
    }

    public void loginFb() {
        // Same terms and connectivity gate as signIn.
        Utils.setTerms(checkTerms.isChecked());
        if (checkTerms.isChecked()) {
            presenter.showProgress(R.string.message_progress_signIn);
            FirebaseManager.shared.analytics("open_sign_in_facebook");
            InternetTask.newInstance(isConnected -> {
                if (isConnected) {
                    // The click starts the Facebook SDK flow; its result reaches the callback
                    // below through callbackManager, which onActivityResult feeds.
                    facebook.performClick();
                    facebook.setReadPermissions("email", "public_profile");
                    facebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.e(TAG, "facebook:onSuccess:" + loginResult);
                            handleFacebookAccessToken(loginResult.getAccessToken());
                        }

                        @Override
                        public void onCancel() {
                            Log.e(TAG, "facebook:onCancel");
                            presenter.hideProgress();
                            LoginManager.getInstance().logOut();
                            auth.signOut();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.e(TAG, "facebook:onError", error);
                            presenter.hideProgress();
                            LoginManager.getInstance().logOut();
                            auth.signOut();
                        }
                    });
                } else {
                    presenter.hideProgress();
                    presenter.showMessage(R.string.message_check_internet);
                }
            }).execute();
        } else {
            Utils.makeToast(R.string.message_accept_terms);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RC_SIGN_IN is handled as Google; every other request code goes to the Facebook
        // CallbackManager so its registered callback fires.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                // A failed or cancelled Google sign-in only hides the progress, with no message.
                presenter.hideProgress();
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // Google credentials need only the ID token, so the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Passing this activity scopes the completion listener to the activity lifecycle.
        auth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());
            if (task.isSuccessful()) {
                // The google and facebook flags are always written as opposites, recording which
                // provider signed in; auth marks the signed-in state.
                Utils.setPreferencesBoolean("google", true);
                Utils.setPreferencesBoolean("facebook", false);
                Utils.setPreferencesBoolean("auth", true);
                Utils.setPreferencesString("uid", auth.getCurrentUser().getUid());
                Utils.setPreferencesString("name", auth.getCurrentUser().getDisplayName());
                // getPhotoUrl returns null for accounts without a photo; the catch then leaves the
                // photo preference untouched.
                try {
                    Utils.setPreferencesString("photo", auth.getCurrentUser().getPhotoUrl().toString());
                } catch (NullPointerException e) {
                    Log.e(TAG, "ERROR URL", e);
                }
                presenter.updateProgress(R.string.message_loading_data);
                FirebaseManager.shared.setTerms();
                // Starts the remote load whose results arrive in onListPersons and the other list
                // callbacks, then in onComplete or onError.
                FirebaseManager.shared.getPerson();
            } else {
                auth.signOut();
                presenter.hideProgress();
                Log.e(TAG, "signInWithCredential", task.getException());
                Utils.makeToast(R.string.message_error_auth);
            }
        });
    }

    final void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        auth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                // This callback runs only when executeAsync below gets a response, so email, name
                // and photo are saved asynchronously, after the flags.
                GraphRequest request = GraphRequest.newMeRequest(token, (object, response) -> {
                    Utils.setPreferencesString("email", object.optString("email"));
                    Utils.setPreferencesString("name", object.optString("name"));
                    // The photo preference is the Graph picture endpoint built from the returned
                    // id with type=large, not the picture field requested below.
                    Utils.setPreferencesString("photo", "https://graph.facebook.com/" + object.optString("id") + "/picture?type=large");
                });
                Utils.setPreferencesBoolean("auth", true);
                Utils.setPreferencesBoolean("google", false);
                Utils.setPreferencesBoolean("facebook", true);
                Utils.setPreferencesString("uid", auth.getCurrentUser().getUid());
                Bundle parameters = new Bundle();
                // Limits the Graph response to these fields; optString above returns a default
                // instead of throwing when one is absent.
                parameters.putString("fields", "id, name, email, picture");
                request.setParameters(parameters);
                request.executeAsync();

                presenter.updateProgress(R.string.message_loading_data);
                FirebaseManager.shared.setTerms();
                FirebaseManager.shared.getPerson();
            } else {
                // Unlike the Google failure path, this also logs out of Facebook and reports the
                // error through the presenter.
                LoginManager.getInstance().logOut();
                auth.signOut();
                presenter.hideProgress();
                Log.e(TAG, "signInWithCredential", task.getException());
                presenter.showMessage(R.string.message_error_auth);
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A Google client connection failure only hides progress and logs; no message is shown.
        presenter.hideProgress();
        Log.e(TAG, "onConnectionFailed:" + connectionResult);
    }

    @Override
    public void showMessage(int message) {
        Utils.makeToast(message);
    }

    @Override
    public void showProgress(int message) {
        // Each call replaces the stored dialog reference.
        progressDialog = Utils.showProgressDialog(this, message);
    }

    @Override
    public void updateProgress(int message) {
        // Message changes are ignored when no dialog is showing, for example after hideProgress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(getString(message));
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void instanceFirebaseAuth(FirebaseAuth mAuth) {
        auth = mAuth;
    }

    @Override
    public void instanceCallbackManager(CallbackManager mCallbackManager) {
        callbackManager = mCallbackManager;
    }

    @Override
    protected void onDestroy() {
        // Detaching the presenter makes any late presenter call a no-op, and clearing the static
        // listener stops FirebaseManager from calling this instance.
        presenter.onDestroy();
        FirebaseManager.loginListener = null;
        // Releases the lifecycle binding set up by enableAutoManage before disconnecting.
        googleApiClient.stopAutoManage(this);
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onListPersons(List<Person> listPersons) {
        // Replaces rather than appends, unlike the other list callbacks.
        persons = listPersons;
    }

    @Override
    public void onListBloods(List<Blood> listBloods) {
        // Created lazily and appended to, so several deliveries merge into one list.
        if (bloods == null) bloods = new ArrayList<>();
        bloods.addAll(listBloods);
    }

    @Override
    public void onListChronos(List<Chrono> listChronos) {
        if (chronos == null) chronos = new ArrayList<>();
        chronos.addAll(listChronos);
    }

    @Override
    public void onListRespirations(List<Respiration> listRespirations) {
        if (respirations == null) respirations = new ArrayList<>();
        respirations.addAll(listRespirations);
    }

    @Override
    public void onComplete() {
        // Database writes run off the UI thread through Tasking; only onPostExecute touches the
        // UI.
        Tasking.newInstance(new Tasking.AsyncTaskResult() {
            @Override
            public void doInBackground() {
                if (persons != null) {
                    Log.d(TAG, "PERSONS COUNT: " + persons.size());
                    // The first person received becomes the selected one; with three persons, only
                    // index 0 is marked. Persons already stored are cleared first, as PersonAdapter's
                    // name tap does, so it stays the only selected one.
                    if (!persons.isEmpty()) {
                        List<Person> stored = ObjectBox.boxStore.boxFor(Person.class).getAll();
                        for (Person other : stored) other.setSelected(false);
                        ObjectBox.boxStore.boxFor(Person.class).put(stored);
                        persons.get(0).setSelected(true);
                    }
                    // Persons are stored first because the loops below look them up by uuid to
                    // link records.
                    ObjectBox.boxStore.boxFor(Person.class).put(persons);
                }
                if (bloods != null) {
                    Log.d(TAG, "BLOODS COUNT: " + bloods.size());
                    if (!bloods.isEmpty()) {
                        for (Blood b : bloods) {
                            // Each record is linked to the stored person whose uuid equals its
                            // userUID; with no match the relation is left unchanged, but the
                            // record is still saved.
                            Person person = ObjectBox.boxStore.boxFor(Person.class).query().equal(Person_.uuid, b.userUID).build().findFirst();
                            if (person != null) b.person.setTargetId(person.id);
                            // Records loaded from the server are marked synced and given status
                            // true before saving.
                            b.setSync(true);
                            b.setStatus(true);
                        }
                        ObjectBox.boxStore.boxFor(Blood.class).put(bloods);
                    }
                }
                if (chronos != null) {
                    Log.d(TAG, "CHRONOS COUNT: " + chronos.size());
                    if (!chronos.isEmpty()) {
                        for (Chrono c : chronos) {
                            Person person = ObjectBox.boxStore.boxFor(Person.class).query().equal(Person_.uuid, c.userUID).build().findFirst();
                            if (person != null) c.person.setTargetId(person.id);
                            c.setSync(true);
                            c.setStatus(true);
                        }
                        ObjectBox.boxStore.boxFor(Chrono.class).put(chronos);
                    }
                }
                if (respirations != null) {
                    Log.d(TAG, "RESPIRATIONS COUNT: " + respirations.size());
                    if (!respirations.isEmpty()) {
                        for (Respiration r : respirations) {
                            Person person = ObjectBox.boxStore.boxFor(Person.class).query().equal(Person_.uuid, r.userUID).build().findFirst();
                            if (person != null) r.person.setTargetId(person.id);
                            r.setSync(true);
                            r.setStatus(true);
                        }
                        ObjectBox.boxStore.boxFor(Respiration.class).put(respirations);
                    }
                }

                // After the import, FirebaseManager handles pending sync for each entity type, in
                // the same order as the imports.
                FirebaseManager.shared.pendingSyncPerson();
                FirebaseManager.shared.pendingSyncBloods();
                FirebaseManager.shared.pendingSyncPulse();
                FirebaseManager.shared.pendingSyncRespiration();
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute() {
                presenter.hideProgress();
                // RESULT_OK tells the caller that login and import succeeded; onBackPressed then
                // leaves this screen.
                setResult(RESULT_OK);
                onBackPressed();
            }
        }).execute();
    }

    @Override
    public void onError() {
        // On a load failure every local entity box, alarms included, and all preferences are wiped
        // so no half-imported state remains.
        ObjectBox.boxStore.boxFor(Person.class).removeAll();
        ObjectBox.boxStore.boxFor(Blood.class).removeAll();
        ObjectBox.boxStore.boxFor(Chrono.class).removeAll();
        ObjectBox.boxStore.boxFor(Respiration.class).removeAll();
        ObjectBox.boxStore.boxFor(Alarm.class).removeAll();
        // The lists received so far go too, so a new sign-in on this screen starts without them.
        persons = null;
        bloods = null;
        chronos = null;
        respirations = null;
        Utils.deleteAllPreferences();
        // The Google calls are wrapped so an exception from them is only logged and the Facebook
        // and Firebase sign-outs below still run.
        try {
            Auth.GoogleSignInApi.signOut(googleApiClient);
            googleApiClient.stopAutoManage(this);
            googleApiClient.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Error restart select account: " + e.getMessage());
        }
        LoginManager.getInstance().logOut();
        auth.signOut();
        presenter.hideProgress();
        presenter.showMessage(R.string.message_error_get_data);
    }
}
