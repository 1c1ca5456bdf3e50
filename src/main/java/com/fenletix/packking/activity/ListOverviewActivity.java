/*
 * Shows the saved trips in a list and keeps them in step with a per-user Firebase Realtime
 * Database tree. Trips and custom topics come from the content provider through two cursor
 * loaders. The loaders fill mSettingsList and mCustomTopicsList, which are the same list objects
 * the adapter holds, so each callback refills them in place and then notifies the adapter. After a
 * sign-in, a third loader reads every ingredient, groups the ingredients by trip, and sends the
 * topics, trips and ingredients to FirebaseDownloadUploadService through a series of service
 * starts. Dark mode, backup and sign-in depend on isUpgraded; when it is false they open the
 * upgrade screen, and onActivityResult handles its result under request codes 77, 79 and 45. Which
 * menu items are visible depends on isUpgraded, signInPossible and the current Firebase user, so
 * the code calls invalidateOptionsMenu whenever one of these changes.
 */
package com.fenletix.packking.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenletix.packking.R;
import com.fenletix.packking.adapter.ListSettingsAdapter;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.AnalyticsHelper;
import com.fenletix.packking.helper.IngredientDataContentProvider;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.models.AdviseElement;
import com.fenletix.packking.models.HeaderListElement;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListElement;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.fenletix.packking.models.User;
import com.fenletix.packking.services.FirebaseDownloadUploadService;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Displays all saved trips.
 **/
