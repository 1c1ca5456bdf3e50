package com.fenletix.packking.services;

import android.app.IntentService;
import android.content.Intent;

import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.IngredientDataContentProvider;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Puts the local data of a user who has just signed in into Firebase. ListOverviewActivity starts
 * it once with UPLOAD_TOPICS and then once per trip with TRIPS_EXISTING and that trip's
 * UPLOAD_INGREDIENTS; JOB_DONE is true on the last trip, or on the topics start when there is no
 * trip. Then the trips that only the cloud has are stored locally, and the overview's loader is
 * told, so it lists them and ends its spinner.
 */
public class FirebaseDownloadUploadService extends IntentService {

    public FirebaseDownloadUploadService() {
        super("FirebaseDownloadUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(this);

        ArrayList<TopicItem> topics = intent.getParcelableArrayListExtra("UPLOAD_TOPICS");
        if (topics != null) {
            sqLiteHelper.downloadAllTopicsAndUploadExistingOnes(topics);
        }

        ArrayList<ListSettingsItem> trips = intent.getParcelableArrayListExtra("TRIPS_EXISTING");
        if (trips != null) {
            for (ListSettingsItem trip : trips) {
                sqLiteHelper.writeTripToFirebase(trip);
            }
            ArrayList<IngredientItem> ingredients = intent.getParcelableArrayListExtra("UPLOAD_INGREDIENTS");
            for (IngredientItem ingredient : ingredients) {
                sqLiteHelper.writeIngredientToFirebase(ingredient);
            }
        }

        if (intent.getBooleanExtra("JOB_DONE", false)) {
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("trips")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            ArrayList<ListSettingsItem> cloudOnly = new ArrayList<>();
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                ListSettingsItem trip = snapshot.getValue(ListSettingsItem.class);
                                if (!sqLiteHelper.isTripExistingAlreadyByPermanentId(trip.getmPermanentId())) {
                                    cloudOnly.add(trip);
                                }
                            }
                            for (ListSettingsItem trip : cloudOnly) {
                                sqLiteHelper.saveTripsFaster(trip);
                            }
                            sqLiteHelper.saveTripsFasterDone();
                            getContentResolver().notifyChange(IngredientDataContentProvider.CONTENT_URI_LISTSETTINGS, null);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }
}
