/*
 * Drives the trip screens under Robolectric and checks each outcome by querying the app's SQLite
 * tables directly. Each test launches the overview, walks the create or edit form, and answers
 * whatever dialog was shown last through yes, pick or renameInDialog. createTrip is the shared
 * path for making a trip: it fills the form, passes the upgrade gate only when one was started,
 * runs the queued DataInitService and opens the resulting TabsActivity. The static lastTripSecond
 * links createTrip and awaitNextSecond, so that trips saved one after another get distinct
 * lastEditDate values, which tripId and count use to find a trip's items.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.click;
import static com.fenletix.packking.AppTestSupport.findAll;
import static com.fenletix.packking.AppTestSupport.pickNights;
import static com.fenletix.packking.AppTestSupport.runNextService;
import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.AppTestSupport.startNext;
import static com.fenletix.packking.AppTestSupport.visibleTexts;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenletix.packking.activity.CreateListActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.activity.UpgradeBillingActivity;
import com.fenletix.packking.helper.IngredientDataContentProvider;
import com.fenletix.packking.models.TopicItem;
import com.fenletix.packking.services.DataInitService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1, J4, J5, J6, J7: trips on the overview and in the create/edit screen. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    @Before
    public void setUp() {
        // With the choreographer paused, frame callbacks run only when the test advances time, so
        // each click and wait sees a predictable UI state.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void overviewShowsEmptyStateThenTripsNewestFirstWithProgress() {
        // Starts on a fresh database, so launch returns as soon as the empty state is shown.
        ListOverviewActivity overview = launch();
        waitUntil(() -> overview.findViewById(R.id.emptyTextWithIcon).isShown());
        assertTrue(overview.findViewById(R.id.button).isShown());

        // Oslo is saved after Rome and at least one second later, through awaitNextSecond inside
        // createTrip, so it counts as the newer trip.
        createTrip(overview, "Rome", 5);
        createTrip(launch(), "Oslo", 5);
        // Marks one Oslo item as checked so that its progress is above zero.
        setStatus("Oslo", "T-shirts", "2DONE");

        ListOverviewActivity again = launch();
        waitUntil(() -> visibleTexts(again.getWindow().getDecorView()).contains("Rome"));
        String texts = visibleTexts(again.getWindow().getDecorView());
        assertFalse(again.findViewById(R.id.emptyTextWithIcon).isShown());
        // Newest first: Oslo's title must come before Rome's in the collected visible text.
        assertTrue(texts, texts.indexOf("Oslo") < texts.indexOf("Rome"));
        int starred = count("Oslo", "1STARRED");
        int done = count("Oslo", "2DONE");
        // Progress is shown as done/total on one line and an integer percentage on the next; with
        // 6 starred and 1 done the row must contain "1/7\n14%", since 100 / 7 rounds down.
        assertTrue(texts, texts.contains(done + "/" + (starred + done) + "\n" + (done * 100 / (starred + done)) + "%"));
        assertTrue(texts, texts.contains(" - "));
        // With trips present, the overview still lists the first article's title as a tip.
        assertTrue(texts, texts.contains(again.getString(R.string.article_01_title)));
    }

    @Test
    public void createFormKeepsLaundryAndGridChoicesAndNeedsAnActivity() {
        ListOverviewActivity overview = launch();
        click(overview, R.id.button);
        CreateListActivity create = startNext(overview, CreateListActivity.class);
        ((EditText) create.findViewById(R.id.etPromptTitle)).setText("Bergen");
        // At 4 nights the laundry row stays hidden.
        pickNights(create, 4);
        assertFalse(create.findViewById(R.id.laundry).isShown());
        pickNights(create, 9);
        // At 9 nights the laundry row appears, with 7 as its preset number of days.
        assertEquals("7", ((TextView) create.findViewById(R.id.btLaundryDays)).getText().toString());
        click(create, R.id.btLaundryDays);
        // The minus button in the quantity dialog lowers the days from 7 to 6 before the dialog is
        // confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.ivQuMinus).performClick();
        yes();
        // Changing the laundry days also ticks the laundry checkbox.
        assertTrue(((android.widget.CheckBox) create.findViewById(R.id.cbLaundry)).isChecked());
        ((GridView) create.findViewById(R.id.gridviewActivities)).performItemClick(null, 0, 0); // essentials off
        // With essentials switched off, no activity is selected, so saving is refused with a
        // toast.
        click(create, R.id.formCompletedButton);
        assertEquals(create.getString(R.string.toast_missing_topic), ShadowToast.getTextOfLatestToast());
        // Picks the first entry of the weather, sex and transport grids, then activity position 3.
        for (int grid : new int[]{R.id.gridviewWeather, R.id.gridviewSex, R.id.gridviewTransport}) {
            ((GridView) create.findViewById(grid)).performItemClick(null, 0, 0);
        }
        ((GridView) create.findViewById(R.id.gridviewActivities)).performItemClick(null, 3, 3);
        click(create, R.id.formCompletedButton);
        // The settings row is written by the service that saving queues, so the query below runs
        // after it.
        runNextService(DataInitService.class);

        // One row concatenated with spaces: the expired column holds the lowered laundry days (6),
        // followed by the grid choices and the comma-ended topic list, which no longer contains
        // essentials.
        assertEquals("6 WEATHER_HOT, SEX_F, TRANSPORT_PLANE,ACTIVITY_HIKING,",
                value("SELECT expired || ' ' || weather || ' ' || sex || ' ' || topics AS v FROM listsettings", "v"));
    }

    @Test
    public void createScreenOpenedWithoutOwnTopicsOffersTheAddEntry() {
        CreateListActivity create = Robolectric.buildActivity(CreateListActivity.class).setup().get();
        // Without any own topics, the grid holds only the add entry, so its count is 1.
        assertEquals(1, ((GridView) create.findViewById(R.id.gridviewCustomTopics)).getCount());
    }

    @Test
    public void editingNightsAndTitleAsksToRecalculate() {
        createTrip(launch(), "Rome", 5);
        ListOverviewActivity overview = launch();
        // Option 0 of the row's menu opens the trip in the create screen for editing.
        CreateListActivity edit = tripOption(overview, "Rome", 0, CreateListActivity.class);
        ((EditText) edit.findViewById(R.id.etPromptTitle)).setText("Lisbon");
        pickNights(edit, 7);
        click(edit, R.id.formCompletedButton);
        // Saving the edited trip starts the upgrade screen, which passGate answers as paid.
        passGate(edit);
        // the saved trip waits for an answer: back does not dismiss the question
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Confirming the question applies the new nights, and then TabsActivity opens.
        yes();
        TabsActivity tabs = startNext(edit, TabsActivity.class);

        assertEquals("Lisbon", value("SELECT title FROM listsettings", "title"));
        // The configuration menu reopens the form, which must be filled with the new title.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_configuration));
        CreateListActivity config = startNext(tabs, CreateListActivity.class);
        assertEquals("Lisbon", ((EditText) config.findViewById(R.id.etPromptTitle)).getText().toString());
        ((androidx.viewpager.widget.ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Switching to the second page leads to the recalculation, after which T-shirts are needed
        // 7 times for the 7 nights.
        waitUntil(() -> "7".equals(value("SELECT aNeededForTrip FROM ingredients WHERE title = 'T-shirts'", "aNeededForTrip")));
    }

    @Test
    public void copyIsGatedAndTurnsCheckedItemsBackToStarred() {
        createTrip(launch(), "Rome", 5);
        setStatus("Rome", "T-shirts", "2DONE");
        // Option 1 copies the trip, and the explanation dialog it shows is confirmed at once.
        CreateListActivity copy = tripOption(launch(), "Rome", 1, CreateListActivity.class);
        yes();
        // The copy must be saved in a later second than Rome, or both trips would share one
        // lastEditDate.
        awaitNextSecond();
        click(copy, R.id.formCompletedButton);
        passGate(copy);
        // Records when the copy was saved, so that the later createTrip for Oslo waits for the
        // next second.
        lastTripSecond = System.currentTimeMillis() / 1000;
        runNextService(DataInitService.class);
        startNext(copy, TabsActivity.class);

        // The newest settings row is the copy, titled as the original plus the duplicate noun.
        assertEquals("Rome " + copy.getString(R.string.duplicate_copy_noun),
                value("SELECT title FROM listsettings ORDER BY _id DESC", "title"));
        // The copy holds as many live items as the original.
        assertEquals(count("Rome", null), count("Rome " + copy.getString(R.string.duplicate_copy_noun), null));
        // The copied T-shirts row is the newest one, and the item checked in the original is
        // starred again in the copy.
        assertEquals("1STARRED", value("SELECT CHECKSTATUS FROM ingredients WHERE title = 'T-shirts' ORDER BY _id DESC", "CHECKSTATUS"));
        TabsActivity tabs = createTrip(launch(), "Oslo", 5);
        // Copying from the trip's own menu opens the form with a title that starts with the source
        // title.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_duplicate));
        CreateListActivity second = startNext(tabs, CreateListActivity.class);
        assertTrue(((EditText) second.findViewById(R.id.etPromptTitle)).getText().toString().startsWith("Oslo "));
    }

    @Test
    public void deleteFromOverviewAndFromEditScreenRemovesTripAndItems() {
        createTrip(launch(), "Rome", 5);
        createTrip(launch(), "Oslo", 5);
        ListOverviewActivity overview = launch();
        // Option 2 deletes straight from the overview, so no next screen is expected.
        tripOption(overview, "Rome", 2, null);
        yes();
        // Rome has no settings row left, so count falls back to id -1 and finds no items.
        assertEquals(0, count("Rome", null));
        assertEquals("1", value("SELECT COUNT(*) AS n FROM listsettings", "n"));

        CreateListActivity edit = tripOption(launch(), "Oslo", 0, CreateListActivity.class);
        click(edit, R.id.deleteButton);
        yes();
        assertEquals("0", value("SELECT COUNT(*) AS n FROM listsettings", "n"));
        // Deleting from the edit screen also removes all of Oslo's items, leaving the table empty.
        assertEquals("0", value("SELECT COUNT(*) AS n FROM ingredients", "n"));
        // The edit screen closes itself after deleting.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void deletingTheOnlyTripLeavesAFreshEmptyOverview() {
        // Stores the trip directly in the database, with no form and no service.
        UpgradeBillingTest.saveTrip("Rome");
        ListOverviewActivity overview = launch();
        tripOption(overview, "Rome", 2, null);
        yes();
        // Once the only trip is deleted, the overview returns to its empty state and hides the
        // floating add button.
        waitUntil(() -> overview.findViewById(R.id.emptyTextWithIcon).isShown() && !overview.findViewById(R.id.fab).isShown());
        assertTrue(overview.findViewById(R.id.button).isShown());
        // With no trips, the tip article is no longer listed.
        assertFalse(visibleTexts(overview.getWindow().getDecorView()).contains(overview.getString(R.string.article_01_title)));

        click(overview, R.id.button);
        CreateListActivity create = startNext(overview, CreateListActivity.class);
        ((EditText) create.findViewById(R.id.etPromptTitle)).setText("Oslo");
        click(create, R.id.formCompletedButton);
        runNextService(DataInitService.class); // a first trip: no upgrade screen
    }

    @Test
    public void ownTopicsAreAddedRenamedSelectedAndDeleted() {
        ListOverviewActivity overview = launch();
        click(overview, R.id.button);
        CreateListActivity create = startNext(overview, CreateListActivity.class);
        GridView topics = create.findViewById(R.id.gridviewCustomTopics);
        // Position 0 is the add entry while no own topic exists.
        topics.performItemClick(null, 0, 0);
        renameInDialog("Ab"); // too short: ignored
        // A three-letter title is not saved, so only the add entry remains.
        assertEquals(1, topics.getCount());
        topics.performItemClick(null, 0, 0);
        renameInDialog("Climbing");
        // The new topic comes first, followed by the add entry, so the count is 2.
        assertEquals(2, topics.getCount());
        topics.getOnItemLongClickListener().onItemLongClick(topics, null, 0, 0);
        // Option 0 of the long-press menu renames the topic.
        pick(0);
        renameInDialog("Bouldering");
        // The rename is stored in the topics table.
        assertEquals("Bouldering", value("SELECT title FROM topics", "title"));

        ((EditText) create.findViewById(R.id.etPromptTitle)).setText("Alps");
        click(create, R.id.formCompletedButton);
        runNextService(DataInitService.class);
        TabsActivity tabs = startNext(create, TabsActivity.class);
        String topicId = value("SELECT topicsId FROM topics", "topicsId");
        // A selected own topic is stored by its id in the trip's topic list.
        assertTrue(value("SELECT topics FROM listsettings", "topics").contains(topicId));
        // Viewing the trip by topic opens a new TabsActivity, which lists the own topic's title.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_by_topic));
        TabsActivity byTopic = startNext(tabs, TabsActivity.class);
        assertTrue(visibleTexts(byTopic.getWindow().getDecorView()).contains("Bouldering"));

        // Adds an item under the own topic and links it to the trip, using lastEditDate as the
        // trip's id.
        ContentValues own = new ContentValues();
        own.put("title", "Chalk");
        own.put("topic", topicId);
        own.put("relatedListSettingsId", Integer.parseInt(value("SELECT lastEditDate FROM listsettings", "lastEditDate")));
        context().getContentResolver().insert(IngredientDataContentProvider.CONTENT_URI_INGREDIENT, own);
        CreateListActivity edit = tripOption(launch(), "Alps", 0, CreateListActivity.class);
        GridView editTopics = edit.findViewById(R.id.gridviewCustomTopics);
        editTopics.getOnItemLongClickListener().onItemLongClick(editTopics, null, 0, 0);
        // Option 1 of the long-press menu deletes the topic, and yes confirms it.
        pick(1);
        yes();
        assertEquals("0", value("SELECT COUNT(*) AS n FROM topics", "n"));
        assertEquals("0", value("SELECT COUNT(*) AS n FROM ingredients WHERE title = 'Chalk'", "n"));
        // Deleting the topic also removes its items and takes its id out of the trip's topic list.
        assertFalse(value("SELECT topics FROM listsettings", "topics").contains(topicId));
    }

    @Test
    public void topicGridActsOnTheTopicItShowsBesideAnOwnBag() {
        // Seeds a bag-type topic, which does not appear in the topic grid but shares the topics
        // table.
        new com.fenletix.packking.database.IngredientSQLiteHelper(context()).saveTopic(
                new TopicItem("CUSTOMBAG_DAYPACK_1", "Daypack", R.drawable.ic_suitcase, false, TopicItem.TYPE_BAG));
        ListOverviewActivity overview = launch();
        click(overview, R.id.button);
        CreateListActivity create = startNext(overview, CreateListActivity.class);
        GridView topics = create.findViewById(R.id.gridviewCustomTopics);
        topics.performItemClick(null, 0, 0);
        renameInDialog("Climbing");
        topics.performItemClick(null, 0, 0);
        // Position 1 is now the add entry, which refuses a long press.
        assertFalse(topics.getOnItemLongClickListener().onItemLongClick(topics, null, 1, 1)); // the + entry
        assertTrue(topics.getOnItemLongClickListener().onItemLongClick(topics, null, 0, 0));
        settle();
        // The long-press dialog for position 0 names the topic shown there, not the bag.
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Climbing"));
        pick(1);
        yes();
        // Only the add entry remains after the delete.
        assertEquals(1, topics.getCount());
        // The bag topic survives, because only the shown topic was deleted.
        assertEquals("Daypack", value("SELECT group_concat(title) AS t FROM topics", "t"));
    }

    /** Types into the latest dialog's text field and confirms. */
    static void renameInDialog(String title) {
        // Lets the dialog appear before its text field is read.
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text)).setText(title);
        yes();
    }

    /** Confirms the latest dialog. */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles so that the dialog's effects are visible to the next assertion.
        settle();
    }

    /** Picks an entry of the latest list dialog. */
    static void pick(int option) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Settles so that any dialog or screen opened by the choice is in place.
        settle();
    }

    // ---- steps shared with PackingListTest ----

    static Context context() {
        // The Robolectric application, used for the database helper and the content resolver.
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the launcher screen and waits for its trip list to load. */
    static ListOverviewActivity launch() {
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        // Loading has finished once either the empty state is shown or the list has at least one
        // row.
        waitUntil(() -> overview.findViewById(R.id.emptyTextWithIcon).isShown()
                || ((androidx.recyclerview.widget.RecyclerView) overview.findViewById(R.id.recyclerview)).getChildCount() > 0);
        return overview;
    }

    /** Creates a trip from the overview's button, through the gate when trips exist, and opens it. */
    static TabsActivity createTrip(ListOverviewActivity overview, String title, int nights) {
        // The floating button is used, so this helper needs an overview that already shows it.
        click(overview, R.id.fab);
        CreateListActivity create = startNext(overview, CreateListActivity.class);
        ((EditText) create.findViewById(R.id.etPromptTitle)).setText(title);
        pickNights(create, nights);
        // Waits until the wall-clock second is past the last save, so this trip gets a
        // lastEditDate of its own.
        awaitNextSecond();
        click(create, R.id.formCompletedButton);
        settle();
        // Peeks without consuming, so that passGate can still take the same intent.
        Intent next = shadowOf(create).peekNextStartedActivity();
        // The first trip starts no upgrade screen, so the gate is answered only when that screen
        // is next.
        if (next != null && next.getComponent().getClassName().equals(UpgradeBillingActivity.class.getName())) {
            passGate(create);
        }
        // Records this save's second for the next awaitNextSecond.
        lastTripSecond = System.currentTimeMillis() / 1000;
        runNextService(DataInitService.class);
        // Opens the trip screen that saving started.
        return startNext(create, TabsActivity.class);
    }

    /**
     * Wall-clock second of the last trip save in seconds; it starts at 0, so the first wait
     * returns at once.
     */
    private static long lastTripSecond;

    /** A trip's permanent id is the second it is saved in, so trips saved back to back need two seconds. */
    static void awaitNextSecond() {
        // Polls every 20 ms; with lastTripSecond 100 at 100.4 s, the loop ends once the clock
        // reaches 101.0 s.
        while (System.currentTimeMillis() / 1000 <= lastTripSecond) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than letting two saves share one second.
                throw new AssertionError(e);
            }
        }
    }

    /** The upgrade screen was started for a result; the test answers it as paid. */
    static void passGate(Activity caller) {
        settle();
        // Consumes the started intent, so it is not seen again by later peeks.
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertNotNull("the upgrade screen was not started", next);
        assertEquals(UpgradeBillingActivity.class.getName(), next.getComponent().getClassName());
        // Feeds RESULT_OK back to the caller, as if the upgrade screen had been paid.
        shadowOf(caller).receiveResult(next, Activity.RESULT_OK, new Intent());
        settle();
    }

    /** Long-presses the trip row and picks an option (0 edit, 1 copy, 2 delete). */
    static <T extends Activity> T tripOption(ListOverviewActivity overview, String title, int option, Class<T> next) {
        // Rows load asynchronously, so the search waits for the title to be visible.
        waitUntil(() -> visibleTexts(overview.getWindow().getDecorView()).contains(title));
        View row = null;
        for (TextView text : findAll(overview.getWindow().getDecorView(), TextView.class)) {
            // Only title text views are matched, and from each match the search climbs to the
            // row's root view.
            if (text.getId() == R.id.settingsTitle && title.contentEquals(text.getText())) {
                row = (View) text.getParent();
                // Climbs parents until the row's root id, which is the view that takes the long
                // press.
                while (row.getId() != R.id.listsettingsItem) {
                    row = (View) row.getParent();
                }
            }
        }
        // The long press opens the options list that pick then chooses from.
        row.performLongClick();
        settle();
        pick(option);
        // Passing null skips waiting for a next screen, which is how the delete option is used.
        return next == null ? null : startNext(overview, next);
    }

    static Cursor query(String sql, String[] args) {
        // Each call opens a new helper, and the caller must close the cursor.
        return new com.fenletix.packking.database.IngredientSQLiteHelper(context()).getReadableDatabase().rawQuery(sql, args);
    }

    /** The first row's value of a column, or null. */
    static String value(String sql, String column, String... args) {
        Cursor c = query(sql, args);
        // An empty result gives null instead of throwing.
        String v = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        c.close();
        return v;
    }

    static String tripId(String tripTitle) {
        // A trip's id is its lastEditDate, and items point to it through relatedListSettingsId.
        return value("SELECT lastEditDate FROM listsettings WHERE title = '" + tripTitle + "'", "lastEditDate");
    }

    /** Items of a trip with a status (null: all but DELETED). */
    static int count(String tripTitle, String status) {
        String id = tripId(tripTitle);
        if (id == null) {
            // An unknown trip uses -1, which no row matches, so count returns 0.
            id = "-1";
        }
        return Integer.parseInt(value("SELECT COUNT(*) AS n FROM ingredients WHERE relatedListSettingsId = " + id
                + (status == null ? " AND CHECKSTATUS != 'DELETED'" : " AND CHECKSTATUS = '" + status + "'"), "n"));
    }

    static void setStatus(String tripTitle, String item, String status) {
        ContentValues v = new ContentValues();
        v.put("CHECKSTATUS", status);
        // Looks up the item row, then updates it through the content provider at the row's own
        // URI.
        String rowId = value("SELECT _id FROM ingredients WHERE title = '" + item + "' AND relatedListSettingsId = " + tripId(tripTitle), "_id");
        context().getContentResolver().update(android.net.Uri.parse(IngredientDataContentProvider.CONTENT_URI_INGREDIENT + "/" + rowId), v, null, null);
    }
}
