/*
 * Checks the overview menu's extras, dark mode for upgraded users, and when the upgrade banner and
 * ads show. Extras are checked through what they leave behind: tracker log lines, started Intents
 * and the URL loaded into a WebView. setUp pauses frames and turns on log capture for tracked();
 * tearDown resets the night mode, which AppCompatDelegate keeps in static state across tests.
 * Prefs, saved trips and the upgrade request come from UpgradeBillingTest's helpers.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.FeedbackActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.models.ListSettingsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** J19: the overview menu extras, dark mode, and the upgrade banner and ads. */
@RunWith(RobolectricTestRunner.class)
public class OverviewMenuTest {

    /**
     * JUnit builds a new instance for each test, so this is read afresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The spinners animate forever; frames then run only as the clock advances.
        ShadowChoreographer.setPaused(true);
        // Without capture, ShadowLog keeps no items for logged() to search.
        ShadowLog.setCaptureLogsEnabled(true);
    }

    @After
    public void tearDown() {
        // Without this, a night mode set by one test would carry into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void menuExtrasReportAndOpenTheirPages() {
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();

        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_typo));
        settle();
        AlertDialog typo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typo.findViewById(R.id.edit_wrong)).setText("Tshirt");
        ((EditText) typo.findViewById(R.id.edit_improved)).setText("T-shirt");
        typo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The tracker log holds both the event name and the wrong and improved texts joined by " ;
        // ".
        assertTrue(tracked("ReportTypo") && tracked("Tshirt ; T-shirt"));

        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_recommend));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share Intent, so the text is read from the Intent under
        // EXTRA_INTENT.
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains(app.getString(R.string.message_recommend))
                && message.contains(app.getString(R.string.download_url)));

        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_faq));
        // page() starts the next activity and returns the URL its WebView loaded last.
        assertEquals(app.getString(R.string.url_faq), page(overview, FeedbackActivity.class));
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_feedback));
        assertEquals(app.getString(R.string.url_feedback), page(overview, FeedbackActivity.class));
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_articles));
        assertEquals(app.getString(R.string.url_articles), page(overview, ArticleActivity.class));
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        // With checking on, starting an Intent that no activity resolves throws, so only Intents
        // registered through answers() can start.
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName());
        // Only the web page resolves at first, so rate falls back to it; once the market URI
        // resolves too, rate opens that.
        answers(new Intent(Intent.ACTION_VIEW, web));
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());

        Uri store = Uri.parse("market://details?id=" + app.getPackageName());
        answers(new Intent(Intent.ACTION_VIEW, store));
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        assertEquals(store, shadowOf(app).getNextStartedActivity().getData());
    }

    // Not settled after a switch: Robolectric cannot recreate the screens for the new night mode.
    @Test
    public void darkModeTogglesForAnUpgradedUser() {
        UpgradeBillingTest.prefs().writeBool("UPGRADED", true);
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_darkmode));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, UpgradeBillingTest.prefs().receiveInt("DARKMODE"));
        // Switching finishes the overview and starts a new one to show the new mode.
        assertTrue(overview.isFinishing());
        assertEquals(ListOverviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void darkModeIsRememberedAndSwitchesBack() {
        UpgradeBillingTest.prefs().writeBool("UPGRADED", true);
        UpgradeBillingTest.prefs().writeInt("DARKMODE", AppCompatDelegate.MODE_NIGHT_YES);
        // Only create() runs: the stored mode is applied while creating.
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).create().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_darkmode));
        // Toggling from MODE_NIGHT_YES stores MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, UpgradeBillingTest.prefs().receiveInt("DARKMODE"));
    }

    @Test
    public void upgradeBannerAndMenuItemHideOnceUpgraded() {
        UpgradeBillingTest.saveTrip("Rome");
        ActivityController<ListOverviewActivity> controller;
        // The overview is rebuilt until the banner shows or 30 loads have run; each load first
        // waits for the empty-list button to go, so the trip list has loaded.
        int tries = 0;
        do { // the banner shows for about half of the loads
            controller = Robolectric.buildActivity(ListOverviewActivity.class).setup();
            ListOverviewActivity shown = controller.get();
            waitUntil(() -> shown.findViewById(R.id.button).getVisibility() == View.GONE);
        } while (controller.get().findViewById(R.id.upgradeView).getVisibility() != View.VISIBLE && ++tries < 30);
        ListOverviewActivity overview = controller.get();
        settle();
        assertEquals(View.VISIBLE, overview.findViewById(R.id.upgradeView).getVisibility());
        assertTrue(menuItem(overview, R.id.action_upgrade).isVisible());

        overview.findViewById(R.id.upgradeAd).performClick();
        IntentForResult request = UpgradeBillingTest.gate(overview, 77);
        // Pausing, handing the result back, then resuming follows the order in which Android
        // delivers a result to an activity that was in the background.
        controller.pause();
        shadowOf(overview).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        waitUntil(() -> overview.findViewById(R.id.upgradeView).getVisibility() == View.GONE);
        assertFalse(menuItem(overview, R.id.action_upgrade).isVisible());
    }

    @Test
    public void tripShowsAnAdOrTheBannerOnlyWhenNotUpgraded() {
        ListSettingsItem trip = UpgradeBillingTest.saveTrip("Rome");
        new ListSettingsHelper(app, trip).countActivity(TabsActivity.REVIEWDIALOG);
        TabsActivity tabs = UpgradeBillingTest.openTrip(trip);
        // Not upgraded, so the ad and the banner must differ in visibility: one shows and the
        // other does not.
        assertNotEquals(tabs.findViewById(R.id.adView).getVisibility(), tabs.findViewById(R.id.upgradeView).getVisibility());

        UpgradeBillingTest.prefs().writeBool("UPGRADED", true);
        // Reopened after UPGRADED is stored, so the new screen reads the flag.
        tabs = UpgradeBillingTest.openTrip(trip);
        assertEquals(View.GONE, tabs.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.upgradeView).getVisibility());
    }

    static boolean tracked(String text) {
        // The tracker writes its events to the log under the tag "Tracker".
        return logged("Tracker", text);
    }

    static boolean logged(String tag, String text) {
        // A substring match on any captured message for the tag; false when no item matches or
        // none was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String page(Activity from, Class<? extends Activity> screen) {
        Activity page = AppTestSupport.startNext(from, screen);
        return shadowOf((WebView) page.findViewById(R.id.site)).getLastLoadedUrl();
    }

    private static android.view.MenuItem menuItem(Activity activity, int id) {
        // The menu lives on the toolbar, so items are looked up there rather than through the
        // activity.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void answers(Intent intent) {
        // A made-up viewer activity, enough for the package manager to resolve the Intent so it
        // can start.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
