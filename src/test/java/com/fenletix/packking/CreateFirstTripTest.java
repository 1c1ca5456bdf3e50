/*
 * Follows the first trip from an empty overview to its packing list. The form is first submitted
 * without a title to check the warning toast, then filled in with "Rome" and five nights;
 * DataInitService is run by hand to build the list before the tab screen is started and checked
 * for one tab per default category and the T-shirt count.
 */
package com.fenletix.packking;

import static com.fenletix.packking.AppTestSupport.click;
import static com.fenletix.packking.AppTestSupport.pickNights;
import static com.fenletix.packking.AppTestSupport.runNextService;
import static com.fenletix.packking.AppTestSupport.startNext;
import static com.fenletix.packking.AppTestSupport.visibleTexts;
import static com.fenletix.packking.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.fenletix.packking.activity.CreateListActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.services.DataInitService;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** J2: the first trip, from the overview's big button to its packing list. */
@RunWith(RobolectricTestRunner.class)
public class CreateFirstTripTest {

    @Before
    public void setUp() {
        // the spinners animate forever: frames then run only as the clock advances
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void firstTripIsBuiltFromTheMasterListAndOpens() {
        ListOverviewActivity overview = Robolectric.buildActivity(ListOverviewActivity.class).setup().get();
        // R.id.button is the overview's big button, shown while there is no trip.
        click(overview, R.id.button);
        CreateListActivity create = startNext(overview, CreateListActivity.class);

        click(create, R.id.formCompletedButton);
        // With no title the form is not accepted and only the toast answers.
        assertEquals(create.getString(R.string.toast_missing_title), ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.etPromptTitle)).setText("Rome");
        pickNights(create, 5);
        click(create, R.id.formCompletedButton);

        // The service builds the trip's list from the master list; it runs here because
        // Robolectric does not run started services on its own.
        runNextService(DataInitService.class);
        TabsActivity tabs = startNext(create, TabsActivity.class);
        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        assertEquals(tabs.getResources().getStringArray(R.array.categories_default_ids).length, tabLayout.getTabCount());

        // the first category holds the documents; a 5-night trip needs 5 T-shirts (1 a day)
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        // Page 0 is the documents; page 1 holds the T-shirts.
        pager.setCurrentItem(1);
        waitUntil(() -> visibleTexts(tabs.getWindow().getDecorView()).contains("T-shirts"));
        String texts = visibleTexts(tabs.getWindow().getDecorView());
        // Only checks that "5" appears among the page's texts, matching 5 nights at 1 T-shirt a
        // day.
        assertTrue(texts, texts.contains("5"));
    }
}
