/*
 * Drives a trip's packing list through Robolectric. Each test creates or reopens the trip "Rome"
 * and works the real activities and dialogs through helpers shared with TripsTest and
 * AppTestSupport. It then checks both what the screen shows and what the ingredients table holds.
 * Screen checks find views by id and visibility and rows by their title text, and they wait for
 * the UI before asserting. Database checks go through value with SQL built from ROW; tests that
 * change stored rows with exec reopen the trip afterwards so its pages load the change.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.click;
import static com.fenletix.packking.AppTestSupport.findAll;
import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.AppTestSupport.startNext;
import static com.fenletix.packking.AppTestSupport.visibleTexts;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static com.fenletix.packking.TripsTest.createTrip;
import static com.fenletix.packking.TripsTest.launch;
import static com.fenletix.packking.TripsTest.passGate;
import static com.fenletix.packking.TripsTest.pick;
import static com.fenletix.packking.TripsTest.renameInDialog;
import static com.fenletix.packking.TripsTest.yes;
import static com.fenletix.packking.TripsTest.setStatus;
import static com.fenletix.packking.TripsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenletix.packking.activity.AddIngredientActivity;
import com.fenletix.packking.activity.IngredientDetailActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListElement;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J8-J13: a trip's packing list. */
@RunWith(RobolectricTestRunner.class)
public class PackingListTest {

    /** Rows are matched by their shown text: the title, then the emoji if any. */
    private static final String ROW = " FROM ingredients WHERE ? IN (title, title || ' ' || emoji)";
    /**
     * The leading space in ROW lets it follow any select list, so STATUS reads the check status of
     * the row whose shown text equals the bound argument: either the bare title, or the title, a
     * space and its emoji.
     */
    private static final String STATUS = "SELECT CHECKSTATUS" + ROW;

    @Before
    public void setUp() {
        // Frame callbacks are held back while paused, so each UI step below is followed by settle
        // or waitUntil before anything is asserted.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The trip opens by category with one tab per default category id. The topic and bag menu
     * items each start a new TabsActivity, the bag view only after passGate, and switching back to
     * category gives the first tab count again.
     */
    @Test
    public void tripOpensByCategoryAndSwitchesToTopicsAndGatedBags() {
        createTrip(launch(), "Rome", 5);
        TabsActivity tabs = reopen("Rome");
        assertEquals(tabs.getResources().getStringArray(R.array.categories_default_ids).length, tabCount(tabs));
        showTab(tabs, 1, "T-shirts");
        assertFalse(shown(tabs, R.id.headerTitle).isEmpty());

        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_by_topic));
        TabsActivity byTopic = startNext(tabs, TabsActivity.class);
        assertEquals(1, tabCount(byTopic)); // essentials, the only topic picked
        showTab(byTopic, 0, "T-shirts");

