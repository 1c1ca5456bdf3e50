/*
 * Robolectric tests of the data rules under trips and item lists: database upgrades from older
 * schema versions, removal of a trip's settings file, the needed-quantity formula, parsing and
 * toggling of trip selections, the content provider's URI rules, and the query ListFragment
 * builds. Each upgrade test writes an older database by hand at the helper's file path, stamps a
 * version and closes it. It then opens IngredientSQLiteHelper, which runs the upgrade on
 * getWritableDatabase, and queries the result. tablesBeforeVersion23 supplies the shared pre-23
 * schema. The list tests insert rows through the provider with row, set ListFragment's private
 * fields by reflection, and read titles back with titles, which closes each cursor.
 */
package com.fenletix.packking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.fragment.ListFragment;
import com.fenletix.packking.helper.IngredientDataContentProvider;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** J24: the rules the trip and list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The ingredients table as version 3 laid it out, with no trip, buy-status or emoji column.
     * Column names keep the schema's own spelling because the upgrade reads them by name.
     * tablesBeforeVersion23 depends on this string ending exactly in "CHECKSTATUS text)".
     */
    private static final String V3_INGREDIENTS = "create table ingredients(_id integer primary key autoincrement, "
            + "provided text, ingredientId text, title text, category text, topic text, productSearchTerm text, "
            + "sex text, aNeededPerDay real, priority integer, tranportBag text, weather text, daytime text, "
            + "aNeededForTrip integer, databaseVersion integer, lastEdit integer, dateLastDetailView integer, "
            + "aCurrent text, CHECKSTATUS text)";

    /**
     * The application context, used for the database path, the content resolver and the settings
     * files.
     */
    private Context context;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void upgradeFromVersion3AddsTripColumnsAndMigratesValues() {
        // Opened directly at the helper's database file, so the helper finds this old database
        // instead of creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(IngredientSQLiteHelper.DB_NAME), null);
        old.execSQL(V3_INGREDIENTS);
        old.execSQL("INSERT INTO ingredients (provided, ingredientId, title, topic, sex, tranportBag, daytime, "
                + "aNeededForTrip, lastEdit, productSearchTerm, CHECKSTATUS) VALUES ('TRUE', 'A/B', 'Shirt', "
                + "'CUSTOM', 'SEX_FEMALE', 'LAGUAGE', 'DAYNIGHTwarm', 0, 5, 'x', 'INVISIBLE')");
        old.execSQL("INSERT INTO ingredients (provided, ingredientId, title, CHECKSTATUS) VALUES ('FALSE', '', 'Own', '1STARRED')");
        old.execSQL("INSERT INTO ingredients (provided, ingredientId, title, CHECKSTATUS) VALUES ('TRUE', 'GONE', 'Gone', 'DELETED')");
        // The stamped version decides which upgrade steps the helper runs when it next opens the
        // file.
        old.setVersion(3);
        old.close();

        // Opening for write is what runs the upgrade.
        SQLiteDatabase db = new IngredientSQLiteHelper(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT ingredientId, topic, sex, tranportBag, daytime, aNeededForTrip, lastEdit, "
                + "productSearchTerm, CHECKSTATUS, relatedListSettingsId, buyStatus, emoji, _id FROM ingredients ORDER BY _id", null);
        // Three rows went in and two come out, because the DELETED row is dropped.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Traced for the first row: "A/B" becomes "A_B", topic CUSTOM becomes ACTIVITY_ESSENTIALS,
        // SEX_FEMALE becomes SEX_F, bag LAGUAGE becomes MAIN, DAYNIGHTwarm becomes warm,
        // aNeededForTrip 0 becomes 1, lastEdit 5 becomes 0, productSearchTerm is cleared,
        // INVISIBLE becomes 0NOSTATUS, and the row joins trip 1. The new buyStatus and emoji
        // columns stay null.
        assertEquals(Arrays.asList("A_B", "ACTIVITY_ESSENTIALS", "SEX_F", "MAIN", "warm", "1", "0", null, "0NOSTATUS", "1", null, null),
                Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                        c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11)));
        c.moveToNext();
        // The row with an empty ingredientId gets "CUSTOM_" plus whatever row id it ends up with;
        // row id 2 would give CUSTOM_2.
        assertEquals("CUSTOM_" + c.getInt(12), c.getString(0));
        c.close();
        // the pre-version-4 list becomes trip 1, with its row id as permanent id
        Cursor trips = db.rawQuery("SELECT _id, title, lastEditDate FROM listsettings", null);
        assertEquals(1, trips.getCount());
        trips.moveToFirst();
        // The trip row holds _id 1, a default title and lastEditDate 1.
        assertEquals(Arrays.asList("1", "Packing List Number 1", "1"),
                Arrays.asList(trips.getString(0), trips.getString(1), trips.getString(2)));
        trips.close();
        db.close();
    }

    @Test
    public void upgradeFromVersion22AddsBuyStatusAndEmoji() {
        // The shared pre-23 schema, already including relatedListSettingsId and the listsettings
        // and topics tables.
        SQLiteDatabase old = tablesBeforeVersion23();
        old.execSQL("INSERT INTO ingredients (ingredientId, title, category, tranportBag, CHECKSTATUS, relatedListSettingsId) "
                + "VALUES ('T1', 'Book a hotel', 'TODO', 'MAIN', '1STARRED', 7)");
        old.execSQL("INSERT INTO ingredients (ingredientId, title, category, tranportBag, CHECKSTATUS, relatedListSettingsId) "
                + "VALUES ('X', 'Gone', 'CLOTHES', 'MAIN', 'DELETED', 7)");
        old.execSQL("INSERT INTO topics (topicsId, title, more) VALUES ('CUSTOMTOPIC_SKI_1', 'Ski', NULL)");
        old.setVersion(22);
        old.close();

        SQLiteDatabase db = new IngredientSQLiteHelper(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT title, tranportBag, buyStatus, emoji FROM ingredients", null);
        // The DELETED row is dropped here too.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(Arrays.asList("Book a hotel", "TODO", null, null),
                Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        c.close();
        Cursor t = db.rawQuery("SELECT more FROM topics", null);
        t.moveToFirst();
        // A topic whose more column was NULL comes out as "topic".
        assertEquals("topic", t.getString(0));
        t.close();
        db.close();
    }

    @Test
    public void upgradeFromVersion13GivesTripsForBothSexesTheNewIds() {
        SQLiteDatabase old = tablesBeforeVersion23();
        // Two trips with both sexes in either order. The upgrade rewrites each id in place and
        // keeps the order and the trailing comma.
        old.execSQL("INSERT INTO listsettings (sex) VALUES ('FEMALE,MALE,'), ('MALE,FEMALE,')");
        old.setVersion(13);
        old.close();

        Cursor c = new IngredientSQLiteHelper(context).getWritableDatabase().rawQuery("SELECT sex FROM listsettings ORDER BY _id", null);
        c.moveToFirst();
        assertEquals("SEX_F,SEX_M,", c.getString(0));
        c.moveToNext();
        assertEquals("SEX_M,SEX_F,", c.getString(0));
        c.close();
    }

    @Test
    public void upgradeFromVersion2StartsFromFreshTables() {
        // Version 2 predates the upgrade path this test expects to be kept. The helper is expected
        // to drop the old rows and build fresh tables; the query below would fail if the old
        // table, which lacks buyStatus and emoji, were still there.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(IngredientSQLiteHelper.DB_NAME), null);
        old.execSQL(V3_INGREDIENTS);
        old.execSQL("INSERT INTO ingredients (title) VALUES ('Shirt')");
        old.setVersion(2);
        old.close();

        Cursor c = new IngredientSQLiteHelper(context).getWritableDatabase().rawQuery("SELECT buyStatus, emoji FROM ingredients", null);
        // No rows: the old Shirt row is gone.
        assertEquals(0, c.getCount());
        c.close();
    }

    /** Settings files are named by permanent id, here 31 and 310 for the trips in rows 1 and 2. */
    @Test
    public void deletingATripDeletesOnlyItsOwnSettingsFile() throws Exception {
        // Paired with the deleteIfExists in finally, which removes ANDROID_DATA_DIR even when an
        // assertion fails.
        AppTestSupport.linkAndroidDataDir();
        try {
            List<ListSettingsItem> trips = new ArrayList<>();
            // 31 is a prefix of 310, so the test tells apart the file names LIST_SETTINGS31 and
            // LIST_SETTINGS310: deleting trip 31 must not touch 310's file.
            for (int permanentId : new int[]{31, 310}) {
                ListSettingsItem trip = new ListSettingsItem();
                trip.setmPermanentId(permanentId);
                // writeTripToDatabase returns the new row id, narrowed to int here and stored as
                // the trip's mId.
                trip.setmId((int) IngredientSQLiteHelper.writeTripToDatabase(context, trip));
                trips.add(trip);
            }
            // only the second trip has stored settings
            context.getSharedPreferences(ListSettingsHelper.LIST_SETTINGS + 310, 0).edit().putInt("x", 1).commit();
            File settings = new File(context.getDataDir(), "shared_prefs/" + ListSettingsHelper.LIST_SETTINGS + 310 + ".xml");
            // Trip 31 has no settings file, and deleting it must leave trip 310's file in place.
            new IngredientSQLiteHelper(context).deleteListSettingFromDatabase(trips.get(0));
            assertTrue(settings.exists());
            new IngredientSQLiteHelper(context).deleteListSettingFromDatabase(trips.get(1));
            assertFalse(settings.exists());
        } finally {
            Files.deleteIfExists(AppTestSupport.ANDROID_DATA_DIR);
        }
    }

    /**
     * Returns the database still open; callers insert rows, stamp a version and close it
     * themselves.
     */
    private SQLiteDatabase tablesBeforeVersion23() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(IngredientSQLiteHelper.DB_NAME), null);
        // Adds relatedListSettingsId by replacing the last column's text, which only works while
        // V3_INGREDIENTS ends with exactly that text.
        old.execSQL(V3_INGREDIENTS.replace("CHECKSTATUS text)", "CHECKSTATUS text, relatedListSettingsId integer)"));
        old.execSQL("create table listsettings(_id integer primary key autoincrement, title text, destination text, "
                + "startDate string, endDate string, duration integer, topics text, weather text, sex text, expired integer, "
                + "archived integer, creationDate integer, lastEditDate integer, databaseVersion integer)");
        old.execSQL("create table topics(_id integer primary key autoincrement, topicsId text, title string, icon integer, "
                + "status integer, creationDate integer, related text, other string, more string)");
        return old;
    }

    @Test
    public void neededQuantityIsDaysTimesAmountCappedByLaundryAndKeptWithin1To14() {
        // Read with the test's name, the cases trace as follows: 10 days × 1.5 = 15, capped by a
        // laundry value of 5, gives 5; 20 × 1.0 = 20 with laundry 0 is cut to the upper bound 14;
        // 3 × 0.5 = 1.5 comes out as 2; an amount of 0 is raised to the lower bound 1.
        assertEquals(5, IngredientItem.calculateNeededQuantity(10, 5, 1.5));
        assertEquals(14, IngredientItem.calculateNeededQuantity(20, 0, 1.0));
        assertEquals(2, IngredientItem.calculateNeededQuantity(3, 0, 0.5));
        assertEquals(1, IngredientItem.calculateNeededQuantity(5, 3, 0));
    }

    @Test
    public void listSettingsHelperParsesAndTogglesSelections() {
        ListSettingsItem trip = new ListSettingsItem();
        // The leading space and the empty entry are both dropped by parsing, as the next assertion
        // shows.
        trip.setmTopics(" ACTIVITY_HIKING,,TRANSPORT_CAR,");
        trip.setmWeather("WEATHER_COLD,");
        trip.setmSex(null);
        ListSettingsHelper helper = new ListSettingsHelper(context, trip);
        assertEquals(Arrays.asList("ACTIVITY_HIKING", "TRANSPORT_CAR"), helper.getParsedTopicPreferences(trip.getmTopics()));
        // A null string parses to an empty list rather than failing.
        assertEquals(new ArrayList<String>(), helper.getParsedTopicPreferences(null));

        // activities, transport and own topics share one selection
        assertTrue(helper.getPreferenceStatus("TRANSPORT_CAR", "ACTIVITIES"));
        // Turning TRANSPORT_CAR off under TRANSPORT removes it from the shared selection, and
        // turning the custom topic on appends it at the end, giving the string checked below.
        helper.swapPreferenceStatus("TRANSPORT_CAR", "TRANSPORT");
        helper.swapPreferenceStatus("CUSTOMTOPIC_SKI_1", "CUSTOMTOPIC");
        assertEquals("ACTIVITY_HIKING,CUSTOMTOPIC_SKI_1,", helper.getTopicPreferencesString("ACTIVITIES"));
        helper.removeCustomTopicFromSettings("CUSTOMTOPIC_SKI_1");
        // Asked under TRANSPORT, the same shared string now holds only hiking, since the custom
        // topic was removed.
        assertEquals("ACTIVITY_HIKING,", helper.getTopicPreferencesString("TRANSPORT"));

        // WEATHER_COLD was the only weather, so toggling it leaves an empty string. Sex started as
        // null, so toggling SEX_F gives "SEX_F,".
        helper.swapPreferenceStatus("WEATHER_COLD", "WEATHER");
        helper.swapPreferenceStatus("SEX_F", "SEX");
        assertEquals("", helper.getTopicPreferencesString("WEATHER"));
        assertEquals("SEX_F,", helper.getTopicPreferencesString("SEX"));
        // Weather and sex are separate selections, so SEX_F is not found under WEATHER.
        assertFalse(helper.getPreferenceStatus("SEX_F", "WEATHER"));
        assertEquals("", helper.getTopicPreferencesString("CUSTOMTOPIC"));
        // a category name built at run time finds the same arrays
        assertEquals(context.getResources().getStringArray(R.array.categories_default_ids).length,
                helper.getSettingsForCategory(new StringBuilder("CATEGORY").toString()).size());
    }

    @Test
    public void contentProviderServesTablesAndRowsByUri() {
        ContentResolver resolver = context.getContentResolver();
        Uri table = IngredientDataContentProvider.CONTENT_URI_TOPICS;
        ContentValues values = new ContentValues();
        values.put("title", "Ski");
        // parseId reads the new row's id from the URI that insert returns.
        long first = ContentUris.parseId(resolver.insert(table, values));
        values.put("title", "Dive");
        Uri second = resolver.insert(table, values);

        values.put("title", "Sail");
        // An update on a row URI changes exactly that one row.
        assertEquals(1, resolver.update(second, values, null, null));
        assertEquals(Arrays.asList("Ski", "Sail"), titles(resolver.query(table, null, null, null, "_id")));

        try {
            // A whole-table update and an insert on a row URI each throw IllegalArgumentException.
            resolver.update(table, values, null, null);
            fail("whole-table update");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(ContentUris.withAppendedId(table, first), values);
            fail("insert on a row uri");
        } catch (IllegalArgumentException expected) {
        }
        // A delete on the table URI removes nothing and returns 0 rather than throwing.
        assertEquals(0, resolver.delete(table, null, null));
        // a loader observes the whole table and must hear of a row's delete
        boolean[] told = new boolean[1];
        // With notifyForDescendants true, a change notified on the row URI also reaches this
        // observer registered on the table URI.
        resolver.registerContentObserver(table, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told[0] = true;
            }
        });
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(table, first), null, null));
        assertTrue(told[0]);
        assertEquals(Arrays.asList("Sail"), titles(resolver.query(table, null, null, null, null)));
        // No trip was created in this test, so the listsettings table is empty.
        assertEquals(new ArrayList<String>(), titles(resolver.query(IngredientDataContentProvider.CONTENT_URI_LISTSETTINGS, null, null, null, null)));
    }

    @Test
    public void listFragmentSelectsAndSortsPerGroupingAndFilter() {
        // Only rows whose relatedListSettingsId is 7 belong to this trip, so "Other", in trip 8,
        // never shows.
        ListSettingsItem trip = new ListSettingsItem();
        trip.setmPermanentId(7);
        trip.setmSex("SEX_F,");
        trip.setmWeather("WEATHER_COLD,");
        // title, category, topic, bag, status, sex, weather, lastEdit, dateLastDetailView, aCurrent, trip
        row("Coat CLOTHES ACTIVITY_HIKING, MAIN 1STARRED SEX_UNI WEATHER_COLD 2 5 10 7");
        row("Hat CLOTHES ACTIVITY_HIKING, MAIN 1STARRED SEX_F WEATHER_ALL 3 4 9 7");
        row("Boots CLOTHES ACTIVITY_ESSENTIALS, MAIN 2DONE SEX_UNI WEATHER_ALL 9 9 1 7");
        row("Scarf CLOTHES ACTIVITY_HIKING, HAND 0NOSTATUS SEX_UNI WEATHER_ALL 0 0 0 7");
        row("Tie CLOTHES ACTIVITY_HIKING, MAIN 1STARRED SEX_M WEATHER_ALL 0 0 0 7");
        row("Sandals CLOTHES ACTIVITY_HIKING, MAIN 1STARRED SEX_UNI WEATHER_HOT 0 0 0 7");
        row("Gone CLOTHES ACTIVITY_HIKING, MAIN DELETED SEX_UNI WEATHER_ALL 0 0 0 7");
        row("Other CLOTHES ACTIVITY_HIKING, MAIN 1STARRED SEX_UNI WEATHER_ALL 0 0 0 8");

        ListSettingsHelper helper = new ListSettingsHelper(context, trip);
        // Grouped by category: Tie (SEX_M against the trip's SEX_F), Sandals (WEATHER_HOT against
        // the trip's cold weather), Gone (DELETED) and Other are all left out.
        assertEquals(Arrays.asList("Boots", "Coat", "Hat", "Scarf"), load(trip, helper, 0, "CLOTHES"));
        // Grouped by topic, Boots drops out as an essentials item. The expected order matches the
        // rows' lastEdit values 3, 2, 0 in descending order.
        assertEquals(Arrays.asList("Hat", "Coat", "Scarf"), load(trip, helper, 1, "ACTIVITY_HIKING"));
        // Grouped by bag, Scarf drops out since it is in HAND. The order again matches lastEdit
        // descending: 9, 3, 2.
        assertEquals(Arrays.asList("Boots", "Hat", "Coat"), load(trip, helper, 2, "MAIN"));
        helper.setIntSettingsByKey("FILTERSETTING", 1); // hide unstarred
        // Scarf, the only 0NOSTATUS row, drops out; Boots, which is 2DONE, stays.
        assertEquals(Arrays.asList("Boots", "Coat", "Hat"), load(trip, helper, 0, "CLOTHES"));
        helper.setIntSettingsByKey("FILTERSETTING", 2); // hide checked
        // Boots, the 2DONE row, now drops out.
        assertEquals(Arrays.asList("Coat", "Hat"), load(trip, helper, 0, "CLOTHES"));
    }

    /**
     * Sets the fragment's private fields as a shown fragment would have them, with no fragment
     * transaction. based picks which field takes the group id: 0 categoryId, 1 topicId, 2 bagId.
     * The fragment's own selection and sort order then drive a provider query with the helper's
     * projection, and the titles come back in cursor order.
     */
    private List<String> load(ListSettingsItem trip, ListSettingsHelper helper, int based, String groupId) {
        ListFragment fragment = new ListFragment();
        ReflectionHelpers.setField(fragment, "listSettings", trip);
        ReflectionHelpers.setField(fragment, "listSettingsHelper", helper);
        ReflectionHelpers.setField(fragment, "BASED_VALUE", based);
        ReflectionHelpers.setField(fragment, new String[]{"categoryId", "topicId", "bagId"}[based], groupId);
        String selection = ReflectionHelpers.callInstanceMethod(fragment, "getSelection");
        String sortOrder = ReflectionHelpers.callInstanceMethod(fragment, "getSortOrder");
        return titles(context.getContentResolver().query(IngredientDataContentProvider.CONTENT_URI_INGREDIENT,
                IngredientSQLiteHelper.PROJECTION_INGREDIENTS, selection, null, sortOrder));
    }

    /**
     * Splits on single spaces, so no value may contain a space. The topic "ACTIVITY_HIKING," keeps
     * its comma, and numbers are stored as strings. Fewer than eleven values throws
     * ArrayIndexOutOfBoundsException.
     */
    private void row(String spec) {
        String[] columns = {"title", "category", "topic", "tranportBag", "CHECKSTATUS", "sex", "weather", "lastEdit",
                "dateLastDetailView", "aCurrent", "relatedListSettingsId"};
        String[] values = spec.split(" ");
        ContentValues v = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            v.put(columns[i], values[i]);
        }
        context.getContentResolver().insert(IngredientDataContentProvider.CONTENT_URI_INGREDIENT, v);
    }

    /**
     * Reads the title of each row and closes the cursor. getColumnIndexOrThrow fails if the
     * projection lacks a title column.
     */
    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
        cursor.close();
        return titles;
    }
}
