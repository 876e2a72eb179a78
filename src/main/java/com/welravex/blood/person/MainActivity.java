/*
 * Runs the app's main screen: a navigation drawer switches among seven measurement sections, each
 * shown as a fragment in one frame, and two bottom sheets create, edit or switch the tracked
 * person. initHeader runs on every resume. It reads the selected Person from ObjectBox into the
 * person field, which then gates the sections, feeds the header averages and share action, and
 * drives the high-tension alert. The static navItemIndex and CURRENT_TAG fields pick the fragment,
 * toolbar title and checked menu item, and they are saved and restored with instance state. Person
 * changes are stored locally first and then pushed through FirebaseManager when a connection
 * exists and the user is signed in. Other flows here are spreadsheet export behind a storage
 * permission and an interstitial, logout that syncs and then wipes local data, and a remote-config
 * version check.
 */
package com.welravex.blood.person;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.welravex.blood.BuildConfig;
import com.welravex.blood.R;
import com.welravex.blood.alarm.Alarm;
import com.welravex.blood.alarm.AlarmFragment;
import com.welravex.blood.bus.EditUser;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.calendar.CalendarFragment;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.ChronoFragment;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.graph.GraphsFragment;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.ExportExcel;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.InterstitialOfflineActivity;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.home.HomeFragment;
import com.welravex.blood.login.LoginActivity;
import com.welravex.blood.others.BaseActivity;
import com.welravex.blood.others.PreferencesActivity;
import com.welravex.blood.others.PulseAgeActivity;
import com.welravex.blood.others.QuestionsActivity;
import com.welravex.blood.others.RespirationValuesActivity;
import com.welravex.blood.others.TensionValuesActivity;
import com.welravex.blood.others.TensionValuesActivityByAge;
import com.welravex.blood.others.TensionValuesForDiabeticActivity;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.RespirationFragment;
import com.welravex.blood.weight.WeightFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

