/*
 * Checks trip reminders and the article, help and feedback pages with Robolectric. Reminder tests
 * open or save a trip a chosen number of days ahead and read the alarm it schedules from the
 * shadow alarm manager; they either fire the alarm and inspect the notification's tap intent, or
 * read the texts the alarm will carry. Page tests open overview and trip screens and check which
 * URL each WebView was asked to load, plus how list advice and a feedback prompt behave. Fields
 * set in setUp feed the helpers, and reminders are cancelled between trips within one test.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.findAll;
import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.AppTestSupport.startNext;
import static com.fenletix.packking.AppTestSupport.visibleTexts;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static com.fenletix.packking.SummaryShoppingTest.openTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.FeedbackActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.AlarmManagerHelper;
import com.fenletix.packking.helper.AlarmReceiver;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.models.ListSettingsItem;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** J16 and J17: reminders before the trip, articles, help and feedback pages. */
@RunWith(RobolectricTestRunner.class)
public class RemindersArticlesTest {

    /**
     * One day in milliseconds, 86,400,000; reminder times are checked against now plus this,
     * within a minute.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private Context app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // The shadow lets alarms be read and fired at once instead of waiting for their time.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void tripInFiveDaysGetsAReminderThatOpensTheOverview() {
        // A trip starting in five days gets a reminder due one day from now, so the fired text
        // counts 4 days left.
        openTrip(5, 3);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Allows a minute either way for time passing between scheduling and this check.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - DAY) < 60000);

        alarms.fireAlarm(alarm);
        settle();
        Notification shown = notification(AlarmManagerHelper.REMINDER);
        assertEquals("Time to pack", shadowOf(shown).getContentTitle());
        assertEquals("Only 4 days left until Rome. Start your packing list now.", shadowOf(shown).getContentText());
        // Tapping the notification opens the overview, and the notification title travels with it
        // as an extra.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ListOverviewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Time to pack", tap.getStringExtra(AlarmReceiver.FROMALARMCRECEIVER));
    }

    @Test
    public void reminderDependsOnTheDaysLeft() {
        // A trip two days out gets the finish-packing texts, still due one day from now.
        openSavedTrip(2);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - DAY) < 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Almost there", fired.getStringExtra(AlarmReceiver.ALARM_CONTENTITLE));
        assertEquals("Your trip starts in two days. Time to finish packing.", fired.getStringExtra(AlarmReceiver.ALARM_CONTENTTEXT));
        // Cancelling before the next trip keeps peekNextScheduledAlarm on the newest reminder and
        // lets the final null check hold.
        cancelReminder();

        // tomorrow: the enjoy message, at 8 o'clock on the start day
        openSavedTrip(1);
        alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm's hour is read in the default time zone, the same one Calendar.getInstance
        // uses.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Have a great trip", fired.getStringExtra(AlarmReceiver.ALARM_CONTENTITLE));
        assertEquals("Enjoy Oslo!", fired.getStringExtra(AlarmReceiver.ALARM_CONTENTTEXT));
        cancelReminder();

        // Eleven days out, no reminder is scheduled at all.
        openSavedTrip(11);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void articleAlarmOpensItsArticle() {
        // The receiver is called directly with an article alarm, so nothing is scheduled; the
        // notification posted under the ARTICLE id must open ArticleActivity with the same article
        // URL.
        Intent alarm = new Intent(app, AlarmReceiver.class)
                .putExtra(AlarmReceiver.ALARM_CONTENTITLE, "Tip")
                .putExtra(AlarmReceiver.ALARMTYPE, AlarmManagerHelper.ARTICLE)
                .putExtra("articleURL", "https://packking.example/articles/x");
        new AlarmReceiver().onReceive(app, alarm);
        Intent tap = shadowOf(notification(AlarmManagerHelper.ARTICLE).contentIntent).getSavedIntent();
        assertEquals(ArticleActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://packking.example/articles/x", tap.getStringExtra("articleURL"));
    }

    @Test
    public void overviewOpensArticlesHelpFeedbackAndItsAdvice() {
        // A trip is stored first, so the newly built overview has a trip to show along with the
        // first article tip.
        openTrip(0, 5);
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        String tip = app.getString(R.string.article_01_title);
        waitUntil(() -> visibleTexts(overview.getWindow().getDecorView()).contains(tip));

        // FAQ and feedback open FeedbackActivity, which page accepts as a kind of ArticleActivity.
        assertEquals(app.getString(R.string.url_articles), page(overview, R.id.action_articles, ArticleActivity.class));
        assertEquals(app.getString(R.string.url_faq), page(overview, R.id.action_faq, FeedbackActivity.class));
        assertEquals(app.getString(R.string.url_feedback), page(overview, R.id.action_feedback, FeedbackActivity.class));

        overview.findViewById(R.id.adviseItem).performClick();
        // Opening advice from the overview adds tracking parameters that name listsettings as the
        // campaign.
        assertEquals(app.getString(R.string.article_01_url) + "?utm_source=inapp&utm_medium=article&utm_campaign=listsettings",
                loadedUrl(startNext(overview, ArticleActivity.class)));
    }

    @Test
    public void upgradedUserRemovesTheListAdviceForGood() {
        new SharedPrefsHelper(app).writeBool("UPGRADED", true);
        // With UPGRADED set, the tip on page 7 of the trip can be removed through its long-press
        // menu.
        TabsActivity tabs = openTrip(0, 5);
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(7);
        String tip = app.getString(R.string.article_01_title);
        waitUntil(() -> visibleTexts(tabs.getWindow().getDecorView()).contains(tip));
        View advice = shownAdvice(tabs);

        advice.performClick();
        assertEquals(app.getString(R.string.article_01_url) + "?utm_source=inapp&utm_medium=article&utm_campaign=TODO",
                loadedUrl(startNext(tabs, ArticleActivity.class)));

        // The first entry of the long-press dialog removes the tip.
        advice.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitUntil(() -> !visibleTexts(tabs.getWindow().getDecorView()).contains(tip));

        // A fresh TabsActivity from the same intent shows that the removal was stored; waiting for
        // another text on page 7 proves the page has loaded before the tip's absence is checked.
        TabsActivity again = Robolectric.buildActivity(TabsActivity.class, tabs.getIntent()).setup().get();
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(7);
        waitUntil(() -> visibleTexts(again.getWindow().getDecorView()).contains("Water the plants"));
        assertFalse(visibleTexts(again.getWindow().getDecorView()).contains(tip));
    }

    @Test
    public void unhappyUserIsAskedForFeedback() {
        TabsActivity tabs = openTrip(0, 5);
        // Per-trip preferences are named LIST_SETTINGS plus the trip's permanent id; a
        // checked-item count of 61 and a last opened tab are written before the trip is reopened.
        ListSettingsItem trip = tabs.getIntent().getParcelableExtra("LISTSETTINGS");
        app.getSharedPreferences(ListSettingsHelper.LIST_SETTINGS + trip.getmPermanentId(), 0).edit()
                .putInt("CHECKEDITEMS", 61).putInt(TabsActivity.SETTING_LASTOPENEDTAB, 1).commit();

        // Reopening shows a dialog; its negative answer leads to a feedback question, and agreeing
        // opens the feedback page.
        TabsActivity again = Robolectric.buildActivity(TabsActivity.class, tabs.getIntent()).setup().get();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(question.getWindow().getDecorView()).contains(app.getString(R.string.question_some_feedback)));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.url_feedback), loadedUrl(startNext(again, FeedbackActivity.class)));
    }

    /** Picks an overview menu item and returns the URL of the page it opened. */
    private static String page(ListOverviewActivity overview, int menuItem, Class<? extends ArticleActivity> expected) {
        overview.onOptionsItemSelected(new RoboMenuItem(menuItem));
        return loadedUrl(startNext(overview, expected));
    }