public class ListOverviewActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * TAG is used in four places: as the log tag, as the prefix of the analytics screen name, as
     * the category of most analytics events, and as the prefix of the SOURCEREQUEST extra sent to
     * the upgrade screen.
     */
    private static final String TAG = "ListOverview";

    /**
     * Loader ids for the support LoaderManager. LOADER_LISTSETTINGS, LOADER_TOPICS and
     * LOADER_INGREDIENTS each choose a content URI in onCreateLoader and a branch in
     * onLoadFinished.
     */
    private static final int LOADER_LISTSETTINGS = 0;
    private static final int LOADER_TOPICS = 1;
    private static final int LOADER_INGREDIENTS = 2;
    private static final int LOADER_BAGS = 3;

    /**
     * Extra keys for the intents to CreateListActivity, and for EXISTINGLISTS also to
     * BackupActivity. The preference key written in writeToGlobalSettings is a separate string
     * literal, so changing this constant does not change that key.
     */
    public static final String EXISTINGLISTS = "ExistingLists";
    public static final String CUSTOMTOPICSLIST = "CUSTOMTOPICSLIST";

    /**
     * Request code for the FirebaseUI sign-in flow. It is matched in onActivityResult apart from
     * the literal codes 77, 79 and 45, which belong to the upgrade screen.
     */
    private static final int REQUESTCODE_SIGN_IN = 123;

    /**
     * When this is false, onCreateOptionsMenu hides both the sign-in and the sign-out item,
     * whatever the user state.
     */
    boolean signInPossible = true;
    /**
     * Sign-in methods offered on the AuthUI screen that firebaseLogin opens: email and Google.
     */
    List<AuthUI.IdpConfig> providers = Arrays.asList(
            new AuthUI.IdpConfig.EmailBuilder().build(),
            new AuthUI.IdpConfig.GoogleBuilder().build()
    );


    /**
     * Views are filled in by ButterKnife.bind in onCreate, so they must not be touched before that
     * call.
     */
    @BindView(R.id.recyclerview) RecyclerView mRecyclerView;

    @BindView(R.id.fab) FloatingActionButton fab;
    /**
     * manageEmptyTextAndButton shows the empty-state text and the big button only while
     * mSettingsList is empty, and shows the floating button otherwise.
     */
    @BindView(R.id.emptyTextWithIcon) RelativeLayout emptyTextWithIcon;
    @BindView(R.id.button) Button button;

    /**
     * Upgrade banner. manageBottomAd sets its visibility when trips are loaded.
     */
    @BindView(R.id.upgradeView) RelativeLayout mUpgradeView;

    /**
     * Spinner shown while a sync runs. initUploadDownloadFirebase starts it and
     * manageEmptyTextAndButton stops it.
     */
    @BindView(R.id.progress_view) CircularProgressView progressView;

    @BindView(R.id.toolbar) Toolbar toolbar;


    /**
     * Created in onCreate before checkIfIsUpgraded reads from it. Several methods make their own
     * local SharedPrefsHelper instead of using this field.
     */
    SharedPrefsHelper globalPrefs;

    /**
     * Application context, used for loaders, preferences, system services and several intents.
     * Dialogs are built with the activity itself.
     */
    Context mContext;

    /**
     * Holds the trips plus an optional header and advise entry. This list and mCustomTopicsList
     * are handed to the adapter in onCreate, so they are only cleared and refilled, never
     * reassigned.
     */
    ArrayList<ListElement> mSettingsList;
    ArrayList<TopicItem> mCustomTopicsList;
    ArrayList<TopicItem> mCustomBagsList;

    /**
     * Read from the "UPGRADED" preference in onCreate. Successful upgrade and login results set it
     * to true. It controls menu items, the banner, dark mode and login.
     */
    boolean isUpgraded;
    /**
     * Set to true only by manageDarkMode when the stored mode is night mode. switchDarkMode
     * restarts the activity, so the new instance computes it again.
     */
    private boolean isDarkMode;

    private RecyclerView.Adapter mSettingsListAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Refreshed by initFirebase in onStart and before each database listener is attached. A null
     * user means signed out; the menu and both database listeners check for that.
     */
    private FirebaseAuth mAuth;
    private FirebaseUser user;
    private User appUser;

    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getApplicationContext();
        setContentView(R.layout.activity_listsettings_overview);
        ButterKnife.bind(this);

        mSettingsList = new ArrayList<>();
        mCustomTopicsList = new ArrayList<>();
        mCustomBagsList = new ArrayList<>();

        // The adapter keeps references to both lists. They are still empty here and are filled
        // later by the loaders.
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mSettingsListAdapter = new ListSettingsAdapter(this, mContext, mSettingsList, mCustomTopicsList);
        mRecyclerView.setAdapter(mSettingsListAdapter);

        // The order matters here. globalPrefs must exist before checkIfIsUpgraded, and isUpgraded
        // must be set before manageDarkMode reads it.
        globalPrefs = new SharedPrefsHelper(mContext);
        checkIfIsUpgraded();
        manageDarkMode();
        // Only starts the loaders. Their results arrive later through onLoadFinished.
        populateList();

        //Set up toolbar
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar was just called with
        // the bound toolbar.
        getSupportActionBar().setTitle(R.string.activity_overview_title);
        setSupportActionBar(toolbar);

        // Obtain the shared Tracker instance.
        AnalyticsHelper application = (AnalyticsHelper) getApplication();
        // The cast requires the application class declared for the app to be AnalyticsHelper; any
        // other class throws ClassCastException.
        mTracker = application.getDefaultTracker();
    }


    //----- INITIALIZATION --------------------------------------------------------------------------------------------

    private void initFirebase() {
        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser returns null when nobody is signed in.
        user = mAuth.getCurrentUser();
    }


    private void populateList() {
        // initLoader reuses a loader that already exists for the same id and delivers its last
        // cursor again, so the lists are cleared first to avoid stale entries.
        mSettingsList.clear();
        mCustomTopicsList.clear();

        getSupportLoaderManager().initLoader(LOADER_LISTSETTINGS, null, this);
        getSupportLoaderManager().initLoader(LOADER_TOPICS, null, this);
    }

    @Override
    public void onPause() {
        // Every pause throws away both loaders and queries trips and topics again. Changes made on
        // the screens opened from here therefore show up when this one is visible again.
        repopulateLists();
        super.onPause();
    }


    private void repopulateLists() {
        getSupportLoaderManager().restartLoader(LOADER_LISTSETTINGS, null, this);
        getSupportLoaderManager().restartLoader(LOADER_TOPICS, null, this);
    }


    /**
     * Loader-Callbacks implementation
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection;

        // Trips are sorted by lastEditDate, newest first. Topics and ingredients use the
        // provider's default order. An id with no matching branch returns null.
        if (id == LOADER_LISTSETTINGS) {
            projection = IngredientSQLiteHelper.PROJECTION_LISTSETTINGS;

            return new CursorLoader(mContext, IngredientDataContentProvider.CONTENT_URI_LISTSETTINGS, projection,
                    null, null, "lastEditDate DESC");

        } else if (id == LOADER_TOPICS) {
            projection = IngredientSQLiteHelper.PROJECTION_TOPICS;

            return new CursorLoader(mContext, IngredientDataContentProvider.CONTENT_URI_TOPICS, projection, null, null, null);

        } else if (id == LOADER_INGREDIENTS) {
            projection = IngredientSQLiteHelper.PROJECTION_INGREDIENTS;

            return new CursorLoader(mContext, IngredientDataContentProvider.CONTENT_URI_INGREDIENT, projection, null, null, null);

        } else
            return null;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Trip branch. The list is rebuilt from scratch on every load, including each reload
        // started in onPause.
        if (loader.getId() == LOADER_LISTSETTINGS) {
            mSettingsList.clear();

            // Alarm tracking and the banner check run only when the cursor has at least one trip.
            // Each row becomes a ListSettingsItem read at the cursor's current position.
            if (cursor.moveToFirst()) {
                trackIfFromAlarmReceiver();

                manageBottomAd();
                do {
                    ListSettingsItem list = new ListSettingsItem(cursor);
                    mSettingsList.add(list);
                } while (cursor.moveToNext());
            }

            //Advise article is added to dynamic list
            if (mSettingsList.size() > 0) {
                addAdviseToList();
            }

            // The stored count includes the header and advise entries. For example, 3 trips plus
            // the advise give 5.
            writeToGlobalSettings();
            manageEmptyTextAndButton();

            mRecyclerView.getAdapter().notifyDataSetChanged();
            Log.i(TAG, "Setting screen: " + mSettingsList.size());
            // The screen name has the form TAG~count, for example "ListOverview~5".
            mTracker.setScreenName(TAG + "~" + mSettingsList.size());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        } else if (loader.getId() == LOADER_TOPICS) {
            // Topics do not change the number of rows, so every row is re-bound with
            // notifyItemRangeChanged rather than a full refresh.
            mCustomTopicsList.clear();
            if (cursor.moveToFirst()) {
                do {
                    TopicItem customTopic = new TopicItem(cursor);
                    mCustomTopicsList.add(customTopic);
                } while (cursor.moveToNext());
            }

            mRecyclerView.getAdapter().notifyItemRangeChanged(0, mSettingsListAdapter.getItemCount());
        } else if (loader.getId() == LOADER_INGREDIENTS) {
            ArrayList<IngredientItem> ingredientsList = new ArrayList<>();
            // Groups ingredients by the trip id they belong to. For example, ingredients with
            // relation ids 4, 4 and 7 give key 4 with two entries and key 7 with one.
            Multimap<Integer, IngredientItem> multimapRelationIdIngredients = ArrayListMultimap.create();

            if (cursor.moveToFirst()) {
                do {
                    IngredientItem ingredient = new IngredientItem(cursor);
                    ingredientsList.add(ingredient);
                    multimapRelationIdIngredients.put(ingredient.getmRelatedListSettingsId(), ingredient);
                } while (cursor.moveToNext());
            }

            // Uses whatever the trip and topic loaders last put into the shared lists, so those
            // loads must have finished for the upload to include them.
            startDownloadIngredientsTopicsService(mSettingsList, mCustomTopicsList, multimapRelationIdIngredients);
        }
    }


    private void addAdviseToList() {
        SharedPrefsHelper globalPrefs = new SharedPrefsHelper(mContext);

        // The advise is shown only when not upgraded, a network is up, and the configured country
        // code contains "DE" or "US".
        if (!globalPrefs.receiveBool("UPGRADED") && isNetworkAvailable() && (hasLocale("DE") || hasLocale("US"))) {
            AdviseElement advise = new AdviseElement(getString(R.string.article_01_title),
                    getString(R.string.article_01_text),
                    getString(R.string.article_01_url) + "?utm_source=inapp&utm_medium=article&utm_campaign=listsettings");

            // The full tracked URL doubles as a preference key. Once true is stored under it,
            // neither the header nor the article is added.
            if (!globalPrefs.receiveBool(advise.getmURL())) {
                // The header goes in first so it appears directly above the article.
                mSettingsList.add(new HeaderListElement("advise", getString(R.string.string_packing_advise), android.R.drawable.ic_dialog_info));
                mSettingsList.add(advise);
            }
        }
    }



    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }


    private boolean hasLocale(String locale) {
        // This is a substring test on the country code. For "US", getCountry() returns "US", which
        // contains "US".
        boolean hasLocale = mContext.getResources().getConfiguration().locale.getCountry().contains(locale);
        return hasLocale;
    }

    private void initUploadDownloadFirebase() {
        // manageEmptyTextAndButton stops any visible spinner, so it has to run before the spinner
        // is started here. The button, the floating button and the empty-state text are then
        // hidden, leaving only the spinner while the sync runs.
        manageEmptyTextAndButton();
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
        fab.hide();
        button.setVisibility(View.GONE);
        emptyTextWithIcon.setVisibility(View.GONE);
        // The ingredient load finishes in onLoadFinished, which starts the upload service.
        getSupportLoaderManager().initLoader(LOADER_INGREDIENTS, null, this);
    }


    private void writeToGlobalSettings() {
        // Counts every element in the list, including the header and advise entries.
        int existingLists = mSettingsList.size();

        SharedPrefsHelper globalPrefs = new SharedPrefsHelper(mContext);
        globalPrefs.writeInt("EXISTINGLISTS", existingLists);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursors are going away, so the lists built from them are cleared. The ingredient
        // loader keeps no list, so it needs no handling here.
        if (loader.getId() == LOADER_LISTSETTINGS) {
            mSettingsList.clear();
        } else if (loader.getId() == LOADER_TOPICS) {
            mCustomTopicsList.clear();
        }
    }


    //----- UI HELPER METHODS --------------------------------------------------------------------------------------------

    @OnClick(R.id.fab)
    void onFabButtonClick() {
        // The floating button and the big empty-state button both open the create screen.
        createListSettings();
    }

    @OnClick(R.id.button)
    void onBigButtonClick() {
        createListSettings();
    }


    void createListSettings() {

        Intent intent = new Intent(ListOverviewActivity.this, CreateListActivity.class);

        // The size passed here includes any advise entries.
        intent.putExtra(EXISTINGLISTS, mSettingsList.size());
        intent.putExtra(CUSTOMTOPICSLIST, mCustomTopicsList);
        startActivity(intent);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("CreateList")
                .build());
    }

    private void trackIfFromAlarmReceiver() {
        Intent intent = getIntent();
        // The extra is present only when the activity was opened with "fromAlarmReceiver". Its
        // value becomes the event action.
        String alarmTriggered = intent.getStringExtra("fromAlarmReceiver");
        if (alarmTriggered != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("AlarmReceiver")
                    .setAction(alarmTriggered)
                    .build());
        }
    }


    private void checkIfIsUpgraded() {
        Log.i(TAG, "checkIfIsUpgraded()");
        // Called once from onCreate. Later changes reach isUpgraded only through onActivityResult.
        isUpgraded = globalPrefs.receiveBool("UPGRADED");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_overview, menu);

        // Upgraded users get the backup item and a dark mode checkbox that matches isDarkMode, and
        // the upgrade item is hidden.
        if (isUpgraded) {
            menu.findItem(R.id.action_upgrade).setVisible(false);

            if (isDarkMode) {
                menu.findItem(R.id.action_darkmode).setChecked(isDarkMode);
            }

            menu.findItem(R.id.action_backup).setVisible(true);
        }

        if (!signInPossible) {
            menu.findItem(R.id.action_signin).setVisible(false);
            menu.findItem(R.id.action_signout).setVisible(false);
        } else {
            //logged-out: hide SignOut and Sync; logged-in: hide SignIn and show Sync
            if (user == null) {
                menu.findItem(R.id.action_signout).setVisible(false);
                menu.findItem(R.id.action_sync).setVisible(false);
            } else {
                menu.findItem(R.id.action_signin).setVisible(false);
                menu.findItem(R.id.action_sync).setVisible(true);
            }
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_sync:
                reloadTripDialog();
                return true;
            case R.id.action_signin:
                login();
                return true;
            case R.id.action_signout:
                firebaseLogout();
                return true;
            case R.id.action_upgrade:
                // Request code 77 is handled as an upgrade result in onActivityResult.
                goToUpgrade("UpgradeAction", 77);
                return true;
            case R.id.action_darkmode:
                // The checkbox is flipped before switchDarkMode runs. That call either restarts
                // the activity with the new mode or, when not upgraded, opens the upgrade screen
                // under request code 79.
                item.setChecked(!isDarkMode);
                switchDarkMode();
                return true;
            case R.id.action_backup:
                Intent backupIntent = new Intent(this, BackupActivity.class);
                backupIntent.putExtra(EXISTINGLISTS, mSettingsList.size());
                backupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(backupIntent);
                return true;
            case R.id.action_faq:
                Intent intent = new Intent(this, FeedbackActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("WEBVIEWURL", getString(R.string.url_faq));
                startActivity(intent);
                return true;
            case R.id.action_articles:
                Intent articlesIntent = new Intent(this, ArticleActivity.class);
                articlesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(articlesIntent);
                return true;
            case R.id.action_typo:
                startTypoDialog();
                return true;
            case R.id.action_recommend:
                sendRecommendation();
                return true;
            case R.id.action_feedback:
                goToFeedback();
                return true;
            case R.id.action_rate:
                goToRate();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }


    private void goToUpgrade(String category, int requestCode) {
        Intent intent = new Intent(mContext, UpgradeBillingActivity.class);
        // The source tag has the form TAG_category, for example "ListOverview_UpgradeAction".
        intent.putExtra("SOURCEREQUEST", TAG + "_" + category);
        startActivityForResult(intent, requestCode);
    }

    @OnClick(R.id.upgradeAd)
    void upgradeAd() {
        // The banner uses the same request code as the menu upgrade item, so both results are
        // handled the same way.
        goToUpgrade("UpgradeView", 77);
    }

    private void startTypoDialog() {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.report_typo_dialog, null);

        mBuilder.setTitle(R.string.report_typo);
        mBuilder.setView(dialogView);

        mBuilder.setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // Both fields are read when Send is pressed, not when the dialog opens.
                final String wrong = ((EditText) dialogView.findViewById(R.id.edit_wrong)).getText().toString();
                final String improved = ((EditText) dialogView.findViewById(R.id.edit_improved)).getText().toString();

                // The event action is the device language code and the label is "wrong ;
                // improved".
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ReportTypo")
                        .setAction(Locale.getDefault().getLanguage())
                        .setLabel(wrong + " ; " + improved)
                        .build());
            }
        });

        mBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                //Cancel
            }
        });

        // Create the AlertDialog
        final AlertDialog TypoDialog = mBuilder.create();
        // SHOW SOFT INPUT
        TypoDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        TypoDialog.show();
    }


    private void sendRecommendation() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the recommend message, a period and a newline, then the download URL.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_recommend) + ".\n" + getString(R.string.download_url));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.action_recommend)));
    }


    private void goToFeedback() {
        Intent intent = new Intent(mContext, FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    private void goToRate() {
        // The market: scheme opens the store app. If no app handles it, ActivityNotFoundException
        // triggers the fallback to the store web page.
        Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button, to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle metricsBundle = new Bundle();
        metricsBundle.putString("category", TAG);
        metricsBundle.putString("action", Locale.getDefault().getLanguage());

        // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. Code 77 comes from the upgrade item
        // and the banner.
        if (requestCode == 77) {
            switch (resultCode) {
                case -1:
                    isUpgraded = true;
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("Upgraded+")
                            .build());
                    break;
                case 0:
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("Upgraded-")
                            .build());
                    break;
                default:
                    break;
            }
        } else if (requestCode == 79) {
            switch (resultCode) {
                case -1:
                    isUpgraded = true;
                    switchDarkMode();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("DarkMode+")
                            .build());
                    break;
                case 0:
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("DarkMode-")
                            .build());
                    break;
                default:
                    break;
            }
        } else if (requestCode == 45) {
            switch (resultCode) {
                case -1:
                    isUpgraded = true;
                    firebaseLogin();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("LoginActivity+")
                            .build());
                    break;
                case 0:
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("LoginActivity-")
                            .build());
                    break;
                default:
                    break;
            }
        }

        //Sign-In Google
        else if (requestCode == REQUESTCODE_SIGN_IN) {
            // RC_SIGN_IN is the request code you passed into startActivityForResult(...) when starting the sign in flow.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                // A successful sign-in also stores "UPGRADED" as true. It then refreshes the user,
                // starts the sync and rebuilds the menu.
                SharedPrefsHelper globalPrefs = new SharedPrefsHelper(mContext);
                globalPrefs.writeBool("UPGRADED", true);

                initFirebase();
                initUploadDownloadFirebase();
                invalidateOptionsMenu();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("SignIn+")
                        .build());
            } else {
                // The response will be null if a user cancelled the sign-in flow
                // or there was some other error
                Toast.makeText(mContext, "Sign-In failed", Toast.LENGTH_SHORT).show();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("SignIn-")
                        .build());
            }
        }


        // Runs for every result, so menu visibility follows any change to isUpgraded made above.
        if (isUpgraded) {
            invalidateOptionsMenu();
        }
    }


    private boolean manageBottomAd() {
        // The banner is shown only when not upgraded and the preferences helper allows it. If
        // upgraded it is hidden. If not upgraded and the helper refuses, its visibility stays as
        // it was.
        if (!isUpgraded) {
            if (globalPrefs.showUpgradeAd()) {
                mUpgradeView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            mUpgradeView.setVisibility(View.GONE);
        }
        return false;
    }

    private void manageDarkMode() {
        if (isUpgraded) {
            SharedPrefsHelper globalPrefs = new SharedPrefsHelper(mContext);
            int mode = globalPrefs.receiveInt("DARKMODE");


            // Only night mode is applied here. Any other stored value leaves the default night
            // mode and isDarkMode unchanged.
            if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(mode);
                isDarkMode = true;
            }
        }
    }


    private void switchDarkMode() {
        if (isUpgraded) {
            SharedPrefsHelper globalPrefs = new SharedPrefsHelper(mContext);
            int mode = globalPrefs.receiveInt("DARKMODE");

            // The result is MODE_NIGHT_NO only when isDarkMode is true and the stored mode is
            // MODE_NIGHT_YES; every other combination gives MODE_NIGHT_YES. For example, with a
            // stored MODE_NIGHT_NO and isDarkMode false, the result is MODE_NIGHT_YES.
            mode = isDarkMode && mode == AppCompatDelegate.MODE_NIGHT_YES ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;

            AppCompatDelegate.setDefaultNightMode(mode);
            globalPrefs.writeInt("DARKMODE", mode);

            // The activity restarts so the new instance reads DARKMODE again in manageDarkMode and
            // builds its menu from that.
            restartActivity();

        } else {
            goToUpgrade("DarkmodeAction", 79);
        }
    }


    private void restartActivity() {
        // Starts a fresh instance before finishing this one, so the user lands back on this
        // screen.
        startActivity(new Intent(mContext, ListOverviewActivity.class));
        finish();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so user reflects sign-ins and sign-outs made while this screen was
        // away.
        initFirebase();
    }


    private void login() {
        // Without an upgrade, login first goes through the upgrade screen; a successful result
        // under code 45 then calls firebaseLogin.
        if (!isUpgraded) {
            goToUpgrade("LoginActivity", 45);
        } else {
            firebaseLogin();
        }
    }


    private void firebaseLogin() {
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.ic_launcher)
                        .setTheme(R.style.AppTheme)
                        .setPrivacyPolicyUrl("http://trip-lists.example/imprint")
                        .build(),
                REQUESTCODE_SIGN_IN);
    }

    private void firebaseLogout() {
        // The local state and the list are cleared right away, before the sign-out task completes.
        user = null;
        mSettingsList.clear();
        mCustomTopicsList.clear();
        mCustomBagsList.clear();
        mSettingsListAdapter.notifyDataSetChanged();
        manageEmptyTextAndButton();

        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // An OnCompleteListener runs whether the task succeeded or failed, so the
                        // tables are reset and the menu is rebuilt in both cases.
                        Toast.makeText(mContext, "Logout successful", Toast.LENGTH_SHORT).show();
                        invalidateOptionsMenu();

                        IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(mContext);
                        sqLiteHelper.resetAllExistingTables();
                    }
                });
    }


    // ----- FIREBASE METHODS --------------------------------------------------------------------------------------------


    private void startDownloadIngredientsTopicsService(ArrayList<ListElement> listSettings,
                                                       ArrayList<TopicItem> customTopics, Multimap<Integer, IngredientItem> multimapRelationIdIngredients) {

        // Reused for each trip; they are cleared and refilled on every pass of the loop.
        ArrayList<IngredientItem> ingredientsForList = new ArrayList<>();
        ArrayList<ListSettingsItem> listSettingsForList = new ArrayList<>();

        //TOPICS
        Intent ingredientsIntent = new Intent(ListOverviewActivity.this, FirebaseDownloadUploadService.class);
        // A null topic list is replaced by an empty one, so the service always receives the extra.
        customTopics = customTopics != null ? customTopics : new ArrayList<TopicItem>();

        // All topics go in one service start, sent before any trip.
        ingredientsIntent.putExtra("UPLOAD_TOPICS", customTopics);
        // With no trip to send, the topics start also stores the cloud's trips and ends the spinner.
        ingredientsIntent.putExtra("JOB_DONE", listSettings.isEmpty());
        startService(ingredientsIntent);


        //INGREDIENTS AND TRIPS
        boolean isLastElement;

        //one service start per trip
        ingredientsIntent = new Intent(ListOverviewActivity.this, FirebaseDownloadUploadService.class);

        // The loop walks every element, but only trip elements are sent. Header and advise entries
        // are skipped.
        for (int i = 0; i < listSettings.size(); i++) {
            ListElement element = listSettings.get(i);

            //if element is a trip, send it with its ingredients
            if (element.getType() == ListElement.TYPE_LISTSETTING) {

                ListSettingsItem list = (ListSettingsItem) listSettings.get(i);

                listSettingsForList.clear();
                ingredientsForList.clear();

                listSettingsForList.add(list);
                ingredientsIntent.putExtra("TRIPS_EXISTING", listSettingsForList);

                // Guava's Multimap.get returns an empty collection for a key with no entries, so a
                // trip without ingredients is sent with an empty ingredient list.
                ingredientsForList.addAll(multimapRelationIdIngredients.get(list.getmPermanentId()));

                ingredientsIntent.putExtra("UPLOAD_INGREDIENTS", ingredientsForList);

                // JOB_DONE is true only for an element at the list's final index. For example,
                // with 3 trips and nothing else, it is true at i = 2.
                isLastElement = i == listSettings.size() - 1;

                ingredientsIntent.putExtra("JOB_DONE", isLastElement);
                startService(ingredientsIntent);
            }
        }
    }


    private void manageEmptyTextAndButton() {
        // Either the list is shown with the floating button, or the empty-state text is shown with
        // the big button.
        if (!mSettingsList.isEmpty()) {
            emptyTextWithIcon.setVisibility(View.GONE);
            fab.show();
            button.setVisibility(View.GONE);
        } else {
            emptyTextWithIcon.setVisibility(View.VISIBLE);
            fab.hide();
            button.setVisibility(View.VISIBLE);
        }

        // Any sync spinner is stopped whenever the list state is refreshed.
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
        }
    }


    public void manageFirebaseChildEventListener() {
        // Attaches a lasting child listener to users/<uid>/trips. Each call adds another listener,
        // and nothing happens when nobody is signed in.
        initFirebase();

        if (user != null) {


            final IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(mContext);

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference root = database.getReference().child("users").child(user.getUid());

            if (root != null) {
                sqLiteHelper.topicsAddChangeListener();
                // Firebase calls onChildAdded once for each existing child as well as for new
                // ones. The permanent-id check keeps trips already in SQLite from being inserted
                // twice.
                root.child("trips").addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        // A new trip has been added, add it to the displayed list
                        ListSettingsItem listItem = dataSnapshot.getValue(ListSettingsItem.class);
                        if (!sqLiteHelper.isTripExistingAlreadyByPermanentId(listItem.getmPermanentId())) {
                            // The id is reset to 0 before the write and then replaced by the row
                            // id the write returns, cast to int.
                            listItem.setmId(0);
                            listItem.setmId((int) IngredientSQLiteHelper.writeTripToDatabase(mContext, listItem));
                            // Cloud additions go in at the top and the list scrolls there.
                            mSettingsList.add(0, listItem);
                            mSettingsListAdapter.notifyItemInserted(0);
                            mRecyclerView.scrollToPosition(0);
                        }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        ListSettingsItem listItem = dataSnapshot.getValue(ListSettingsItem.class);
                        // The local column id is looked up by permanent id so the write targets
                        // the trip's existing row.
                        listItem.setmId(sqLiteHelper.getTripColumnId(listItem.getmPermanentId()));
                        IngredientSQLiteHelper.writeTripToDatabase(mContext, listItem);

                        for (int i = 0; i < mSettingsList.size(); i++) {
                            ListElement element = mSettingsList.get(i);
                            // Only trip elements are compared, and the first match by permanent id
                            // is replaced and re-bound.
                            if (element.getType() == ListElement.TYPE_LISTSETTING && ((ListSettingsItem) element).getmPermanentId() == listItem.getmPermanentId()) {
                                mSettingsList.set(i, listItem);
                                mSettingsListAdapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                        ListSettingsItem listItem = dataSnapshot.getValue(ListSettingsItem.class);
                        Log.i(TAG, "onChildRemoved: " + listItem.toString());
                        for (int i = 0; i < mSettingsList.size(); i++) {
                            ListElement element = mSettingsList.get(i);
                            if (element.getType() == ListElement.TYPE_LISTSETTING && ((ListSettingsItem) element).getmPermanentId() == listItem.getmPermanentId()) {
                                ListSettingsItem listSettingsItem = (ListSettingsItem) element;
                                // The element is removed from the list and its database row
                                // deleted, and the adapter is told about the same index.
                                mSettingsList.remove(i);
                                sqLiteHelper.deleteListSettingFromDatabase(listSettingsItem);
                                mSettingsListAdapter.notifyItemRemoved(i);
                                Log.i(TAG, "delete: " + listSettingsItem.toString());
                                break;
                            }
                        }
                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        // A moved trip is only logged; the list order does not change.
                        ListSettingsItem listItem = dataSnapshot.getValue(ListSettingsItem.class);
                        Log.i(TAG, "onChildMoved: " + listItem.toString());
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.i(TAG, "onCancelled");
                    }
                });
            }
        }
    }


    public void manageFirebaseSingleEventListener() {
        // Reads users/<uid>/trips once and replaces the whole list with the cloud trips. Header
        // and advise entries are not added back.
        initFirebase();

        if (user != null) {
            final IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(mContext);

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference root = database.getReference().child("users").child(user.getUid());
            if (root != null) {
                sqLiteHelper.topicsAddChangeListener();
                root.child("trips").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The list is cleared inside the callback, so it keeps its old contents
                        // until the data arrives.
                        mSettingsList.clear();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            ListSettingsItem listItem = snapshot.getValue(ListSettingsItem.class);
                            // Children that cannot be mapped to a ListSettingsItem come back as
                            // null and are skipped.
                            if (listItem != null) {
                                listItem.setmId(0);
                                listItem.setmId((int) IngredientSQLiteHelper.writeTripToDatabase(mContext, listItem));
                                mSettingsList.add(listItem);
                            }
                        }
                        // Only the adapter is refreshed. The empty-state views and the stored trip
                        // count are not updated here.
                        mSettingsListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }
        }
    }


    private void reloadTripDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.action_sync)
                .setMessage("Did you make changes on an other device? By reloading all your trips will be up to date again.");

        // Add the buttons
        builder.setPositiveButton("Reload", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(mContext);
                // Local tables are wiped before the cloud read, so the trips written back land in
                // empty tables.
                sqLiteHelper.resetAllExistingTables();
                manageFirebaseSingleEventListener();
            }
        });
        builder.setNegativeButton(R.string.mdtp_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Cancel only closes the dialog and leaves local data untouched.
        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
