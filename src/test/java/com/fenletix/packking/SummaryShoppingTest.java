/*
 * Robolectric tests of a trip's summary screen with its export and print menu entries, the HTML
 * print page, and the shopping list. openTrip creates a trip called Rome through the overview and
 * create screens. It picks start and end dates in the date dialog, runs DataInitService, and
 * returns the TabsActivity started next. row finds a list row by title among the shown
 * RecyclerViews, and star uses it to star an item on a given tab. unlock takes a gated menu item
 * through the UpgradeBillingActivity result and returns the intent the summary started afterwards.
 * ShadowPrinter replaces PrintManager.print in the first test and keeps the job name in a static
 * field.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.click;
import static com.fenletix.packking.AppTestSupport.findAll;
import static com.fenletix.packking.AppTestSupport.runNextService;
import static com.fenletix.packking.AppTestSupport.settle;
import static com.fenletix.packking.AppTestSupport.startNext;
import static com.fenletix.packking.AppTestSupport.visibleTexts;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.CreateListActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.ShoppingActivity;
import com.fenletix.packking.activity.SummaryActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.activity.UpgradeBillingActivity;
import com.fenletix.packking.helper.PDFPrintHelper;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.services.DataInitService;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;

/** J14 and J15: the trip's summary with export and print, and the shopping list. */
@RunWith(RobolectricTestRunner.class)
public class SummaryShoppingTest {

    @Before
    public void setUp() {
        // Frame callbacks then wait for the test to move the main looper on, so animations do not
        // run by themselves.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    @Config(shadows = SummaryShoppingTest.ShadowPrinter.class)
    public void summaryFiltersExportsAndPrintsTheTrip() {
        // The trip starts today and lasts 5 nights.
        TabsActivity tabs = openTrip(0, 5);
        star(tabs, 0, "Passport");
        View tshirts = star(tabs, 1, "T-shirts");
        // T-shirts is starred and then ticked, so the summary's default view leaves it out.
        tshirts.findViewById(R.id.ingredientCheckbox).performClick();
        settle();

        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_summary));
        SummaryActivity summary = startNext(tabs, SummaryActivity.class);
        View screen = summary.getWindow().getDecorView();
        waitUntil(() -> visibleTexts(screen).contains("Passport"));
        assertFalse(visibleTexts(screen).contains("T-shirts"));
        // After action_showOnly, the ticked T-shirts row appears as well.
        shadowOf(summary).clickMenuItem(R.id.action_showOnly);
        waitUntil(() -> visibleTexts(screen).contains("T-shirts"));

        Intent share = unlock(summary, R.id.action_export);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Groups are separated by a blank line and each item is written as "title, amount";
        // Clothes comes before Documents here.
        assertEquals("Clothes\nT-shirts, 5\n\nDocuments\nPassport, 1\n", share.getStringExtra(Intent.EXTRA_TEXT));

