package com.fenletix.packking.services;

import android.app.IntentService;
import android.content.Intent;

import com.fenletix.packking.activity.CreateListActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;

import java.util.ArrayList;

/**
 * Fills a trip that CreateListActivity has just saved, off the main thread: a copy gets the
 * ingredients of the trip whose permanent id is in DUPLICATETRIPID, a new trip gets the master
 * list from fullList.csv plus the items of the custom topics. Then the trip opens in TabsActivity.
 */
public class DataInitService extends IntentService {

    public DataInitService() {
        super("DataInitService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ListSettingsItem listSettings = intent.getParcelableExtra("LISTSETTINGS");
        ArrayList<TopicItem> customTopicsList = intent.getParcelableArrayListExtra("CUSTOMTOPICSLIST");
        int duplicateTripId = intent.getIntExtra(CreateListActivity.DUPLICATETRIPID, 0);

        IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(this);
        // ingredients relate to the trip by its permanent id
        if (duplicateTripId > 0) {
            sqLiteHelper.duplicateExistingTripIngredients(duplicateTripId, listSettings.getmPermanentId());
        } else {
            sqLiteHelper.setupInitialData(listSettings);
            sqLiteHelper.copyCustomTopicsIngredients(listSettings.getmPermanentId());
        }

        Intent tabsIntent = new Intent(this, TabsActivity.class);
        tabsIntent.putExtra("LISTSETTINGS", listSettings);
        tabsIntent.putExtra("CUSTOMTOPICSLIST", customTopicsList);
        tabsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(tabsIntent);
    }
}
