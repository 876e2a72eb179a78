/*
 * Robolectric tests of the account flow. MainActivity's profile button opens LoginActivity for a
 * result, and the test plays the provider's answer straight into onActivityResult. backToMain then
 * delivers LoginActivity's result to MainActivity in the order Android would. Accounts are
 * prepared with seed under accounts/uid/persons/uuid in Firestore. uid derives the uid that
 * FirebaseAuth gives a provider and token, so seeds and checks hit the same account. idle advances
 * the main looper one second between steps, and setNetwork turns the reported connection off and
 * back on for the offline paths.
 */
package com.welravex.blood.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.CheckBox;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.BloodCreateActivity;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.person.Person_;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.Respiration_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import io.objectbox.Box;

import static com.welravex.blood.db.ObjectBox.boxStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in from the drawer's profile button, the import, sync while signed in, and logout. The
 * provider screens cannot run here: the tests hand back what they return (Google's signed-in
 * account, Facebook's login result), and FacebookGraph answers the Graph requests.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Built once in startApp; openLogin pauses and stops it and backToMain restarts it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Rebuilt by each openLogin from the intent MainActivity started.
     */
    private ActivityController<LoginActivity> login;
    /**
     * Kept so backToMain can return the result for the same request.
     */
    private Intent loginIntent;

    @Before
    public void startApp() {
        // background steps (connectivity checks, the import) run when started, their results
        // still come through the main looper; FacebookGraph answers the Facebook SDK's requests
        ShadowPausedAsyncTask.overrideExecutor(FacebookGraph::execute);
        // no picture server here: the account photo (a web address) is not fetched, as offline
        Glide.get(RuntimeEnvironment.getApplication()).getRegistry().replace(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    // Replacing the registry entry leaves this factory as the only
                    // GlideUrl-to-stream loader, so any photo address goes through it.
                    @Override
                    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factories) {
                        return new ModelLoader<GlideUrl, InputStream>() {
                            @Override
                            public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
                                return null;
                            }

                            @Override
                            public boolean handles(GlideUrl url) {
                                // Declines every address, so no load data is built and nothing is
                                // fetched.
                                return false;
                            }
                        };
                    }

                    // Nothing was opened, so there is nothing to release.
                    @Override
                    public void teardown() {
                    }
                });
        // Idle after setup lets MainActivity's first load finish before any test clicks.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    @After
    public void closeStore() {
        // the Facebook SDK keeps its session in memory from one test to the next
        LoginManager.getInstance().logOut();
        // Clears the profile so the next test's Graph requests go unanswered until its
        // signInWithFacebook sets one.
        FacebookGraph.me = null;
        TestStore.close();
    }

    @Test
    public void bothButtonsNeedTheTermsAndAConnection() {
        // Terms stay unchecked for the first pass.
        LoginActivity screen = openLogin(false);
        int[] buttons = {R.id.googleButton, R.id.facebookButton};
        for (int button : buttons) {
            screen.findViewById(button).performClick();
            idle();
            // Each button shows the accept-terms toast and starts no screen.
            assertEquals(text(R.string.message_accept_terms), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
        }
        ((CheckBox) screen.findViewById(R.id.checkTerms)).setChecked(true);
        // Switches to no active network and keeps the previous one to restore.
        NetworkInfo online = setNetwork(null);
        for (int button : buttons) {
            screen.findViewById(button).performClick();
            idle();
            assertEquals(text(R.string.message_check_internet), ShadowToast.getTextOfLatestToast());
            // Offline, the latest dialog must not be left showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
        }
        setNetwork(online);
        screen.findViewById(R.id.googleButton).performClick();
        idle();
        // Online with terms accepted, Google's button starts the account picker for a result.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void googleSignInOfAnAccountWithPersonsButNoReadings() throws Exception {
        // a diary already on the device: its person stays, but only the first received is selected
        createPerson("Guest Ana");
        // One local person and a reading before sign-in.
        saveReading();
        String token = googleToken("g-persons", "Ana Ruiz");
        // Two remote persons without records, so the account has persons but no readings.
        seed(uid(GoogleAuthProvider.PROVIDER_ID, token), "p-g-persons-1", false);
        seed(uid(GoogleAuthProvider.PROVIDER_ID, token), "p-g-persons-2", false);
        signInWithGoogle(openLogin(true), token);

        Box<Person> persons = boxStore.boxFor(Person.class);
        // One local plus two imported persons make three.
        assertEquals(3, persons.count());
        // findUnique also fails the test if more than one person is selected.
        assertEquals("p-g-persons-1", persons.query().equal(Person_.selected, true).build().findUnique().uuid);
        assertClosedWithOk();
        backToMain();
        // The drawer shows the account's name and the Google label.
        assertHeader("Ana Ruiz", R.string.linked_google);
    }

    @Test
    public void facebookSignInImportsTheAccountAndShowsIt() throws Exception {
        // Seeded with a reading, a pulse and a respiration, carrying the values 128, 70 and 15
        // checked below.
        seed(uid(FacebookAuthProvider.PROVIDER_ID, "fb-import-token"), "p-fb-import", true);
        signInWithFacebook(openLogin(true), "fb-import-token", "fb-import", "Luis Vega");
        idle();

        // the person and its records, each linked to it
        Person person = first(Person.class);
        assertEquals("p-fb-import", person.uuid);
        assertTrue(person.selected);
        assertEquals(128, first(Blood.class).sistolica);
        assertEquals(person.id, first(Blood.class).person.getTargetId());
        assertEquals(70, first(Chrono.class).pulse);
        assertEquals(person.id, first(Chrono.class).person.getTargetId());
        assertEquals(15, first(Respiration.class).respiration);
        assertEquals(person.id, first(Respiration.class).person.getTargetId());
        // Imported records are stored as already synced, so nothing waits to upload.
        assertEquals(0, unsynced());
        assertClosedWithOk();
        backToMain();
        assertHeader("Luis Vega", R.string.linked_facebook);
    }

    @Test
    public void recordsSavedWhileSignedInReachTheAccount() throws Exception {
        String token = googleToken("g-sync", "Rosa Gil");
        // Computed before sign-in so remote() reads the account the sign-in creates.
        String uid = uid(GoogleAuthProvider.PROVIDER_ID, token);
        signInWithGoogle(openLogin(true), token);
        backToMain();

        // a new person from the create sheet, then edited as the header's menu does
        createPerson("Rosa");
        Person person = first(Person.class);
        // Creating the person uploads it to the account at once.
        assertEquals("Rosa", remote(uid, person.uuid).get("name"));
        // Opens the person sheet with the stored values, as the header's edit menu would.
        main.get().editUser(person.uuid, person.name, person.avatar, person.diabetic, false);
        ((EditText) main.get().findViewById(R.id.name)).setText("Rosa Gil");
        main.get().findViewById(R.id.create).performClick();
        idle();
        assertEquals("Rosa Gil", remote(uid, person.uuid).get("name"));

        saveReading();
        assertNotNull(remote(uid, person.uuid, "registers", first(Blood.class).uid));
        saveCount(R.id.nav_chrono, R.id.pulse, "72");
        // Firestore hands integers back as Long, hence 72L.
        assertEquals(72L, remote(uid, person.uuid, "pulse", first(Chrono.class).uid).get("pulse"));
        editComment();
        assertEquals("edited", remote(uid, person.uuid, "pulse", first(Chrono.class).uid).get("comment"));
        saveCount(R.id.nav_respiration, R.id.respiration, "16");
        assertEquals(16L, remote(uid, person.uuid, "respirations", first(Respiration.class).uid).get("respiration"));
        editComment();
        assertEquals("edited", remote(uid, person.uuid, "respirations", first(Respiration.class).uid).get("comment"));
        assertEquals(0, unsynced());

        // offline a reading stays local until the next pending sync, which the next app start runs
        NetworkInfo online = setNetwork(null);
        saveReading();
        String offline = boxStore.boxFor(Blood.class).query().equal(Blood_.sync, false).build().findFirst().uid;
        assertNull(remote(uid, person.uuid, "registers", offline));
        setNetwork(online);
        // Called directly to run the pass that a later app start would run.
        FirebaseManager.shared.pendingSyncBloods();
        idle();
        assertNotNull(remote(uid, person.uuid, "registers", offline));
        // After that pass no record of any kind is left unsynced.
        assertEquals(0, unsynced());
    }

    @Test
    public void logoutSendsPendingRecordsThenClearsEverything() throws Exception {
        String uid = uid(FacebookAuthProvider.PROVIDER_ID, "fb-logout-token");
        // Seeded without records, so the only reading is the local one saved while offline.
        seed(uid, "p-fb-logout", false);
        signInWithFacebook(openLogin(true), "fb-logout-token", "fb-logout", "Teo Paz");
        idle();
        backToMain();
        NetworkInfo online = setNetwork(null);
        saveReading();
        // The only reading, saved offline and so still unsynced.
        String pending = first(Blood.class).uid;

        // offline: the message and nothing cleared
        confirmLogout();
        assertEquals(text(R.string.message_check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(1, boxStore.boxFor(Blood.class).count());
        assertHeader("Teo Paz", R.string.linked_facebook);

        setNetwork(online);
        confirmLogout();
        // Online, the pending reading reaches the account before anything is cleared.
        assertNotNull(remote(uid, "p-fb-logout", "registers", pending));
        // Both boxes are emptied, and the preferences, Firebase user and Facebook token are
        // cleared too.
        assertEquals(0, boxStore.boxFor(Person.class).count() + boxStore.boxFor(Blood.class).count());
        assertFalse(Utils.getPreferencesBoolean("auth"));
        assertNull(Utils.getPreferencesString("uid"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        // The drawer falls back to the guest header.
        assertHeader(text(R.string.nav_admin_guest), R.string.main_sign_in);
    }

    @Test
    public void aFailedLoadWipesTheDataAndSignsOutOfEveryProvider() throws Exception {
        // A local guest person, which the failure must wipe along with any imported data.
        createPerson("Guest");
        seed(uid(FacebookAuthProvider.PROVIDER_ID, "fb-error-token"), "p-fb-error", false);
        LoginActivity screen = openLogin(true);
        signInWithFacebook(screen, "fb-error-token", "fb-error", "Ada Rey");
        // Steps the looper one task at a time, at most 100, and stops once sign-in has set "auth",
        // before the import can finish.
        for (int task = 0; task < 100 && !Utils.getPreferencesBoolean("auth"); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The Facebook session is still open at this point, so the check below proves the failure
        // closes it.
        assertNotNull(AccessToken.getCurrentAccessToken());
        // the Firestore stand-in does not fail: the listener hears of a failed read as
        // FirebaseManager reports it
        FirebaseManager.loginListener.onError();
        idle();

        assertEquals(text(R.string.message_error_get_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, boxStore.boxFor(Person.class).count());
        assertFalse(Utils.getPreferencesBoolean("auth"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        // The sign-in screen stays open so the user can try again.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aSignInAfterAFailedLoadSavesEachRecordOnce() throws Exception {
        // Seeded with one reading, pulse and respiration, so duplicates would show as a count of
        // 2.
        seed(uid(FacebookAuthProvider.PROVIDER_ID, "fb-retry-token"), "p-fb-retry", true);
        LoginActivity screen = openLogin(true);
        // the respirations' load fails after the persons, readings and pulses have arrived
        FirebaseManager.loginListener = (FirebaseManager.FirebaseLoginComplete) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{FirebaseManager.FirebaseLoginComplete.class},
                (proxy, method, args) -> {
                    // onListRespirations becomes an error and onComplete is dropped; every other
                    // callback is passed to the screen as it is.
                    if (method.getName().equals("onListRespirations")) screen.onError();
                    else if (!method.getName().equals("onComplete")) method.invoke(screen, args);
                    return null;
                });
        // The first attempt fails after the earlier lists were saved.
        signInWithFacebook(screen, "fb-retry-token", "fb-retry", "Eva Sol");
        idle();
        assertEquals(text(R.string.message_error_get_data), ShadowToast.getTextOfLatestToast());

        // The screen itself listens again for the retry.
        FirebaseManager.loginListener = screen;
        signInWithFacebook(screen, "fb-retry-token", "fb-retry", "Eva Sol");
        idle();
        // Each kind holds exactly one record, so the retry did not save again what the failed
        // attempt had kept.
        assertEquals(1, boxStore.boxFor(Blood.class).count());
        assertEquals(1, boxStore.boxFor(Chrono.class).count());
        assertEquals(1, boxStore.boxFor(Respiration.class).count());
        assertClosedWithOk();
    }

    private static void idle() {
        // One second of looper time runs everything due in it, including delayed steps and task
        // callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static NetworkInfo setNetwork(NetworkInfo network) {
        // A null NetworkInfo stands for no connection; the previous value is returned so the
        // caller can restore it.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return before;
    }

    // The drawer's profile button of a guest opens the sign-in screen for a result.
    private LoginActivity openLogin(boolean terms) {
        main.get().findViewById(R.id.profile).performClick();
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // Checks that the button started the sign-in screen with MainActivity's own request code.
        assertEquals(MainActivity.INTENT_SIGN_IN, started.requestCode);
        loginIntent = started.intent;
        // Pausing and stopping the main screen mirrors it being covered by the sign-in screen.
        main.pause().stop();
        login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        ((CheckBox) login.get().findViewById(R.id.checkTerms)).setChecked(terms);
        return login.get();
    }

    // The sign-in screen closes and the main screen gets its result, as Android hands it back.
    private void backToMain() {
        // The sign-in screen pauses, the main one restarts, gets the result, resumes, and only
        // then is the sign-in screen stopped and destroyed.
        login.pause();
        main.restart();
        shadowOf(main.get()).receiveResult(loginIntent, shadowOf(login.get()).getResultCode(), null);
        main.resume();
        login.stop().destroy();
        idle();
    }

    // A Google ID token: header.claims.signature, each base64url; the claims hold the profile.
    private static String googleToken(String id, String name) throws Exception {
        // The claims carry the id, name and an email built from the id; the name is what the
        // drawer header shows.
        JSONObject claims = new JSONObject().put("sub", id).put("name", name).put("email", id + "@example.com");
        // URL-safe alphabet, no padding and no line breaks, as the segments of this token format
        // use.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".signature";
    }

    // The uid the Firebase Auth stand-in gives to a provider token (see its FirebaseAuth).
    private static String uid(String provider, String token) {
        // A name-based UUID of "provider:token" with hyphens removed, 32 hex digits, the same for
        // the same inputs each run.
        String name = provider + ":" + token;
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    // Google's button, then the account picker returns the signed-in account.
    private void signInWithGoogle(LoginActivity screen, String idToken) throws Exception {
        // The click starts the account picker; idle lets it be recorded before it is read.
        screen.findViewById(R.id.googleButton).performClick();
        idle();
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "google-id")
                .put("tokenId", idToken).put("expirationTime", "4102444800")
                .put("grantedScopes", new JSONArray()).put("obfuscatedIdentifier", "google-id").toString());
        // The account is handed back as the picker's OK result under "googleSignInAccount".
        screen.onActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        idle();
    }

    // Facebook's button, then the Facebook screen returns its login result; FacebookGraph answers
    // the profile requests for that account.
    private void signInWithFacebook(LoginActivity screen, String token, String userId, String name) throws Exception {
        // The name must have two words: "Luis Vega" gives first "Luis" and last "Vega"; a one-word
        // name throws.
        FacebookGraph.me = new JSONObject().put("id", userId).put("name", name)
                .put("first_name", name.split(" ")[0]).put("last_name", name.split(" ")[1])
                .put("email", userId + "@example.com");
        screen.findViewById(R.id.facebookButton).performClick();
        idle();
        IntentForResult facebookScreen = shadowOf(screen).getNextStartedActivityForResult();
        // The request is read back from the started intent, so the result built below answers that
        // same request.
        Parcelable request = facebookScreen.intent
                .getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token expires one hour (3,600,000 ms) after now.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3_600_000L), new Date(), null);
        // the result the Facebook screen returns for the request it was given (package-private)
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // Nothing is idled afterwards: callers either idle or step the looper themselves, as the
        // failed-load test does.
        screen.onActivityResult(facebookScreen.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken)));
    }

    // An account's person in the Firestore stand-in, with a reading, a pulse and a respiration.
    private static void seed(String uid, String uuid, boolean records) {
        // The person document is written from Person.toMap with a fixed name and avatar.
        DocumentReference document = remoteDocument(uid, uuid);
        Person person = new Person();
        person.uuid = uuid;
        person.name = "Bea";
        person.avatar = "avatar_3";
        document.set(person.toMap());
        // Each record's uid is derived from the person's uuid, and its userUID links it back to
        // that person.
        if (records) {
            Blood blood = new Blood();
            blood.uid = uuid + "-blood";
            blood.userUID = uuid;
            blood.sistolica = 128;
            blood.diastolica = 82;
            document.collection("registers").document(blood.uid).set(blood.toMap());
            Chrono chrono = new Chrono();
            chrono.uid = uuid + "-pulse";
            chrono.userUID = uuid;
            chrono.pulse = 70;
            document.collection("pulse").document(chrono.uid).set(chrono.toMap());
            Respiration respiration = new Respiration();
            respiration.uid = uuid + "-respiration";
            respiration.userUID = uuid;
            respiration.respiration = 15;
            document.collection("respirations").document(respiration.uid).set(respiration.toMap());
        }
    }

    private static DocumentReference remoteDocument(String uid, String uuid) {
        return FirebaseFirestore.getInstance().collection("accounts").document(uid).collection("persons").document(uuid);
    }

    // A document of the account in the Firestore stand-in: persons/uuid[/collection/id].
    private static Map<String, Object> remote(String uid, String uuid, String... more) {
        DocumentReference document = remoteDocument(uid, uuid);
        // more must hold a collection and an id; any other length reads the person document
        // itself.
        if (more.length == 2) {
            document = document.collection(more[0]).document(more[1]);
        }
        // getData is null when the document does not exist, which the offline checks assert.
        return document.get().getResult().getData();
    }

    private static <T> T first(Class<T> type) {
        // Null when the box is empty.
        return boxStore.boxFor(type).query().build().findFirst();
    }

    private static long unsynced() {
        // Sums the records with sync false across all four boxes; 0 means everything has been
        // uploaded.
        return boxStore.boxFor(Person.class).query().equal(Person_.sync, false).build().count()
                + boxStore.boxFor(Blood.class).query().equal(Blood_.sync, false).build().count()
                + boxStore.boxFor(Chrono.class).query().equal(Chrono_.sync, false).build().count()
                + boxStore.boxFor(Respiration.class).query().equal(Respiration_.sync, false).build().count();
    }

    private void assertClosedWithOk() {
        assertTrue(login.get().isFinishing());
        // The sign-in screen must close with RESULT_OK, which MainActivity receives in backToMain.
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
    }

    // The account part of the drawer, also on the next visit to the screen.
    private void assertHeader(String name, int account) {
        for (int visit = 0; visit < 2; visit++) {
            assertEquals(name, ((TextView) main.get().findViewById(R.id.nameAdmin)).getText().toString());
            assertEquals(text(account), ((TextView) main.get().findViewById(R.id.accountAdmin)).getText().toString());
            // The second pass checks the header again after a pause and resume.
            main.pause().resume();
            idle();
        }
    }

    private void confirmLogout() {
        // For a signed-in user the profile button asks for confirmation instead of opening the
        // sign-in screen.
        main.get().findViewById(R.id.profile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void createPerson(String name) {
        // Opens the create sheet, picks avatar2, names the person and saves.
        main.get().findViewById(R.id.createUser).performClick();
        main.get().findViewById(R.id.avatar2).performClick();
        ((EditText) main.get().findViewById(R.id.name)).setText(name);
        main.get().findViewById(R.id.create).performClick();
        idle();
    }

    private static void saveReading() {
        // Builds a create screen outside screens tracking and saves its default values at once.
        Robolectric.buildActivity(BloodCreateActivity.class).setup().get().findViewById(R.id.save).performClick();
        idle();
    }

    // A count saved in a timer section of the drawer through the menu's save item.
    private void saveCount(int section, int field, String count) {
        ((NavigationView) main.get().findViewById(R.id.navigationView)).getMenu().performIdentifierAction(section, 0);
        // Idle lets the section fragment load before its fields are read.
        idle();
        ((EditText) main.get().findViewById(field)).setText(count);
        ((EditText) main.get().findViewById(R.id.comment)).setText("saved");
        // Saves through the menu's save item, as the toolbar would.
        shadowOf(main.get()).clickMenuItem(R.id.save);
        idle();
    }

    /** Edits the comment of the section's newest record in its bottom sheet. */
    private void editComment() {
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        // Takes the second attached child; getChildAt counts laid-out views, not adapter
        // positions.
        list.getChildAt(1).findViewById(R.id.editButton).performClick();
        idle();
        ((EditText) main.get().findViewById(R.id.EditComment)).setText("edited");
        main.get().findViewById(R.id.saveComment).performClick();
        idle();
    }
}
