package com.fenletix.packking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenletix.packking.R;
import com.fenletix.packking.fragment.ListFragment;
import com.fenletix.packking.models.ListSettingsItem;

/**
 * Shows every item of the trip in LISTSETTINGS in one ListFragment with showSummary set. The
 * fragment handles the filter, print, PDF and export items of the menu. Back and up reopen the
 * trip, which TabsActivity closed when it started this screen.
 */
public class SummaryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListSettingsItem listSettings = getIntent().getParcelableExtra("LISTSETTINGS");
        getSupportActionBar().setTitle(listSettings.getmTitle());

        if (savedInstanceState == null) {
            ListFragment fragment = new ListFragment();
            Bundle args = new Bundle();
            // the shopping list is a summary too: the whole trip, not one category page
            args.putBoolean("showSummary", true);
            args.putBoolean("SHOWSHOPPING", showsShopping());
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * Whether the list holds only the items flagged to buy.
     */
    protected boolean showsShopping() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_summary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, TabsActivity.class);
        // the trip's LISTSETTINGS and CUSTOMTOPICSLIST
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
