/*
 * Robolectric tests of the prompts a trip shows when it is reopened after its stored checked-item
 * count has been set high. Each test saves a fresh trip in setUp, writes a count (61 or 81) into
 * that trip's ADDEDORCHECK setting, then opens the trip through UpgradeBillingTest.openTrip
 * several times and checks what each launch shows: a snackbar on the activity, or the latest
 * dialog. answer checks a dialog's question text and clicks one of its buttons, and shows searches
 * every TextView under a dialog's or activity's decor view for a string resource.
 * ShadowReviewManager is installed only in the first test, where it records each review flow
 * launch in a static list that the test clears first.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.findAll;
import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.OverviewMenuTest.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.fenletix.packking.activity.FeedbackActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.adapter.IngredientsAdapter;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.models.ListSettingsItem;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** J23: the prompts a trip shows after many checked items, one per launch. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    /**
     * The trip every test opens; setUp replaces it before each test, so per-trip settings written
     * by one test do not carry into the next.
     */
    private ListSettingsItem trip;

    @Before
    public void setUp() {
        // With the choreographer paused, frame callbacks and the animations they drive advance
        // only as the test moves the main looper on, not by themselves.
        ShadowChoreographer.setPaused(true);
        ShadowLog.setCaptureLogsEnabled(true);
        // Material's snackbar manager is static, so an endless snackbar of an earlier test would
        // hold back this test's
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // The per-trip settings written later through ListSettingsHelper are keyed to this trip.
        trip = UpgradeBillingTest.saveTrip("Rome");
    }

    @Test
    @Config(shadows = ShadowReviewManager.class, instrumentedPackages = {"com.google.android.play.core.review"})
    public void yesAsksTheStoreForAReview() {
        // launchedFrom is static and outlives each test, so it is emptied first; the size check
        // below expects exactly one launch from this test.
        ShadowReviewManager.launchedFrom.clear();
        // The test expects 61 to be enough for the enjoyment question on a later launch.
        checkedItems(61);
        UpgradeBillingTest.openTrip(trip); // the scroll intro comes first
        // This second opening shows the enjoyment question, because the first launch spends its
        // one prompt on the scroll intro.
        UpgradeBillingTest.openTrip(trip);
        // Yes to enjoyment leads to the store review question; yes there is what calls
        // launchReviewFlow on the shadow.
        answer(R.string.alert_enjoying_packking, DialogInterface.BUTTON_POSITIVE);
        answer(R.string.question_review_play, DialogInterface.BUTTON_POSITIVE);
        settle(); // the review stand-in answers on the main looper
        // tracked, from OverviewMenuTest, checks that both answers were recorded as events.
        assertTrue(tracked("ENJOYYES") && tracked("REVIEWDONE"));
        assertEquals(1, ShadowReviewManager.launchedFrom.size());
        // The flow is launched from the trip's own tab screen, not from a separate activity.
        assertTrue(ShadowReviewManager.launchedFrom.get(0) instanceof TabsActivity);
    }

    @Test
    public void scrollHintComesOnceAndKeepsTheTabThenTheReviewComes() {
        // Unlike the other tests, this one fills the trip with its initial data before opening it.
        new IngredientSQLiteHelper(RuntimeEnvironment.getApplication()).setupInitialData(trip);
        checkedItems(61);
        TabsActivity tabs = UpgradeBillingTest.openTrip(trip);
        assertTrue(shows(tabs, R.string.snackbar_intro_scroll_horizontal));
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        // Showing the hint leaves the pager on its first tab.
        assertEquals(0, pager.getCurrentItem());

        tabs = UpgradeBillingTest.openTrip(trip); // left on its first tab
        // The hint is not repeated; this launch spends its prompt on the enjoyment question
        // instead.
        assertFalse(shows(tabs, R.string.snackbar_intro_scroll_horizontal));
        assertTrue(shows(ShadowDialog.getLatestDialog(), R.string.alert_enjoying_packking));
        assertEquals(0, ((ViewPager) tabs.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void notReallyOffersFeedback() {
        checkedItems(61);
        UpgradeBillingTest.openTrip(trip);
        UpgradeBillingTest.openTrip(trip);
        // No to enjoyment leads to a feedback question, and yes there starts FeedbackActivity.
        answer(R.string.alert_enjoying_packking, DialogInterface.BUTTON_NEGATIVE);
        answer(R.string.question_some_feedback, DialogInterface.BUTTON_POSITIVE);
        // Read from the application's shadow, which sees every activity start whichever context
        // made it.
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tracked("FEEDBACKYES"));
    }

    @Test
    public void promptsComeOnePerLaunchInOrder() {
        // With 81 checked items and 4 deleted items stored, more than one prompt is due. The test
        // checks that each launch shows at most one, in this order: scroll hint, enjoyment
        // question, then the filter-usage snackbar.
        checkedItems(81);
        new ListSettingsHelper(RuntimeEnvironment.getApplication(), trip).setIntSettingsByKey(IngredientsAdapter.DELETEDITEM, 4);
        // The latest dialog from before any launch, possibly null. assertSame against it proves
        // that a launch opened no new dialog.
        Dialog none = ShadowDialog.getLatestDialog();

        TabsActivity tabs = UpgradeBillingTest.openTrip(trip);
        assertTrue(shows(tabs, R.string.snackbar_intro_scroll_horizontal));
        assertSame(none, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(tabs).getNextStartedActivityForResult());
        // The hint must be gone before the next launch, because Material's snackbar manager shows
        // only one snackbar at a time.
        tabs.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        for (int i = 0; i < 10; i++) {
            settle(); // the snackbar slides out
        }

        tabs = UpgradeBillingTest.openTrip(trip);
        assertFalse(shows(tabs, R.string.snackbar_intro_scroll_horizontal));
        assertTrue(shows(ShadowDialog.getLatestDialog(), R.string.alert_enjoying_packking));
        // Kept so the later launches can prove the question is not asked again.
        Dialog review = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(tabs).getNextStartedActivityForResult());

        tabs = UpgradeBillingTest.openTrip(trip);
        // The third launch opens no new dialog.
        assertSame(review, ShadowDialog.getLatestDialog());
        UpgradeBillingTest.gate(tabs, 57);

        tabs = UpgradeBillingTest.openTrip(trip);
        assertSame(review, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(tabs).getNextStartedActivityForResult());
        // The fourth launch shows neither a dialog nor an activity started for a result, only the
        // filter-usage snackbar.
        assertTrue(shows(tabs, R.string.snackbar_filter_usage));
    }

    private void checkedItems(int count) {
        // Stores the count as the trip's ADDEDORCHECK int setting.
        new ListSettingsHelper(RuntimeEnvironment.getApplication(), trip).setIntSettingsByKey(IngredientsAdapter.ADDEDORCHECK, count);
    }

    /**
     * Fails unless the latest dialog shows the question, then clicks the given DialogInterface
     * button and settles so that the next dialog or activity start is in place. The cast requires
     * the latest dialog to be an appcompat AlertDialog.
     */
    private static void answer(int question, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog, question));
        dialog.getButton(button).performClick();
        settle();
    }

    /** Test-only: notes each review flow the app launches, and the screen it launches it from. */
    @Implements(ReviewManager.class)
    public static class ShadowReviewManager {
        /**
         * Static because Robolectric creates the shadow instances itself; the test reads the list
         * through the class.
         */
        static final List<Activity> launchedFrom = new ArrayList<>();

        @Implementation
        protected Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            launchedFrom.add(activity);
            return null;
        }
    }

    /**
     * Any screen that is not a Dialog is cast to TabsActivity, so only those two kinds may be
     * passed. Matching uses contains, so the resource text may sit inside a longer text, such as a
     * snackbar's message.
     */
    private static boolean shows(Object screen, int text) {
        android.view.View root = screen instanceof Dialog
                ? ((Dialog) screen).getWindow().getDecorView() : ((TabsActivity) screen).getWindow().getDecorView();
        String wanted = RuntimeEnvironment.getApplication().getString(text);
        for (TextView view : findAll(root, TextView.class)) {
            if (view.getText().toString().contains(wanted)) {
                return true;
            }
        }
        return false;
    }
}