        byTopic.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_by_bag));
        // passGate has to run before startNext here, because the bag view is only started once the
        // gate is passed.
        passGate(byTopic);
        TabsActivity byBag = startNext(byTopic, TabsActivity.class);
        assertEquals(byBag.getString(R.string.toast_switch_bag), ShadowToast.getTextOfLatestToast());
        assertTrue(tabCount(byBag) > 0);
        // A tab count alone shows no rows, so the test waits until at least one item title is
        // visible in the bag view.
        waitUntil(() -> !shown(byBag, R.id.ingredientTitle).isEmpty());

        byBag.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_by_category));
        // Compared with the very first activity, so the category view reached after the round trip
        // must have as many tabs as when the trip first opened.
        assertEquals(tabCount(tabs), tabCount(startNext(byBag, TabsActivity.class)));
    }

    /**
     * Walks one row through every status change: star, check, uncheck, the row menu's entries,
     * delete with undo, and finally a drag whose order must be kept in lastEdit.
     */
    @Test
    public void rowsAreStarredCheckedUncheckedEditedDeletedWithUndoAndDragged() {
        TabsActivity tabs = createTrip(launch(), "Rome", 5);
        showTab(tabs, 1, "T-shirts");
        List<View> plus = shown(tabs, R.id.ingredientPlusCheckbox);
        // The last plus box shown on tab 1 picks the row; its title is read before the click
        // because every status query below matches by that text.
        String title = titleOf(plus.get(plus.size() - 1));
        plus.get(plus.size() - 1).performClick();
        settle();
        assertEquals("1STARRED", value(STATUS, "CHECKSTATUS", title));

        row(tabs, title).findViewById(R.id.ingredientCheckbox).performClick();
        settle();
        assertEquals("2DONE", value(STATUS, "CHECKSTATUS", title));
        // Checking a row also writes a positive lastEdit, read back through the same ROW match.
        assertTrue(Integer.parseInt(value("SELECT lastEdit" + ROW, "lastEdit", title)) > 0);
        row(tabs, title).findViewById(R.id.ingredientCheckbox).performClick();
        settle();
        assertEquals("1STARRED", value(STATUS, "CHECKSTATUS", title));

        // a checked row unstarred from the menu can be checked from the menu again
        pickOption(tabs, title, 1);
        pickOption(tabs, title, 0);
        assertEquals("0NOSTATUS", value(STATUS, "CHECKSTATUS", title));
        pickOption(tabs, title, 1);
        assertEquals("2DONE", value(STATUS, "CHECKSTATUS", title));
        // Picking option 1 again on the checked row leaves it starred, the status the undo check
        // below expects to get back.
        pickOption(tabs, title, 1);

        pickOption(tabs, title, 2); // buy
        assertEquals("1", value("SELECT buyStatus" + ROW, "buyStatus", title));
        pickOption(tabs, title, 4); // delete
        assertEquals("DELETED", value(STATUS, "CHECKSTATUS", title));
        // Deleting only marks the row DELETED. The undo action appears later, so the test waits
        // for its text and then clicks the first visible TextView bearing it.
        waitUntil(() -> shows(tabs, tabs.getString(R.string.action_undo)));
        findAll(tabs.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.isShown() && v.getText().toString().equals(tabs.getString(R.string.action_undo)))
                .findFirst().get().performClick();
        settle();
        assertEquals("1STARRED", value(STATUS, "CHECKSTATUS", title));

        // drag the third of three like rows to the top and back: each drop stores the places shown
        RecyclerView list = null;
        List<ListElement> elements = null;
        // from stays -1 until a page has three adjacent rows that alike accepts; the first trio on
        // the first such page is used, and the test needs one to exist.
        int from = -1;
        for (View page : shown(tabs, R.id.recyclerview)) {
            list = (RecyclerView) page;
            // The adapter's private list is read by reflection to get items and any other list
            // elements in adapter order.
            elements = ReflectionHelpers.getField(list.getAdapter(), "mIngredientList");
            // i + 2 < size keeps the window of three inside the list; for five elements i runs
            // from 0 to 2.
            for (int i = 0; from < 0 && i + 2 < elements.size(); i++) {
                if (alike(elements.get(i), elements.get(i + 1)) && alike(elements.get(i), elements.get(i + 2))) {
                    from = i;
                }
            }
            if (from >= 0) {
                break;
            }
        }
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = ((IngredientItem) elements.get(from + i)).getmTitle();
        }
        // The third row of the trio is dragged over from + 1 and from to the top, then back over
        // from + 1 and from + 2; with from = 4 it goes 6 to 5 to 4, then 5 to 6.
        RecyclerView.ViewHolder moved = list.findViewHolderForAdapterPosition(from + 2);
        drag(list, moved, from + 1, from);
        drag(list, moved, from + 1, from + 2);
        // This query matches the exact title, unlike ROW. After the round trip the three lastEdit
        // values must rise in the trio's first order.
        String sort = "SELECT lastEdit FROM ingredients WHERE title = ?";
        assertTrue(Integer.parseInt(value(sort, "lastEdit", rows[0])) < Integer.parseInt(value(sort, "lastEdit", rows[1])));
        assertTrue(Integer.parseInt(value(sort, "lastEdit", rows[1])) < Integer.parseInt(value(sort, "lastEdit", rows[2])));
    }

    /** Drags the row over each target in turn and drops it. */
    private static void drag(RecyclerView list, RecyclerView.ViewHolder moved, int... targets) {
        // Each onMove is one step, and settle lets the list update before the next target holder
        // is looked up; clearView acts as the drop.
        ItemTouchHelper.Callback callback = touchCallback(list);
        for (int target : targets) {
            callback.onMove(list, moved, list.findViewHolderForAdapterPosition(target));
            settle();
        }
        callback.clearView(list, moved);
        settle();
    }

    /**
     * The FAB opens the add screen with the current tab's category preselected. Saving without a
     * name only toasts, and a named item saved with amount 2 lands starred on that tab.
     */
    @Test
    public void ownItemIsAddedFromTheFabIntoTheCurrentTab() {
        TabsActivity tabs = createTrip(launch(), "Rome", 5);
        showTab(tabs, 1, "T-shirts");
        click(tabs, R.id.fab);
        AddIngredientActivity add = startNext(tabs, AddIngredientActivity.class);
        String clothes = tabs.getResources().getStringArray(R.array.categories_default_ids)[1];
        Spinner category = add.findViewById(R.id.spinnerCategory);
        assertEquals(1, category.getSelectedItemPosition());

        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(add.getString(R.string.toast_missing_name), ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.etPromptTitle)).setText("Rain poncho");
        click(add, R.id.ivQuPlus);
        click(add, R.id.ivQuMinus);
        click(add, R.id.ivQuMinus);
        // After one plus and two minus presses the shown quantity is 1; the last plus makes the
        // stored aNeededForTrip 2.
        assertEquals("1", ((TextView) add.findViewById(R.id.tvShownQuantity)).getText().toString());
        click(add, R.id.ivQuPlus);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        TabsActivity back = startNext(add, TabsActivity.class);

        // The new row takes the category id of tab 1, the tab it was added from.
        assertEquals(clothes, value("SELECT category FROM ingredients WHERE title = 'Rain poncho'", "category"));
        assertEquals("2", value("SELECT aNeededForTrip FROM ingredients WHERE title = 'Rain poncho'", "aNeededForTrip"));
        assertEquals("1STARRED", value(STATUS, "CHECKSTATUS", "Rain poncho"));
        showTab(back, 1, "Rain poncho");
    }

    /**
     * Edits each detail of T-shirts: title, amount, category, notes, shopping flag, bag and emoji.
     * It then checks the stored row and that the list shows it under its new category.
     */
    @Test
    public void itemDetailsAreEditedAndShownBackInTheTrip() {
        TabsActivity tabs = createTrip(launch(), "Rome", 5);
        showTab(tabs, 1, "T-shirts");
        row(tabs, "T-shirts").findViewById(R.id.ingredientItem).performClick();
        IngredientDetailActivity detail = startNext(tabs, IngredientDetailActivity.class);

        click(detail, R.id.tv_title);
        renameInDialog("Shirts");
        // Renaming starts a new detail activity, so later clicks must go to it; the emoji edit
        // below does the same.
        detail = startNext(detail, IngredientDetailActivity.class);
        click(detail, R.id.tv_neededAmount);
        dialogView().findViewById(R.id.ivQuPlus).performClick();
        yes();
        click(detail, R.id.tvShownCategory);
        ((Spinner) dialogView().findViewById(R.id.dialog_spinner)).setSelection(2);
        yes();
        click(detail, R.id.tvShownNotes);
        renameInDialog("iron them");
        // The shopping box sets the buyStatus that reads 1 in the final check.
        detail.findViewById(R.id.cbShopping).performClick();

        click(detail, R.id.tvShownBag);
        GridView bags = dialogView().findViewById(R.id.gridview);
        // The last grid cell leads to a name prompt that creates the bag Daypack, which the item
        // then holds as its tranportBag.
        bags.performItemClick(null, bags.getCount() - 1, 0);
        settle();
        renameInDialog("Daypack");
        String bagId = value("SELECT topicsId FROM topics WHERE title = 'Daypack'", "topicsId");
        assertEquals(bagId, shirts("tranportBag"));
        // Long-pressing the second-to-last cell, the bag just made, opens its menu; option 0
        // renames it, and both the stored title and the shown label follow.
        bags.getOnItemLongClickListener().onItemLongClick(bags, null, bags.getCount() - 2, 0);
        pick(0);
        renameInDialog("Duffel");
        assertEquals("Duffel", value("SELECT title FROM topics WHERE topicsId = ?", "title", bagId));
        assertEquals("Duffel", ((TextView) detail.findViewById(R.id.tvShownBag)).getText().toString());
        bags.getOnItemLongClickListener().onItemLongClick(bags, null, bags.getCount() - 2, 0);
        // Option 1 deletes the bag after a yes, and the item's bag falls back to MAIN.
        pick(1);
        yes();
        assertEquals("MAIN", shirts("tranportBag"));

        // The report dialog is confirmed with one reason box ticked before the emoji is set.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.check_dontunderstand).performClick();
        yes();
        click(detail, R.id.tvShownEmoji);
        renameInDialog("\uD83E\uDDFA");
        detail = startNext(detail, IngredientDetailActivity.class);

        // Notes are stored in the daytime column, so this reads amount, the category id at index
        // 2, notes, buy status and emoji; one plus press in the amount dialog gives 6.
        assertEquals("6 " + tabs.getResources().getStringArray(R.array.categories_default_ids)[2] + " iron them 1 \uD83E\uDDFA",
                shirts("aNeededForTrip || ' ' || category || ' ' || daytime || ' ' || buyStatus || ' ' || emoji"));
        detail.onBackPressed();
        TabsActivity back = startNext(detail, TabsActivity.class);
        // Leaving the detail screen toasts that changes were saved, and the renamed row shows on
        // tab 2, the category picked in the spinner.
        assertEquals(back.getString(R.string.toast_changes_saved), ShadowToast.getTextOfLatestToast());
        showTab(back, 2, "Shirts");
    }

    /**
     * The filter steps through hiding rows with no status, then also hiding checked rows, then
     * showing all, following one starred row, one unstarred row and the checked T-shirts row.
     */
    @Test
    public void filterHidesUnstarredThenCheckedThenShowsAll() {
        TabsActivity tabs = createTrip(launch(), "Rome", 5);
        showTab(tabs, 1, "T-shirts");
        List<View> plus = shown(tabs, R.id.ingredientPlusCheckbox);
        // T-shirts rows are left out of the choice so that the starred and unstarred picks differ
        // from the row set to 2DONE below.
        plus.removeIf(v -> titleOf(v).startsWith("T-shirts"));
        String unstarred = titleOf(plus.get(plus.size() - 1));
        // The first remaining plus box gets starred, while the last one stays unstarred.
        String starred = titleOf(plus.get(0));
        plus.get(0).performClick();
        settle();
        setStatus("Rome", "T-shirts", "2DONE");

        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        assertEquals(tabs.getString(R.string.toast_filter_hideno), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> shows(tabs, "T-shirts") && shows(tabs, starred) && !shows(tabs, unstarred));
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_showHideChecked));
        waitUntil(() -> !shows(tabs, "T-shirts") && shows(tabs, starred) && !shows(tabs, unstarred));
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_showAll));
        waitUntil(() -> shows(tabs, "T-shirts") && shows(tabs, starred) && shows(tabs, unstarred));
    }

    private static boolean shows(Activity activity, String text) {
        // Searches only the activity's own decor view, so text inside dialogs, which have their
        // own windows, is not found.
        return visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /**
     * With every ingredient deleted, the reopened trip still builds its tabs, and its FAB still
     * opens the add screen.
     */
    @Test
    public void tripWithoutItemsOpensItsTabsWhenSignedOut() {
        createTrip(launch(), "Rome", 5);
        exec("DELETE FROM ingredients");
        TabsActivity tabs = reopen("Rome");
        assertTrue(tabCount(tabs) > 0);
        click(tabs, R.id.fab);
        startNext(tabs, AddIngredientActivity.class);
    }

    @Test
    public void amountDialogStartsAtOneForAnItemStoredWithNoAmount() {
        createTrip(launch(), "Rome", 5);
        // A stored amount of zero must show as 1 when the amount dialog opens.
        exec("UPDATE ingredients SET aNeededForTrip = 0 WHERE title = 'Passport'");
        TabsActivity tabs = reopen("Rome");
        showTab(tabs, 0, "Passport");
        row(tabs, "Passport").findViewById(R.id.ingredientItem).performClick();
        click(startNext(tabs, IngredientDetailActivity.class), R.id.tv_neededAmount);
        assertEquals("1", ((TextView) dialogView().findViewById(R.id.tvShownQuantity)).getText().toString());
    }

    private static void exec(String sql) {
        // Runs raw SQL on the app database through a new helper, without going through any screen.
        new com.fenletix.packking.database.IngredientSQLiteHelper(TripsTest.context()).getWritableDatabase().execSQL(sql);
    }

    /** Opens the trip afresh from the overview, so its pages load what is stored. */
    private static TabsActivity reopen(String title) {
        com.fenletix.packking.activity.ListOverviewActivity overview = launch();
        waitUntil(() -> shows(overview, title));
        ((View) overview.findViewById(R.id.listsettingsItem)).performClick();
        return startNext(overview, TabsActivity.class);
    }

    @Test
    public void resetBehindTheGateTurnsCheckedItemsBackToStarred() {
        TabsActivity tabs = createTrip(launch(), "Rome", 5);
        setStatus("Rome", "T-shirts", "2DONE");
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset));
        yes();
        passGate(tabs);
        startNext(tabs, TabsActivity.class);
        assertEquals("1STARRED", value(STATUS, "CHECKSTATUS", "T-shirts"));
    }

    /**
     * Only item pairs with the same check status, category and an equal, non-null matching topic
     * are alike; other element types never match, so the trio chosen for dragging shares one
     * group.
     */
    private static boolean alike(ListElement first, ListElement second) {
        if (!(first instanceof IngredientItem && second instanceof IngredientItem)) {
            return false;
        }
        IngredientItem a = (IngredientItem) first;
        IngredientItem b = (IngredientItem) second;
        return a.getmCheckStatus().equals(b.getmCheckStatus()) && a.getmCategory().equals(b.getmCategory())
                && a.getmMatchingTopic() != null && a.getmMatchingTopic().equals(b.getmMatchingTopic());
    }

    /**
     * ItemTouchHelper attaches itself to a list as an item decoration, so it is found there and
     * its private callback is read by reflection; a list without one fails the test.
     */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                return ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
            }
        }
        throw new AssertionError("no drag helper");
    }

    private static int tabCount(TabsActivity tabs) {
        return ((TabLayout) tabs.findViewById(R.id.tabs)).getTabCount();
    }

    /**
     * The pager is moved first, and the test then waits until the expected text is on screen,
     * since the page fills in after frames run.
     */
    private static void showTab(TabsActivity tabs, int index, String expected) {
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(index);
        waitUntil(() -> shows(tabs, expected));
    }

    /**
     * Collects every visible view with this id across all pages in the window, in the order
     * findAll yields them.
     */
    private static List<View> shown(Activity activity, int id) {
        List<View> views = new java.util.ArrayList<>();
        for (View view : findAll(activity.getWindow().getDecorView(), View.class)) {
            if (view.getId() == id && view.isShown()) {
                views.add(view);
            }
        }
        return views;
    }

    /** The shown list row with this text. */
    private static View row(Activity activity, String title) {
        // Matching by prefix lets a title followed by its emoji still match. The item view's
        // parent is returned, which holds the check, plus and options views.
        for (View row : shown(activity, R.id.ingredientItem)) {
            if (titleOf(row).startsWith(title)) {
                return (View) row.getParent();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Climbs from any view in a row until an ancestor contains the title view, then returns that
     * title's text.
     */
    private static String titleOf(View inRow) {
        View row = inRow;
        while (row.findViewById(R.id.ingredientTitle) == null) {
            row = (View) row.getParent();
        }
        return ((TextView) row.findViewById(R.id.ingredientTitle)).getText().toString();
    }

    private static void pickOption(Activity activity, String title, int option) {
        row(activity, title).findViewById(R.id.ingredientOptions).performClick();
        // settle lets the options menu appear before pick chooses the entry at this index.
        settle();
        pick(option);
    }

    private static String shirts(String column) {
        // The column or expression is aliased v so value can fetch it by a single name.
        return value("SELECT " + column + " AS v FROM ingredients WHERE title = 'Shirts'", "v");
    }

    private static View dialogView() {
        // The newest dialog's whole window, for finding views inside it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

}