        // Print is gated the same way and starts ArticleActivity with the page in the "HTML"
        // extra.
        Intent pdf = unlock(summary, R.id.action_print);
        assertEquals(ArticleActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getStringExtra("HTML").contains("<h1>Packing list: Rome</h1><p>"));
        assertTrue(pdf.getStringExtra("HTML").contains(" (5 nights)</p>"));
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, pdf).setup().get();
        WebView web = article.findViewById(R.id.site);
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand.
        // The shadow then holds the job name the app printed under.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertEquals(article.getString(R.string.app_name), ShadowPrinter.jobName);
    }

    @Test
    public void printPageHasTitleAHeaderPerGroupAndTwoItemsPerRow() {
        // The multimap keeps insertion order per key: CLOTHES holds Socks, Shirts, Shoes, Hat and
        // Scarf, and DOCUMENTS holds Passport.
        Multimap<String, IngredientItem> items = ArrayListMultimap.create();
        items.put("DOCUMENTS", item("Passport", 1, "1STARRED"));
        for (String title : new String[] {"Socks", "Shirts", "Shoes", "Hat"}) {
            items.put("CLOTHES", item(title, 2, "1STARRED"));
        }
        items.put("CLOTHES", item("Scarf", 3, "2DONE"));
        ListSettingsItem trip = new ListSettingsItem();
        trip.setmTitle("Oslo");
        trip.setmDuration(1);

        String html = new PDFPrintHelper(RuntimeEnvironment.getApplication(), items, trip, new ArrayList<>()).writeToHtml();
        assertTrue(html.contains("<body><h1>Packing list: Oslo</h1><table"));
        // the bigger group first; its first row pairs item 1 with item 5 of the group
        int clothes = html.indexOf(">Clothes</td></tr><tr><td></td><td>2</td><td class=\"leftText\">Socks</td>"
                + "<td>\u2713</td><td>3</td><td class=\"leftText\">Scarf</td></tr>");
        // The whole page is the failure message, so a mismatch shows what was written.
        assertTrue(html, clothes > 0);
        assertTrue(html.indexOf(">Documents</td></tr><tr><td></td><td></td><td class=\"leftText\">Passport</td>") > clothes);
    }

    private static IngredientItem item(String title, int amount, String status) {
        IngredientItem item = new IngredientItem();
        item.setmTitle(title);
        item.setmAmountNeededForTrip(amount);
        item.setmCheckStatus(status);
        return item;
    }

    @Test
    public void shoppingListShowsOnlyItemsToBuy() {
        TabsActivity tabs = openTrip(0, 5);
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitUntil(() -> visibleTexts(tabs.getWindow().getDecorView()).contains("T-shirts"));
        row(tabs, "T-shirts").findViewById(R.id.ingredientOptions).performClick();
        settle();
        ListView menu = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The test relies on position 2 of the row's options list to put T-shirts on the shopping
        // list.
        menu.performItemClick(null, 2, 2);
        settle();

        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_by_shopping));
        ShoppingActivity shopping = startNext(tabs, ShoppingActivity.class);
        waitUntil(() -> visibleTexts(shopping.getWindow().getDecorView()).contains("T-shirts"));
        // the list's intro snackbar may show below it
        String intro = shopping.getString(R.string.snackbar_add_item) + "\nOK\n";
        assertEquals("Rome\nClothes\nT-shirts \uD83D\uDC55\n5\n",
                visibleTexts(shopping.getWindow().getDecorView()).replace(intro, ""));
        View row = row(shopping, "T-shirts");
        // Shopping rows hide both the star and the check box.
        assertFalse(row.findViewById(R.id.ingredientPlusCheckbox).isShown());
        assertFalse(row.findViewById(R.id.ingredientCheckbox).isShown());
    }

    /** Picks a gated summary menu item, passes the upgrade screen, returns what the app started. */
    private static Intent unlock(SummaryActivity summary, int menuItem) {
        // The menu item first starts UpgradeBillingActivity for a result. The test hands back
        // RESULT_OK itself, after which the summary goes on with the action. If no upgrade screen
        // starts, upgrade is null and the next line throws.
        shadowOf(summary).clickMenuItem(menuItem);
        settle();
        ShadowActivity.IntentForResult upgrade = shadowOf(summary).getNextStartedActivityForResult();
        assertEquals(UpgradeBillingActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        shadowOf(summary).receiveResult(upgrade.intent, Activity.RESULT_OK, null);
        settle();
        return shadowOf(summary).getNextStartedActivity();
    }

    /** Stars the item on a tab of the trip and returns its row. */
    private static View star(TabsActivity tabs, int tab, String title) {
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // Waits for the tab's list to show the title before looking up its row.
        waitUntil(() -> visibleTexts(tabs.getWindow().getDecorView()).contains(title));
        View row = row(tabs, title);
        row.findViewById(R.id.ingredientPlusCheckbox).performClick();
        settle();
        return row;
    }

    /** Records the print job instead of Android's print spooler. */
    @Implements(PrintManager.class)
    public static class ShadowPrinter {
        /**
         * Static because Robolectric creates the shadow itself; the value stays set after the test
         * ends.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            return null;
        }
    }

    /** Creates a trip through the overview and the configurator, starting in some days. */
    static TabsActivity openTrip(int startInDays, int nights) {
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        click(overview, R.id.button);
        CreateListActivity create = startNext(overview, CreateListActivity.class);
        ((EditText) create.findViewById(R.id.etPromptTitle)).setText("Rome");
        click(create, R.id.buttonDate);
        // The date dialog holds two DatePickers: the first for the start date, the second for the
        // end date.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<DatePicker> pickers = findAll(dialog.getWindow().getDecorView(), DatePicker.class);
        // Calendar carries month and year rollover; for example, a start of Jan 30 plus 5 nights
        // gives Feb 4. Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, startInDays);
        pickers.get(0).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, nights);
        pickers.get(1).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        click(create, R.id.formCompletedButton);
        // Runs the data setup service the create screen queued, before the tab screen is taken as
        // started.
        runNextService(DataInitService.class);
        return startNext(create, TabsActivity.class);
    }

    /** The shown list row whose title starts with the text. */
    static View row(Activity activity, String title) {
        for (RecyclerView list : findAll(activity.getWindow().getDecorView(), RecyclerView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.ingredientTitle);
                // Only shown lists count, because ViewPager keeps neighbouring tabs' lists
                // attached. startsWith lets a title followed by an emoji still match.
                if (list.isShown() && text != null && text.getText().toString().startsWith(title)) {
                    return list.getChildAt(i);
                }
            }
        }
        // A missing row fails the test with its title in the message.
        throw new AssertionError("no row " + title);
    }
}