    private static String loadedUrl(ArticleActivity page) {
        // Returns the URL the page's WebView was last asked to load, not what it rendered.
        return shadowOf((WebView) page.findViewById(R.id.site)).getLastLoadedUrl();
    }

    private static View shownAdvice(Activity activity) {
        // Returns the first visible LinearLayout with the advice id anywhere in the window, or
        // fails the test if there is none.
        for (View advice : findAll(activity.getWindow().getDecorView(), LinearLayout.class)) {
            if (advice.getId() == R.id.adviseItem && advice.isShown()) {
                return advice;
            }
        }
        throw new AssertionError("no advice shown");
    }

    private Notification notification(int id) {
        // Looks the notification up by the id it was posted under; the tests pass the alarm type
        // constant as that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Opens a 3-night trip saved as CreateListActivity saves one, starting in some days. */
    private TabsActivity openSavedTrip(int startInDays) {
        // Dates are stored as millisecond strings, and the end is three days after the start,
        // matching a duration of 3.
        ListSettingsItem trip = new ListSettingsItem();
        trip.setmTitle("Oslo");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, startInDays);
        trip.setmStartDate("" + start.getTimeInMillis());
        start.add(Calendar.DAY_OF_MONTH, 3);
        trip.setmEndDate("" + start.getTimeInMillis());
        trip.setmDuration(3);
        // The trip returned by saveTrip is the one handed to TabsActivity.
        trip = new IngredientSQLiteHelper(app).saveTrip(trip);
        Intent intent = new Intent(app, TabsActivity.class).putExtra("LISTSETTINGS", trip);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, intent).setup().get();
        // settle lets the activity schedule its reminder before the test reads the alarm.
        settle();
        return tabs;
    }

    private void cancelReminder() {
        // PendingIntents match on request code and intent filter fields, ignoring extras, so this
        // finds the scheduled reminder without its texts; FLAG_NO_CREATE only looks up an existing
        // one.
        PendingIntent reminder = PendingIntent.getBroadcast(app, AlarmManagerHelper.REMINDER,
                new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(reminder);
        // Cancelling the PendingIntent itself also drops it, so a later lookup does not find the
        // old one.
        reminder.cancel();
    }
}
