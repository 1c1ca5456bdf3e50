/*
 * Shows one trip's packing list as swipeable tabs, with one ListFragment per category, topic or
 * bag depending on the stored view mode, after reading the trip from the launching intent. When a
 * signed-in user has no local ingredients for the trip, the tabs are built only after a one-time
 * Firebase Realtime Database download fills SQLite. A child listener then keeps SQLite and the
 * open fragment in step with remote changes. Menu actions save view, filter and tab choices
 * through ListSettingsHelper, then mostly restart this activity or hand over to another screen;
 * paid features pass through UpgradeBillingActivity with request codes that onActivityResult
 * handles. Usage counters decide the reminder alarm, ads and one-time prompts.
 */
package com.fenletix.packking.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenletix.packking.R;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.fragment.ListFragment;
import com.fenletix.packking.helper.AlarmManagerHelper;
import com.fenletix.packking.helper.AnalyticsHelper;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Most view changes rebuild the screen instead of updating it: a new instance gets the same
 * LISTSETTINGS and CUSTOMTOPICSLIST extras and this one finishes. Those two extras therefore carry
 * the state every restart or hand-over must keep.
 */
public class TabsActivity extends AppCompatActivity {
    /**
     * Keys of settings kept by ListSettingsHelper. SETTING_LASTOPENEDTAB holds the pager position
     * that setupViewPager restores and that storeSettingsAfterScroll rewrites while swiping.
     */
    public static final String SETTING_LASTOPENEDTAB = "LASTOPENEDTAB";
    public static final String SETTING_BASED = "LASTVIEWBASEDON";
    public static final String SETTING_SORT = "SORTBYSETTING";
    public static final String SETTING_FILTER = "FILTERSETTING";
    /**
     * Values stored under SETTING_BASED. setupViewPager and the fragment lookup in onChildChanged
     * both switch on them; any other value builds no tabs and matches no fragment.
     */
    public static final int BASED_CATEGORY = 0;
    public static final int BASED_TOPIC = 1;
    public static final int BASED_BAG = 2;
    /**
     * Values for the SETTING_SORT key.
     */
    public static final int SORT_IMPORTANCE = 0;
    public static final int SORT_ALPHABETIC = 1;
    /**
     * Values stored under SETTING_FILTER. The show/hide-checked item switches between
     * FILTER_HIDENO and FILTER_HIDECHECKED, and under FILTER_SHOWALL onCreateOptionsMenu removes
     * the filter submenu group.
     */
    public static final int FILTER_SHOWALL = 0;
    public static final int FILTER_HIDENO = 1;
    public static final int FILTER_HIDECHECKED = 2;
    /**
     * Counter keys for countActivity and getActivityCount. A count of zero means the matching
     * prompt has not been shown or acknowledged, and the prompt conditions test exactly that.
     */
    public static final String FILTERDIALOG = "FILTERDIALOG";
    public static final String REVIEWDIALOG = "REVIEWDIALOG";
    public static final String UPGRADEDIALOG = "UPGRADEDIALOG";
    /**
     * Keys for fragment arguments and intent extras. Fragments receive a name and id in their
     * arguments Bundle, and createIngredient sends the matched id to AddIngredientActivity under
     * the same key.
     */
    public static final String SETTING_CATEGORYNAME = "categoryName";
    public static final String SETTING_CATEGORYID = "categoryId";
    public static final String SETTING_BAGNAME = "bagName";
    public static final String SETTING_TOPICID = "topicId";
    public static final String SETTING_BAGID = "bagId";
    /**
     * Tab titles appended in tab order by the category and bag setups. The bag list gets only bags
     * that received a tab.
     */
    ArrayList<String> categoryList = new ArrayList<>();
    ArrayList<String> bagList = new ArrayList<>();
    @BindView(R.id.progress_view)
    CircularProgressView progressView;
    /**
     * Local ingredient count for the trip. It is read when the Firebase query is attached and
     * raised by one for each remote ingredient that onChildAdded writes.
     */
    int countOfIngredientsInDatabase;
    @BindView(R.id.fab)
    FloatingActionButton fab;
    @BindView(R.id.adView)
    AdView mAdView;
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.tabs)
    TabLayout tabLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.upgradeView)
    RelativeLayout mUpgradeView;
    FirebaseAuth mAuth;
    Context mContext;
    /**
     * Adapter of the category view only. The topic and bag setups use local adapters, so code that
     * needs the current adapter reads it through viewPager.getAdapter().
     */
    ViewPagerAdapter viewPagerAdapter;
    private Tracker mTracker;
    private String TAG = "TabsActivity";
    /**
     * Trip settings from the LISTSETTINGS extra. They are null only when the activity was opened
     * without that extra, and in that case it finishes at once.
     */
    ListSettingsItem listSettings;
    /**
     * Created in initBasedOnIntents from the trip settings. Every later call on it depends on that
     * step having run with non-null settings.
     */
    ListSettingsHelper settingsHelper;
    /**
     * Read from the UPGRADED preference by checkUpgraded. It hides ads and the remove-ads item and
     * blocks the automatic upgrade prompt.
     */
    boolean isUpgraded;
    private IngredientSQLiteHelper sqLiteHelper;
    /**
     * Custom topics sent along with every intent this screen starts, so the next screen gets the
     * same list.
     */
    private ArrayList<TopicItem> mCustomTopicsList;
    /**
     * Query on this trip's remote ingredients. It stays null until manageChildListener finds a
     * signed-in user.
     */
    Query mDatabaseQuery;
    /**
     * Fetched lazily in manageChildListener. onCreateOptionsMenu offers sync only when it is set.
     */
    FirebaseUser user;
    public static final int LUGGAGE = 2;
    private InterstitialAd mInterstitialAd;
    int sessionCount;
    /**
     * CHECKEDITEMS counter read once in onCreate. manageAlarmsAndAlertDialogs compares it with its
     * thresholds of 10, 60 and 80 to choose a prompt.
     */
    int addedOrCheckCount;
    /**
     * Set as soon as firebaseAddUpdateListener builds a listener. While it is true,
     * manageChildListener attaches nothing, which keeps a second child listener off the query.
     */
    boolean childListenerEnabled;
    /**
     * Ingredient from the LASTEDITEDINGREDIENT extra. It is handed back to AddIngredientActivity
     * under INGREDIENT.
     */
    IngredientItem lastEditedIngredient;
    /**
     * VALUE_BASED is read once per instance, while VALUE_FILTER is reread each time the options
     * menu is built.
     */
    private int VALUE_BASED;
    private int VALUE_FILTER;
    private int VALUE_SORT;


    /**
     * The order of calls matters. initBasedOnIntents creates listSettings and settingsHelper.
     * checkUpgraded sets isUpgraded before manageAlarmsAndAlertDialogs and the menu read it.
     * manageChildListener may start the download whose callback builds the tabs later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        // Binds the @BindView fields and the @OnClick handlers, so no view field may be touched
        // before this call.
        ButterKnife.bind(this);
        // The application context is used for helpers, toasts and intents that do not need the
        // activity window.
        mContext = getApplicationContext();
        sqLiteHelper = new IngredientSQLiteHelper(mContext);

        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initBasedOnIntents();
        if (listSettings == null) {
            // The activity is already finishing, nothing to set up.
            return;
        }

        // A trip that already has local ingredients, or a user who is not signed in, gets the tabs
        // built immediately. Otherwise the spinner shows and setupViewPager is only reached from
        // firebaseDataChangeListener, after the remote download triggered by manageChildListener.
        if (sqLiteHelper.getTripIngredientsCount(listSettings.getmPermanentId()) > 0
                || FirebaseAuth.getInstance().getCurrentUser() == null) {
            setupViewPager();
        } else {
            manageProgressAnimation(true);
        }

        // Raises this screen's counter under TAG; manageAlarmsAndAlertDialogs reads it back.
        settingsHelper.countActivity(TAG);
        // Snapshot of the CHECKEDITEMS counter taken at start; the prompts and the article alarm
        // condition compare against this value.
        addedOrCheckCount = settingsHelper.getActivityCount("CHECKEDITEMS");

        // Obtain the shared Tracker instance.
        AnalyticsHelper application = (AnalyticsHelper) getApplication();
        mTracker = application.getDefaultTracker();
        Log.i(TAG, "Setting screen: " + listSettings.getmTitle());
        // The screen name joins TAG and the trip's mId, for example TabsActivity~7.
        mTracker.setScreenName(TAG + "~" + listSettings.getmId());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Check if the user has upgraded
        checkUpgraded();
        manageChildListener();
        manageAlarmsAndAlertDialogs();

    }

    /**
     * Builds the tabs for the stored view mode, links them to the TabLayout and reopens the last
     * tab. It runs from onCreate or from the download callback, and each call attaches a newly
     * built adapter.
     */
    private void setupViewPager() {
        // Set up the ViewPager with the sections adapter.
        if (VALUE_BASED == BASED_CATEGORY) {
            setupViewPagerByCategory(viewPager);
        } else if (VALUE_BASED == BASED_TOPIC) {
            setupViewPagerByActivity(viewPager);
        } else if (VALUE_BASED == BASED_BAG) {
            setupViewPagerByBag(viewPager);
        }
        // setupWithViewPager takes tab titles from getPageTitle, so each tab shows the icon span
        // built there.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorHeight(18);
        int openedTab = settingsHelper.getIntSettingsByKey(SETTING_LASTOPENEDTAB);
        // ViewPager clamps the position to its page range. A position saved under a longer tab set
        // therefore opens the last tab instead of failing.
        viewPager.setCurrentItem(openedTab);
        manageProgressAnimation(false);
    }

    /**
     * Runs again whenever invalidateOptionsMenu is called, for example from
     * restartActivityWithFilter. That keeps the filter items in line with the stored filter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tabs, menu);

        //Show filter options depending on the stored setting.
        VALUE_FILTER = settingsHelper.getIntSettingsByKey(SETTING_FILTER);
        if (VALUE_FILTER == FILTER_SHOWALL) {
            // With no filter active, the submenu group is dropped. action_filter itself then acts
            // as the switch that onOptionsItemSelected turns into FILTER_HIDENO.
            menu.findItem(R.id.action_filter).getSubMenu().removeGroup(R.id.filterSubMenu);
        } else if (VALUE_FILTER == FILTER_HIDECHECKED) {
            MenuItem showHide = menu.findItem(R.id.action_showHideChecked);
            // Retitles the toggle so that, while checked items are hidden, it offers to show them
            // again.
            showHide.setTitle(R.string.export_action_show_checked);
        }

        // Upgraded users lose the remove-ads item. Sync appears only when a Firebase user is
        // signed in as well.
        if (isUpgraded) {
            menu.findItem(R.id.action_removeAds).setVisible(false);
            if (user != null) {
                menu.findItem(R.id.action_sync).setVisible(true);
            }
        }

        return true;
    }

    /**
     * Adds one tab for each category returned for CATEGORY, in that order, whether or not the trip
     * has items in it. Each fragment gets the category name and id as arguments.
     */
    private void setupViewPagerByCategory(ViewPager viewPager) {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        ArrayList<TopicItem> categories = settingsHelper.getSettingsForCategory("CATEGORY");
        //Cycle through list of selected categories.
        for (TopicItem currentCat : categories) {
            //Adding category as tab title to suited categories
            String categoryTitle = currentCat.getmTitle();
            String categoryId = currentCat.getmItemId();
            int categoryDrawable = currentCat.getmIconDrawableId();
            ListFragment fragment = new ListFragment();
            //Data to load using arguments.
            Bundle args = new Bundle();
            args.putString(SETTING_CATEGORYNAME, categoryTitle);
            args.putString(SETTING_CATEGORYID, categoryId);
            fragment.setArguments(args);
            viewPagerAdapter.addFragment(fragment, categoryTitle, categoryDrawable);
            categoryList.add(categoryTitle);
        }
        viewPager.setAdapter(viewPagerAdapter);
        // Each scroll saves the current tab position through storeSettingsAfterScroll.
        viewPager.addOnPageChangeListener(storeSettingsAfterScroll());
    }

    /**
     * Built-in bags come first, then custom topics of type bag. A bag gets a tab only when the
     * trip has ingredients in it, so tab positions can differ from list positions. For example,
     * with bags A, B and C and items only in A and C, C becomes tab 1.
     */
    private void setupViewPagerByBag(ViewPager viewPager) {
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        ArrayList<TopicItem> bagArr = settingsHelper.getSettingsForCategory("bag");
        ArrayList<TopicItem> customBagList = TopicItem.filterTopicItemsByType(mCustomTopicsList, "bag");
        bagArr.addAll(customBagList);
        //Cycle through list of selected bags.
        for (TopicItem currentBag : bagArr) {
            //Adding bag name as tab title to suited bag objects
            String bagTitle = currentBag.getmTitle();
            String bagId = currentBag.getmItemId();
            int bagIcon = currentBag.getmIconDrawableId();
            //Show only necessary tabs.
            if (sqLiteHelper.getIngredientCountForProps(listSettings, "tranportBag", bagId) > 0) {
                ListFragment fragment = new ListFragment();
                //Data to load using arguments.
                Bundle args = new Bundle();
                args.putString(SETTING_BAGNAME, bagTitle);
                args.putString(SETTING_BAGID, bagId);
                fragment.setArguments(args);
                viewPagerAdapter.addFragment(fragment, bagTitle, bagIcon);
                bagList.add(bagTitle);
            }
        }
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(storeSettingsAfterScroll());
    }

    /**
     * Opens the add screen preset to the current tab. The adapter keeps only titles, so the tab
     * title is mapped back to an id by name.
     */
    @OnClick(R.id.fab)
    void createIngredient() {
        Intent intent = new Intent(this, AddIngredientActivity.class);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        // Titles from getPageTitle start with three spaces reserved for the icon. Removing them
        // gives the plain name, for example '   Shoes' becomes 'Shoes', which the name lookups
        // below expect.
        String currentTitle = viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem()).toString();
        //Remove icon from currentTitle.
        currentTitle = currentTitle.replaceFirst("   ", "");
        String matchedId = "";
        // Topic tabs can come from activities, transport or custom topics. The lookups run in that
        // order and stop at the first non-null id.
        if (VALUE_BASED == BASED_TOPIC) {
            matchedId = settingsHelper.getIdForName(currentTitle, "ACTIVITIES");
            if (matchedId == null) {
                matchedId = settingsHelper.getIdForName(currentTitle, "TRANSPORT");
                if (matchedId == null) {
                    matchedId = settingsHelper.getTopicIdForName(currentTitle, mCustomTopicsList);
                }
            }
            intent.putExtra(SETTING_TOPICID, matchedId);
        } else if (VALUE_BASED == BASED_CATEGORY) {
            matchedId = settingsHelper.getIdForName(currentTitle, "CATEGORY");
            intent.putExtra(SETTING_CATEGORYID, matchedId);
        } else if (VALUE_BASED == BASED_BAG) {
            matchedId = settingsHelper.getIdForName(currentTitle, "bag");
            intent.putExtra(SETTING_BAGID, matchedId);
        }
        intent.putExtra("LISTSETTINGS", listSettings);
        // The last edited ingredient is passed on so the add screen can start from it.
        intent.putExtra("INGREDIENT", lastEditedIngredient);
        startActivity(intent);
        // The event label is the matched id, which stays empty when VALUE_BASED matches no mode.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("CreateIngredient")
                .setLabel(matchedId)
                .build());
    }

    /**
     * Reads the trip and its extras. Without LISTSETTINGS, the configurator opens and this
     * activity finishes, leaving listSettings null for onCreate to check.
     */
    private void initBasedOnIntents() {
        // get the listSettings from the bundle extra (previous activity)
        Intent intent = getIntent();
        listSettings = intent.getParcelableExtra("LISTSETTINGS");
        if (listSettings != null) {
            settingsHelper = new ListSettingsHelper(mContext, listSettings);
            Log.i(TAG, "listSettings:" + listSettings.toString());

            // Read before any tabs are built, because setupViewPager and createIngredient branch
            // on it.
            VALUE_BASED = settingsHelper.getIntSettingsByKey(SETTING_BASED);
            initToolbarTitle();

            lastEditedIngredient = intent.getParcelableExtra("LASTEDITEDINGREDIENT");

            ArrayList<TopicItem> passedTopicsList = intent.getParcelableArrayListExtra("CUSTOMTOPICSLIST");
            // The passed list goes through getUpdatedCustomTopics, and the result, not the raw
            // extra, is what later intents carry.
            mCustomTopicsList = settingsHelper.getUpdatedCustomTopics(passedTopicsList);
        } else {
            openConfigurator();
            finish();
        }
    }

    /**
     * Adds the night count only when the duration is positive. For example, title 'Rome' with
     * duration 4 gives 'Rome, 4 ' followed by the string_x_nights text, while duration 0 keeps
     * 'Rome'.
     */
    private void initToolbarTitle() {
        String title = listSettings.getmTitle();
        int days = listSettings.getmDuration();
        if (days > 0) {
            title = title + ", " + days + " " + getResources().getString(R.string.string_x_nights);
        }
        getSupportActionBar().setTitle(title);
    }

    /**
     * Back and Up both open ListOverviewActivity and finish, so this screen does not stay on the
     * back stack.
     */
    private void goToListOverview() {
        Intent intent = new Intent(this, ListOverviewActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goToListOverview();
    }

    /**
     * Items that change the view or filter rewrite settings. Items that need a purchase go through
     * goToUpgrade with request codes that onActivityResult handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_configuration:
                openConfigurator();
                return true;
            case R.id.action_view_by_shopping:
                startShoppingSummary();
                return true;
            case R.id.action_summary:
                startSummaryActivity();
                return true;
            case R.id.action_showHideChecked:
                // Switches between hiding checked items and the plain filtered state.
                if (VALUE_FILTER == FILTER_HIDECHECKED) {
                    restartActivityWithFilter(FILTER_HIDENO);
                } else {
                    restartActivityWithFilter(FILTER_HIDECHECKED);
                }
                return true;
            case R.id.action_showAll:
                restartActivityWithFilter(FILTER_SHOWALL);
                return true;
            case R.id.action_filter:
                // With no filter active, tapping filter turns one on at once. With a filter
                // active, the click is reported as not handled.
                if (VALUE_FILTER == FILTER_SHOWALL) {
                    restartActivityWithFilter(FILTER_HIDENO);
                    return true;
                }
                return false;
            case R.id.action_view_by_topic:
                restartActivityWithChangedView(BASED_TOPIC);
                return true;
            case R.id.action_view_by_category:
                restartActivityWithChangedView(BASED_CATEGORY);
                return true;
            case R.id.action_view_by_bag:
                // View by bag needs an upgrade first. Request code 56 switches to that view in
                // onActivityResult when the purchase returns RESULT_OK.
                goToUpgrade("ViewByBag", 56);
                return true;
            case R.id.action_duplicate:
                goToDuplicate(listSettings);
                return true;
            case R.id.action_sync:
                reloadTripDialog();
                return true;
            case R.id.action_reset:
                alertReset();
                return true;
            case R.id.action_removeAds:
                // Request code 66 restarts the activity on success, so checkUpgraded reads the
                // UPGRADED preference again.
                goToUpgrade("RemoveAds", 66);
                return true;
            case android.R.id.home:
                goToListOverview();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens CreateListActivity for this trip without finishing. When called from
     * initBasedOnIntents, listSettings is still null here.
     */
    private void openConfigurator() {
        Intent intent = new Intent(this, CreateListActivity.class);
        intent.putExtra("LISTSETTINGS", listSettings);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        startActivity(intent);
    }

    /**
     * Even after the user confirms, the reset passes through UpgradeBillingActivity with request
     * code 33. onActivityResult wipes the trip only on RESULT_OK.
     */
    private void alertReset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TabsActivity.this);
        builder.setTitle(getString(R.string.question_sure))
                .setMessage(R.string.alert_reset);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(mContext, UpgradeBillingActivity.class);
                        intent.putExtra("SOURCEREQUEST", TAG + "_ResetAction");
                        startActivityForResult(intent, 33);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.create().show();
    }

    /**
     * The permanent id travels separately as DUPLICATETRIPID because mId of the passed settings is
     * set to 0 first. The object changed is this activity's own listSettings, and the activity
     * finishes right after.
     */
    private void goToDuplicate(ListSettingsItem listSettings) {
        Intent intent = new Intent(mContext, CreateListActivity.class);
        int permanentId = listSettings.getmPermanentId();
        intent.putExtra("DUPLICATETRIPID", permanentId);
        listSettings.setmId(0);
        intent.putExtra("LISTSETTINGS", listSettings);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        TabsActivity.this.finish();
    }

    /**
     * Saves the new filter and refreshes in place. notifyDataSetChanged together with
     * POSITION_NONE makes the pager rebuild its pages, and invalidateOptionsMenu reruns
     * onCreateOptionsMenu so the menu matches the new filter.
     */
    private void restartActivityWithFilter(int newFilter) {
        VALUE_FILTER = newFilter;
        Intent intent = new Intent(mContext, TabsActivity.class);
        intent.putExtra("LISTSETTINGS", listSettings);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        String toastText = "";
        if (VALUE_FILTER == FILTER_HIDENO) {
            toastText = getString(R.string.toast_filter_hideno);
        }

        // Each filter change also counts as an acknowledged filter hint, which moves
        // showFilterIntroductionDialog toward its limit of three.
        settingsHelper.countActivity(FILTERDIALOG);
        settingsHelper.setIntSettingsByKey(SETTING_FILTER, VALUE_FILTER);
        // getItemPosition returns POSITION_NONE, so this drops and recreates every page.
        viewPager.getAdapter().notifyDataSetChanged();
        if (toastText != "") {
            Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
        }
        invalidateOptionsMenu();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("StarCheckedFilter")
                .setLabel("" + VALUE_FILTER)
                .build());
    }

    /**
     * The shopping screen replaces this one: it gets the trip and the custom topics, and this
     * activity finishes.
     */
    private void startShoppingSummary() {
        Intent intent = new Intent(this, ShoppingActivity.class);
        intent.putExtra("LISTSETTINGS", listSettings);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        TabsActivity.this.finish();
    }

    /**
     * The summary screen replaces this one in the same way as the shopping screen.
     */
    private void startSummaryActivity() {
        Intent intent = new Intent(this, SummaryActivity.class);
        intent.putExtra("LISTSETTINGS", listSettings);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        TabsActivity.this.finish();
    }

    /**
     * Saves the new mode and resets the last tab to 0, because a position from the old mode points
     * to a different page in the new one. It then starts a fresh instance, finishes this one and
     * tracks the change.
     */
    private void restartActivityWithChangedView(int changedView) {
        Intent intent = new Intent(mContext, TabsActivity.class);
        intent.putExtra("LISTSETTINGS", listSettings);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        String toastText = "";
        if (changedView == BASED_TOPIC) {
            toastText = getString(R.string.toast_switch_topic);
        } else if (changedView == BASED_BAG) {
            toastText = getString(R.string.toast_switch_bag);
        } else if (changedView == BASED_CATEGORY) {
            toastText = getString(R.string.toast_switch_category);
        }
        settingsHelper.setIntSettingsByKey(SETTING_BASED, changedView);
        settingsHelper.setIntSettingsByKey(SETTING_LASTOPENEDTAB, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        TabsActivity.this.finish();
        // The toast uses the application context, so it still shows after finish.
        Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction("ChangedBasedOn")
                .setLabel("" + changedView)
                .build());
    }

    /**
     * Plain restart with the same extras. It is used after a reset and after successful purchases,
     * so onCreate reads settings and upgrade state again.
     */
    private void restartActivity() {
        Intent intent = new Intent(mContext, TabsActivity.class);
        intent.putExtra("LISTSETTINGS", listSettings);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        TabsActivity.this.finish();
    }

    /**
     * Keeps fragments, titles and icon ids in three parallel lists. addFragment keeps them the
     * same length, so index i in each list describes tab i.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        private final List<Integer> mFragmentIconList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * The only way entries are added, which keeps the three lists aligned.
         */
        private void addFragment(Fragment fragment, String title, int iconDrawableId) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
            mFragmentIconList.add(iconDrawableId);
        }

        /**
         * Returns the title with three leading spaces. Above Lollipop, the first space is covered
         * by an ImageSpan of the tab's icon scaled to two thirds, so a 48 by 48 icon is drawn 32
         * by 32. On older versions only the spaces show.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            mContext = TabsActivity.this.getApplicationContext();
            SpannableString sb = new SpannableString("   " + mFragmentTitleList.get(position)); // space added before text for icon
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Drawable icon = TabsActivity.this.mContext.getResources().getDrawable(mFragmentIconList.get(position));
                icon.setBounds(0, 0, icon.getIntrinsicHeight() * 2 / 3, icon.getIntrinsicWidth() * 2 / 3);
                ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return sb;
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages instead of
         * keeping them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Builds tabs from the selected items of type topic, custom topics included. If none of that
     * type exist, it falls back to category mode through restartActivityWithChangedView, which
     * also finishes this instance.
     */
    private void setupViewPagerByActivity(final ViewPager viewPager) {
        final ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        ArrayList<TopicItem> mTopicList = settingsHelper.getAllSelectedTopics(mCustomTopicsList);
        //Cycle through list of items of type "Topic"
        mTopicList = TopicItem.filterTopicItemsByType(mTopicList, "topic");
        if (mTopicList.size() > 0) {
            for (TopicItem currentTopic : mTopicList) {
                // Only items still marked as selected get a tab; fragments here receive just the
                // topic id.
                if (currentTopic.ismSelectedStatus()) {
                    //Adding title as tab title to suited tab objects
                    String activityTitle = currentTopic.getmTitle();
                    String activityId = currentTopic.getmItemId();
                    int activityDrawable = currentTopic.getmIconDrawableId();
                    ListFragment fragment = new ListFragment();
                    //Data to load using arguments.
                    Bundle args = new Bundle();
                    args.putString(SETTING_TOPICID, activityId);
                    fragment.setArguments(args);
                    viewPagerAdapter.addFragment(fragment, activityTitle, activityDrawable);
                }
            }
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.addOnPageChangeListener(storeSettingsAfterScroll());
        } else {
            restartActivityWithChangedView(BASED_CATEGORY);
        }
    }

    /**
     * onPageScrolled fires repeatedly during a swipe. The saved tab therefore follows the page at
     * the left edge, and any swipe marks the horizontal scroll hint as shown.
     */
    private ViewPager.OnPageChangeListener storeSettingsAfterScroll() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                settingsHelper.setIntSettingsByKey(SETTING_LASTOPENEDTAB, position);
                settingsHelper.markIntroductionSnackbarAsShown(ListSettingsHelper.SNACKBAR_SCROLLHORIZONTAL);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    /**
     * Only trips with a duration get a reminder, and only when the REMINDER alarm slot, the slot
     * scheduleAlarm uses below, is not already taken.
     */
    private void createAlarm() {
        AlarmManagerHelper alarmManagerHelper = new AlarmManagerHelper(mContext);
        if (listSettings.getmDuration() > 0) {
            //If the trip has a duration
            if (!alarmManagerHelper.checkIfAlarmExists(AlarmManagerHelper.REMINDER)) {
                //If there is an alarm that still needs to be scheduled
                createAlarmBasedOnDaysBetween(alarmManagerHelper);
            }
        }
    }

    /**
     * Counts whole days from today to the trip start and picks one of three reminder texts. It
     * returns false when no reminder fits or a text cannot be split.
     */
    private boolean createAlarmBasedOnDaysBetween(AlarmManagerHelper alarmManagerHelper) {
        Calendar currentTime = Calendar.getInstance();
        // Only the hour is set to 0; minutes and seconds stay those of the current time.
        currentTime.set(Calendar.HOUR_OF_DAY, 0);

        Calendar calendar = Calendar.getInstance();
        String longDate = "" + listSettings.getmStartDate();
        // The start date is stored in epoch milliseconds, and the string round trip turns it into
        // a long.
        calendar.setTimeInMillis(Long.valueOf(longDate));

        //Set alarm to 8.am.
        calendar.set(Calendar.HOUR_OF_DAY, 8);

        long diff = calendar.getTimeInMillis() - currentTime.getTimeInMillis();
        // Integer division drops the remainder. A start at 08:00 five days ahead, counted from
        // 00:xx today, is 5 days plus some hours, so days is 5.
        long days = diff / (24 * 60 * 60 * 1000);
        Long timeInMilliseconds;
        String alarmTitle = "";
        String alarmBody = "";
        try {
            // From 3 to 10 days ahead, the reminder fires 24 hours from now and [X] becomes days
            // minus one, so 5 days gives 4.
            if (days > 2 && days <= 10) {
                //Alarm needs to be created just for one day.
                timeInMilliseconds = new GregorianCalendar().getTimeInMillis() + 24 * 60 * 60 * 1000;
                // Texts have the form 'title - body'. Without the separator only the title is set,
                // and the body later falls back to the app name.
                String message = getString(R.string.alert_its_packking_time);
                String[] splitMessage = message.split(" - ");
                alarmTitle = splitMessage[0];
                if (splitMessage.length > 1) {
                    alarmBody = splitMessage[1];
                    alarmBody = alarmBody.replace("[TRIPNAME]", listSettings.getmTitle());
                    alarmBody = alarmBody.replace("[X]", (int) (days - 1) + "");
                }

            } else if (days == 2) {
                timeInMilliseconds = new GregorianCalendar().getTimeInMillis() + 24 * 60 * 60 * 1000;
                String message = getString(R.string.alert_finish_packking);
                String[] splitMessage = message.split(" - ");
                alarmTitle = splitMessage[0];
                if (splitMessage.length > 1)
                    alarmBody = splitMessage[1];
            } else if (days == 1) {
                timeInMilliseconds = calendar.getTimeInMillis();
                String[] splitMessage = getString(R.string.alert_enjoy_your_trip).split(" - ");
                alarmTitle = splitMessage[0];
                if (splitMessage.length > 1) {
                    alarmBody = splitMessage[1];
                    alarmBody = alarmBody.replace("[TRIPNAME]", listSettings.getmTitle());
                }
            } else {
                // For 0 days, negative days or more than 10 days, nothing is scheduled.
                return false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Split failures are reported to Crashlytics instead of stopping the activity.
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        if (alarmBody.equals("")) {
            alarmBody = getString(R.string.app_name);
        }

        // Uses the REMINDER slot, the same one createAlarm checks before calling this method.
        alarmManagerHelper.scheduleAlarm(timeInMilliseconds, alarmTitle, alarmBody, AlarmManagerHelper.REMINDER, null);
        return true;
    }

    private void manageArticleAlarms() {
        AlarmManagerHelper alarmManagerHelper = new AlarmManagerHelper(mContext);
        Calendar calendar = Calendar.getInstance();
        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(mContext);
        int articlePush = sharedPrefsHelper.receiveInt("PUSHEDARTICLES");
        if (addedOrCheckCount > 10 && !isUpgraded && articlePush == 0) {
            //only do this if all requirements are met
            if (!alarmManagerHelper.checkIfAlarmExists(AlarmManagerHelper.ARTICLE)) {
                int minute = calendar.get(Calendar.MINUTE);
                if (calendar.get(Calendar.MINUTE) < 54) {
                    minute = minute + 5;
                } else {
                    minute = 0;
                    int hour = calendar.get(Calendar.HOUR);
                    calendar.set(Calendar.HOUR_OF_DAY, hour + 1);
                }
                calendar.set(Calendar.MINUTE, minute);
                calendar.getTimeInMillis();
                articlePush = articlePush + 1;
                sharedPrefsHelper.writeInt("PUSHEDARTICLES", articlePush);
            } else {
                System.out.println("AlarmExists");
            }
        }
    }

    /**
     * The filter hint shows only while the filter is off and FILTERDIALOG is below 3. Each OK on
     * it, and each filter change in restartActivityWithFilter, raises that counter, so it stops
     * after three.
     */
    private void showFilterIntroductionDialog() {
        //Do this after more than 3 deleted items
        if (settingsHelper.getActivityCount("DELETEDITEM") > 3
                && settingsHelper.getActivityCount(FILTERDIALOG) < 3
                && settingsHelper.getIntSettingsByKey(SETTING_FILTER) == FILTER_SHOWALL) {
            String snackbarMessage = (getString(R.string.action_filter) + ": " + getString(R.string.snackbar_filter_usage));
            // LENGTH_INDEFINITE keeps the snackbar until the user acts on it or dismisses it.
            Snackbar mySnackbar = Snackbar.make(viewPager, snackbarMessage, Snackbar.LENGTH_INDEFINITE);
            View snackbarView = mySnackbar.getView();
            TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                snackbarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_filter_filled, 0, 0, 0);
                snackbarText.setCompoundDrawablePadding(1);
            }
            mySnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsHelper.countActivity(FILTERDIALOG);
                }
            });
            mySnackbar.show();
        }
    }

    /**
     * Shows at most one prompt per launch. The else-if chain checks, in order, the scroll hint,
     * the review question, the upgrade prompt and finally the filter hint. For example, with 70
     * checks, the scroll hint already counted, no review yet and a network, only the review dialog
     * appears.
     */
    private void manageAlarmsAndAlertDialogs() {
        createAlarm();
        sessionCount = settingsHelper.getActivityCount(TAG);
        if (addedOrCheckCount > 10 && settingsHelper.getActivityCount(ListSettingsHelper.SNACKBAR_SCROLLHORIZONTAL) == 0) {
            //Indicates that the user just started to use the app. Check requirements for introduction dialog.
            if (settingsHelper.getActivityCount(ListSettingsHelper.SNACKBAR_SCROLLHORIZONTAL) == 0) {
                //Indicates that the user just started to use the app.
                Snackbar.make(viewPager, getString(R.string.snackbar_intro_scroll_horizontal), Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                settingsHelper.countActivity(ListSettingsHelper.SNACKBAR_SCROLLHORIZONTAL);
                            }
                        })
                        .show();
            }
            // The hint is counted when shown, not only on OK, so it appears on a single launch
            // even if dismissed.
            settingsHelper.countActivity(ListSettingsHelper.SNACKBAR_SCROLLHORIZONTAL);
        } else if (addedOrCheckCount > 60
                && settingsHelper.getActivityCount(REVIEWDIALOG) == 0
                && settingsHelper.isNetworkAvailable()) {
            // Counted before the dialog opens, so the review question is asked at most once.
            settingsHelper.countActivity(REVIEWDIALOG);
            startReviewDialog();
        } else if (addedOrCheckCount > 80
                && settingsHelper.getActivityCount(UPGRADEDIALOG) == 0
                && !isUpgraded) {
            // Counted before opening, so the automatic upgrade prompt appears once; request code
            // 57 restarts on a purchase.
            settingsHelper.countActivity(UPGRADEDIALOG);
            goToUpgrade("AutoAlert", 57);
        } else {
            showFilterIntroductionDialog();
        }
    }

    /**
     * Yes leads to reviewPositive and Not really leads to reviewNegative; each follow-up tracks
     * its answer.
     */
    private void startReviewDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(TabsActivity.this);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.alert_enjoying_packking);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        reviewPositive();
                    }
                });
        builder.setNegativeButton(R.string.button_not_really, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                reviewNegative();
            }
        });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On OK, this asks Play for review info and launches the in-app review flow only when that
     * request succeeds. Success, failure and refusal are each tracked under ENJOYYES.
     */
    private void reviewPositive() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(TabsActivity.this);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.question_review_play);
        // Created before the dialog so the button handler and its completion lambda share one
        // manager.
        ReviewManager manager = ReviewManagerFactory.create(mContext);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // We can get the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                manager.launchReviewFlow(TabsActivity.this, reviewInfo);
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(TAG)
                                        .setAction("ENJOYYES")
                                        .setLabel("REVIEWDONE")
                                        .build());
                            } else {
                                // There was some problem, log the failure.
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(TAG)
                                        .setAction("ENJOYYES")
                                        .setLabel("REVIEWFAILED")
                                        .build());
                            }
                        });
                    }
                });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("ENJOYYES")
                        .setLabel("REVIEWNO")
                        .build());
            }
        });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers FeedbackActivity to users who are not enjoying the app, and tracks both answers under
     * ENJOYNO.
     */
    private void reviewNegative() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(TabsActivity.this);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.question_some_feedback);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(TAG)
                                .setAction("ENJOYNO")
                                .setLabel("FEEDBACKYES")
                                .build());
                        goToFeedback();
                    }
                });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("ENJOYNO")
                        .setLabel("FEEDBACKNO")
                        .build());
            }
        });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reload replaces this trip's local ingredients with the Firebase copy through
     * deleteAndReloadList; cancel does nothing.
     */
    private void reloadTripDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(TabsActivity.this);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.action_sync).setMessage("Did you make changes on an other device? Reload to get the latest version of your trip.");
        builder.setPositiveButton("Reload", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked reload button
                        deleteAndReloadList();
                    }
                });
        builder.setNegativeButton(R.string.mdtp_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Started from the application context, which on Android requires FLAG_ACTIVITY_NEW_TASK.
     */
    private void goToFeedback() {
        Intent intent = new Intent(mContext, FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Request codes are 33 for reset, 66 for remove ads, 56 for view by bag and 57 for the
     * automatic upgrade prompt. Only RESULT_OK changes anything, RESULT_CANCELED is only tracked,
     * and other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 33) {
            if (resultCode == RESULT_OK) {
                // The trip's ingredients are reset in SQLite before the restart, so the new
                // instance loads the reset list.
                sqLiteHelper.resetIngredientsOfTrip(listSettings.getmPermanentId());
                restartActivity();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("Reset+")
                        .build());
            } else if (resultCode == RESULT_CANCELED) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("Reset-")
                        .build());
            }
        } else if (requestCode == 66) {
            if (resultCode == RESULT_OK) {
                restartActivity();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("RemoveAds+")
                        .build());
            } else if (resultCode == RESULT_CANCELED) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("RemoveAds-")
                        .build());
            }
        } else if (requestCode == 56) {
            if (resultCode == RESULT_OK) {
                // A successful bag purchase switches the saved mode to BASED_BAG and restarts.
                restartActivityWithChangedView(BASED_BAG);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("ViewByBag+")
                        .build());
            } else if (resultCode == RESULT_CANCELED) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("ViewByBag-")
                        .build());
            }
        } else if (requestCode == 57) {
            if (resultCode == RESULT_OK) {
                restartActivity();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("AutoAlert+")
                        .build());
            } else if (resultCode == RESULT_CANCELED) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("AutoAlert-")
                        .build());
            }
        }
    }

    /**
     * Reads the upgrade flag and applies it to the ad area at once.
     */
    private void checkUpgraded() {
        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(mContext);
        isUpgraded = sharedPrefsHelper.receiveBool("UPGRADED");
        manageBottomAd(isUpgraded);
    }

    /**
     * Upgraded users see neither the banner nor the upgrade panel. Others get MobileAds
     * initialised and a chance of an interstitial. The bottom area is used only after the review
     * dialog has been counted, and showUpgradeAd picks either the banner or the upgrade panel.
     * Returns true only when one of the two is shown.
     */
    private boolean manageBottomAd(boolean upgradedFromPrefs) {
        if (!upgradedFromPrefs) {
            //Show these ads only if the user has not upgraded
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            //Show interstitialAd
            manageInterstitialAd(adRequest);
            if (settingsHelper.getActivityCount(REVIEWDIALOG) > 0) {
                //at least one reviewDialog is done.
                if (new SharedPrefsHelper(mContext).showUpgradeAd()) {
                    // Start loading the ad in the background.
                    mAdView.loadAd(adRequest);
                    mAdView.setVisibility(View.VISIBLE);
                    mUpgradeView.setVisibility(View.GONE);
                } else {
                    mUpgradeView.setVisibility(View.VISIBLE);
                    mAdView.setVisibility(View.GONE);
                }
                return true;
            }
        }
        mAdView.setVisibility(View.GONE);
        mUpgradeView.setVisibility(View.GONE);
        return false;
    }

    /**
     * An interstitial loads only when a number from 1 to 99 reaches 100 minus the CHECKEDITEMS
     * count, with that count capped at 34. With 0 checks the threshold is 100, so it never loads.
     * With 10 checks the threshold is 90, a 10 in 99 chance. From 34 checks on the threshold is
     * 66, a 34 in 99 chance.
     */
    private boolean manageInterstitialAd(AdRequest adRequest) {
        //If Interstitial Ad should be shown
        int showCheckingNumber = settingsHelper.getActivityCount("CHECKEDITEMS");
        int maxPercentage = 100 - Math.min(34, showCheckingNumber);
        int max = 99;
        int min = 1;
        // Math.random times 99, truncated, plus 1 gives an integer from 1 to 99.
        int randomNumber = (int) (Math.random() * max) + min;
        if (randomNumber < maxPercentage) {
            return false;
        }
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Ad display starts here
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                System.out.println("onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked() {
            }
        });
        return true;

    }

    @OnClick(R.id.upgradeView)
    void upgradeAd() {
        // Tapping the upgrade panel uses the remove-ads request code 66.
        goToUpgrade("UpgradeView", 66);
    }

    /**
     * Clears the trip's local rows, then attaches again. With the local count back at 0,
     * manageChildListener starts the full download, and its callback rebuilds the tabs.
     */
    private void deleteAndReloadList() {
        Log.i(TAG, "deleteAndReloadList()");
        IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(mContext);
        sqLiteHelper.deleteTripIngredients(listSettings, true);
        mDatabaseQuery.removeEventListener(firebaseAddUpdateListener());
        // Cleared so that manageChildListener does not skip the new attachment.
        childListenerEnabled = false;
        manageChildListener();
    }

    private void goToUpgrade(String title, int requestCode) {
        Intent intent = new Intent(mContext, UpgradeBillingActivity.class);
        // SOURCEREQUEST names the trigger as TAG, an underscore and the title, for example
        // TabsActivity_ViewByBag.
        intent.putExtra("SOURCEREQUEST", TAG + "_" + title);
        TabsActivity.this.startActivityForResult(intent, requestCode);
    }

    /**
     * Listens on users/<uid>/ingredients/<permanentId>. The one-time download is added only when
     * SQLite has no rows for the trip, which matches onCreate showing the spinner instead of tabs
     * in that case.
     */
    private void manageChildListener() {
        if (user == null) {
            // Initialize Firebase Auth
            mAuth = FirebaseAuth.getInstance();
            user = mAuth.getCurrentUser();
        }
        if (user != null && !childListenerEnabled) {
            FirebaseDatabase mFirebaseInstance = FirebaseDatabase.getInstance();
            DatabaseReference firebaseRef = mFirebaseInstance.getReference();
            DatabaseReference mFirebaseDatabaseReference = firebaseRef.child("users");
            DatabaseReference userReference = mFirebaseDatabaseReference.child(user.getUid());
            DatabaseReference databaseReference = userReference.child("ingredients");
            mDatabaseQuery = databaseReference.child(listSettings.getmPermanentId() + "");
            countOfIngredientsInDatabase = sqLiteHelper.getTripIngredientsCount(listSettings.getmPermanentId());
            if (countOfIngredientsInDatabase == 0) {
                mDatabaseQuery.addListenerForSingleValueEvent(firebaseDataChangeListener());
            }
            // Firebase calls onChildAdded for every existing child as well, so this also replays
            // the current remote list.
            mDatabaseQuery.addChildEventListener(firebaseAddUpdateListener());
        }
    }

    /**
     * Transmits all ingredient changes to local database and to the currently opened fragment.
     */
    public ChildEventListener firebaseAddUpdateListener() {
        // Sets the flag when the listener is built, before it is attached.
        childListenerEnabled = true;
        return new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                IngredientItem ingredient = dataSnapshot.getValue(IngredientItem.class);
                // Only ingredients whose mProvided is the string FALSE are copied to SQLite, and
                // only those that isIngredientExistingAlready reports as absent. mId is set to 0
                // before the write, as in the bulk download.
                if (ingredient.getmProvided().equals("FALSE")) {
                    if (!sqLiteHelper.isIngredientExistingAlready(ingredient)) {
                        //Current ingredient NOT existing in Database
                        //Add the new Item to our local database
                        ingredient.setmId(0);
                        sqLiteHelper.writeIngredientToDatabase(ingredient);
                        countOfIngredientsInDatabase = countOfIngredientsInDatabase + 1;

                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                IngredientItem ingredient = dataSnapshot.getValue(IngredientItem.class);
                Log.i(TAG, "onChildChanged: " + ingredient.getmIngredientID());
                //Send data to local database and fragments
                //Firebase knows the permanentId !
                //Fetch columnId, before calling this on local database!
                int columnId = sqLiteHelper.getIngredientColumnId(ingredient);
                // The remote mId is replaced by the local row id before writing, since the rest of
                // the item arrives from another device.
                if (columnId != ingredient.getmId()) {
                    ingredient.setmId(columnId);
                }
                sqLiteHelper.writeIngredientToDatabase(ingredient);
                ListFragment handler = null;
                // Every fragment held by the manager is cast to ListFragment, so the manager must
                // hold only those. Each fragment id is compared with the ingredient's topic,
                // category or bag, depending on VALUE_BASED.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment currFrag : fragments) {
                    String currFragId = ((ListFragment) currFrag).getFragmentId();
                    boolean fragmentMatchesTag = false;
                    switch (VALUE_BASED) {
                        case BASED_TOPIC:
                            fragmentMatchesTag = ingredient.getmMatchingTopic().equals(currFragId);
                            break;
                        case BASED_CATEGORY:
                            fragmentMatchesTag = ingredient.getmCategory().equals(currFragId);
                            break;
                        case BASED_BAG:
                            fragmentMatchesTag = ingredient.getmTransportBag().equals(currFragId);
                            break;
                    }
                    if (fragmentMatchesTag) {
                        handler = (ListFragment) currFrag;
                    }
                    // The first matching fragment that is attached gets the update and the loop
                    // stops. Fragments that do not match are only logged.
                    if (handler != null && handler.isAdded()) {
                        handler.ingredientUpdated(ingredient);
                        break;
                    }
                    Log.i(TAG, "onChildChanged - else, id: " + ingredient.getmIngredientID());
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //TODO: Notify that the ingredient has been removed...
                IngredientItem ingredientItem = dataSnapshot.getValue(IngredientItem.class);
                Log.i(TAG, "onChildRemoved: " + ingredientItem.toString());
                int columnId = sqLiteHelper.getIngredientColumnId(ingredientItem);
                // A removal is saved as check status DELETED on the existing local row. A columnId
                // of 0 or less means no local row, and nothing is written.
                if (columnId > 0) {
                    ingredientItem.setmId(columnId);
                    ingredientItem.setmCheckStatus("DELETED");
                    sqLiteHelper.writeIngredientToDatabase(ingredientItem);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) {
                ListSettingsItem settingsItem = dataSnapshot.getValue(ListSettingsItem.class);
                Log.i(TAG, "onChildMoved: " + settingsItem.toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.i(TAG, "onCancelled");
            }
        };
    }

    /**
     * Add animation for progressView
     *
     * @param show - Determines if animation will be showed or not
     */
    public void manageProgressAnimation(boolean show) {
        // The loading toast is built on every call but shown only together with the spinner.
        Toast toast = Toast.makeText(mContext, "Your list is loading.", Toast.LENGTH_LONG);
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            toast.show();
        } else {
            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
        }
    }

    /**
     * One-time download of the trip's ingredients. onDataChange fills SQLite, then calls
     * setupViewPager, the only path to the tabs when onCreate found no local rows. Building the
     * listener already starts the spinner.
     */
    private ValueEventListener firebaseDataChangeListener() {
        manageProgressAnimation(true);
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                manageProgressAnimation(true);
                Log.i(TAG, "getChildrenCount(): " + dataSnapshot.getChildrenCount());
                // More than 100 remote children clears the trip's local ingredients before the
                // copy; 100 or fewer are written over the existing rows.
                if (dataSnapshot.getChildrenCount() > 100) {
                    //Clear the local ingredients of the trip if more than 100 items were returned.
                    sqLiteHelper.deleteTripIngredients(listSettings,true);
                }
                for (DataSnapshot selectedIngredient : dataSnapshot.getChildren()) {
                    //TODO: Build ALERT to ask if the user wants to override local data...
                    IngredientItem ingredient = selectedIngredient.getValue(IngredientItem.class);
                    //Add the new Item to our local database
                    ingredient.setmId(0);
                    // Each child is written through saveIngredientFaster, and the batch is closed
                    // once by saveIngredientFasterDone after the loop.
                    sqLiteHelper.saveIngredientFaster(ingredient);
                }
                sqLiteHelper.saveIngredientFasterDone();
                manageProgressAnimation(false);
                setupViewPager();
                // Here 'this' is the anonymous ValueEventListener itself, detached once the tabs
                // are built.
                mDatabaseQuery.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On cancellation only the spinner is hidden; setupViewPager is not called on this
                // path.
                manageProgressAnimation(false);
            }
        };
    }
}
