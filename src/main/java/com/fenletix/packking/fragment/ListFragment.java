/*
 * Shows one packing list as a RecyclerView of headers and ingredient rows, loaded by a
 * CursorLoader from the ingredient content provider and filtered by list settings taken from the
 * host activity's intent. onCreateView reads the arguments and intent extras, then starts the
 * loader, and getSelection and getSortOrder build its where-clause and order. onLoadFinished turns
 * each cursor row into an IngredientItem, groups the items in ingredientsMap by topic, category or
 * bag, and flattens the groups behind header rows into mIngredientList, which feeds the adapter.
 * Items whose trip amount or matching topic change during loading are written back through the
 * SQLite helper. In summary mode an options menu filters by check status and prints, saves as PDF
 * or shares the list; each export first passes through the upgrade billing activity and runs in
 * onActivityResult.
 */
package com.fenletix.packking.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenletix.packking.R;
import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.UpgradeBillingActivity;
import com.fenletix.packking.adapter.IngredientsAdapter;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.AnalyticsHelper;
import com.fenletix.packking.helper.IngredientDataContentProvider;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.helper.PDFPrintHelper;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.helper.SimpleItemTouchHelperCallback;
import com.fenletix.packking.models.AdElement;
import com.fenletix.packking.models.AdviseElement;
import com.fenletix.packking.models.HeaderListElement;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListElement;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Implements the callbacks for a single loader with id 0, which populateList, onPause,
 * reloadSummary and ingredientUpdated all start or restart.
 */