/**
 * Drawer activity that owns the section fragments, the person sheets, the signed-in header and the
 * ads; fragments reach the current person through getPerson and personListener.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    private View bottomSheet;
    /**
     * Behavior of the create/edit person sheet. It is set in buildBottomSheet, so it is null until
     * setUpNavigationView has run in onCreate.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Behavior of the sheet that lists the other persons to switch to; it is filled by openChange.
     */
    private BottomSheetBehavior bottomSheetBehaviorUsers;
    /**
     * Dimming overlay shown while either sheet is open; tapping it calls shadow, which collapses
     * both sheets.
     */
    private View shadowSheet;

    /**
     * Made visible when a fragment swap is queued and hidden by the transaction's runOnCommit
     * callback.
     */
    private View progressBar;

    private Toolbar toolbar;

    private static final String TAG_HOME = "home";
    private static final String TAG_PULSE = "pulse";
    private static final String TAG_RESPIRATION = "respiration";
    private static final String TAG_GRAPHS = "graphs";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_DIARY = "diary";
    private static final String TAG_ALARM = "alarm";
    /**
     * Tag of the fragment in R.id.frame. It is static, so it outlives a single activity instance
     * and is reset to home only in onCreate without saved state or on back.
     */
    public static String CURRENT_TAG = TAG_HOME;

    /**
     * Position of the current section: it selects the fragment in getCurrentFragment, the title in
     * activityTitles and the checked drawer item, so all three must follow the same 0–6 order.
     */
    public static int navItemIndex = 0;
    /**
     * Toolbar titles indexed by navItemIndex; loaded in onCreate before any title is set.
     */
    private String[] activityTitles;


    private NavigationView navigationView;
    private DrawerLayout drawer;

    private Handler handler;

    private TextView averageSistolicaView;
    private TextView averageDiastolicaView;

    private RecyclerView recyclerViewUser;
    /**
     * Person whose selected flag is true, reloaded by every initHeader call; null when no person
     * exists or before the first onResume.
     */
    private Person person;

    private EditText name;
    private CheckBox checkDiabetic;

    /**
     * Drawer block offering to create a person; visible only while person is null.
     */
    private View wrapperCreateUser;

    private View avatar1;
    private View avatar2;
    private View avatar3;
    private View avatar4;
    private View avatar5;
    private View avatar6;

    /**
     * Submit button of the person sheet. Its tag holds a Boolean, false for create and true for
     * edit, which createUser reads to choose its branch.
     */
    private Button create;
    /**
     * uuid of the person being edited, set by editUser and read by the edit branch of createUser.
     */
    private String uuidEdit;

    private FrameLayout wrapperBanner;

    private TabLayout tabLayout;

    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;

    private GoogleApiClient googleApiClient;

    private View bottomSheetUsers;

    /**
     * Request codes for startActivityForResult; an OK result for INTENT_EXCEL restarts the export,
     * and every result rebuilds the current fragment.
     */
    public static int INTENT_EXCEL = 9902;
    public static int INTENT_SIGN_IN = 9903;
    public static int INTENT_PREFERENCES = 9904;

    /**
     * File name of the last export, kept so the location dialog shown after the ad or the offline
     * screen can name it.
     */
    private String nameExcel;

    /**
     * Set from outside this class; it is notified after a person is created or a different one is
     * selected, and a null value skips the call.
     */
    public PersonListener personListener;

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Ad shown after an export. It is replaced on each resume, set to null when loading fails, and
     * never loaded on API 26, where export goes through the offline screen instead.
     */
    private InterstitialAd interstitialAd;

    /**
     * Whether the current edit came from the switch list, so that saving reopens that list with
     * fresh data.
     */
    private boolean fromList = false;

    /**
     * Callback for screens that must reload when the selected person changes.
     */
    public interface PersonListener {
        void onPersonChange();
    }

    /**
     * Returns the person loaded by the latest initHeader call, or null; callers must handle null.
     */
    public Person getPerson() {
        return person;
    }

    /**
     * Binds the views and their click handlers, builds the drawer and sheets, shows home on a
     * fresh start, and prepares the auth listener, which onStart registers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before any view work, so failures during layout binding are
        // reported too.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        tabLayout = findViewById(R.id.tabs);

        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);

        bottomSheet = findViewById(R.id.bottomSheet);
        shadowSheet = findViewById(R.id.shadowSheet);
        // A tap on the overlay closes whichever sheet is open and hides the overlay.
        shadowSheet.setOnClickListener(view -> shadow());

        wrapperBanner = findViewById(R.id.wrapperBanner);

        progressBar = findViewById(R.id.progressBar);

        bottomSheetUsers = findViewById(R.id.bottomSheetUsers);
        recyclerViewUser = findViewById(R.id.recyclerViewUser);

        googleApiClient = getGoogleApiClient();

        avatar1 = findViewById(R.id.avatar1);
        avatar1.setOnClickListener(view -> avatar1());

        avatar2 = findViewById(R.id.avatar2);
        avatar2.setOnClickListener(view -> avatar2());

        avatar3 = findViewById(R.id.avatar3);
        avatar3.setOnClickListener(view -> avatar3());

        avatar4 = findViewById(R.id.avatar4);
        avatar4.setOnClickListener(view -> avatar4());

        avatar5 = findViewById(R.id.avatar5);
        avatar5.setOnClickListener(view -> avatar5());

        avatar6 = findViewById(R.id.avatar6);
        avatar6.setOnClickListener(view -> avatar6());

        Button createUser = findViewById(R.id.createUser);
        createUser.setOnClickListener(view -> createUserMain());

        create = findViewById(R.id.create);
        create.setOnClickListener(view -> createUser());

        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> cancel());

        name = findViewById(R.id.name);
        // Keeps the create button in step with the form: it is enabled only when the name is not
        // empty and one of the six avatars is selected.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field directly rather than the Editable argument; both hold the same
                // text. For example, typing "Ana" with no avatar chosen leaves the button
                // disabled.
                if (name.getText().toString().isEmpty()) {
                    create.setEnabled(false);
                } else {
                    if (avatar1.isSelected() || avatar2.isSelected() ||
                            avatar3.isSelected() || avatar4.isSelected() ||
                            avatar5.isSelected() || avatar6.isSelected()) {
                        create.setEnabled(true);
                    } else {
                        create.setEnabled(false);
                    }
                }
            }
        });
        checkDiabetic = findViewById(R.id.checkDiabetic);
        wrapperCreateUser = findViewById(R.id.wrapperCreateUser);
        Button buttonCreateUser = findViewById(R.id.buttonCreateUser);
        buttonCreateUser.setOnClickListener(view -> addUserSheet());

        handler = new Handler();
        // createUser casts this tag to boolean, so it must be set before the first click; false
        // starts the sheet in create mode.
        create.setTag(false);
        activityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
        setSupportActionBar(toolbar);
        // Must run before buildFragment: it creates the sheet behaviors and the menu listener that
        // later code depends on.
        setUpNavigationView();
        // After a recreation the restored fragment and onRestoreInstanceState handle the section,
        // so a new home fragment is built only on a fresh start.
        if (savedInstanceState == null) {
            navItemIndex = 0;
            CURRENT_TAG = TAG_HOME;
            buildFragment();
        }

        //Firebase
        auth = FirebaseAuth.getInstance();
        // Mirrors the Firebase session into preferences, which initHeader, createUser and the sync
        // checks read; it fires only while registered between onStart and onStop.
        authListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) { // Usuario logueado
                Log.e(TAG, "SESSION ACTIVA");
                Utils.setPreferencesBoolean("auth", true);
                Utils.setPreferencesString("uid", user.getUid());
                Utils.setPreferencesString("email", user.getEmail());
                Utils.setPreferencesString("name", user.getDisplayName());

                if (user.getPhotoUrl() != null) {
                    Utils.setPreferencesString("photo", user.getPhotoUrl().toString());
                } else {
                    // When the account has no photo, each provider's photo is tried in turn; a
                    // later non-null photo overwrites an earlier one, so the last provider with a
                    // photo wins.
                    for (UserInfo userInfo : user.getProviderData()) {
                        if (userInfo.getPhotoUrl() != null) {
                            Utils.setPreferencesString("photo", userInfo.getPhotoUrl().toString());
                        }
                    }
                }

                Log.e(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            } else { // Usuario deslogueado
                Log.e(TAG, "SE VENCIO LA SESSION");
                // Signing out clears the same keys that signing in writes, so the header falls
                // back to the guest view on the next initHeader.
                Utils.setPreferencesBoolean("auth", false);
                Utils.setPreferencesString("uid", null);
                Utils.setPreferencesString("email", null);
                Utils.setPreferencesString("name", null);
                Utils.setPreferencesString("photo", null);
                Log.e(TAG, "onAuthStateChanged:signed_out");
            }
        };

        // Runs after the listener is built so that the activity is fully set up before the
        // remote-config callback can show a dialog.
        this.validateVersion();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the static section state with the bundle that onRestoreInstanceState reads back.
        outState.putInt("ITEM_SELECTED", MainActivity.navItemIndex);
        outState.putString("CURRENT_TAG", CURRENT_TAG);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The section and title are restored from the saved index and tag. The static fields may
        // already hold them, but start over at home when the process was killed.
        int position = savedInstanceState.getInt("ITEM_SELECTED");
        navItemIndex = position;
        CURRENT_TAG = savedInstanceState.getString("CURRENT_TAG", TAG_HOME);
        getSupportActionBar().setTitle(activityTitles[position]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner reloads on every resume, and so does the interstitial except on API 26.
        Utils.loadAd(this, wrapperBanner);

        // A new InterstitialAd replaces the field each resume; until loading fails the field stays
        // non-null, and createExcel still checks isLoaded before showing it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.interstitialAd = Utils.loadInterstitial(this, new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the ad ends the export flow: the next ad is requested for a later
                    // export, then the dialog with the exported file name is shown.
                    super.onAdClosed();
                    interstitialAd.loadAd(Utils.getAdRequestPublicity());
                    FirebaseManager.shared.analytics("open_export_excel");
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.dialog_logout_title)
                            .setMessage(getString(R.string.message_excel_location, nameExcel))
                            .setPositiveButton(R.string.button_accept, (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // With the field null, createExcel goes to InterstitialOfflineActivity, whose
                    // result (code 1000) shows the same location dialog.
                    interstitialAd = null;
                }
            });
        }

        // initHeader runs here rather than in onCreate so that returning from login, preferences
        // or another activity refreshes the header and reloads person.
        drawer.closeDrawers();
        initHeader();

        //Rate validation
        if (!Utils.getPreferencesBoolean("rate_show")) {
            if (Utils.getPreferencesInteger("rate") > 15) {
                rateDialog();
            }
        }

        Calendar today = Calendar.getInstance();
        // Skipped with no person. Once the user confirms the alert, the stored date lies 8 days
        // ahead, so the check stays off until then.
        if (person != null) {
            long longAlert = Utils.getPreferencesLong("alert_blood_date");
            if (longAlert < today.getTimeInMillis()) {
                // Takes the newest 10 readings, ordered by date descending. It counts those
                // outside systolic 81–139 or diastolic 61–89, with both ends excluded.
                List<Blood> bloods = ObjectBox.boxStore.boxFor(Blood.class)
                        .query()
                        .equal(Blood_.userUID, person.getUuid())
                        .orderDesc(Blood_.date)
                        .build().find(0, 10);

                int count = 0;
                for (Blood blood : bloods) {
                    if (blood.getSistolica() > 80 && blood.getSistolica() < 140 && blood.getDiastolica() > 60 && blood.getDiastolica() < 90) {
                        continue;
                    } else {
                        ++count;
                    }
                }
                // More than 7 of the newest readings must be out of range. For example, 8 of 10
                // out of range raises the alert; a person with only 7 readings cannot reach it.
                if (count > 7) {
                    alertTension();
                }
            }

        }
    }

    /**
     * Non-cancellable warning naming the current person; person must be non-null, as onResume
     * ensures.
     */
    public void alertTension() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_logout_title);
        builder.setMessage(String.format(getString(R.string.message_high_pulse), person.getName().toUpperCase()));
        // Only the OK button dismisses the dialog, and it pushes "alert_blood_date" 8 days past
        // now, which mutes the onResume check until then.
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, 8);
            Utils.setPreferencesLong("alert_blood_date", calendar.getTimeInMillis());
        });
        builder.create().show();

    }

    /**
     * The auth listener is registered only while the activity is started, so preference updates
     * from it happen in that window.
     */
    @Override
    public void onStart() {
        super.onStart();
        auth.addAuthStateListener(authListener);
    }

    /**
     * Unregisters the same instance added in onStart; the null check covers a stop before onCreate
     * finished building it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

    /**
     * Back first closes an open drawer, then from any other section returns to home, and only from
     * home leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
            return;
        }

        // This code loads home fragment when back key is pressed
        // when user is in other fragment than home
        if (navItemIndex != 0) {
            navItemIndex = 0;
            CURRENT_TAG = TAG_HOME;
            buildFragment();
            // Home does not use the tab strip, so it is hidden when returning there.
            tabLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps navItemIndex to a new fragment instance; any value outside 0–6 falls back to home.
     */
    private Fragment getCurrentFragment() {
        switch (navItemIndex) {
            case 0:
                return HomeFragment.newInstance();
            case 1:
                return ChronoFragment.newInstance();
            case 2:
                return RespirationFragment.newInstance();
            case 3:
                return CalendarFragment.newInstance();
            case 4:
                return GraphsFragment.newInstance();
            case 5:
                return WeightFragment.newInstance();
            case 6:
                return AlarmFragment.newInstance();
            default:
                return HomeFragment.newInstance();
        }
    }

    /**
     * Depends on navItemIndex being a valid index into activityTitles.
     */
    private void setToolbarTitle() {
        getSupportActionBar().setTitle(activityTitles[navItemIndex]);
    }

    /**
     * Checks the drawer item at position navItemIndex, which assumes the first seven menu items
     * follow the section order.
     */
    private void selectNavMenu() {
        navigationView.getMenu().getItem(navItemIndex).setChecked(true);
    }

    /**
     * Clears all six avatar selections; it does not change the create button, so callers set its
     * state afterwards.
     */
    public void initAvatar() {
        avatar1.setSelected(false);
        avatar2.setSelected(false);
        avatar3.setSelected(false);
        avatar4.setSelected(false);
        avatar5.setSelected(false);
        avatar6.setSelected(false);
    }

    /**
     * Each avatarN method selects exactly one avatar; since an avatar is then chosen, only an
     * empty name keeps the create button disabled.
     */
    public void avatar1() {
        initAvatar();
        avatar1.setSelected(true);
        if (name.getText().toString().isEmpty()) {
            create.setEnabled(false);
        } else {
            create.setEnabled(true);
        }
    }

    public void avatar2() {
        initAvatar();
        avatar2.setSelected(true);
        if (name.getText().toString().isEmpty()) {
            create.setEnabled(false);
        } else {
            create.setEnabled(true);
        }
    }

    public void avatar3() {
        initAvatar();
        avatar3.setSelected(true);
        if (name.getText().toString().isEmpty()) {
            create.setEnabled(false);
        } else {
            create.setEnabled(true);
        }
    }

    public void avatar4() {
        initAvatar();
        avatar4.setSelected(true);
        if (name.getText().toString().isEmpty()) {
            create.setEnabled(false);
        } else {
            create.setEnabled(true);
        }
    }

    public void avatar5() {
        initAvatar();
        avatar5.setSelected(true);
        if (name.getText().toString().isEmpty()) {
            create.setEnabled(false);
        } else {
            create.setEnabled(true);
        }
    }

    public void avatar6() {
        initAvatar();
        avatar6.setSelected(true);
        if (name.getText().toString().isEmpty()) {
            create.setEnabled(false);
        } else {
            create.setEnabled(true);
        }
    }

    /**
     * Resets the sheet to create mode: empty name, unchecked diabetic box, tag false and a
     * disabled button, then opens the sheet over the overlay.
     */
    public void openCreate() {
        drawer.closeDrawers();
        initAvatar();
        name.setText("");
        checkDiabetic.setChecked(false);
        create.setText(R.string.button_create_user);
        create.setTag(false);
        create.setEnabled(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowSheet.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the switch list first so that only the create sheet is open.
     */
    public void addUserSheet() {
        bottomSheetBehaviorUsers.setState(BottomSheetBehavior.STATE_COLLAPSED);
        openCreate();
    }

    /**
     * Lists every person whose selected flag is false. The adapter is rebuilt on each call, so
     * edits and new persons show up when the list reopens.
     */
    public void openChange() {
        drawer.closeDrawers();
        List<Person> persons = ObjectBox.boxStore.boxFor(Person.class)
                .query()
                .equal(Person_.selected, false)
                .build().find();
        PersonAdapter adapter = new PersonAdapter(this, persons, true);
        recyclerViewUser.setHasFixedSize(true);
        recyclerViewUser.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerViewUser.setAdapter(adapter);
        bottomSheetBehaviorUsers.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        shadowSheet.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the drawer header and admin area from preferences and ObjectBox and reloads
     * person. It re-binds its click listeners on every call, replacing the previous ones.
     */
    private void initHeader() {
        View header = navigationView.getHeaderView(0);
        View wrapperAverage = header.findViewById(R.id.wrapperAverage);
        averageSistolicaView = header.findViewById(R.id.averageSistolica);
        averageDiastolicaView = header.findViewById(R.id.averageDiastolica);

        ImageView avatarNav = header.findViewById(R.id.avatarNav);
        TextView nameNav = header.findViewById(R.id.nameNav);

        CircleImageView avatarAdmin = findViewById(R.id.photoAdmin);
        TextView nameAdmin = findViewById(R.id.nameAdmin);
        TextView accountAdmin = findViewById(R.id.accountAdmin);

        ImageButton settings = findViewById(R.id.settings);
        // Closes the drawer before leaving; the preferences result comes back through
        // onActivityResult with INTENT_PREFERENCES.
        settings.setOnClickListener(view -> {
            drawer.closeDrawers();
            startActivityForResult(new Intent(
                            MainActivity.this, PreferencesActivity.class),
                    INTENT_PREFERENCES);
        });

        // The same control logs out when "auth" is true and otherwise opens sign-in, whose result
        // rebuilds the fragment in onActivityResult.
        findViewById(R.id.profile).setOnClickListener(view -> {
            drawer.closeDrawers();
            if (Utils.getPreferencesBoolean("auth")) {
                logout();
            } else {
                startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), INTENT_SIGN_IN);
            }
        });

        // A stored uid means an account is linked; the photo comes from the URL saved by the auth
        // listener, or the guest image when there is none.
        if (Utils.getPreferencesString("uid") != null) {
            if (Utils.getPreferencesString("photo") != null) {
                Glide.with(this)
                        .load(Uri.parse(Utils.getPreferencesString("photo")))
                        .into(avatarAdmin);
            } else {
                avatarAdmin.setImageResource(R.drawable.avatar_guest);
            }

            nameAdmin.setText(Utils.getPreferencesString("name"));

            if (Utils.getPreferencesBoolean("google")) {
                accountAdmin.setText(R.string.linked_google);
                accountAdmin.setVisibility(View.VISIBLE);
            } else if (Utils.getPreferencesBoolean("facebook")) {
                // A linked Facebook account also forces "auth" to true, which enables the Firebase
                // sync checks elsewhere.
                Utils.setPreferencesBoolean("auth", true);
                accountAdmin.setText(R.string.linked_facebook);
                accountAdmin.setVisibility(View.VISIBLE);
            } else {
                accountAdmin.setVisibility(View.GONE);
            }
        } else {
            avatarAdmin.setImageResource(R.drawable.avatar_guest);
            nameAdmin.setText(R.string.nav_admin_guest);
            accountAdmin.setText(R.string.main_sign_in);
            accountAdmin.setVisibility(View.VISIBLE);
            nameNav.setText(R.string.nav_user_guest);
        }

        View wrapper = header.findViewById(R.id.wrapperUser);
        // With no person the header opens the create sheet; otherwise it shows a menu to add,
        // switch, edit or share the average.
        wrapper.setOnClickListener(view -> {
            if (person == null) {
                openCreate();
            } else {
                PopupMenu popup = new PopupMenu(this, view, Gravity.END);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_users, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.addUser:
                            openCreate();
                            break;
                        case R.id.changeUser:
                            openChange();
                            break;
                        case R.id.editUser:
                            // Passes false for fromList, so saving this edit does not reopen the
                            // switch list.
                            editUser(person.getUuid(), person.getName(), person.getAvatar(), person.diabetic, false);
                            break;
                        case R.id.shareAvg:
                            // Shares the average of the newest 10 readings at most, using the same
                            // rule as the header average below.
                            int sist = 0;
                            int diast = 0;
                            List<Blood> bloods = ObjectBox.boxStore.boxFor(Blood.class)
                                    .query()
                                    .equal(Blood_.userUID, person.uuid).orderDesc(Blood_.date).build().find(0, 10);

                            for (Blood blood : bloods) {
                                sist += blood.sistolica;
                                diast += blood.diastolica;
                            }

                            // Averages use the newest 10 records at most. A total of zero
                            // is treated as no data, which also avoids dividing by an empty list.
                            if (sist > 0 && diast > 0) {
                                // Integer division truncates the result. For example, readings of
                                // 120, 130 and 141 add up to 391, and 391 / 3 gives 130.
                                int sistVal = sist / bloods.size();
                                int diastVal = diast / bloods.size();
                                Utils.sharedIntent(this,
                                        getString(R.string.app_name),
                                        getString(R.string.dialog_shared_avg,
                                                person.name,
                                                sistVal,
                                                diastVal));
                            } else {
                                Utils.makeToast(R.string.message_error_shared_avg);
                            }

                            break;
                    }
                    return true;
                });
                popup.show();
            }
        });

        // findFirst returns a single person; createUser clears every other selected flag, so at
        // most one is expected to be selected.
        person = ObjectBox.boxStore.boxFor(Person.class)
                .query()
                .equal(Person_.selected, true)
                .build()
                .findFirst();
        if (person == null) {
            wrapperCreateUser.setVisibility(View.VISIBLE);
            avatarNav.setImageResource(R.drawable.avatar_guest);
            wrapperAverage.setVisibility(View.GONE);
        } else {
            wrapperCreateUser.setVisibility(View.GONE);
            // The avatar is a drawable name such as "avatar_3" resolved at run time; a lookup that
            // throws falls back to the guest image.
            try {
                avatarNav.setImageResource(getResources().getIdentifier(person.getAvatar(), "drawable", getPackageName()));
            } catch (Exception e) {
                avatarNav.setImageResource(R.drawable.avatar_guest);
            }
            nameNav.setText(person.getName());

            // The header average uses the newest 10 readings at most, ordered by date descending.
            List<Blood> bloods = ObjectBox.boxStore.boxFor(Blood.class)
                    .query()
                    .equal(Blood_.userUID, person.uuid)
                    .orderDesc(Blood_.date)
                    .build().find(0, 10);

            int sist = 0;
            int diast = 0;
            for (Blood blood : bloods) {
                sist += blood.sistolica;
                diast += blood.diastolica;
            }

            // The average is shown only when both sums are positive, which also keeps
            // bloods.size() from being zero in the division.
            if (sist > 0 && diast > 0) {
                int sistVal = sist / bloods.size();
                int diastVal = diast / bloods.size();
                wrapperAverage.setVisibility(View.VISIBLE);
                setDataAverage(sistVal, diastVal);
            } else {
                wrapperAverage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the sheets and wires the drawer menu and toggle; onCreate calls it before building
     * the first fragment.
     */
    private void setUpNavigationView() {
        // The sheet behaviors are created here, so openCreate and openChange work only after this
        // call.
        buildBottomSheet();

        //Setting Navigation View Item Selected Listener to handle the item click of the navigation menu
        navigationView.setNavigationItemSelectedListener(menuItem -> {

            //Check to see which item was being clicked and perform appropriate action
            Utils.hideSoftKeyboard(MainActivity.this);
            switch (menuItem.getItemId()) {
                case R.id.nav_home:
                    // Each section needs a person. Without one the create sheet opens, and
                    // returning false leaves the menu item unchecked.
                    if (person == null) {
                        openCreate();
                        return false;
                    }
                    navItemIndex = 0;
                    CURRENT_TAG = TAG_HOME;
                    Utils.loadAd(this, wrapperBanner);
                    tabLayout.setVisibility(View.GONE);
                    break;
                case R.id.nav_chrono:
                    if (person == null) {
                        openCreate();
                        return false;
                    }
                    navItemIndex = 1;
                    CURRENT_TAG = TAG_PULSE;
                    Utils.loadAd(this, wrapperBanner);
                    tabLayout.setVisibility(View.GONE);
                    break;
                case R.id.nav_respiration:
                    if (person == null) {
                        openCreate();
                        return false;
                    }
                    navItemIndex = 2;
                    CURRENT_TAG = TAG_RESPIRATION;
                    Utils.loadAd(this, wrapperBanner);
                    tabLayout.setVisibility(View.GONE);
                    break;
                case R.id.nav_calendar:
                    if (person == null) {
                        openCreate();
                        return false;
                    }
                    navItemIndex = 3;
                    CURRENT_TAG = TAG_DIARY;
                    Utils.loadAd(this, wrapperBanner);
                    tabLayout.setVisibility(View.GONE);
                    break;
                case R.id.nav_graphs:
                    if (person == null) {
                        openCreate();
                        return false;
                    }
                    navItemIndex = 4;
                    CURRENT_TAG = TAG_GRAPHS;
                    // Unlike the other sections, this case leaves the tab strip's visibility
                    // unchanged.
                    Utils.loadAd(this, wrapperBanner);
                    break;
                case R.id.nav_weight:
                    if (person == null) {
                        openCreate();
                        return false;
                    }
                    navItemIndex = 5;
                    CURRENT_TAG = TAG_WEIGHT;
                    Utils.loadAd(this, wrapperBanner);
                    tabLayout.setVisibility(View.GONE);
                    break;
                case R.id.nav_alarm:
                    if (person == null) {
                        openCreate();
                        return false;
                    }
                    navItemIndex = 6;
                    CURRENT_TAG = TAG_ALARM;
                    Utils.loadAd(this, wrapperBanner);
                    tabLayout.setVisibility(View.GONE);
                    break;
                // Export keeps the current section: it returns false, so no item is checked and
                // buildFragment is not reached.
                case R.id.nav_export:
                    drawer.closeDrawers();
                    if (person == null) {
                        openCreate();
                        return false;
                    }
                    Utils.loadAd(this, wrapperBanner);
                    exportExcel();
                    return false;
                // Reference pages open as separate activities without changing navItemIndex or the
                // fragment.
                case R.id.nav_pulse_reference:
                    startActivity(new Intent(MainActivity.this, PulseAgeActivity.class));
                    drawer.closeDrawers();
                    return false;
                case R.id.nav_tension_values:
                    startActivity(new Intent(MainActivity.this, TensionValuesActivity.class));
                    drawer.closeDrawers();
                    return false;
                case R.id.nav_tension_values_age:
                    startActivity(new Intent(MainActivity.this, TensionValuesActivityByAge.class));
                    drawer.closeDrawers();
                    return false;
                case R.id.nav_tension_values_for_diabetics:
                    startActivity(new Intent(MainActivity.this, TensionValuesForDiabeticActivity.class));
                    drawer.closeDrawers();
                    return false;
                case R.id.nav_respiration_values:
                    startActivity(new Intent(MainActivity.this, RespirationValuesActivity.class));
                    drawer.closeDrawers();
                    return false;
                case R.id.nav_questions:
                    startActivity(new Intent(MainActivity.this, QuestionsActivity.class));
                    drawer.closeDrawers();
                    return false;
                // Launches a companion app by its package name when it is installed, otherwise
                // opens its store listing in the market app.
                case R.id.nav_glucose:
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.welravex.glucose");
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent); //null pointer check in case package name was not found
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=com.welravex.glucose"));
                        startActivity(intent);
                    }
                    return false;
                default:
                    navItemIndex = 0;
            }

            //Checking if the item is in checked state or not, if not make it in checked state
            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
            } else {
                menuItem.setChecked(true);
            }
            menuItem.setChecked(true);

            // Swaps to the chosen section; if a fragment with that tag already exists, it only
            // closes the drawer.
            buildFragment();

            return true;
        });


        //Setting the actionbarToggle to drawer layout
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            //Called when a drawer has settled in a completely closed state
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            //Called when a drawer has settled in a completely open state
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // The tip is shown until it is marked seen in tapTarget, and only for a person
                // with readings whose sums are both positive.
                if (!Utils.isTargetAverageShowed()) {
                    if (person == null) {
                        return;
                    }
                    int sist = 0;
                    int diast = 0;
                    // This query has no date order; it only checks that both sums are positive, so
                    // which 10 records it returns does not matter.
                    List<Blood> bloods = ObjectBox.boxStore.boxFor(Blood.class)
                            .query()
                            .equal(Blood_.userUID, person.uuid)
                            .build().find(0, 10);

                    for (Blood blood : bloods) {
                        sist += blood.sistolica;
                        diast += blood.diastolica;
                    }

                    if (sist > 0 && diast > 0) {
                        tapTarget(R.id.wrapperAverage,
                                R.string.target_average_primary,
                                R.string.target_average_secondary);
                    }
                }

            }
        };

        //Setting the actionbarToggle to drawer layout
        drawer.addDrawerListener(actionBarDrawerToggle);

        //calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    /**
     * Asks for storage write permission through Dexter and exports only once it is granted.
     */
    public void exportExcel() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        createExcel();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A permanent denial offers the app's system settings page; an ordinary
                        // denial does nothing, and the user can retry from the menu.
                        if (response.isPermanentlyDenied()) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.dialog_logout_title)
                                    .setMessage(R.string.message_permission_storage)
                                    .setPositiveButton(R.string.button_settings, (dialog, which) -> {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.fromParts("package", getPackageName(), null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    })
                                    .setNegativeButton(R.string.button_cancel, null)
                                    .show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing the request lets the system permission prompt appear again
                        // without a custom rationale screen.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Creates both sheet behaviors in the collapsed state; it must run before any code that reads
     * bottomSheetBehavior or bottomSheetBehaviorUsers.
     */
    public void buildBottomSheet() {

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Collapsing the create sheet, by any path, hides the keyboard left open by the
                // name field.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    Utils.hideSoftKeyboard(MainActivity.this);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        bottomSheetBehaviorUsers = BottomSheetBehavior.from(bottomSheetUsers);
        bottomSheetBehaviorUsers.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehaviorUsers.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Closes the sheet without saving. Clearing the name runs the text watcher, which disables the
     * create button.
     */
    public void cancel() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        shadowSheet.setVisibility(View.GONE);
        name.setText(null);
        // The edit-mode listener is removed before unchecking, so resetting the box does not
        // re-enable the create button.
        checkDiabetic.setOnCheckedChangeListener(null);
        checkDiabetic.setChecked(false);
    }

    /**
     * Saves the sheet: tag false creates a new selected person, tag true updates the person at
     * uuidEdit. Both branches refresh the header and sync when online and signed in.
     */
    public void createUser() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        shadowSheet.setVisibility(View.GONE);
        checkDiabetic.setOnCheckedChangeListener(null);
        // The tag was set by openCreate (false) or editUser (true); it must hold a Boolean or the
        // cast fails.
        if (!(boolean) create.getTag()) {
            // This local person shadows the field; the field is reloaded by initHeader after the
            // save.
            Person person = new Person();
            person.setUuid(UUID.randomUUID().toString());
            person.setSelected(true);
            person.setName(name.getText().toString().trim());
            person.diabetic = checkDiabetic.isChecked();
            if (avatar1.isSelected()) {
                person.setAvatar("avatar_1");
            } else if (avatar2.isSelected()) {
                person.setAvatar("avatar_2");
            } else if (avatar3.isSelected()) {
                person.setAvatar("avatar_3");
            } else if (avatar4.isSelected()) {
                person.setAvatar("avatar_4");
            } else if (avatar5.isSelected()) {
                person.setAvatar("avatar_5");
            } else if (avatar6.isSelected()) {
                person.setAvatar("avatar_6");
            }
            // Every stored person is deselected and saved before the new one is put with selected
            // true, so the new person becomes the one initHeader finds.
            List<Person> persons = ObjectBox.boxStore.boxFor(Person.class)
                    .query()
                    .build().find();
            for (Person p : persons) {
                p.selected = false;
            }
            ObjectBox.boxStore.boxFor(Person.class).put(persons);
            ObjectBox.boxStore.boxFor(Person.class).put(person);
            initAvatar();
            name.setText(null);
            initHeader();

            // Listeners are notified 300 ms later, after the header has reloaded person, so
            // getPerson returns the new person.
            name.postDelayed(() -> {
                if (personListener != null) {
                    personListener.onPersonChange();
                }
            }, 300);

            // InternetTask reports connectivity to the callback; the remote copy is written only
            // when connected and "auth" is true, and otherwise only the local record exists.
            InternetTask.newInstance(isConnected -> {
                if (isConnected && Utils.getPreferencesBoolean("auth")) {
                    FirebaseManager.shared.addPerson(person);
                }
            }).execute();
        } else {
            // The avatar defaults to "avatar_1" when none is selected; otherwise it is the
            // selected one.
            String avatar = "avatar_1";
            if (avatar1.isSelected()) {
                avatar = "avatar_1";
            } else if (avatar2.isSelected()) {
                avatar = "avatar_2";
            } else if (avatar3.isSelected()) {
                avatar = "avatar_3";
            } else if (avatar4.isSelected()) {
                avatar = "avatar_4";
            } else if (avatar5.isSelected()) {
                avatar = "avatar_5";
            } else if (avatar6.isSelected()) {
                avatar = "avatar_6";
            }

            // Looks up the person by the uuid that editUser stored; if none is found, nothing is
            // saved locally.
            Person person = ObjectBox.boxStore.boxFor(Person.class)
                    .query()
                    .equal(Person_.uuid, uuidEdit)
                    .build()
                    .findFirst();

            if (person != null) {
                person.setName(name.getText().toString());
                person.setAvatar(avatar);
                person.diabetic = checkDiabetic.isChecked();
                ObjectBox.boxStore.boxFor(Person.class).put(person);
            }

            // When the edit came from the switch list, the list is rebuilt so it shows the new
            // name or avatar.
            if (fromList) openChange();
            EventBus.getDefault().post(new EditUser());
            initAvatar();
            name.setText(null);
            initHeader();

            InternetTask.newInstance(isConnected -> {
                if (isConnected && Utils.getPreferencesBoolean("auth")) {
                    FirebaseManager.shared.addPerson(person);
                }
            }).execute();
        }

    }

    /**
     * Collapses both sheets and hides the overlay; the sheet contents stay as they are.
     */
    public void shadow() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehaviorUsers.setState(BottomSheetBehavior.STATE_COLLAPSED);
        shadowSheet.setVisibility(View.GONE);
    }

    /**
     * Closes the sheets, reloads the selected person through initHeader and tells the listener, so
     * the current section can show that person's data.
     */
    public void changeUser() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehaviorUsers.setState(BottomSheetBehavior.STATE_COLLAPSED);
        shadowSheet.setVisibility(View.GONE);
        initHeader();
        if (personListener != null) {
            personListener.onPersonChange();
        }
    }

    /**
     * Fills the sheet with an existing person and switches it to edit mode. Setting the name runs
     * the text watcher while no avatar is selected, so the button starts disabled until the name,
     * avatar or diabetic box changes.
     */
    public void editUser(String uuid, String p_name, String avatarStr, boolean diabetic, boolean fromList) {
        initAvatar();
        drawer.closeDrawers();
        this.fromList = fromList;
        this.uuidEdit = uuid;
        // Setting the text runs afterTextChanged at once, while initAvatar has just cleared the
        // avatars.
        name.setText(p_name);
        try {
            name.setSelection(name.getText().toString().length());
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Selection out bound --> " + e.getMessage());
        }
        // An avatar name outside "avatar_1" to "avatar_6" leaves no avatar selected.
        switch (avatarStr) {
            case "avatar_1":
                avatar1.setSelected(true);
                break;
            case "avatar_2":
                avatar2.setSelected(true);
                break;
            case "avatar_3":
                avatar3.setSelected(true);
                break;
            case "avatar_4":
                avatar4.setSelected(true);
                break;
            case "avatar_5":
                avatar5.setSelected(true);
                break;
            case "avatar_6":
                avatar6.setSelected(true);
                break;
        }
        checkDiabetic.setChecked(diabetic);
        // The box is set before this listener is attached, so loading the stored value does not
        // enable the button; a later toggle does.
        checkDiabetic.setOnCheckedChangeListener((compoundButton, isChecked) -> create.setEnabled(true));
        create.setText(R.string.button_edit_user);
        // True puts createUser on its update branch, which uses uuidEdit.
        create.setTag(true);
        bottomSheetBehaviorUsers.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowSheet.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the fragment for navItemIndex under CURRENT_TAG, unless one with that tag is already
     * attached, in which case it only closes the drawer.
     */
    private void buildFragment() {
        // Prevents a second fragment for the current section, for example when the user taps the
        // section already on screen.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CURRENT_TAG);
        if (fragment != null) {
            drawer.closeDrawers();
            return;
        }

        selectNavMenu();
        progressBar.setVisibility(View.VISIBLE);

        // The run able will be executed after the drawer is close for smooth wey
        Runnable runnable = () -> {
            Fragment f = getCurrentFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame, f, CURRENT_TAG);
            ft.runOnCommit(() -> progressBar.setVisibility(View.GONE));
            // commitAllowingStateLoss lets the delayed commit go through even if state was saved
            // within the 300 ms wait.
            ft.commitAllowingStateLoss();
        };

        setToolbarTitle();
        handler.postDelayed(runnable, 300);
        drawer.closeDrawers();
    }

    /**
     * Same as buildFragment without the existing-tag check, so it always replaces the fragment;
     * onActivityResult uses it to reload after returning.
     */
    public void reBuildFragment() {
        selectNavMenu();
        progressBar.setVisibility(View.VISIBLE);

        // The run able will be executed after the drawer is close for smooth wey
        Runnable runnable = () -> {
            Fragment f = getCurrentFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame, f, CURRENT_TAG);
            ft.runOnCommit(() -> progressBar.setVisibility(View.GONE));
            ft.commitAllowingStateLoss();
        };

        setToolbarTitle();
        handler.postDelayed(runnable, 300);
        drawer.closeDrawers();
    }

    /**
     * Exports only when at least one blood record exists for any person. The file is named from
     * Utils.getDateExcel, and the ad or offline screen comes before the location dialog.
     */
    public void createExcel() {
        // find(0, 50) caps the count at 50; only whether it is zero matters.
        int size = ObjectBox.boxStore.boxFor(Blood.class)
                .query().build().find(0, 50).size();
        if (size > 0) {
            ProgressDialog dialog = ProgressDialog.show(MainActivity.this,
                    getString(R.string.message_excel_title),
                    getString(R.string.message_excel_description), true, false);
            ExportExcel excel = new ExportExcel(this);
            // The name is kept in nameExcel because the location dialog is shown later, from
            // onAdClosed or onActivityResult.
            nameExcel = "pulse_" + Utils.getDateExcel() + ".xls";
            excel.exportSingleTable(nameExcel, new ExportExcel.ExportListener() {
                @Override
                public void onStart() {
                    dialog.show();
                }

                @Override
                public void onCompleted(String path) {
                    FirebaseManager.shared.analytics("open_export_excel");

                    // A loaded interstitial is shown, and its onAdClosed shows the location
                    // dialog; otherwise the offline screen returns with code 1000 and
                    // onActivityResult shows it.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        dialog.dismiss();
                        interstitialAd.show();
                    } else {
                        dialog.dismiss();
                        // Request code 1000 is what onActivityResult matches to show the location
                        // dialog.
                        startActivityForResult(new Intent(MainActivity.this, InterstitialOfflineActivity.class), 1000);
                    }
                }

                @Override
                public void onError(Exception e) {
                    dialog.dismiss();
                    Log.e(TAG, "Excel failed: " + e.getMessage());
                    Utils.makeToast(R.string.message_excel_error);
                }
            });
        } else {
            Utils.makeToast(R.string.message_excel_empty);
        }
    }

    /**
     * Asks for confirmation, then, only when online, syncs pending data, signs out of every
     * provider and wipes local records and preferences.
     */
    public void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_logout_title);
        builder.setMessage(R.string.dialog_logout_message);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.button_logout, (dialog, which) -> {
            drawer.closeDrawers();
            showProgressDialog();

            InternetTask.newInstance(isConnected -> {
                // Offline logout does nothing except close the progress dialog and show a toast,
                // so local data is kept.
                if (isConnected) {
                    updateProgress(R.string.dialog_logout);

                    // These sync calls must stay before the removeAll calls below; afterwards the
                    // local boxes are empty.
                    FirebaseManager.shared.pendingSyncPerson();
                    FirebaseManager.shared.pendingSyncBloods();
                    FirebaseManager.shared.pendingSyncPulse();
                    FirebaseManager.shared.pendingSyncRespiration();

                    // Signing out of Google can throw IllegalStateException when the API client is
                    // not ready; it is logged and logout continues.
                    try {
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "No puede reiniciar multicuenta: " + e.getMessage());
                    }

                    // Removes every person, reading, pulse, respiration and alarm record on the
                    // device, not only those of the current person.
                    ObjectBox.boxStore.boxFor(Person.class).removeAll();
                    ObjectBox.boxStore.boxFor(Blood.class).removeAll();
                    ObjectBox.boxStore.boxFor(Chrono.class).removeAll();
                    ObjectBox.boxStore.boxFor(Respiration.class).removeAll();
                    ObjectBox.boxStore.boxFor(Alarm.class).removeAll();

                    // Tells subscribers listening for Refresh that the stored data was cleared.
                    EventBus.getDefault().post(new Refresh());

                    LoginManager.getInstance().logOut();
                    auth.signOut();
                    // With the preferences gone, initHeader falls back to the guest header and
                    // finds no selected person.
                    Utils.deleteAllPreferences();
                    initHeader();
                    hideProgressDialog();
                } else {
                    hideProgressDialog();
                    Utils.makeToast(R.string.message_check_internet);
                }
            }).execute();
        });
        builder.create().show();
    }

    void createUserMain() {
        // openCreate resets the sheet to create mode: an earlier edit leaves it in edit mode with
        // the old uuid.
        openCreate();
    }

    /**
     * Handles returns from started activities: retries the export, shows the export location, and
     * rebuilds the current fragment for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_EXCEL) {
            if (resultCode == RESULT_OK) {
                exportExcel();
            }
        } else if (requestCode == 1000) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_logout_title);
            builder.setMessage(getString(R.string.message_excel_location, nameExcel));
            builder.setPositiveButton(R.string.button_accept, (dialog, which) -> {
                dialog.dismiss();
            }).show();
        }
        // Runs for every request code, so sign-in, preferences and export returns all rebuild the
        // fragment.
        reBuildFragment();
    }

    /**
     * Fetches remote config when no check date is stored or the stored one has passed; the date is
     * advanced only in checkVersion, after a successful fetch.
     */
    public void validateVersion() {
        Calendar dateValidation = Utils.getDateValidation();
        if (dateValidation != null) {
            Calendar currentDate = Calendar.getInstance();
            if (currentDate.after(dateValidation)) {
                Log.e(TAG, "PASARON LAS 36 HORAS");
                Log.e(TAG, "TODAY: " + Utils.getPrettyDateText(currentDate));
                Log.e(TAG, "CONSULT: " + Utils.getPrettyDateText(dateValidation));
                this.fetchRC();
            } else {
                Log.e(TAG, "TODAY: " + Utils.getPrettyDateText(currentDate));
                Log.e(TAG, "CONSULT: " + Utils.getPrettyDateText(dateValidation));
            }
        } else {
            Log.e(TAG, "FECHA VACIA");
            this.fetchRC();
        }
    }

    /**
     * Registers defaults, then fetches remote config and compares versions once the fetch
     * succeeds.
     */
    public void fetchRC() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        HashMap<String, Object> firebaseDefaultMap = new HashMap<>();
        // Defaults equal the installed build, so a missing remote value gives code == VERSION_CODE
        // and no update dialog.
        firebaseDefaultMap.put("android_version_code", BuildConfig.VERSION_CODE);
        firebaseDefaultMap.put("android_version_name", BuildConfig.VERSION_NAME);
        firebaseDefaultMap.put("num_count_interstitial", Constants.NUM_SHOW_INTERSTITIAL);

        remoteConfig.setDefaults(firebaseDefaultMap);

        // The fetch cache expiration is given in seconds: 129600 is 36 hours, so a newer cached
        // result is reused instead of fetched.
        remoteConfig.fetch(129600).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                remoteConfig.activateFetched();
                checkVersion();
            }
        });
    }

    /**
     * Reads the fetched version and offers an update when the remote code is higher, unless the
     * user ignored that version name.
     */
    public void checkVersion() {
        int code = (int) remoteConfig.getLong("android_version_code");
        String name = remoteConfig.getString("android_version_name");

        // Records the check date here, so a failed fetch leaves the old date and the next launch
        // tries again.
        Utils.setDateValidation();

        // The ignore matches by name. For example, if the user ignored "2.1", no dialog appears
        // until the remote name changes, even if the code goes up.
        if (Utils.getPreferencesString("ignore_version") != null && Utils.getPreferencesString("ignore_version").equals(name)) {
            Log.e(TAG, "IGNORANDO VERSION");
        } else if (code > BuildConfig.VERSION_CODE) {
            alertDialogVersion(name);
            Log.e(TAG, "NUEVA VERSION " + name);
        }
    }

    /**
     * Non-cancellable update prompt: download calls rate, ignore stores the name for checkVersion,
     * and later only closes the dialog.
     */
    public void alertDialogVersion(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_logout_title);
        builder.setMessage(String.format(getString(R.string.dialog_new_version), name));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_download, (dialogInterface, i) -> rate());
        builder.setNegativeButton(R.string.button_ignore_version, (dialog, which) -> {
            Utils.setPreferencesString("ignore_version", name);
        });
        // Remind later saves nothing, so the dialog returns after the next successful fetch.
        builder.setNeutralButton(R.string.button_remember_later, (dialog, which) -> {
        });
        builder.create().show();
    }

    //This color is apply depend of value is diabetic
    public void setDataAverage(int sistolica, int diastolica) {
        // Reads person.diabetic, so person must be non-null; initHeader calls this only after its
        // null check. Non-diabetic systolic bands are below 80, 80–119, 120–129, 130–139, 140–179
        // and 180 or more.
        if (!person.diabetic) {
            averageSistolicaView.setText(String.valueOf(sistolica));
            if (sistolica < 80) {
                averageSistolicaView.setBackgroundResource(R.drawable.tension_0_circle);
                averageSistolicaView.setTextColor(Color.WHITE);
            } else if (sistolica <= 119) {
                averageSistolicaView.setBackgroundResource(R.drawable.tension_1_circle);
                averageSistolicaView.setTextColor(Color.WHITE);
            } else if (sistolica <= 129) {
                averageSistolicaView.setBackgroundResource(R.drawable.tension_2_circle);
                averageSistolicaView.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
            } else if (sistolica <= 139) {
                averageSistolicaView.setBackgroundResource(R.drawable.tension_3_circle);
                averageSistolicaView.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
            } else if (sistolica <= 179) {
                averageSistolicaView.setBackgroundResource(R.drawable.tension_4_circle);
                averageSistolicaView.setTextColor(Color.WHITE);
            } else {
                averageSistolicaView.setBackgroundResource(R.drawable.tension_5_circle);
                averageSistolicaView.setTextColor(Color.WHITE);
            }

            // Non-diabetic diastolic bands are below 60, 60–79, 80–89, 90–119 and 120 or more, and
            // they skip the tension_2 style. Dark text goes on tension_2 and tension_3, white on
            // the rest.
            averageDiastolicaView.setText(String.valueOf(diastolica));
            if (diastolica < 60) {
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_0_circle);
                averageDiastolicaView.setTextColor(Color.WHITE);
            } else if (diastolica <= 79) {
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_1_circle);
                averageDiastolicaView.setTextColor(Color.WHITE);
            } else if (diastolica <= 89) {
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_3_circle);
                averageDiastolicaView.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
            } else if (diastolica <= 119) {
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_4_circle);
                averageDiastolicaView.setTextColor(Color.WHITE);
            } else {
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_5_circle);
                averageDiastolicaView.setTextColor(Color.WHITE);
            }
        } else {
            // Diabetic bands are wider, with four styles: systolic 120–140 and diastolic 80–90 get
            // tension_3. For example, a systolic of 140 is tension_3 here but tension_4 for a
            // non-diabetic person.
            averageSistolicaView.setText(String.valueOf(sistolica));
            if (sistolica < 80) {
                averageSistolicaView.setTextColor(Color.WHITE);
                averageSistolicaView.setBackgroundResource(R.drawable.tension_0_circle);
            } else if (sistolica <= 119) {
                averageSistolicaView.setTextColor(Color.WHITE);
                averageSistolicaView.setBackgroundResource(R.drawable.tension_1_circle);
            } else if (sistolica <= 140) {
                averageSistolicaView.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
                averageSistolicaView.setBackgroundResource(R.drawable.tension_3_circle);
            } else {
                averageSistolicaView.setTextColor(Color.WHITE);
                averageSistolicaView.setBackgroundResource(R.drawable.tension_5_circle);
            }

            averageDiastolicaView.setText(String.valueOf(diastolica));
            if (diastolica < 60) {
                averageDiastolicaView.setTextColor(Color.WHITE);
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_0_circle);
            } else if (diastolica <= 79) {
                averageDiastolicaView.setTextColor(Color.WHITE);
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_1_circle);
            } else if (diastolica <= 90) {
                averageDiastolicaView.setTextColor(ContextCompat.getColor(this, R.color.primaryText));
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_3_circle);
            } else {
                averageDiastolicaView.setTextColor(Color.WHITE);
                averageDiastolicaView.setBackgroundResource(R.drawable.tension_5_circle);
            }
        }
    }

    /**
     * Shows a rectangular highlight with two lines of text over the view with the given id.
     */
    private void tapTarget(int target, int primary, int secondary) {
        // Touches on and off the focal area are captured by the prompt rather than passed to the
        // views beneath it, and both fonts are loaded from assets on each call.
        new MaterialTapTargetPrompt.Builder(MainActivity.this)
                .setTarget(target)
                .setPrimaryText(primary)
                .setSecondaryText(secondary)
                .setCaptureTouchEventOutsidePrompt(true)
                .setCaptureTouchEventOnFocal(true)
                .setFocalColour(Color.TRANSPARENT)
                .setPromptFocal(new RectanglePromptFocal())
                .setBackgroundColour(ContextCompat.getColor(this, R.color.colorAccent))
                .setPromptBackground(new RectanglePromptBackground())
                .setPrimaryTextTypeface(Typeface.createFromAsset(getAssets(), "fonts/ApLetter_regular.ttf"))
                .setSecondaryTextTypeface(Typeface.createFromAsset(getAssets(), "fonts/ApLetter_regular.ttf"))
                .setPromptStateChangeListener((prompt, state) -> {
                    // A press on or off the focal area is treated as the end where the average tip
                    // counts as seen. Only the wrapperAverage target records that flag, so other
                    // targets shown here can be shown again.
                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED
                            || state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED) {
                        if (target == R.id.wrapperAverage) {
                            Utils.setTargetAverage(true);
                        }
                    }
                }).show();
    }

}
