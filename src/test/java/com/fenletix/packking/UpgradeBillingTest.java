/*
 * Checks the upgrade screen and every action that has to pass through it. Each gated caller starts
 * UpgradeBillingActivity for a result; gate takes and verifies that request, answer feeds a result
 * back, and the assertions show the action goes on only on RESULT_OK. Paid state is read and
 * written through SharedPrefsHelper under the UPGRADED key. ShadowPaidBillingClient stands in for
 * BillingClient in the tests configured with it, so that a yearly subscription is already known.
 * saveTrip and openTrip seed and open trips directly, bypassing the create form; TripsTest also
 * calls saveTrip.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.click;
import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.AppTestSupport.startNext;
import static com.fenletix.packking.AppTestSupport.visibleTexts;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.BackupActivity;
import com.fenletix.packking.activity.CreateListActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.SummaryActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.activity.UpgradeBillingActivity;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.services.DataInitService;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J18: the upgrade screen; J3: every gated path opens it and goes on only on RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBillingTest {

    @Before
    public void setUp() {
        // Paused frames make the UI advance only when the test settles or waits.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // The default night mode is process-wide, and the dark-mode test changes it, so it is
        // reset after every test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void unpaidUserBuysNothingAndBackCancels() {
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_upgrade));
        UpgradeBillingActivity upgrade = startNext(overview, UpgradeBillingActivity.class);

        // Without a known purchase, none of the buy buttons closes the screen or sets the paid
        // flag.
        click(upgrade, R.id.buyMonthly);
        click(upgrade, R.id.buyYearly);
        click(upgrade, R.id.buyUnlimited);
        assertFalse(upgrade.isFinishing());
        assertFalse(prefs().receiveBool("UPGRADED"));

        // The flag is set just before leaving, to show that cancelling turns it off again.
        prefs().writeBool("UPGRADED", true);
        upgrade.onBackPressed();
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
        assertFalse(prefs().receiveBool("UPGRADED"));
    }

    @Test
    public void wrongVoucherIsRefusedAndUpCancels() {
        UpgradeBillingActivity upgrade = Robolectric.buildActivity(UpgradeBillingActivity.class).setup().get();
        settle();
        upgrade.onOptionsItemSelected(new RoboMenuItem(R.id.action_voucher));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_voucher)).setText("WRONG-CODE");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // A wrong code reopens a new voucher dialog that shows the error and keeps the typed code.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertEquals(View.VISIBLE, again.findViewById(R.id.notvalid).getVisibility());
        assertEquals("WRONG-CODE", ((EditText) again.findViewById(R.id.edit_voucher)).getText().toString());
        assertFalse(upgrade.isFinishing());
        assertFalse(prefs().receiveBool("UPGRADED"));

        prefs().writeBool("UPGRADED", true);
        // The up button cancels in the same way as back, and also clears the paid flag.
        upgrade.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
        assertFalse(prefs().receiveBool("UPGRADED"));
    }

    @Test
    @Config(shadows = ShadowPaidBillingClient.class, instrumentedPackages = {"com.android.billingclient.api"})
    public void knownPurchaseReturnsOkStoresAndAcknowledges() {
        // The list is static and shared across tests, so it is cleared before use.
        ShadowPaidBillingClient.acknowledged.clear();
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_upgrade));
        UpgradeBillingActivity upgrade = startNext(overview, UpgradeBillingActivity.class);

        // The shadow reports a purchase, so the screen finishes with RESULT_OK as soon as it
        // opens.
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        assertTrue(prefs().receiveBool("UPGRADED"));
        // The stored detail is the productId from the shadow's purchase JSON.
        assertEquals("yearly", prefs().receiveString("UPGRADED_DETALS"));
        assertTrue(ShadowPaidBillingClient.acknowledged.contains("token-1"));
    }

    @Test
    public void loginReturnsOkOnlyForAnEarlierAccount() {
        UpgradeBillingActivity upgrade = Robolectric.buildActivity(UpgradeBillingActivity.class).setup().get();
        settle();
        // Without any earlier account, signing in shows a "Sorry!" dialog and leaves no user
        // signed in.
        login(upgrade);
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Sorry!"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(upgrade.isFinishing());

        // an account that signed in before
        Robolectric.buildActivity(SignInActivity.class).setup();
        // Signs out so that the second login starts signed out, with the account now known from
        // before.
        AuthUI.getInstance().signOut(upgrade);
        login(upgrade);
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }

    /** J3: the second trip waits for the upgrade screen, which the unpaid user leaves with back. */
    @Test
    public void secondTripIsSavedOnlyAfterAnUpgrade() {
        // One trip already exists, so the next one is gated.
        saveTrip("Rome");
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        // A hidden empty-state button means the overview has loaded the existing trip.
        waitUntil(() -> overview.findViewById(R.id.button).getVisibility() == View.GONE);
        CreateListActivity create = saveAnotherTrip(overview, "Paris");
        // Request code 22 is the code for saving a trip.
        IntentForResult request = gate(create, 22);
        UpgradeBillingActivity upgrade = Robolectric.buildActivity(UpgradeBillingActivity.class, request.intent).setup().get();
        settle();
        // Back cancels, and that result code is the one handed to the create screen.
        upgrade.onBackPressed();
        answer(create, request, shadowOf(upgrade).getResultCode());
        assertFalse(create.isFinishing());
        // No service was started, so the second trip was not saved.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Answering OK on the same request queues the saving service.
        answer(create, request, Activity.RESULT_OK);
        assertNotNull(AppTestSupport.runNextService(DataInitService.class));
    }

    /** J3: once upgraded for the second trip, the overview lists both trips and drops its tip. */
    @Test
    @Config(shadows = ShadowPaidBillingClient.class, instrumentedPackages = {"com.android.billingclient.api"})
    public void upgradeForASecondTripReplacesTheOverviewList() {
        saveTrip("Rome");
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        RecyclerView list = overview.findViewById(R.id.recyclerview);
        waitUntil(() -> list.getChildCount() == 3); // the trip, the tip's header and the tip
        CreateListActivity create = saveAnotherTrip(overview, "Paris");
        IntentForResult request = gate(create, 22);
        UpgradeBillingActivity upgrade = Robolectric.buildActivity(UpgradeBillingActivity.class, request.intent).setup().get();
        // The shadow makes the upgrade screen finish with OK straight away, and that code is fed
        // to the create screen.
        answer(create, request, shadowOf(upgrade).getResultCode());

        // After the upgrade, the list holds only the two trips, without the tip's header and the
        // tip.
        waitUntil(() -> list.getChildCount() == 2);
        String texts = visibleTexts(list);
        assertTrue(texts, texts.contains("Paris") && texts.contains("Rome"));
    }

    @Test
    public void overviewGatesGoOnOnlyOnOk() {
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_signin));
        // Signing in from the overview is gated with request code 45.
        IntentForResult signIn = gate(overview, 45);
        answer(overview, signIn, Activity.RESULT_CANCELED);
        // A cancelled gate starts nothing.
        assertNull(shadowOf(overview).peekNextStartedActivity());
        answer(overview, signIn, Activity.RESULT_OK);
        assertEquals(SignInActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());

        // Uses a fresh overview, since the first one has already consumed its started activities.
        overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_darkmode));
        IntentForResult darkMode = gate(overview, 79);
        answer(overview, darkMode, Activity.RESULT_CANCELED);
        // After a cancel, the dark-mode preference stays at 0.
        assertEquals(0, prefs().receiveInt("DARKMODE"));
        // not settled: Robolectric cannot recreate the finishing screen for the new night mode
        shadowOf(overview).receiveResult(darkMode.intent, Activity.RESULT_OK, new Intent());
        // The OK result stores MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs().receiveInt("DARKMODE"));
    }

    @Test
    public void tripGatesGoOnOnlyOnOk() {
        ListSettingsItem trip = saveTrip("Rome");
        TabsActivity tabs = openTrip(trip);
        // Request codes are 56 for view by bag, 66 for remove ads and 33 for reset.
        for (int item : new int[] {R.id.action_view_by_bag, R.id.action_removeAds, R.id.action_reset}) {
            tabs.onOptionsItemSelected(new RoboMenuItem(item));
            settle();
            if (item == R.id.action_reset) {
                // Reset asks for confirmation first; button1 is the dialog's positive button.
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            }
            IntentForResult request = gate(tabs, item == R.id.action_view_by_bag ? 56 : item == R.id.action_removeAds ? 66 : 33);
            answer(tabs, request, Activity.RESULT_CANCELED);
            assertNull(shadowOf(tabs).peekNextStartedActivity());
            answer(tabs, request, Activity.RESULT_OK);
            // On OK, each of the three actions reopens the trip screen.
            assertEquals(TabsActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        }
        // The view-by-bag choice is stored in the trip's settings.
        assertEquals(TabsActivity.BASED_BAG, new ListSettingsHelper(tabs, trip).getIntSettingsByKey(TabsActivity.SETTING_BASED));

        // export from the summary
        tabs = openTrip(trip);
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_summary));
        SummaryActivity summary = startNext(tabs, SummaryActivity.class);
        shadowOf(summary).clickMenuItem(R.id.action_export);
        // Code 0 skips the request-code check for the summary's gates.
        answer(summary, gate(summary, 0), Activity.RESULT_CANCELED);
        assertNull(shadowOf(summary).peekNextStartedActivity());
        shadowOf(summary).clickMenuItem(R.id.action_export);
        answer(summary, gate(summary, 0), Activity.RESULT_OK);
        // After OK, export starts a send intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(summary).getNextStartedActivity().getAction());
        shadowOf(summary).clickMenuItem(R.id.action_pdf);
        answer(summary, gate(summary, 0), Activity.RESULT_OK);
        // After OK, the PDF action opens ArticleActivity.
        assertEquals(ArticleActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());

        // copy
        tabs = openTrip(trip);
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_duplicate));
        CreateListActivity copy = startNext(tabs, CreateListActivity.class);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // the explanation
        settle();
        click(copy, R.id.formCompletedButton);
        IntentForResult request = gate(copy, 22);
        answer(copy, request, Activity.RESULT_CANCELED);
        // A cancelled copy starts no service, so nothing is saved.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        answer(copy, request, Activity.RESULT_OK);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void backupUploadGoesOnOnlyOnOk() {
        // Log capture lets OverviewMenuTest.logged find the upload line.
        ShadowLog.setCaptureLogsEnabled(true);
        // The flag is set before the backup screen opens, yet the upload is still sent through the
        // upgrade screen below.
        prefs().writeBool("UPGRADED", true);
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup));
        BackupActivity backup = startNext(overview, BackupActivity.class);
        // The backup screen first asks for a Google sign-in, whose result is built and handed
        // back.
        IntentForResult google = shadowOf(backup).getNextStartedActivityForResult();
        deliver(backup, google, Robolectric.buildActivity(
                com.google.android.gms.auth.api.signin.SignInActivity.class, google.intent).setup().get());

        click(backup, R.id.backupButton);
        // The upload is gated with request code 44.
        IntentForResult upload = gate(backup, 44);
        answer(backup, upload, Activity.RESULT_CANCELED);
        // A cancel leaves startUpload() unlogged, while OK logs it.
        assertFalse(OverviewMenuTest.logged("BackupActivity", "startUpload()"));
        answer(backup, upload, Activity.RESULT_OK);
        assertTrue(OverviewMenuTest.logged("BackupActivity", "startUpload()"));
    }

    /** Saves a trip from the overview's + button; the create screen stays open behind the gate. */
    private static CreateListActivity saveAnotherTrip(ListOverviewActivity overview, String title) {
        // No nights are picked, so the form's own defaults are used.
        click(overview, R.id.fab);
        CreateListActivity create = startNext(overview, CreateListActivity.class);
        ((EditText) create.findViewById(R.id.etPromptTitle)).setText(title);
        click(create, R.id.formCompletedButton);
        return create;
    }

    /** The upgrade screen the caller opened last, with the caller's request code (0: not checked). */
    static IntentForResult gate(Activity caller, int requestCode) {
        // Settles first so that the request has been started before it is read.
        settle();
        // Consumes the request, so that assertions on later starts do not see it.
        IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("no activity was started for a result", request);
        assertEquals(UpgradeBillingActivity.class.getName(), request.intent.getComponent().getClassName());
        if (requestCode != 0) {
            assertEquals(requestCode, request.requestCode);
        }
        // Clears the rest, so later peeks on this caller see only newer starts.
        shadowOf(caller).clearNextStartedActivities();
        return request;
    }

    static void answer(Activity caller, IntentForResult request, int resultCode) {
        // Sends the result with an empty data intent.
        shadowOf(caller).receiveResult(request.intent, resultCode, new Intent());
        settle();
    }

    static SharedPrefsHelper prefs() {
        // A new helper on each call, so every read sees the stored preferences.
        return new SharedPrefsHelper(RuntimeEnvironment.getApplication());
    }

    static ListSettingsItem saveTrip(String title) {
        ListSettingsItem trip = new ListSettingsItem();
        trip.setmTitle(title);
        // The topic list uses the same comma-ended form as the create screen's saved topics.
        trip.setmTopics("ACTIVITY_ESSENTIALS,");
        // Returns the saved item, which openTrip and ListSettingsHelper then take.
        return new IngredientSQLiteHelper(RuntimeEnvironment.getApplication()).saveTrip(trip);
    }

    static TabsActivity openTrip(ListSettingsItem trip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabsActivity.class);
        // TabsActivity is given the trip and an empty list of custom topics as extras.
        intent.putExtra("LISTSETTINGS", trip);
        intent.putExtra("CUSTOMTOPICSLIST", new ArrayList<>());
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, intent).setup().get();
        settle();
        return tabs;
    }

    private static void login(UpgradeBillingActivity upgrade) {
        // Opens sign-in from the menu and confirms its dialog, which starts the sign-in screen for
        // a result.
        upgrade.onOptionsItemSelected(new RoboMenuItem(R.id.action_signin));
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        IntentForResult request = shadowOf(upgrade).getNextStartedActivityForResult();
        // Runs the FirebaseUI sign-in screen on the request's intent, then returns its outcome to
        // the upgrade screen.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        deliver(upgrade, request, signIn);
    }

    private static void deliver(Activity caller, IntentForResult request, Activity finished) {
        // Forwards the finished screen's own result code and data to the caller.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** Test-only: the store knows an unacknowledged yearly subscription of this user. */
    @Implements(BillingClient.class)
    public static class ShadowPaidBillingClient {
        /**
         * Purchase tokens passed to acknowledgePurchase; tests clear the list before use.
         */
        static final List<String> acknowledged = new ArrayList<>();

        @Implementation
        protected Purchase.PurchasesResult queryPurchases(String skuType) throws JSONException {
            List<Purchase> purchases = new ArrayList<>();
            // Only subscription queries return the purchase; every other type gets an empty list.
            if (BillingClient.SkuType.SUBS.equals(skuType)) {
                purchases.add(new Purchase("{\"productId\":\"yearly\",\"purchaseToken\":\"token-1\"}", "signature"));
            }
            // Builds the result by reflection with a default BillingResult and the purchase list.
            return ReflectionHelpers.callConstructor(Purchase.PurchasesResult.class,
                    ClassParameter.from(BillingResult.class, BillingResult.newBuilder().build()),
                    ClassParameter.from(List.class, purchases));
        }

        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Reads the token by reflection and records it; the listener is never called.
            acknowledged.add(ReflectionHelpers.getField(params, "purchaseToken"));
        }
    }
}