public class ListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Groups loaded items under a header key. ArrayListMultimap keeps each key's items in
     * insertion order, which is the cursor's sort order. It is cleared after flattening except in
     * summary mode, where generateAndViewPdf reads it.
     */
    Multimap<String, IngredientItem> ingredientsMap;

    private String categoryId;
    private String topicId;
    private String bagId;
    private String categoryName;
    private String bagName;

    /**
     * Grouping mode read from LASTVIEWBASEDON: 0 category, 1 topic, 2 bag, as getFragmentId maps
     * it. On the first summary load getSelection swaps 0 and 1, and turns 2 into 1 with basedBag
     * set.
     */
    private int BASED_VALUE;
    private int SORTBYVALUE;
    /**
     * Check-status filter: 1 adds CHECKSTATUS != '0NOSTATUS', 2 adds CHECKSTATUS == '1STARRED',
     * and 0 adds nothing outside summary mode.
     */
    private int FILTERSETTINGVALUE;

    /**
     * Set only when a summary is opened from a bag-grouped view, so that topic grouping in the
     * summary keys items by transport bag instead of by category.
     */
    private boolean basedBag = false;
    private boolean showSummary;
    private boolean showShopping;
    private IngredientSQLiteHelper sqLiteHelper;

    private Context mContext;
    private Tracker mTracker;
    private final String TAG = "ListFragment";

    @BindView(R.id.recyclerview) RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextWithIcon) RelativeLayout emptyText;
    @BindView(R.id.progress_view) CircularProgressView progressView;

    private ArrayList<ListElement> mIngredientList;
    LayoutInflater mInflater;
    LinearLayoutManager mLayoutManager;

    private IngredientsAdapter adapter;
    private ItemTouchHelper mItemTouchHelper;
    private ListSettingsItem listSettings;
    private ListSettingsHelper listSettingsHelper;
    private ArrayList<TopicItem> customTopicsList;

    /**
     * Item passed in the intent. After each load the list scrolls to the row with the same id.
     */
    private IngredientItem lastEditedItem;
    /**
     * Makes the stored summary filter read and the grouping swap happen on the first getSelection
     * call only; without it every reload would flip BASED_VALUE back and forth.
     */
    private boolean selectionLoadedOnceAlready = false;

    public ListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // Binding has to come before any use of mRecyclerView, emptyText or progressView below.
        ButterKnife.bind(this, view);
        mContext = getContext();
        mLayoutManager = new LinearLayoutManager(getContext());

        // Must run before the adapter is built, because it sets listSettings, customTopicsList,
        // showSummary and showShopping for the constructor and listSettingsHelper for the next
        // read.
        initCategory();

        mRecyclerView.setLayoutManager(mLayoutManager);
        mIngredientList = new ArrayList<>();
        ingredientsMap = ArrayListMultimap.create();

        // Has to be set before populateList, because onCreateLoader reads it through getSelection
        // and getSortOrder.
        BASED_VALUE = listSettingsHelper.getIntSettingsByKey("LASTVIEWBASEDON");
        adapter = new IngredientsAdapter(getActivity(), mIngredientList, BASED_VALUE,
                listSettings, customTopicsList, showSummary, showShopping);

        mRecyclerView.setAdapter(adapter);

        // Shown here and hidden again in manageEmptyText once loading finishes.
        startProgressAnimation();
        populateList();

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);

        // Drag and swipe handling and FAB hiding are attached only to the editable list, not to
        // the summary.
        if (!showSummary) {
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);

            ShowHideFABOnScrollListener();
        }

        AnalyticsHelper analyticsApplication = (AnalyticsHelper) getActivity().getApplication();
        mTracker = analyticsApplication.getDefaultTracker();

        return view;
    }

    @Override
    public void onPause() {
        // restartLoader calls onCreateLoader again, so selection and sort order are rebuilt from
        // the current stored settings.
        getLoaderManager().restartLoader(0, null, this);

        super.onPause();
    }

    public void populateList() {
        // Initialize Loader
        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with id 0 if one exists, and calls onCreateLoader
        // only when none does.
        lm.initLoader(0, null, this);
    }

    private void clearLists() {
        mIngredientList.clear();
        ingredientsMap.clear();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Projection contains the columns we want.
        String[] projection = IngredientSQLiteHelper.PROJECTION_INGREDIENTS;

        // Order matters: on the first summary load getSelection can change BASED_VALUE, and
        // getSortOrder then reads the new value.
        String selection = getSelection();
        String sortOrder = getSortOrder();

        // No selection arguments are passed, because all values are written straight into the
        // selection string.
        return new CursorLoader(getContext(),
                IngredientDataContentProvider.CONTENT_URI_INGREDIENT, projection, selection, null, sortOrder);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Clearing first makes each load replace the rows instead of appending a second copy.
        clearLists();
        // An empty cursor skips grouping, so no headers, ad or advice are added and
        // manageEmptyText shows the empty view.
        if (cursor.moveToFirst()) {
            do {
                IngredientItem ingredient = new IngredientItem(cursor);
                addIngredientToListMap(ingredient);
            } while (cursor.moveToNext());

            // insert into mIngredientList
            manageIngredientMapByKeys();
            // Runs after flattening, so ad and advice positions refer to the finished list
            // including header rows.
            addAdToListIfNotUpgraded();

        }
        // Also for an empty cursor, whose cleared list must reach the adapter.
        mRecyclerView.getAdapter().notifyDataSetChanged();

        manageEmptyText();
    }

    /**
     * Recalculates and maybe saves the item first, so grouping uses its updated matching topic.
     * Modes 0 and 2 key an item by its matching topic when that topic is among the list's topics,
     * or else by its own topic when getmProvided is "FALSE". Mode 1 keeps only items whose
     * matching topic equals topicId (all items in summary) and keys them by bag or category.
     */
    private void addIngredientToListMap(IngredientItem ingredient) {

        ingredient = getRecalculatedItem(ingredient);

        String matchingTopic = ingredient.getmMatchingTopic();

        // Items left without a matching topic after recalculation are not listed at all.
        if (matchingTopic != null) {
            if (BASED_VALUE == 0) {
                if (matchingTopic != null && listSettings.getmTopics().contains(matchingTopic)) {
                    ingredientsMap.put(matchingTopic, ingredient);
                } else if (ingredient.getmProvided().equals("FALSE") && ingredient.getmTopic() != null) {
                    // otherwise fall back to the item's own topic
                    ingredientsMap.put(ingredient.getmTopic(), ingredient);
                }
            } else if (BASED_VALUE == 1) {
                // For example, with topicId "HYGIENE" an item matched to "HEALTH" is skipped
                // unless this is a summary.
                if (matchingTopic != null && (showSummary || matchingTopic.equals(topicId))) {
                    if (basedBag) {
                        ingredientsMap.put(ingredient.getmTransportBag(), ingredient);
                    } else {
                        ingredientsMap.put(ingredient.getmCategory(), ingredient);
                    }
                }
            } else if (BASED_VALUE == 2) {
                if (matchingTopic != null && listSettings.getmTopics().contains(matchingTopic)) {
                    ingredientsMap.put(matchingTopic, ingredient);
                } else if (ingredient.getmProvided().equals("FALSE") && ingredient.getmTopic() != null) {
                    // otherwise fall back to the item's own topic
                    ingredientsMap.put(ingredient.getmTopic(), ingredient);
                }

            }
        }
    }

    /**
     * Headers follow String.compareTo order, which is case-sensitive, with ACTIVITY_ESSENTIALS
     * forced to the front. For example, keys ACTIVITY_CYCLING and ACTIVITY_ESSENTIALS sort cycling
     * first, and the move then puts essentials ahead of it.
     */
    private void manageIngredientMapByKeys() {

        List<String> keys = new ArrayList<>(ingredientsMap.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        if (keys.contains("ACTIVITY_ESSENTIALS")) {
            keys.remove("ACTIVITY_ESSENTIALS");
            keys.add(0, "ACTIVITY_ESSENTIALS");
        }

        for (String key : keys) {
            String headerTitle = listSettingsHelper.getTitleForId(key, key, customTopicsList);
            // Returns 0 when the key matches no known topic, category, bag or custom topic.
            int headerIcon = getDrawableForId(key);

            HeaderListElement header = new HeaderListElement(key, headerTitle, headerIcon);
            mIngredientList.add(header);
            mIngredientList.addAll(ingredientsMap.get(key));
        }

        // The summary keeps the map because PDF generation reads the groups from it rather than
        // from the flattened list.
        if (!showSummary) {
            ingredientsMap.clear();
        }

    }

    /**
     * For users who have not upgraded and are online, advice is tried first and an ad is added
     * only if no advice was. An ad goes at a random index from 10 to max(size/2, 10), so lists
     * under 10 rows get none. For size 30, rangeMax is 15 and nextInt(6)+10 gives 10 to 15; any
     * size from 10 to 21 gives index 10. The else branch tries advice for upgraded users, and
     * addAdviseToList adds nothing offline.
     */
    private void addAdToListIfNotUpgraded() {
        SharedPrefsHelper sharedPrefs = new SharedPrefsHelper(mContext);
        boolean upgradeApplied = sharedPrefs.receiveBool("UPGRADED");

        if (!upgradeApplied && isNetworkAvailable()) {

            if (!addAdviseToList()) { // no advice was added, so show an ad instead

                int size = mIngredientList.size();
                int insertPosition = 0;

                // Since size is at least 10, max(size/2, 10) never exceeds size, so the insert
                // index stays within the list.
                if (size >= 10) {
                    int rangeMax = Math.max(size * 1 / 2, 10);
                    Random rand = new Random();
                    int rand_int = rand.nextInt(rangeMax - 10 + 1) + 10;
                    insertPosition = rand_int;

                    // let the ad show between 10 and half list
                    mIngredientList.add(insertPosition, new AdElement());

                }
            }
        } else {
            // otherwise only the advice may be added
            addAdviseToList();
        }
    }

    /**
     * Needs a network and a device country containing DE or US. It picks an article for the
     * current fragment id, appends tracking parameters whose campaign is that id, and inserts an
     * advice header at 0 with the article at 1. It returns true only when it inserted them, which
     * tells the caller to skip the ad.
     */
    private boolean addAdviseToList() {
        SharedPrefsHelper sharedPrefs = new SharedPrefsHelper(mContext);
        if (isNetworkAvailable() && (hasLocale("DE") || hasLocale("US"))) {

            String[] relevantCategories = new String[] {"TODO", "ACTIVITY_ESSENTIALS", "MAIN", "ACTIVITY_CYCLING", "HYGIENE", "HEALTH" };
            List<String> relevantArticleCategoriesList = Arrays.asList(relevantCategories);

            String fragmentId = getFragmentId();
            System.out.println("addAdviseToList(): " + fragmentId);
            String listTopics = listSettings.getmTopics();

            // GADGETS qualifies only when the list's topics include ACTIVITY_CYCLING. A null
            // fragment id fails both tests and so does not reach the switch.
            if (relevantArticleCategoriesList.contains(fragmentId) || ("GADGETS".equals(fragmentId) && listTopics.contains("ACTIVITY_CYCLING"))) {

                AdviseElement adviseElement;

                AdviseElement packingEssentialsTourismItem = new AdviseElement(getString(R.string.article_03_title),
                        getString(R.string.article_03_text),
                        getString(R.string.article_03_url) + "?utm_source=inapp&utm_medium=article&utm_campaign=" + getFragmentId()
                );

                AdviseElement packingChecklistEssentialsItem = new AdviseElement(getString(R.string.article_01_title),
                        getString(R.string.article_01_text),
                        getString(R.string.article_01_url) + "?utm_source=inapp&utm_medium=article&utm_campaign=" + getFragmentId()
                ); // default

                // Article choice: cycling gets article 02, HYGIENE and HEALTH get 03, GADGETS gets
                // 02 when cycling is among the topics, and the rest get 01.
                switch (fragmentId) {
                    case "ACTIVITY_CYCLING":
                        // cycling advice
                        adviseElement = new AdviseElement(getString(R.string.article_02_title),
                                getString(R.string.article_02_text),
                                getString(R.string.article_02_url) + "?utm_source=inapp&utm_medium=article&utm_campaign=" + getFragmentId()
                        );
                        break;
                    case "GADGETS":
                        adviseElement = listTopics.contains("ACTIVITY_CYCLING") ? new AdviseElement(getString(R.string.article_02_title),
                                getString(R.string.article_02_text),
                                getString(R.string.article_02_url) + "?utm_source=inapp&utm_medium=article&utm_campaign=" + getFragmentId()) : packingChecklistEssentialsItem;
                        break;
                    case "HYGIENE":
                    case "HEALTH":
                        adviseElement = packingEssentialsTourismItem;
                        break;
                    default:
                        adviseElement = packingChecklistEssentialsItem;
                }

                System.out.println("addAdviseToList(): " + fragmentId);
                // Skipped once a true flag is stored under the full URL. The URL contains the
                // fragment id as campaign, so each fragment keeps its own flag for the same
                // article.
                if (!sharedPrefs.receiveBool(adviseElement.getmURL())) {
                    System.out.println("addAviseToList(): true");

                    // Prepending shifts every later row by two, which
                    // scrollToLastEditedItemPosition counts in its indices.
                    mIngredientList.add(0, new HeaderListElement("advise", getString(R.string.string_packing_advise), android.R.drawable.ic_dialog_info));
                    mIngredientList.add(1, adviseElement);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests the configured locale's country code by substring, so "US" matches a country of "US".
     */
    private boolean hasLocale(String countryCode) {
        return mContext.getResources().getConfiguration().locale.getCountry().contains(countryCode);
    }

    /**
     * The snackbar and the scroll to the last edited item happen only when rows exist. The
     * progress view is stopped in either case.
     */
    private void manageEmptyText() {
        if (mIngredientList.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            organizeSnackbar();
            scrollToLastEditedItemPosition();
        }

        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.resetAnimation();
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * oldTripAmount is read before recalculation. recalculateItemQuantity changes and
     * returns the same object, so reading it first is what lets the comparison detect a change.
     */
    private IngredientItem getRecalculatedItem(IngredientItem ingredient) {
        int oldTripAmount = ingredient.getmAmountNeededForTrip();

        IngredientItem recalculatedItem = recalculateItemQuantity(ingredient);
        IngredientItem topicChangedItem = recalculateMatchingTopic(recalculatedItem);

        // Both recalculations change the same object, so saving after a topic change also stores
        // any new trip amount. With no topic change, the item is saved only if its trip amount
        // differs from the value read before.
        if (topicChangedItem != null) {
            saveIngredient(topicChangedItem);
            ingredient = topicChangedItem;
        } else {
            if (oldTripAmount != recalculatedItem.getmAmountNeededForTrip()) {
                saveIngredient(recalculatedItem);
                ingredient = recalculatedItem;
            }
        }

        return ingredient;
    }

    private void saveIngredient(IngredientItem ingredient) {
        sqLiteHelper.saveIngredient(ingredient);
    }

    /**
     * Changes the passed item in place and returns it. Items with no per-day amount, or with a
     * trip amount already set, are left as they are.
     */
    private IngredientItem recalculateItemQuantity(IngredientItem ingredient) {
        if (ingredient.getmAmountNeededForTrip() == 0 && ingredient.getmAmountNeededPerDay() > 0) { // means the amountForTrip has not yet been calculated properly
            ingredient.setAmountNeededForTripBasedOnDurationAndLaundry(listSettings.getmDuration(), listSettings.getmLaundry());
        }
        return ingredient;
    }

    /**
     * Looks up the list topic that matches the item's topic within "ACTIVITIES". It returns the
     * item when its matching topic was cleared or replaced, and null when nothing changed. A
     * current matching topic that is still among the list's topics is kept, even if the helper
     * finds another.
     */
    private IngredientItem recalculateMatchingTopic(IngredientItem ingredient) {
        String listTopic = listSettingsHelper.findMatchingTopic(ingredient.getmTopic(), "ACTIVITIES");

        String currentMatchingTopic = ingredient.getmMatchingTopic();
        if (currentMatchingTopic != listTopic) {
            // When the helper finds no match, the item's matching topic is cleared, so
            // addIngredientToListMap then leaves it out.
            if (listTopic == null) {
                ingredient.setmMatchingTopic(null);
                return ingredient;
            } else if (currentMatchingTopic == null || !listSettings.getmTopics().contains(currentMatchingTopic)) {
                ingredient.setmMatchingTopic(listTopic);
                return ingredient;
            }
        }

        return null;
    }

    /**
     * Finds the first ingredient row whose id equals the edited item's id and scrolls to it. The
     * index counts header, ad and advice rows too. If it differs from the item's stored sort value
     * for the current grouping, the adapter is asked to renumber positions from there to the end.
     */
    private boolean scrollToLastEditedItemPosition() {
        if (lastEditedItem != null) {
            int listSize = mIngredientList.size();
            for (int i = 0; i < listSize; i++) {
                ListElement element = mIngredientList.get(i);
                if (element.getType() == ListElement.TYPE_INGREDIENT) {
                    IngredientItem item = ((IngredientItem) element);
                    if (item.getmId() == lastEditedItem.getmId()) {
                        mRecyclerView.scrollToPosition(i);
                        // also, update the ordering - this simulates having edited the items
                        if (i != item.getSortOrderValue(BASED_VALUE)) {
                            adapter.updatePositionsWithContext(mContext, i, listSize);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The helper decides whether the intro is still due; it is marked as shown only when the user
     * taps OK.
     */
    private void organizeSnackbar() {
        if (listSettingsHelper.showIntroductionSnackbar(ListSettingsHelper.SNACKBAR_ADDINTRO)) {
            showAddIntroSnackbar();
        }
    }

    /**
     * Drops the rows built from the cursor, which the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        clearLists();
    }

    /**
     * Missing arguments leave the ids null and the flags false. listSettings comes from the
     * activity intent and must be present, because getSelection and the adapter read it without a
     * null check.
     */
    private void initCategory() {
        Bundle arguments = getArguments();

        if (arguments != null) {
            categoryId = arguments.getString("categoryId");
            categoryName = arguments.getString("categoryName", "");

            topicId = arguments.getString("topicId");

            bagId = arguments.getString("bagId");
            bagName = arguments.getString("bagName", "");

            showSummary = arguments.getBoolean("showSummary", false);
            showShopping = arguments.getBoolean("SHOWSHOPPING", false);
        }

        Intent intent = getActivity().getIntent();
        listSettings = intent.getParcelableExtra("LISTSETTINGS");
        listSettingsHelper = new ListSettingsHelper(mContext, listSettings);
        customTopicsList = intent.getParcelableArrayListExtra("CUSTOMTOPICSLIST");

        lastEditedItem = intent.getParcelableExtra("LASTEDITEDINGREDIENT");

        sqLiteHelper = new IngredientSQLiteHelper(mContext);

        // Only the summary gets an options menu.
        setHasOptionsMenu(showSummary);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The filter item cycles 0 to 1, 1 to 2 and 2 to 1, so once pressed it does not return to
        // 0. Because the summary reads SUMMARYFILTER on its first load only, the field value set
        // here is what the reload uses.
        switch (item.getItemId()) {
            case R.id.action_showOnly:
                // cycle through the summary filter
                if (FILTERSETTINGVALUE == 0) {
                    FILTERSETTINGVALUE = 1;
                    item.setTitle(R.string.export_action_hide_checked);
                } else if (FILTERSETTINGVALUE == 2) {
                    FILTERSETTINGVALUE = 1;
                    item.setTitle(R.string.export_action_hide_checked);
                } else if (FILTERSETTINGVALUE == 1) {
                    FILTERSETTINGVALUE = 2;
                    item.setTitle(R.string.export_action_show_checked);
                }

                // Stored so that the next summary opened starts with the same filter.
                listSettingsHelper.setIntSettingsByKey("SUMMARYFILTER", FILTERSETTINGVALUE);

                reloadSummary();

                return true;

            // Print and PDF share request code 81; sharing uses 82. Each restarts the loader first
            // and then waits for the billing screen's result.
            case R.id.action_print:
                // fall through!
            case R.id.action_pdf:
                // reload the filtered list, then print after the upgrade check
                reloadSummary();
                startUpgradeBilling(81);
                return true;
            case R.id.action_export:
                reloadSummary();
                startUpgradeBilling(82);
                return true;
            default:
                return false;
        }
    }

    private void reloadSummary() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The billing activity learns the caller through SOURCEREQUEST, and its result comes back to
     * onActivityResult with the request code passed here.
     */
    private void startUpgradeBilling(int requestCode) {
        Intent upgradeIntent = new Intent(mContext, UpgradeBillingActivity.class);
        upgradeIntent.putExtra("SOURCEREQUEST", TAG);
        startActivityForResult(upgradeIntent, requestCode);
    }

    /**
     * RESULT_OK runs the export and logs a "+" event. RESULT_CANCELED logs a "-" event. Other
     * result codes do nothing.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        if (requestCode == 82) {
            if (resultCode == Activity.RESULT_OK){
                startExportApps();
                mTracker.send(new HitBuilders.EventBuilder().setCategory(TAG).setAction("ExportApps+").build());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory(TAG).setAction("ExportApps-").build());
            }
        } else if (requestCode == 81) {
            if (resultCode == Activity.RESULT_OK){
                generateAndViewPdf();
                mTracker.send(new HitBuilders.EventBuilder().setCategory(TAG).setAction("ExportPdf+").build());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory(TAG).setAction("ExportPdf-").build());
            }
        }
    }

    /**
     * Builds HTML from the grouped map, not from the flattened list, so ad and advice rows stay
     * out of the PDF. A null result shows nothing.
     */
    private void generateAndViewPdf() {
        PDFPrintHelper pdfHelper = new PDFPrintHelper(mContext, ingredientsMap, listSettings, customTopicsList);
        String htmlText = pdfHelper.writeToHtml();
        if (htmlText != null) {
            viewHtml(htmlText);
        }
    }

    /**
     * Hands the summary text as plain text to whatever app handles ACTION_SEND.
     */
    private void startExportApps() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_TEXT, getSummaryString());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

    }

    /**
     * Writes each element's export string on its own line, with a blank line before every header
     * except the first. For example, header A, item x and header B give "A\nx\n\nB\n". Ad and
     * advice rows are included as well.
     */
    private String getSummaryString() {
        String summary = "";

        for (ListElement element: mIngredientList) {
            if (!summary.isEmpty() && element.getType() == ListElement.TYPE_HEADER) {
                summary = summary + "\n";
            }
            summary = summary + element.getExportString() + "\n";
        }

        return summary;
    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private String escapeSqlValue(String value) {
        // For example, O'Neil becomes O''Neil. A null stays null, and string concatenation then
        // writes it as the text "null".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Always limits rows to this list's permanent id and excludes DELETED rows. Outside summary
     * mode it also filters by the current group: category by equality, topic by substring LIKE,
     * bag by equality on the tranportBag column. Check-status, shopping, sex and weather clauses
     * follow.
     */
    private String getSelection() {
        String selection = "relatedListSettingsId = " + listSettings.getmPermanentId();

        if (!showSummary) {
            if (BASED_VALUE == 0) {
                selection = selection + " AND category = '" + escapeSqlValue(categoryId) + "'";
            }
            else if (BASED_VALUE == 1) {
                selection = selection + " AND topic LIKE '%" + escapeSqlValue(topicId) + "%'";
            } else if (BASED_VALUE == 2) {
                selection = selection + " AND tranportBag = '" + escapeSqlValue(bagId) + "'";
            }

            // Outside summary mode the filter is re-read from FILTERSETTING on every load.
            FILTERSETTINGVALUE = listSettingsHelper.getIntSettingsByKey("FILTERSETTING");
        } else {
            // If the first time loading, set the filter based on the stored value
            if (showSummary && !selectionLoadedOnceAlready) {
                FILTERSETTINGVALUE = listSettingsHelper.getIntSettingsByKey("SUMMARYFILTER");

                // Also, switch the grouping used for the summary
                if (BASED_VALUE == 1) {
                    // Summary grouping is switched from the list's grouping: category lists are
                    // summarised by topic, and topic lists by category.
                    BASED_VALUE = 0;
                } else if (BASED_VALUE == 0) {
                    BASED_VALUE = 1;
                } else if (BASED_VALUE == 2) {
                    basedBag = true;
                    BASED_VALUE = 1;
                }

                selectionLoadedOnceAlready = true;
            }
        }

        // Not applied to shopping lists. A summary always gets a status clause; other lists only
        // when the filter is non-zero. A summary with filter 0 falls back to the starred clause,
        // for example " AND CHECKSTATUS == '1STARRED'".
        if (!showShopping && (showSummary || FILTERSETTINGVALUE != 0)) {
            String checkStatusSelection = null;
            String chkStatSecondSel = " == '1STARRED'";

            switch (FILTERSETTINGVALUE) {
                case 1:
                    checkStatusSelection = " != '0NOSTATUS'";
                    break;
                case 2:
                    checkStatusSelection = chkStatSecondSel;
                    break;
            }

            if (checkStatusSelection == null) {
                checkStatusSelection = chkStatSecondSel;
            }

            selection = selection + " AND CHECKSTATUS" + checkStatusSelection;

        }

        if (showShopping) {
            selection = selection + " AND buyStatus == 1";
        }

        // Appended on every path, so deleted rows are left out in every mode.
        String checkStatusSelection = "CHECKSTATUS != 'DELETED'";
        selection = selection + " AND " + checkStatusSelection;

        String sex = listSettings.getmSex();
        // The XOR applies a sex filter only when exactly one of SEX_F and SEX_M is present. With
        // both or neither, all rows pass. Commas are removed, so "SEX_F," gives sex = 'SEX_F'
        // alongside the unisex rows.
        if (sex != null && (sex.contains("SEX_F") ^ sex.contains("SEX_M"))) {
            String genderUni = " AND ( sex = 'SEX_UNI' OR sex = '" + escapeSqlValue(sex.replace(",", "")) + "' )";
            selection = selection + genderUni;
        }

        String weather = listSettings.getmWeather();
        // Each comma-separated value adds a substring match. For "X,Y" the clause is ( weather =
        // 'WEATHER_ALL' OR weather LIKE '%X%' OR weather LIKE '%Y%' ).
        String[] weatherList = weather.split(",");
        String weatherSelection = "weather = 'WEATHER_ALL'";
        if (weatherList.length >= 1) {
            for (int i = 0; i < weatherList.length; i++) {
                weatherSelection = weatherSelection + " OR weather LIKE '%" + escapeSqlValue(weatherList[i]) + "%'";
            }
        }
        selection = selection + " AND ( " + weatherSelection + " )";

        return selection;
    }

    /**
     * Orders rows by check status descending, then a date or amount column chosen by grouping and
     * summary mode, then (in summary only) the grouping column, then trip amount descending and
     * case-insensitive title. For example, a non-summary category list gets "CHECKSTATUS DESC,
     * lastEdit ASC, aNeededForTrip DESC, title COLLATE NOCASE ASC".
     */
    private String getSortOrder() {
        String sortOrder;

        // first part: sort by status; this is in any case
        String sortByPart0 = "CHECKSTATUS DESC";

        SORTBYVALUE = listSettingsHelper.getIntSettingsByKey("SORTBYSETTING");

        // second part: by date
        String sortByPart1 = "dateLastDetailView";

        // A summary in topic mode gets lastEdit plus category, while a summary in category mode
        // keeps dateLastDetailView plus productSearchTerm.
        if (BASED_VALUE == 0) {
            if (!showSummary) {
                sortByPart1 = "lastEdit";
            }
        } else if (BASED_VALUE == 1) {
            if (showSummary) {
                sortByPart1 = "lastEdit";
            }
        } else if (BASED_VALUE == 2) {
            if (!showSummary) {
                // cast to integer so the value sorts numerically
                sortByPart1 = "CAST (aCurrent AS INTEGER)";
            } else {
                sortByPart1 = "lastEdit";
            }
        } else {
            sortByPart1 = "";
        }

        // The trailing separator is added only to a non-empty part, so the joined string has no
        // empty terms between commas.
        if (!sortByPart1.equals("")) {
            sortByPart1 = sortByPart1 + " ASC";
            sortByPart1 = sortByPart1 + ", ";
        }

        // third part: if exporting, by category
        String sortByPart2 = "";
        if (showSummary) {
            if (BASED_VALUE == 0) {
                sortByPart2 = "productSearchTerm";
            } else if (BASED_VALUE == 1) {
                sortByPart2 = "category";
            }
            if (!sortByPart2.equals("")) {
                sortByPart2 = sortByPart2 + " ASC";
                sortByPart2 = sortByPart2 + ", ";
            }
        }

        // fourth part: sort by title
        String sortByPart3 = "aNeededForTrip DESC, title COLLATE NOCASE ASC";

        sortOrder = sortByPart0 + ", " + sortByPart1 + sortByPart2 + sortByPart3;

        return sortOrder;
    }

    /**
     * Searches topic ids, default category ids and transport ids in that order, then the custom
     * topics, and returns the first match's icon. Each id array and its icon array are indexed by
     * the same i, so they must list entries in the same order. Returns 0 when nothing matches.
     */
    private int getDrawableForId(String itemId) {
        Resources res = mContext.getResources();
        TypedArray ids = res.obtainTypedArray(R.array.topics_ids);
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(itemId)) {
                TypedArray icons = res.obtainTypedArray(R.array.topics_icons);
                return icons.getResourceId(i, 0);
            }
        }

        ids = res.obtainTypedArray(R.array.categories_default_ids);
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(itemId)) {
                TypedArray icons = res.obtainTypedArray(R.array.categories_default_icons);
                return icons.getResourceId(i, 0);
            }
        }

        ids = res.obtainTypedArray(R.array.transport_ids);
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(itemId)) {
                TypedArray icons = res.obtainTypedArray(R.array.transport_icons);
                return icons.getResourceId(i, 0);
            }
        }

        // Custom topics are checked last, so a custom topic using a built-in id gets the built-in
        // icon.
        for (TopicItem topic: customTopicsList) {
            if (topic.getmItemId().equals(itemId)) {
                return topic.getmIconDrawableId();
            }
        }

        return 0;
    }

    /**
     * The FAB belongs to the host activity's layout. Scrolling down hides it, scrolling up shows
     * it, and dy 0 leaves it as it is.
     */
    private void ShowHideFABOnScrollListener() {
        final FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                if (dy > 0) { // scrolling down - hide
                    fab.hide();
                } else if (dy < 0) { // scrolling up - show
                    fab.show();
                }
            }
        });
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until it is dismissed. Only the OK action records it
     * as shown, so other ways of dismissing it leave it due for the next load.
     */
    private void showAddIntroSnackbar() {
        Snackbar.make(mRecyclerView, getString(R.string.snackbar_add_item), Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listSettingsHelper.markIntroductionSnackbarAsShown(ListSettingsHelper.SNACKBAR_ADDINTRO);
                    }
                })
                .show(); // Do not forget to show
    }

    /**
     * A network that is still connecting also counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Passes the HTML with HASTOBEPRINTED set, for ArticleActivity to print.
     */
    private void viewHtml(String htmlText) {
        Intent intent = new Intent(mContext, ArticleActivity.class);
        intent.putExtra("HTML", htmlText);
        intent.putExtra("HASTOBEPRINTED", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mContext.startActivity(intent);
    }

    /**
     * Called from outside this fragment with a changed item, matched by ingredient id. It returns
     * false when the item is not listed or is unchanged. A DELETED item is removed in place
     * without a reload; any other change restarts the loader so grouping and sort are rebuilt.
     */
    public boolean ingredientUpdated(IngredientItem item) {

        for (int i = 0; i < mIngredientList.size(); i++) {
            ListElement element = mIngredientList.get(i);
            if (element.getType() == ListElement.TYPE_INGREDIENT) {
                IngredientItem tmp = (IngredientItem) element;
                if (tmp.getmIngredientID().equals(item.getmIngredientID())) {
                    // no update if identical content
                    if (tmp.equals(item)) {
                        return false;
                    } else if (item.getmCheckStatus().equals("DELETED")) {
                        // The removal notice uses i, the item's index in the list including
                        // header, ad and advice rows.
                        mIngredientList.remove(tmp);
                        mRecyclerView.getAdapter().notifyItemRemoved(i);
                    } else {
                        getLoaderManager().restartLoader(0, null, this);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns null for grouping values other than 0 to 2. After the summary swap, this follows the
     * swapped mode; for example, a summary opened from a category list returns topicId.
     */
    public String getFragmentId() {
        // 0 = category, 1 = topic, 2 = bag
        String fragmentID = null;
        if (BASED_VALUE == 0) {
            fragmentID = categoryId;
        } else if (BASED_VALUE == 1) {
            fragmentID = topicId;
        } else if (BASED_VALUE == 2) {
            fragmentID = bagId;
        }
        return fragmentID;
    }

    /**
     * Hides the empty view first, so it and the spinner are not shown together while loading.
     */
    public void startProgressAnimation() {
        if (emptyText.getVisibility() == View.VISIBLE) {
            emptyText.setVisibility(View.GONE);
        }
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
    }


    static final int REQUEST_PERMISSIONS_PDF = 1;



}
