package com.fenletix.packking;

import static com.fenletix.packking.SummaryShoppingTest.openTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.AlarmManagerHelper;
import com.fenletix.packking.helper.AlarmReceiver;
import com.fenletix.packking.models.ListSettingsItem;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;

/** J16 and J17: reminders before the trip, articles, help and feedback pages. */
@RunWith(RobolectricTestRunner.class)
public class RemindersArticlesTest {

    private static final long DAY = 24 * 60 * 60 * 1000;

    private Context app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void tripInFiveDaysGetsAReminderThatOpensTheOverview() {
        openTrip(5, 3);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - DAY) < 60000);

        alarms.fireAlarm(alarm);
        AppTestSupport.settle();
        Notification shown = notification(AlarmManagerHelper.REMINDER);
        assertEquals("Time to pack", shadowOf(shown).getContentTitle());
        assertEquals("Only 4 days left until Rome. Start your packing list now.", shadowOf(shown).getContentText());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ListOverviewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Time to pack", tap.getStringExtra(AlarmReceiver.FROMALARMCRECEIVER));
    }

    @Test
    public void reminderDependsOnTheDaysLeft() {
        openSavedTrip(2);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - DAY) < 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Almost there", fired.getStringExtra(AlarmReceiver.ALARM_CONTENTITLE));
        assertEquals("Your trip starts in two days. Time to finish packing.", fired.getStringExtra(AlarmReceiver.ALARM_CONTENTTEXT));
        cancelReminder();

        // tomorrow: the enjoy message, at 8 o'clock on the start day
        openSavedTrip(1);
        alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Have a great trip", fired.getStringExtra(AlarmReceiver.ALARM_CONTENTITLE));
        assertEquals("Enjoy Oslo!", fired.getStringExtra(AlarmReceiver.ALARM_CONTENTTEXT));
        cancelReminder();

        openSavedTrip(11);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void articleAlarmOpensItsArticle() {
        Intent alarm = new Intent(app, AlarmReceiver.class)
                .putExtra(AlarmReceiver.ALARM_CONTENTITLE, "Tip")
                .putExtra(AlarmReceiver.ALARMTYPE, AlarmManagerHelper.ARTICLE)
                .putExtra("articleURL", "https://packking.example/articles/x");
        new AlarmReceiver().onReceive(app, alarm);
        Intent tap = shadowOf(notification(AlarmManagerHelper.ARTICLE).contentIntent).getSavedIntent();
        assertEquals(ArticleActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://packking.example/articles/x", tap.getStringExtra("articleURL"));
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Opens a 3-night trip saved as CreateListActivity saves one, starting in some days. */
    private TabsActivity openSavedTrip(int startInDays) {
        ListSettingsItem trip = new ListSettingsItem();
        trip.setmTitle("Oslo");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, startInDays);
        trip.setmStartDate("" + start.getTimeInMillis());
        start.add(Calendar.DAY_OF_MONTH, 3);
        trip.setmEndDate("" + start.getTimeInMillis());
        trip.setmDuration(3);
        trip = new IngredientSQLiteHelper(app).saveTrip(trip);
        Intent intent = new Intent(app, TabsActivity.class).putExtra("LISTSETTINGS", trip);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, intent).setup().get();
        AppTestSupport.settle();
        return tabs;
    }

    private void cancelReminder() {
        PendingIntent reminder = PendingIntent.getBroadcast(app, AlarmManagerHelper.REMINDER,
                new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(reminder);
        reminder.cancel();
    }
}
