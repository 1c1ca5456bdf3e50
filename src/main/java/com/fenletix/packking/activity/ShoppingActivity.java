package com.fenletix.packking.activity;

import android.view.Menu;

/**
 * Shows the items of the trip that are flagged to buy, in one ListFragment with
 * showSummary and SHOWSHOPPING set.
 */
public class ShoppingActivity extends SummaryActivity {

    @Override
    protected boolean showsShopping() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
