/*
 * Checks cloud sync of trips, items and custom topics between the local database and the Firebase
 * Realtime Database, driven through the real overview, creation and trip-tab screens under
 * Robolectric. Each test seeds the cloud through root() and the device through
 * IngredientSQLiteHelper, then signs in through the menu or directly, and runs any queued
 * FirebaseDownloadUploadService starts one at a time with runUploads(). Results are read back from
 * what the screens show, from localTripCount() over the content provider, and from cloud(), which
 * waits for a single-value read. ShadowSendingContext, registered in the class's @Config, gives
 * every started service a parcelled copy of its Intent.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.click;
import static com.fenletix.packking.AppTestSupport.pickNights;
import static com.fenletix.packking.AppTestSupport.runNextService;
import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.AppTestSupport.startNext;
import static com.fenletix.packking.AppTestSupport.visibleTexts;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.fenletix.packking.activity.CreateListActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.activity.UpgradeBillingActivity;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.IngredientDataContentProvider;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.fenletix.packking.services.DataInitService;
import com.fenletix.packking.services.FirebaseDownloadUploadService;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J20 and J21: cloud sync through the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudSyncTest.ShadowSendingContext.class)
public class CloudSyncTest {

    /**
     * Set in setUp for each test and used by the helpers that need a Context.
     */
    private Application app;

    @Before
    public void setUp() {
        // the spinners animate forever: frames then run only as the clock advances
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signInUploadsListsCloudTripsThenSavesToCloudAndSignOutEmpties() {
        // The helper signs out again before returning, so the sign-in below starts with no current
        // user.
        String uid = accountWithCloudTrip("Oslo", 1003);
        localTrip("Rome", 1001);
        localTrip("Paris", 1002);
        // an own topic that the cloud holds too
        TopicItem ski = new TopicItem("CUSTOMTOPIC_SKI_1", "Ski", R.drawable.icon_plus, false, "topic");
        // The same topic id is stored locally and in the cloud, so the count at the end of the
        // sign-in phase shows the merge keeps one row rather than adding a second.
        new IngredientSQLiteHelper(app).saveTopic(ski);
        root().child("users/" + uid + "/topics/CUSTOMTOPIC_SKI_1").setValue(ski);
        // Sign-in sits behind the upgrade (see the rules test), so the overview is built with
        // UPGRADED already stored.
        ListOverviewActivity overview = upgradedOverview();
        // the first load of the list is done, so it does not end the spinner of the sign-in
        waitUntil(() -> visibleTexts(overview.getWindow().getDecorView()).contains("Paris"));

        signIn(overview);
        View spinner = overview.findViewById(R.id.progress_view);
        // The spinner shows as soon as sign-in returns and must stay until the uploads and the
        // cloud trip reach the list.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        runUploads();
        waitUntil(() -> visibleTexts(overview.getWindow().getDecorView()).contains("Oslo"));
        String texts = visibleTexts(overview.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Rome") && texts.contains("Paris"));
        assertEquals(View.GONE, spinner.getVisibility());
        // 3 trips on both sides: Rome and Paris from this device plus Oslo from the cloud.
        assertEquals(3, localTripCount());
        assertEquals(3, cloud("users/" + uid + "/trips").getChildrenCount());
        // Each local master list is uploaded under its trip's permanent id; more than 10 children
        // only shows a full list arrived, not an exact count.
        assertTrue(cloud("users/" + uid + "/ingredients/1001").getChildrenCount() > 10);
        assertTrue(cloud("users/" + uid + "/ingredients/1002").getChildrenCount() > 10);
        assertEquals("1", TripsTest.value("SELECT COUNT(*) AS n FROM topics WHERE topicsId = 'CUSTOMTOPIC_SKI_1'", "n"));

        // a trip created now goes to the cloud as well
        click(overview, R.id.fab);
        CreateListActivity create = startNext(overview, CreateListActivity.class);
        ((EditText) create.findViewById(R.id.etPromptTitle)).setText("Lima");
        pickNights(create, 4);
        click(create, R.id.formCompletedButton);
        // Finishing the form starts an activity for result; answering RESULT_OK lets creation go
        // on and start DataInitService.
        ShadowActivity.IntentForResult upgrade = shadowOf(create).getNextStartedActivityForResult();
        shadowOf(create).receiveResult(upgrade.intent, Activity.RESULT_OK, null);
        // Running the service writes the new trip, and its upload takes the cloud count from 3 to
        // 4.
        runNextService(DataInitService.class);
        assertEquals(4, cloud("users/" + uid + "/trips").getChildrenCount());
        waitUntil(() -> visibleTexts(overview.getWindow().getDecorView()).contains("Lima"));

        // Sign-out empties the local trips table, so Rome leaves the list and the count falls to
        // 0.
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_signout));
        waitUntil(() -> !visibleTexts(overview.getWindow().getDecorView()).contains("Rome"));
        assertEquals(0, localTripCount());
    }

    @Test
    public void signInWithNoLocalTripsStoresTheCloudTripsAndEndsTheSpinner() {
        String uid = accountWithCloudTrip("Oslo", 1003);
        ListOverviewActivity overview = upgradedOverview();
        // The empty view shows only once the first load has found no trips.
        waitUntil(() -> overview.findViewById(R.id.emptyTextWithIcon).isShown());

        signIn(overview);
        runUploads();
        waitUntil(() -> visibleTexts(overview.getWindow().getDecorView()).contains("Oslo"));
        assertEquals(View.GONE, overview.findViewById(R.id.progress_view).getVisibility());
        assertEquals(1, localTripCount());

        // again after sign-out, with no trip in the cloud either
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_signout));
        // Waits for the sign-out wipe first, so the second sign-in finds no trip on either side.
        waitUntil(() -> localTripCount() == 0);
        root().child("users/" + uid + "/trips").removeValue();
        signIn(overview);
        runUploads();
        // The empty view with the spinner gone shows that sign-in ends its spinner even when it
        // has nothing to store.
        waitUntil(() -> overview.findViewById(R.id.emptyTextWithIcon).isShown());
        assertEquals(View.GONE, overview.findViewById(R.id.progress_view).getVisibility());
    }

    @Test
    public void openingATripDownloadsItsItemsCloudChangesShowAndSyncReloads() {
        String uid = accountWithCloudTrip("Oslo", 1003);
        String items = "users/" + uid + "/ingredients/1003/";
        // SKIS exists only in the cloud before the trip opens, so seeing "Skis" later proves
        // opening the trip downloads its items.
        root().child(items + "SKIS").setValue(cloudItem("SKIS", "Skis", 1003));
        // as sign-in leaves it: the cloud-only trip is stored here, its items are not
        IngredientSQLiteHelper.writeTripToDatabase(app, trip("Oslo", 1003));
        // Signs in directly, without the menu flow, so no upload runs before the trip is opened.
        FirebaseAuth.getInstance().signInLocalUser();
        ListOverviewActivity overview = upgradedOverview();

        // Waits until the list has drawn a trip row before clicking it.
        waitUntil(() -> overview.findViewById(R.id.listsettingsItem) != null);
        click(overview, R.id.listsettingsItem);
        TabsActivity tabs = startNext(overview, TabsActivity.class);
        View screen = tabs.getWindow().getDecorView();
        waitUntil(() -> visibleTexts(screen).contains("Skis"));

        // Rewriting an existing key must reach the open page through a live listener, with no
        // reload.
        root().child(items + "SKIS").setValue(cloudItem("SKIS", "Touring skis", 1003));
        waitUntil(() -> visibleTexts(screen).contains("Touring skis"));

        // while only starred items show, the other device unstars the page's only item: the page empties
        IngredientItem starred = cloudItem("SKIS", "Touring skis", 1003);
        starred.setmCheckStatus("1STARRED");
        root().child(items + "SKIS").setValue(starred);
        // Waiting on the database row makes sure the star has been stored before the filter is
        // turned on.
        waitUntil(() -> "1STARRED".equals(TripsTest.value("SELECT CHECKSTATUS FROM ingredients WHERE ingredientId = 'SKIS'", "CHECKSTATUS")));
        // With the filter on, the starred item stays visible; the write below drops the star, so
        // the page empties until action_showAll lists everything again.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        waitUntil(() -> visibleTexts(screen).contains("Touring skis"));
        root().child(items + "SKIS").setValue(cloudItem("SKIS", "Touring skis", 1003));
        waitUntil(() -> !visibleTexts(screen).contains("Touring skis"));
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_showAll));
        waitUntil(() -> visibleTexts(screen).contains("Touring skis"));

        // a new master-list item is not taken over live; the trip's sync item fetches it
        root().child(items + "VISA").setValue(cloudItem("VISA", "Visa", 1003));
        settle();
        assertFalse(visibleTexts(screen).contains("Visa"));
        // Sync asks for confirmation first; confirmReload presses the dialog's positive button.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        confirmReload();
        waitUntil(() -> visibleTexts(screen).contains("Visa"));
        assertTrue(visibleTexts(screen).contains("Touring skis"));
    }

    // ----- the rules these rest on -----

    @Test
    public void signInIsBehindTheUpgradeACancelSignsNobodyInAndSuccessStoresTheFlag() {
        // Built without UPGRADED stored and with nobody signed in.
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        settle();
        Menu menu = ((Toolbar) overview.findViewById(R.id.toolbar)).getMenu();
        // Neither sync nor sign-out is offered while nobody is signed in.
        assertFalse(menu.findItem(R.id.action_sync).isVisible() || menu.findItem(R.id.action_signout).isVisible());

        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_signin));
        // Not upgraded, so picking sign-in first opens UpgradeBillingActivity instead of the
        // sign-in screen.
        ShadowActivity.IntentForResult upgrade = shadowOf(overview).getNextStartedActivityForResult();
        assertEquals(UpgradeBillingActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        // what the upgrade screen answers once paid
        shadowOf(overview).receiveResult(upgrade.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult signIn = shadowOf(overview).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // A canceled sign-in shows the toast, leaves no current user and starts no upload service.
        shadowOf(overview).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Sign-In failed", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(app).peekNextStartedService());

        // The helper asserts that SignInActivity is started next, so the upgrade screen is not
        // asked for again on this attempt.
        signIn(overview);
        assertTrue(new SharedPrefsHelper(app).receiveBool("UPGRADED"));
        assertEquals(View.VISIBLE, overview.findViewById(R.id.progress_view).getVisibility());
        settle();
        // After settle the menu is rebuilt for the signed-in user and offers sync.
        assertTrue(menu.findItem(R.id.action_sync).isVisible());
    }

    @Test
    public void overviewSyncReloadsAllTripsFromTheCloudIntoEmptiedTables() {
        String uid = accountWithCloudTrip("Oslo", 1003);
        root().child("users/" + uid + "/trips/1004").setValue(trip("Bergen", 1004));
        IngredientSQLiteHelper.writeTripToDatabase(app, trip("Rome", 1001));
        // Signed in directly, so Rome, which is only local, is never uploaded before the sync.
        FirebaseAuth.getInstance().signInLocalUser();
        ListOverviewActivity overview = upgradedOverview();
        View screen = overview.getWindow().getDecorView();
        waitUntil(() -> visibleTexts(screen).contains("Rome"));

        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        confirmReload();
        // The sync empties the local tables and reloads from the cloud: Rome goes, Bergen and Oslo
        // come, leaving 2 trips.
        waitUntil(() -> visibleTexts(screen).contains("Bergen") && !visibleTexts(screen).contains("Rome"));
        assertTrue(visibleTexts(screen).contains("Oslo"));
        assertEquals(2, localTripCount());
    }

    // ----- helpers -----

    private static ListSettingsItem trip(String title, int permanentId) {
        // A 3-day trip starting now, with start and end stored as millisecond strings: the end is
        // start plus 3 × 86,400,000 ms. The permanent id is the key the trip takes under trips/ in
        // the cloud.
        ListSettingsItem trip = new ListSettingsItem();
        trip.setmTitle(title);
        trip.setmDuration(3);
        trip.setmTopics("ACTIVITY_ESSENTIALS");
        trip.setmStartDate("" + System.currentTimeMillis());
        trip.setmEndDate("" + (System.currentTimeMillis() + 3 * 86400000L));
        trip.setmPermanentId(permanentId);
        return trip;
    }

    /** An item of the documents tab, as another device stores it under the trip. */
    private static IngredientItem cloudItem(String id, String title, int tripId) {
        // Filed under DOCUMENTS, which CreateFirstTripTest names as the first category, so the
        // item shows on the tab's first page without paging.
        IngredientItem item = new IngredientItem();
        item.setmIngredientID(id);
        item.setmTitle(title);
        item.setmCategory("DOCUMENTS");
        item.setmTopic("ACTIVITY_ESSENTIALS");
        item.setmTransportBag("HANDLUGGAGE");
        item.setmWeather("WEATHER_ALL");
        item.setmRelatedListSettingsId(tripId);
        return item;
    }

    /** The account the user made on another device, which left one trip in the cloud. */
    private static String accountWithCloudTrip(String title, int permanentId) {
        // Signing in once is only a way to get a uid; signing out again leaves the device signed
        // out as on a new install.
        String uid = FirebaseAuth.getInstance().signInLocalUser().getUid();
        FirebaseAuth.getInstance().signOut();
        ListSettingsItem trip = trip(title, permanentId);
        trip.setmId(5);
        root().child("users").child(uid).child("trips").child("" + permanentId).setValue(trip);
        return uid;
    }

    /** A trip made on this device before signing in, with its master list. */
    private ListSettingsItem localTrip(String title, int permanentId) {
        ListSettingsItem trip = trip(title, permanentId);
        // writeTripToDatabase returns the new row id as a long; it is set on the trip before
        // setupInitialData receives that trip.
        trip.setmId((int) IngredientSQLiteHelper.writeTripToDatabase(app, trip));
        new IngredientSQLiteHelper(app).setupInitialData(trip);
        return trip;
    }

    private ListOverviewActivity upgradedOverview() {
        new SharedPrefsHelper(app).writeBool("UPGRADED", true);
        // setup() runs create, start and resume; settle then runs the work they posted.
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        settle();
        return overview;
    }

    /** Picks the menu's sign-in, runs the sign-in screen and hands its result back. */
    private static void signIn(Activity from) {
        from.onOptionsItemSelected(new RoboMenuItem(R.id.action_signin));
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
        // The sign-in activity is only created, with the request Intent; the result code and
        // Intent it set are handed back as if it had finished.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).create().get();
        shadowOf(from).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        settle();
    }

    private static void runUploads() {
        // the overview starts them once its background load of all items has finished
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Each runNextService takes one queued start, so the loop ends once every queued upload
        // has run.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
            runNextService(FirebaseDownloadUploadService.class);
        }
    }

    private int localTripCount() {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor cursor = app.getContentResolver().query(IngredientDataContentProvider.CONTENT_URI_LISTSETTINGS,
                IngredientSQLiteHelper.PROJECTION_LISTSETTINGS, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** What the cloud holds at a path now. */
    private static DataSnapshot cloud(String path) {
        // The one-element array lets the anonymous listener hand its snapshot back to this method.
        DataSnapshot[] seen = new DataSnapshot[1];
        root().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                seen[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Stays null until onDataChange runs; onCancelled sets nothing, so a cancelled read leaves
        // the wait unanswered.
        waitUntil(() -> seen[0] != null);
        return seen[0];
    }

    private static void confirmReload() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Android hands a service a parcelled copy of the start Intent, taken when startService is
     * called; Robolectric keeps the Intent object itself, so later changes to it would show.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowSendingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // Writing the Intent and rewinding to position 0 lets createFromParcel read it back
            // from the start, so the service gets a separate copy.
            Parcel parcel = Parcel.obtain();
            service.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Extras stay parcelled until read; this class loader lets the app's Parcelable
            // classes in them be unparcelled.
            sent.setExtrasClassLoader(CloudSyncTest.class.getClassLoader());
            return super.startService(sent);
        }
    }
}
