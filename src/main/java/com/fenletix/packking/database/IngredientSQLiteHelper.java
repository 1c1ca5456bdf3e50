/*
 * Stores trip packing-list data in a local SQLite database with three tables (ingredients,
 * listsettings, topics). When a Firebase user is signed in at construction time, it also copies
 * writes and deletes to a Realtime Database subtree under users/<uid>. Single-row saves go through
 * IngredientDataContentProvider URIs. Bulk copies, resets, deletes and schema migrations run raw
 * SQL on getWritableDatabase(). Ingredients point to their trip through the trip's permanent id,
 * not its row _id, and that permanent id also keys the trip and its ingredients in Firebase. The
 * saveIngredientFaster and saveTripsFaster calls share one open transaction in batchDatabase,
 * which stays uncommitted until a matching Done method runs; every Firebase read except the topics
 * change listener fires once, later, after the calling method has returned.
 */
package com.fenletix.packking.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.fenletix.packking.helper.IngredientDataContentProvider;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * SQLiteOpenHelper subclass holding both the schema lifecycle (onCreate/onUpgrade) and the
 * app-level save, delete, copy and sync operations for trips, ingredients and topics.
 */
public class IngredientSQLiteHelper extends SQLiteOpenHelper {

    private static String TAG = IngredientSQLiteHelper.class.getSimpleName();
    /**
     * Signed-in Firebase user, captured once by initFirebase in the constructor and never
     * refreshed. A null value sends setupInitialData, deleteTopic, deleteTrip, saveTopic and
     * saveTrip down their local-only branches.
     */
    private FirebaseUser user;
    /**
     * Root reference users/<uid>, or null when nobody was signed in at construction.
     * writeTripToFirebase, writeTopicToFirebase, firebaseUploadAllLocalTopics and
     * topicsAddChangeListener use it without a null check, so they need a signed-in user.
     */
    private DatabaseReference mDatabase;
    /**
     * Writable database with a transaction in progress between the first saveIngredientFaster or
     * saveTripsFaster call and the next Done call. It is null whenever no batch is open.
     */
    SQLiteDatabase batchDatabase;
    /**
     * Cached child "ingredients" of mDatabase, built lazily on the first writeIngredientToFirebase
     * call and reused afterwards.
     */
    DatabaseReference ingredientsRef;
    Context context;
    /**
     * Resolver used by the instance method writeIngredientToDatabase; the static write methods
     * fetch their own resolver from the context they are given.
     */
    ContentResolver contentResolver;

    /**
     * Autoincrement key in all three tables. Across the write methods, an item whose getmId() is 0
     * counts as not yet stored and is inserted; any other value selects the row to update.
     */
    public static final String COLUMN_ID = "_id"; //unique primary key

    // databasetables
    public static final String TABLE_LISTSETTINGS = "listsettings";
    public static final String TABLE_INGREDIENTS = "ingredients";
    public static final String TABLE_TOPICS = "topics";

    //ingredients
    public static final String INGREDIENT_PROVIDED = "provided"; // 'TRUE' / 'FALSE'
    /**
     * Text key of an ingredient, unique only together with the related trip id, as the lookups in
     * isIngredientExistingAlready and getIngredientColumnId show. It is also a Firebase path
     * segment, and Firebase keys may not contain '.' or '/', which the upgrade steps strip from
     * stored ids.
     */
    public static final String INGREDIENT_INGREDIENTID = "ingredientId";
    public static final String INGREDIENT_TITLE = "title";
    public static final String INGREDIENT_CATEGORY = "category";
    public static final String INGREDIENT_TOPIC = "topic";
    public static final String INGREDIENT_MATCHINGTOPIC = "productSearchTerm"; // string matchingtopic
    public static final String INGREDIENT_SEX = "sex";
    public static final String INGREDIENT_AMOUNTNEEDEDPERDAY = "aNeededPerDay"; // double
    public static final String INGREDIENT_PRIORITY = "priority";
    public static final String INGREDIENT_TRANSPORTBAG = "tranportBag";
    public static final String INGREDIENT_WEATHER = "weather";
    /**
     * The Java name and the stored column name differ; SQL here always uses the column name as
     * given. Upgrade step 6 strips DAY and NIGHT from this column.
     */
    public static final String INGREDIENT_NOTE = "daytime";
    public static final String INGREDIENT_AMOUNTNEEDEDFORTRIP = "aNeededForTrip"; // int
    public static final String INGREDIENT_DATABASEVERSION = "databaseVersion";
    /**
     * Holds the owning trip's permanent id (LISTSETTINGS_PERMANENTID), not its row _id;
     * setupInitialData, deleteTripIngredients and getIngredientCountForProps all fill or match it
     * with getmPermanentId().
     */
    public static final String INGREDIENT_RELATEDLISTSETTINGID = "relatedListSettingsId";
    public static final String INGREDIENT_BUYSTATUS = "buyStatus";
    public static final String INGREDIENT_EMOJI = "emoji";

    // sort values
    public static final String INGREDIENT_SORTCATEGORY = "lastEdit";
    public static final String INGREDIENT_SORTTOPIC = "dateLastDetailView";
    public static final String INGREDIENT_SORTBAG = "aCurrent";
    /**
     * Check status values used in this class are '0NOSTATUS', '1STARRED', '2DONE' and 'DELETED'.
     * Every upgrade except the one from below version 3 purges rows marked 'DELETED'.
     */
    public static final String INGREDIENT_CHECKSTATUS = "CHECKSTATUS";

    // listsettings
    public static final String LISTSETTINGS_TITLE = "title";
    public static final String LISTSETTINGS_DESTINATION = "destination";
    public static final String LISTSETTINGS_STARTDATE = "startDate";
    public static final String LISTSETTINGS_ENDDATE = "endDate";
    public static final String LISTSETTINGS_DURATION = "duration"; // int
    public static final String LISTSETTINGS_TOPICS = "topics"; // array string
    public static final String LISTSETTINGS_WEATHER = "weather"; // array string
    public static final String LISTSETTINGS_SEX = "sex";
    public static final String LISTSETTINGS_ARCHIVED = "archived";
    public static final String LISTSETTINGS_CREATIONDATE = "creationDate";
    /**
     * The laundry value is stored in a column named "expired"; use the constant, not the column
     * name.
     */
    public static final String LISTSETTINGS_LAUNDRY = "expired";
    /**
     * The trip's permanent id is stored in the "lastEditDate" column. Upgrade step 22 seeds it
     * from _id. It keys the trip in Firebase (trips/<id>) and links ingredients through
     * INGREDIENT_RELATEDLISTSETTINGID.
     */
    public static final String LISTSETTINGS_PERMANENTID = "lastEditDate";

    public static final String LISTSETTINGS_DATABASEVERSION = "databaseVersion";

    // TOPICS
    public static final String TOPICS_ID = "topicsId"; // id for selection in application
    public static final String TOPICS_TITLE = "title";
    public static final String TOPICS_ICON = "icon";
    public static final String TOPICS_STATUS = "status";
    public static final String TOPICS_OTHER = "other";
    /**
     * Topic rows hold either regular topics or bags in this column. deleteCustomTopicFromDatabase
     * branches on the value "bag", and upgrade step 24 sets every existing row to "topic".
     */
    public static final String TOPICS_TYPE = "more";
    public static final String TOPICS_RELATED = "related";
    public static final String TOPICS_DATE = "creationDate";


    /**
     * Lists every column of the listsettings table, in the order of DATABASE_CREATE_LISTSETTING.
     */
    public static final String[] PROJECTION_LISTSETTINGS = new String[]{
            COLUMN_ID, LISTSETTINGS_TITLE, LISTSETTINGS_DESTINATION, LISTSETTINGS_STARTDATE, LISTSETTINGS_ENDDATE, LISTSETTINGS_DURATION,
            LISTSETTINGS_TOPICS, LISTSETTINGS_WEATHER, LISTSETTINGS_SEX, LISTSETTINGS_LAUNDRY, LISTSETTINGS_ARCHIVED, LISTSETTINGS_CREATIONDATE
            , LISTSETTINGS_PERMANENTID, LISTSETTINGS_DATABASEVERSION};

    /**
     * Lists all nine columns of the topics table.
     */
    public static final String[] PROJECTION_TOPICS = new String[]{
            COLUMN_ID, TOPICS_ID, TOPICS_TITLE, TOPICS_ICON, TOPICS_STATUS, TOPICS_DATE, TOPICS_RELATED, TOPICS_OTHER, TOPICS_TYPE
    };

    /**
     * Bags are rows of the same topics table, told apart by TOPICS_TYPE, so they share the topics
     * column set and array instance.
     */
    public static final String[] PROJECTION_BAGS = PROJECTION_TOPICS;

    /**
     * Lists all 22 columns of the ingredients table; a column added to DATABASE_CREATE_INGREDIENTS
     * and to onUpgrade belongs here too.
     */
    public static final String[] PROJECTION_INGREDIENTS = new String[]{
            COLUMN_ID, INGREDIENT_PROVIDED, INGREDIENT_INGREDIENTID, INGREDIENT_TITLE, INGREDIENT_CATEGORY, INGREDIENT_TOPIC, INGREDIENT_MATCHINGTOPIC,
            INGREDIENT_SEX, INGREDIENT_AMOUNTNEEDEDPERDAY, INGREDIENT_PRIORITY, INGREDIENT_TRANSPORTBAG, INGREDIENT_WEATHER, INGREDIENT_NOTE,
            INGREDIENT_EMOJI, INGREDIENT_AMOUNTNEEDEDFORTRIP, INGREDIENT_DATABASEVERSION,
            INGREDIENT_RELATEDLISTSETTINGID, INGREDIENT_SORTCATEGORY, INGREDIENT_SORTTOPIC, INGREDIENT_SORTBAG, INGREDIENT_CHECKSTATUS,
            INGREDIENT_BUYSTATUS
    };

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old version. Each
     * migration step there is guarded by oldVersion < N, so a new step needs N equal to the new
     * value.
     */
    public static final int DATABASE_VERSION = 25;
    public static final String DB_NAME = "ingredient.db";


    /**
     * Fresh installs get this schema directly and never run onUpgrade, so it must equal the result
     * of all upgrade steps. For example, buyStatus and emoji appear here and are also added by
     * ALTER TABLE in steps 23 and 24.
     */
    private static final String DATABASE_CREATE_INGREDIENTS = "create table "
            + TABLE_INGREDIENTS + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + INGREDIENT_PROVIDED + " text, "
            + INGREDIENT_INGREDIENTID + " text, "
            + INGREDIENT_TITLE + " text, "
            + INGREDIENT_CATEGORY + " text, "
            + INGREDIENT_TOPIC + " text, "
            + INGREDIENT_MATCHINGTOPIC + " text, "
            + INGREDIENT_SEX + " text, "
            + INGREDIENT_AMOUNTNEEDEDPERDAY + " real, "
            + INGREDIENT_PRIORITY + " integer, "
            + INGREDIENT_TRANSPORTBAG + " text, "
            + INGREDIENT_WEATHER + " text, "
            + INGREDIENT_NOTE + " text, "
            + INGREDIENT_EMOJI + " text, "
            + INGREDIENT_AMOUNTNEEDEDFORTRIP + " integer, "
            + INGREDIENT_DATABASEVERSION + " integer, "
            + INGREDIENT_RELATEDLISTSETTINGID + " integer, "
            + INGREDIENT_SORTCATEGORY + " integer, "
            + INGREDIENT_SORTTOPIC + " integer, "
            + INGREDIENT_SORTBAG + " text, "
            + INGREDIENT_CHECKSTATUS + " text, "
            + INGREDIENT_BUYSTATUS + " integer"
            + ");";

    /**
     * Under SQLite's affinity rules the declared type "string" gets NUMERIC affinity, so a
     * digit-only value written to startDate or endDate is stored as a number.
     */
    private static final String DATABASE_CREATE_LISTSETTING = "create table "
            + TABLE_LISTSETTINGS + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + LISTSETTINGS_TITLE + " text, "
            + LISTSETTINGS_DESTINATION + " text, "
            + LISTSETTINGS_STARTDATE + " string, "
            + LISTSETTINGS_ENDDATE + " string, "
            + LISTSETTINGS_DURATION + " integer, "
            + LISTSETTINGS_TOPICS + " text, "
            + LISTSETTINGS_WEATHER + " text, "
            + LISTSETTINGS_SEX + " text, "
            + LISTSETTINGS_LAUNDRY + " integer, "
            + LISTSETTINGS_ARCHIVED + " integer, "
            + LISTSETTINGS_CREATIONDATE + " integer, "
            + LISTSETTINGS_PERMANENTID + " integer, "
            + LISTSETTINGS_DATABASEVERSION + " integer"
            + ");";

    private static final String DATABASE_CREATE_TOPICS = "create table "
            + TABLE_TOPICS + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + TOPICS_ID + " text, "
            + TOPICS_TITLE + " string, "
            + TOPICS_ICON + " integer, "
            + TOPICS_STATUS + " integer, "
            + TOPICS_DATE + " integer, "
            + TOPICS_RELATED + " text, "
            + TOPICS_OTHER + " string, "
            + TOPICS_TYPE + " string"
            + ");";


    /**
     * Turns every '/' in ingredient ids into '_'; the LIKE '%/%' filter limits the update to rows
     * that contain a slash. Upgrade step 19 runs it.
     */
    String replaceSlashes = "UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_INGREDIENTID +
            " = REPLACE ( " + INGREDIENT_INGREDIENTID + ", '/', '_' ) WHERE " + INGREDIENT_INGREDIENTID + " LIKE '%/%'";
    /**
     * Inside a SQL string literal, '''' is one apostrophe, so this removes apostrophes from ids,
     * and LIKE '%''%' picks rows that contain one. Upgrade step 22 runs it.
     */
    String replaceApostrophe = "UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_INGREDIENTID +
            " = REPLACE ( " + INGREDIENT_INGREDIENTID + ", '''', '' ) WHERE " + INGREDIENT_INGREDIENTID + " LIKE '%''%'";
    /**
     * Removes every '.' from ingredient ids; upgrade step 22 runs it.
     */
    String replaceDots = "UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_INGREDIENTID +
            " = REPLACE ( " + INGREDIENT_INGREDIENTID + ", '.', '' ) WHERE " + INGREDIENT_INGREDIENTID + " LIKE '%.%'";

    /**
     * initFirebase runs before the context fields are set; it needs only FirebaseAuth, so this
     * order works. The sign-in state is fixed at this moment: a helper built before sign-in stays
     * local-only for its whole life.
     */
    public IngredientSQLiteHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        initFirebase();
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * Upserts one ingredient through the content provider. With a non-zero mId it updates
     * CONTENT_URI_INGREDIENT/<mId> and returns mId. Otherwise it inserts and returns the row id
     * parsed from the returned URI, for example 57 from .../57. The item's own mId is not changed,
     * so callers must use the return value.
     */
    public long writeIngredientToDatabase(IngredientItem ingredient) {
        long insertID;
        Uri uri = IngredientDataContentProvider.CONTENT_URI_INGREDIENT;
        ContentValues values = ingredient.toContentValues();
        if (ingredient.getmId() != 0) { // update
            insertID = ingredient.getmId();
            uri = Uri.parse(uri + "/" + ingredient.getmId());
            contentResolver.update(uri, values, null, null);
        } else {
            uri = contentResolver.insert(uri, values);
            insertID = ContentUris.parseId(uri);
        }
        return insertID;
    }

    /**
     * Upserts a trip through the content provider. An update returns the row id. A fresh insert
     * whose item has no permanent id yet stores the new row id in mId, creates a permanent id,
     * calls itself again so the update branch writes that id, and returns the permanent id
     * instead. Example: inserted as row 5 with permanent id 0 gives mId 5, a second write to
     * .../5, and the permanent id as result. A fresh insert that already carries a permanent id
     * returns the row id.
     */
    public static long writeTripToDatabase(Context context, ListSettingsItem listsetting) {
        Log.i(TAG, "writeListSettingToDatabase(): " + listsetting.toString());
        Uri uri = IngredientDataContentProvider.CONTENT_URI_LISTSETTINGS;
        ContentValues values = listsetting.toContentValues();
        long insertID;
        if (listsetting.getmId() != 0) { // update
            uri = Uri.parse(uri + "/" + listsetting.getmId());
            context.getContentResolver().update(uri, values, null, null);
            insertID = listsetting.getmId();
            System.out.println("Updated: " + listsetting.toString());
        } else {
            uri = context.getContentResolver().insert(uri, values);
            insertID = ContentUris.parseId(uri);
            if (listsetting.getmPermanentId() == 0) {
                listsetting.setmId((int) insertID);
                listsetting.setmPermanentId(listsetting.createPermanentId());
                insertID = listsetting.getmPermanentId(); // the permanent id relates the ingredients to the trip
                writeTripToDatabase(context, listsetting); // and resaved in order to correct lastEditDate
            }
            Log.i(TAG, "Created: " + listsetting.toString());
        }
        return insertID;
    }

    /**
     * Upserts a topic through the content provider: it updates CONTENT_URI_TOPICS/<mId> when mId
     * is non-zero, inserts otherwise, and returns the row id. The Firebase topic listeners call it
     * after setting mId from getTopicColumnId.
     */
    private static long writeTopicToDatabase(Context context, TopicItem topicItem) {
        long idItem = 0;

        Uri uri = IngredientDataContentProvider.CONTENT_URI_TOPICS;
        ContentValues values = topicItem.toContentValues();
        Log.i("IngredientSqLite:", "id: " + topicItem.getmId());

        if (topicItem.getmId() != 0) { // update
            uri = Uri.parse(uri + "/" + topicItem.getmId());
            context.getContentResolver().update(uri, values, null, null);
            idItem = topicItem.getmId();
            System.out.println("Updated: " + topicItem.toString());
        } else {
            uri = context.getContentResolver().insert(uri, values);
            System.out.println("Created: " + topicItem.toString());
            idItem = ContentUris.parseId(uri);
        }
        return idItem;
    }

    /**
     * Builds a trip's starting ingredient list from the assets file fullList.csv, one
     * semicolon-separated row per ingredient. The title column is picked from the device locale,
     * with English as the fallback. Each row is linked to the trip's permanent id, and its trip
     * amount is set from duration and laundry. With a signed-in user, rows go only to Firebase;
     * otherwise they are batched locally and committed by saveIngredientFasterDone after the loop.
     */
    public void setupInitialData(final ListSettingsItem listsetting) {
        AssetManager manager = context.getAssets();
        InputStream inStream = null;
        try {
            inStream = manager.open("fullList.csv");
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
        ListSettingsHelper listSettingsHelper = new ListSettingsHelper(context, listsetting);
        String line;
        String[] columns;
        boolean useGbAuEnglish;
        // The relation column holds the permanent id, so the trip must already have one before the
        // import starts.
        int relatedListSettingId = listsetting.getmPermanentId();
        int duration = listsetting.getmDuration();
        int laundryInformation = listsetting.getmLaundry();

        IngredientItem ingredient;
        // Language and country are read once, so every row of one import uses the same title
        // column.
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        try {
            // True only for country GB or AU; for example en_GB gives true and en_US gives false.
            // It is consulted only when the language is "en".
            useGbAuEnglish =
                    (!country.equals("GB") &&
                            !country.equals("AU"))
                            ? false : true;

            // Columns used per row: 0 id, 1 emoji, 2 English, 3 GB/AU English, 4 to 19 other
            // languages, 20 category, 21 topic, 23 sex, 24 per-day amount, 25 priority, 26 bag, 27
            // weather. String.split drops trailing empty fields, so column 27 must not be empty at
            // the end of a row.
            while ((line = bufferedReader.readLine()) != null) { // lines lists title translations etc
                // A line of eight characters or fewer stops the whole import, including an empty
                // line in the middle of the file, rather than skipping that line.
                if (line.length() > 8)
                    columns = line.split(";");
                else
                    break; // a short line ends the import

                // Only NumberFormatException is caught per row, so a bad number skips just that
                // row. A row with fewer than 28 fields throws ArrayIndexOutOfBoundsException,
                // which this catch does not handle.
                try {
                    ingredient = new IngredientItem();

                    ingredient.setmIngredientID(columns[0]);

                    if (language.equals("en")) {
                        if (useGbAuEnglish) { // GB and AU use a separate English translation column
                            if (!columns[3].isEmpty()) {
                                ingredient.setmTitle(columns[3]);
                            } else { // row3 is empty -> fetch default english translation
                                ingredient.setmTitle(columns[2]);
                            }
                        } else {
                            ingredient.setmTitle(columns[2]); // row2 means standard english translation
                        }
                    } else if (language.equals("de")) {
                        ingredient.setmTitle(columns[4]);
                    } else if (language.equals("fr")) {
                        ingredient.setmTitle(columns[5]);
                    } else if (language.equals("pl")) {
                        ingredient.setmTitle(columns[6]);
                    } else if (language.equals("pt")) {
                        ingredient.setmTitle(columns[7]);
                    } else if (language.equals("es")) {
                        // Spanish for Spain reads column 8. Other Spanish locales prefer column 9
                        // and fall back to column 8 when it is empty.
                        if (country.equals("ES")) {
                            ingredient.setmTitle(columns[8]);
                        } else {
                            if (!columns[9].isEmpty()) {
                                ingredient.setmTitle(columns[9]);
                            } else { // row9 is empty -> fetch the translation of row8
                                ingredient.setmTitle(columns[8]);
                            }
                        }
                    } else if (language.equals("ru")) {
                        ingredient.setmTitle(columns[10]);
                    } else if (language.equals("nl")) {
                        ingredient.setmTitle(columns[11]);
                    } else if (language.equals("cs")) {
                        ingredient.setmTitle(columns[12]);
                    } else if (language.equals("it")) {
                        ingredient.setmTitle(columns[13]);
                    } else if (language.equals("ja")) {
                        ingredient.setmTitle(columns[14]);
                    } else if (language.equals("ko")) {
                        ingredient.setmTitle(columns[15]);
                    } else if (language.equals("sv")) {
                        ingredient.setmTitle(columns[16]);
                    } else if (language.equals("hu")) {
                        ingredient.setmTitle(columns[17]);
                    } else if (language.contains("zh")) {
                        ingredient.setmTitle(columns[18]);
                    } else if (language.equals("el")) {
                        ingredient.setmTitle(columns[19]);
                    } else {
                        ingredient.setmTitle(columns[2]); // default selector to english
                    }

                    // A chosen translation column that is empty falls back to the English column
                    // 2. If that is empty too, continue skips the row, so it is neither written to
                    // Firebase nor batched.
                    if (ingredient.getmTitle() == null || ingredient.getmTitle().isEmpty()) {
                        if (!columns[2].isEmpty()) {
                            ingredient.setmTitle(columns[2]); // preset missmatching language to english
                        } else {
                            continue; // if neither translated nor english title -> do not import it
                        }
                    }

                    if (!columns[1].isEmpty()) // optional emoji column
                        ingredient.setmEmoji(columns[1]);

                    ingredient.setmCategory(columns[20]);
                    String topic = columns[21];
                    ingredient.setmTopic(topic);
                    // The counting queries (getCountedIngredientsForStatus,
                    // getIngredientCountForProps) only include rows where this matching topic is
                    // non-null.
                    ingredient.setmMatchingTopic(listSettingsHelper.findMatchingTopic(topic, "ACTIVITIES"));

                    ingredient.setmSex(columns[23]);
                    // Commas become dots before parsing, so "0,5" becomes 0.5. A value
                    // Double.valueOf still cannot parse throws NumberFormatException, and the row
                    // is dropped by the catch below.
                    ingredient.setmAmountNeededPerDay(Double.valueOf(columns[24]
                            .replace(",", ".")));
                    ingredient.setmPriority(Integer.valueOf(columns[25]));
                    ingredient.setmTransportBag(columns[26]);
                    ingredient.setmWeather(columns[27]);
                    ingredient.setmRelatedListSettingsId(relatedListSettingId);
                    ingredient.setAmountNeededForTripBasedOnDurationAndLaundry(duration, laundryInformation);

                    // Signed-in imports are not written to the local tables here; only the
                    // local-only path fills batchDatabase.
                    if (user != null)
                        writeIngredientToFirebase(ingredient);
                    else
                        saveIngredientFaster(ingredient);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }
            }
            // Commits the batch opened by the first saveIngredientFaster call. When every row went
            // to Firebase it finds no open batch and does nothing.
            saveIngredientFasterDone();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs only when the database file does not exist yet, and creates all three tables in their
     * current form. onUpgrade then never runs for that install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_INGREDIENTS);
        db.execSQL(DATABASE_CREATE_LISTSETTING);
        db.execSQL(DATABASE_CREATE_TOPICS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_INGREDIENTS);
            onCreate(db);
            // The tables are new in the current form, so no later step applies.
            return;
        } else if (oldVersion < 4) {
            db.execSQL(DATABASE_CREATE_LISTSETTING);
            // The run of spaces inside the SQL text is only whitespace and does not change the
            // statement.
            db.execSQL("ALTER TABLE " +
                    "                                      " +
                    TABLE_INGREDIENTS + " ADD COLUMN " + INGREDIENT_RELATEDLISTSETTINGID + " INTEGER");
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_RELATEDLISTSETTINGID + " = 1");
            ListSettingsItem temp = new ListSettingsItem();
            ListSettingsHelper tempHelper = new ListSettingsHelper(context, temp);
            ListSettingsItem backUp =
                    tempHelper.getExpiredListSettingsItem();
            db.insert(TABLE_LISTSETTINGS, null, backUp.toContentValues());
        }

        // These run before step 14, so an old value "SEX_FEMALE" becomes "FEMALE" here and then
        // "SEX_F" in step 14.
        if (oldVersion < 5) { // strip the SEX_ prefix
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_SEX + " = REPLACE ( "
                    + INGREDIENT_SEX + ", 'SEX_', '')");
            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET " + LISTSETTINGS_SEX + " = REPLACE ( "
                    + LISTSETTINGS_SEX + ", 'SEX_', '')");
        }

        if (oldVersion < 6) { // remove DAY and NIGHT from daytime
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_NOTE + " = REPLACE ( "
                    + INGREDIENT_NOTE + ", 'DAY', '')");
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_NOTE + " = REPLACE ( "
                    + INGREDIENT_NOTE + ", 'NIGHT', '')");
            // Old topic value CUSTOM becomes ACTIVITY_ESSENTIALS wherever the substring occurs in
            // the topic column.
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_TOPIC + " = REPLACE ( "
                    + INGREDIENT_TOPIC + ", 'CUSTOM', 'ACTIVITY_ESSENTIALS')");
        }

        // Creates the topics table with the current schema, which already includes TOPICS_TYPE, so
        // the step-24 update below finds the column.
        if (oldVersion < 7) {
            db.execSQL(DATABASE_CREATE_TOPICS);
        }

        // Runs for exactly version 7. If more than 600 ingredients point to relation 1, provided
        // rows of database version 6 with _id above 471 (581 - 110) and of version 7 with _id
        // above 497 (608 - 111) are marked 'DELETED', and the purge at the end removes them.
        if (oldVersion == 7) { // mark surplus provided ingredients of the first trip as deleted
            Cursor bugRepairCursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_INGREDIENTS + " WHERE " +
                    INGREDIENT_RELATEDLISTSETTINGID + " = 1", null);
            bugRepairCursor.moveToFirst();
            int bugRepairCount = bugRepairCursor.getInt(0);
            bugRepairCursor.close();
            if (bugRepairCount > 600) {
                db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                        + INGREDIENT_CHECKSTATUS + " = 'DELETED' WHERE "
                        + INGREDIENT_RELATEDLISTSETTINGID + " = " + 1
                        + " AND " + INGREDIENT_DATABASEVERSION + " = " + 6
                        + " AND " + INGREDIENT_PROVIDED + " = 'TRUE'"
                        + " AND " + COLUMN_ID + " > " + (581 - 110));

                db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                        + INGREDIENT_CHECKSTATUS + " = 'DELETED' WHERE "
                        + INGREDIENT_RELATEDLISTSETTINGID + " = " + 1
                        + " AND " + INGREDIENT_DATABASEVERSION + " = " + 7
                        + " AND " + INGREDIENT_PROVIDED + " = 'TRUE'"
                        + " AND " + COLUMN_ID + " > " + (608 - 111));
            }
        }
        // Maps 'INVISIBLE' to '0NOSTATUS' and clears the matching topic on every ingredient. Until
        // something sets that column again, the counting queries that require it to be non-null
        // return 0 for these rows.
        if (oldVersion < 11) {
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_CHECKSTATUS +
                    " = '0NOSTATUS' WHERE "
                    + INGREDIENT_CHECKSTATUS + " = 'INVISIBLE'");
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_MATCHINGTOPIC + " = NULL");
        }


        // Ingredient values are matched exactly. Trip values carry a trailing comma per entry, so
        // "FEMALE,MALE," becomes "SEX_F,SEX_M,". LIKE without wildcards acts as an ASCII
        // case-insensitive equality here.
        if (oldVersion < 14) {
            String FEMALE = "FEMALE";
            String MALE = "MALE";
            String UNISEX = "UNISEX";

            // update all ingredients
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_SEX +
                    " = 'SEX_F' WHERE " + INGREDIENT_SEX + " = '" + FEMALE + "'");
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_SEX +
                    " = 'SEX_M' WHERE " + INGREDIENT_SEX + " = '" + MALE + "'");
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_SEX +
                    " = 'SEX_UNI' WHERE " + INGREDIENT_SEX + " = '" + UNISEX + "'");

            // update listsettings
            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET " + LISTSETTINGS_SEX +
                    " = 'SEX_F,' WHERE " + LISTSETTINGS_SEX + " = '" + FEMALE + ",'");
            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET " + LISTSETTINGS_SEX +
                    " = 'SEX_M,' WHERE " + LISTSETTINGS_SEX + " = '" + MALE + ",'");


            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET " + LISTSETTINGS_SEX +
                    " = 'SEX_F,SEX_M,' WHERE " + LISTSETTINGS_SEX + " LIKE '" + FEMALE + "," + MALE + ",'");
            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET " + LISTSETTINGS_SEX +
                    " = 'SEX_M,SEX_F,' WHERE " + LISTSETTINGS_SEX + " LIKE '" + MALE + "," + FEMALE + ",'");

            // These two also convert trip values stored as SEX_FEMALE or SEX_MALE without a
            // trailing comma into the comma-terminated form.
            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET " + LISTSETTINGS_SEX +
                    " = 'SEX_F,' WHERE " + LISTSETTINGS_SEX + " LIKE 'SEX_FEMALE'");
            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET " + LISTSETTINGS_SEX +
                    " = 'SEX_M,' WHERE " + LISTSETTINGS_SEX + " LIKE 'SEX_MALE'");
        }

        // Clears the two sort columns for every ingredient and raises trip amounts of 0 to 1.
        if (oldVersion < 17) {
            // reset sort values
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                    + INGREDIENT_SORTTOPIC + " = 0");
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                    + INGREDIENT_SORTCATEGORY + " = 0");
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                    + INGREDIENT_AMOUNTNEEDEDFORTRIP + " = 1 WHERE "
                    + INGREDIENT_AMOUNTNEEDEDFORTRIP + " = 0");
        }

        // Moves ingredients from the bag value 'LAGUAGE' to 'MAIN'.
        if (oldVersion < 18) {
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                    + INGREDIENT_TRANSPORTBAG + " = 'MAIN' WHERE " + INGREDIENT_TRANSPORTBAG + " = 'LAGUAGE'");
        }

        if (oldVersion < 19) {

            // The `_` in LIKE matches any character, so the WHERE selects ids with a slash that
            // has a character on each side. REPLACE changes only the literal "_/_". This must run
            // before replaceSlashes: "A_/_B" becomes "A_B" here, while "A/B" becomes "A_B" there.
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_INGREDIENTID +
                    " = REPLACE ( " + INGREDIENT_INGREDIENTID + ", '_/_', '_' ) WHERE "
                    + INGREDIENT_INGREDIENTID + " LIKE '%_/_%'");
            db.execSQL(replaceSlashes);
        }

        // Gives every existing trip a permanent id equal to its row id; the relation values set in
        // step 4 depend on this. Then it cleans ids of apostrophes and dots, and gives null or
        // empty ingredient ids a generated value, so row 37 gets "CUSTOM_37".
        if (oldVersion < 22) {
            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET " + LISTSETTINGS_PERMANENTID + " = " +
                    COLUMN_ID);

            db.execSQL(replaceApostrophe);
            db.execSQL(replaceDots);

            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET " + INGREDIENT_INGREDIENTID
                    + " = 'CUSTOM_' || " + COLUMN_ID + " WHERE "
                    + INGREDIENT_INGREDIENTID + " IS NULL OR " + INGREDIENT_INGREDIENTID
                    + " = ''");

        }

        // Adds buyStatus to installs older than 23; fresh installs already have it from
        // DATABASE_CREATE_INGREDIENTS.
        if (oldVersion < 23) {
            db.execSQL("ALTER TABLE " +
                    "                                      " +
                    TABLE_INGREDIENTS + " ADD COLUMN " + INGREDIENT_BUYSTATUS +
                    " INTEGER");

        }


        if (oldVersion < 24) { // add emoji support to ingredients
            db.execSQL("ALTER TABLE " + TABLE_INGREDIENTS + " ADD COLUMN " + INGREDIENT_EMOJI +
                    " TEXT");

            // Every topic existing at this point is typed "topic", including any rows that earlier
            // represented bags.
            db.execSQL("UPDATE " + TABLE_TOPICS + " SET " + TOPICS_TYPE +
                    " = 'topic'");
        }

        if (oldVersion < 25) { // to make sure predefined Todos are beeing saved Todos
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                    + INGREDIENT_TRANSPORTBAG + " = 'TODO' WHERE " + INGREDIENT_CATEGORY + " = 'TODO'");
        }


        // clear all ingredients that are flagged DELETED from local database
        db.execSQL("DELETE FROM " + TABLE_INGREDIENTS + " WHERE "
                + INGREDIENT_CHECKSTATUS + " = 'DELETED'");
    }

    /**
     * Deletes the trip row by its row id through the provider. It then deletes the trip's provided
     * ingredients by permanent id and removes the trip's SharedPreferences file, also keyed by
     * permanent id. Rows with provided 'FALSE' survive; copyCustomTopicsIngredients reads them as
     * the custom templates.
     */
    public void deleteListSettingFromDatabase(ListSettingsItem itemListSettings) {
        Uri uri = Uri.parse(IngredientDataContentProvider.CONTENT_URI_LISTSETTINGS + "/" + itemListSettings.getmId());
        context.getContentResolver().delete(uri, null, null);

        // delete all related ingredients
        deleteTripIngredients(itemListSettings, false);

        ListSettingsHelper.deleteSharedPreferencesFile(context, itemListSettings.getmPermanentId());
    }

    /**
     * With hard true, every ingredient of the trip is removed; otherwise only rows with provided
     * 'TRUE'. The trip is matched by permanent id, and the method opens and closes its own
     * database handle.
     */
    public void deleteTripIngredients(ListSettingsItem itemListSettings, boolean hard) {
        String filter;
        if (hard)
            filter = "";
        else
            filter = " AND " + INGREDIENT_PROVIDED + " = 'TRUE'"; // only masterlist

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_INGREDIENTS + " WHERE "
                + INGREDIENT_RELATEDLISTSETTINGID + " = " + itemListSettings.getmPermanentId() + filter);
        db.close();
    }

    /**
     * Removes both the trip node and the trip's ingredient subtree, each keyed by the permanent
     * id.
     */
    private void deleteTripFromFirebase(ListSettingsItem itemListSettings) {
        if (mDatabase != null) {
            String tripId = "" + itemListSettings.getmPermanentId();
            mDatabase.child("trips").child(tripId).removeValue();
            mDatabase.child("ingredients").child(tripId).removeValue();
        }
    }


    /**
     * Fills a trip with the user's custom ingredients. Without a Firebase root, every local
     * template row (provided 'FALSE', from any trip) is copied by one INSERT ... SELECT. With a
     * root, the copy comes from ingredients/custom in Firebase instead and finishes later in a
     * callback. tripId goes straight into the relation column, so it must be the trip's permanent
     * id.
     */
    public void copyCustomTopicsIngredients(int tripId) {
        if (mDatabase == null) {
            SQLiteDatabase db = getWritableDatabase();
            // The select list must line up one-to-one with the 19 insert columns below. Copies get
            // provided 'TRUE', the new trip id, zeroed sort values, '0NOSTATUS' and buy status 0.
            // Columns left out (_id, matching topic, database version) become a new autoincrement
            // id and NULLs.
            String temp = "'TRUE', "
                    + INGREDIENT_INGREDIENTID + ", "
                    + INGREDIENT_TITLE + ", "
                    + INGREDIENT_CATEGORY + ", "
                    + INGREDIENT_TOPIC + ", "
                    + INGREDIENT_SEX + ", "
                    + INGREDIENT_AMOUNTNEEDEDPERDAY + ", "
                    + INGREDIENT_PRIORITY + ", "
                    + INGREDIENT_TRANSPORTBAG + ", "
                    + INGREDIENT_WEATHER + ", "
                    + INGREDIENT_NOTE + ", "
                    + INGREDIENT_EMOJI + ", "
                    + INGREDIENT_AMOUNTNEEDEDFORTRIP + ", "
                    + tripId + ", 0, 0, 0, '0NOSTATUS', 0";

            db.execSQL("INSERT INTO " + TABLE_INGREDIENTS + " (" + INGREDIENT_PROVIDED + ", "
                    + INGREDIENT_INGREDIENTID + ", "
                    + INGREDIENT_TITLE + ", "
                    + INGREDIENT_CATEGORY + ", "
                    + INGREDIENT_TOPIC + ", "
                    + INGREDIENT_SEX + ", "
                    + INGREDIENT_AMOUNTNEEDEDPERDAY + ", "
                    + INGREDIENT_PRIORITY + ", "
                    + INGREDIENT_TRANSPORTBAG + ", "
                    + INGREDIENT_WEATHER + ", "
                    + INGREDIENT_NOTE + ", "
                    + INGREDIENT_EMOJI + ", "
                    + INGREDIENT_AMOUNTNEEDEDFORTRIP + ", "
                    + INGREDIENT_RELATEDLISTSETTINGID + ", "
                    + INGREDIENT_SORTCATEGORY + ", " // lastED
                    + INGREDIENT_SORTTOPIC + ", " // dLDV
                    + INGREDIENT_SORTBAG + ", " // aCu
                    + INGREDIENT_CHECKSTATUS + ", "
                    + INGREDIENT_BUYSTATUS + ") SELECT "
                    + temp + " FROM " + TABLE_INGREDIENTS + " WHERE " + INGREDIENT_PROVIDED +
                    " = 'FALSE'");

            db.close();
        } else {
            downloadCustomIngredients(tripId);
        }
    }

    /**
     * Reads ingredients/custom once: the listener removes itself on the first callback. Each entry
     * not marked DELETED is rebound to the trip, marked provided, and given mId 0 so
     * saveIngredientFaster inserts it. Topics containing "CUSTOM_" start as '1STARRED' and all
     * others as '0NOSTATUS'. The batch is committed after the loop, and a cancelled read copies
     * nothing.
     */
    private void downloadCustomIngredients(final int tripId) {
        if (mDatabase != null) {
            final DatabaseReference ref
                    = mDatabase.child("ingredients").child("custom");
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ref.removeEventListener(this);

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        IngredientItem item = snapshot.getValue(IngredientItem.class);
                        if (!item.getmCheckStatus().equals("DELETED")) {
                            item.setmRelatedListSettingsId(tripId);
                            item.setmProvided("TRUE");
                            item.setmId(0);
                            item.setmMatchingTopic(null);

                            item.resetSortValues();

                            if (item.getmTopic().contains("CUSTOM_")) {
                                item.setmCheckStatus("1STARRED");
                            } else {
                                item.setmCheckStatus("0NOSTATUS");
                            }
                            saveIngredientFaster(item);
                            // The item now has provided "TRUE", so writeIngredientToFirebase
                            // stores it only under the trip and does not write it back into
                            // custom.
                            writeIngredientToFirebase(item);
                        }
                    }
                    saveIngredientFasterDone();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }


    /**
     * Counts a trip's rows with the given check status, trimmed so " 2DONE " matches "2DONE", and
     * a non-null matching topic. The status is bound as a parameter, while tripId is concatenated
     * into the SQL.
     */
    public int getCountedIngredientsForStatus(int tripId, String status) {
        SQLiteDatabase db = getWritableDatabase();
        String filter = " WHERE "
                + INGREDIENT_RELATEDLISTSETTINGID + " = " + tripId
                + " AND " + INGREDIENT_CHECKSTATUS
                + " = ? AND "
                + INGREDIENT_MATCHINGTOPIC + " IS NOT NULL";

        Cursor mCursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_INGREDIENTS + filter,
                new String[]{status.trim()});
        mCursor.moveToFirst();
        int count = mCursor.getInt(0);
        db.close();
        mCursor.close();
        return count;
    }

    /**
     * Copies every ingredient row of one trip into another with a single INSERT ... SELECT. Sort
     * values, check status and buy status are kept, but provided is forced to 'TRUE'. It then
     * turns the new trip's '2DONE' rows into '1STARRED', locally and in Firebase, and starts the
     * asynchronous Firebase copy. Matching topic and database version are not copied and end up
     * NULL.
     */
    public void duplicateExistingTripIngredients(int duplicatedTripId, int newTripId) {
        Log.i(TAG, "duplicateExistingTripIngredients()");
        SQLiteDatabase db = getWritableDatabase();

        String temp = "'TRUE', "
                + INGREDIENT_INGREDIENTID + ", "
                + INGREDIENT_TITLE + ", "
                + INGREDIENT_CATEGORY + ", "
                + INGREDIENT_TOPIC + ", "
                + INGREDIENT_SEX + ", "
                + INGREDIENT_AMOUNTNEEDEDPERDAY + ", "
                + INGREDIENT_PRIORITY + ", "
                + INGREDIENT_TRANSPORTBAG + ", "
                + INGREDIENT_WEATHER + ", "
                + INGREDIENT_NOTE + ", "
                + INGREDIENT_EMOJI + ", "
                + INGREDIENT_AMOUNTNEEDEDFORTRIP + ", "
                + newTripId + ", "
                + INGREDIENT_SORTCATEGORY + ", " // lastED
                + INGREDIENT_SORTTOPIC + ", " // dLDV
                + INGREDIENT_SORTBAG + ", " // aCu
                + INGREDIENT_CHECKSTATUS + ", "
                + INGREDIENT_BUYSTATUS;

        db.execSQL("INSERT INTO " + TABLE_INGREDIENTS + " (" + INGREDIENT_PROVIDED + ", "
                + INGREDIENT_INGREDIENTID + ", "
                + INGREDIENT_TITLE + ", "
                + INGREDIENT_CATEGORY + ", "
                + INGREDIENT_TOPIC + ", "
                + INGREDIENT_SEX + ", "
                + INGREDIENT_AMOUNTNEEDEDPERDAY + ", "
                + INGREDIENT_PRIORITY + ", "
                + INGREDIENT_TRANSPORTBAG + ", "
                + INGREDIENT_WEATHER + ", "
                + INGREDIENT_NOTE + ", "
                + INGREDIENT_EMOJI + ", "
                + INGREDIENT_AMOUNTNEEDEDFORTRIP + ", "
                + INGREDIENT_RELATEDLISTSETTINGID + ", "
                + INGREDIENT_SORTCATEGORY + ", " // lastED
                + INGREDIENT_SORTTOPIC + ", " // dLDV
                + INGREDIENT_SORTBAG + ", " // aCu
                + INGREDIENT_CHECKSTATUS + ", "
                + INGREDIENT_BUYSTATUS + ") SELECT "
                + temp + " FROM " + TABLE_INGREDIENTS + " WHERE " + INGREDIENT_RELATEDLISTSETTINGID +
                " = " + duplicatedTripId);

        db.close();

        resetIngredientsOfTrip(newTripId);
        duplicateExistingTripIngredientsToFirebase(duplicatedTripId, newTripId);
    }

    /**
     * Reads ingredients/<old trip> once and writes each entry under the new trip with '0NOSTATUS',
     * no matching topic and provided "TRUE". Entries keep their ingredient id as the Firebase key.
     * The writes happen in the callback, after duplicateExistingTripIngredients has returned.
     */
    private void duplicateExistingTripIngredientsToFirebase(int duplicatedTripId, final int newTripId) {
        if (mDatabase != null) {
            Log.i(TAG, "duplicateExistingTripIngredientsToFirebase");

            final DatabaseReference ref
                    = mDatabase.child("ingredients").child("" + duplicatedTripId);
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    ref.removeEventListener(this);

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        IngredientItem item = snapshot.getValue(IngredientItem.class);
                        item.setmRelatedListSettingsId(newTripId);
                        item.setmCheckStatus("0NOSTATUS");
                        item.setmMatchingTopic(null);
                        item.setmProvided("TRUE");

                        writeIngredientToFirebase(item);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }


    /**
     * Turns checked-off items ('2DONE') of one trip back into '1STARRED' locally, then starts the
     * same change in Firebase.
     */
    public void resetIngredientsOfTrip(final int tripId) {
        Log.i(TAG, "resetIngredientsOfTrip()");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                + INGREDIENT_CHECKSTATUS + " = '1STARRED' WHERE "
                + INGREDIENT_RELATEDLISTSETTINGID + " = " + tripId
                + " AND " + INGREDIENT_CHECKSTATUS + " = '2DONE'");
        db.close();
        resetIngredientsOfTripInFirebase(tripId);
    }

    /**
     * Reads all trips once and resets the given bag for each one by its permanent id. Only
     * Firebase is touched here; deleteCustomTopicFromDatabase updates the local rows itself.
     */
    private void resetTransportBagForAllTripsInFirebase(final String bag) {
        if (mDatabase != null) {
            final Query tripsQuery = mDatabase.child("trips");
            tripsQuery.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    tripsQuery.removeEventListener(this);
                    Log.i(TAG, "manageUploadAndDownload() - onDataChange");

                    if (dataSnapshot.getChildrenCount() > 0) {
                        for (DataSnapshot childItem : dataSnapshot.getChildren()) {
                            ListSettingsItem trip = childItem.getValue(ListSettingsItem.class);
                            int tripId = trip.getmPermanentId();
                            resetTransportBagForTrip(tripId, bag);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Queries the trip's ingredients whose mTransportBag property equals the bag, moves each to
     * "MAIN" and writes it back. The listener removes itself on the first callback.
     */
    private void resetTransportBagForTrip(final int tripId, final String bag) {
        if (mDatabase != null) {
            Log.i(TAG, "resetTransportBagForTrip()");
            final Query statusTransportBag
                    = mDatabase.child("ingredients").child("" + tripId).orderByChild("mTransportBag").equalTo(bag);
            statusTransportBag.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    statusTransportBag.removeEventListener(this);

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        IngredientItem item = snapshot.getValue(IngredientItem.class);
                        Log.i(TAG, item.getmTransportBag() + ": " + item.getmTransportBag());
                        item.setmTransportBag("MAIN");
                        writeIngredientToFirebase(item);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Queries the trip's ingredients whose mCheckStatus equals "2DONE", sets each to "1STARRED"
     * and writes it back. The listener removes itself on the first callback.
     */
    private void resetIngredientsOfTripInFirebase(final int tripId) {
        if (mDatabase != null) {
            Log.i(TAG, "resetIngredientsOfTripInFirebase()");
            final Query resetCheckStatus
                    = mDatabase.child("ingredients").child("" + tripId).orderByChild("mCheckStatus").equalTo("2DONE");
            resetCheckStatus.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    resetCheckStatus.removeEventListener(this);

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        IngredientItem item = snapshot.getValue(IngredientItem.class);
                        Log.i(TAG, item.getmTitle() + ": " + item.getmCheckStatus());
                        item.setmCheckStatus("1STARRED");
                        writeIngredientToFirebase(item);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }
    }


    /**
     * Zeroes the trip amount of a trip's rows that have both a positive trip amount and a positive
     * per-day amount. Rows with per-day 0 keep their fixed amount. Only the local table changes.
     */
    public void recalculateNeededQuantities(int tripId) {
        Log.i(TAG, "recalculateNeededQuantities");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                + INGREDIENT_AMOUNTNEEDEDFORTRIP + " = 0 WHERE "
                + INGREDIENT_RELATEDLISTSETTINGID + " = " + tripId
                + " AND " + INGREDIENT_AMOUNTNEEDEDFORTRIP + " > 0"
                + " AND " + INGREDIENT_AMOUNTNEEDEDPERDAY + " > 0");
        db.close();
    }

    /**
     * Deletes the topic row by row id through the provider, then again by its topicsId, which also
     * catches other rows sharing that id. For a bag, its ingredients move to MAIN locally and in
     * Firebase for every trip. For a topic, every ingredient with that topic is deleted across all
     * trips, and "id," is cut from each trip's topic list, so deleting B turns "A,B,C," into
     * "A,C,".
     */
    private void deleteCustomTopicFromDatabase(TopicItem topicItem) {
        Uri uri = Uri.parse(IngredientDataContentProvider.CONTENT_URI_TOPICS + "/" + topicItem.getmId());
        context.getContentResolver().delete(uri, null, null);

        SQLiteDatabase db = getWritableDatabase();
        String id = topicItem.getmItemId();
        db.execSQL("DELETE FROM " + TABLE_TOPICS + " WHERE "
                + TOPICS_ID + " = ?", new Object[]{String.valueOf(id)});

        if (topicItem.getmType().equals("bag")) {
            db.execSQL("UPDATE " + TABLE_INGREDIENTS + " SET "
                    + INGREDIENT_TRANSPORTBAG + " = 'MAIN' WHERE " + INGREDIENT_TRANSPORTBAG + " = ?",
                    new Object[]{String.valueOf(id)});
            resetTransportBagForAllTripsInFirebase(id);
        } else {
            db.execSQL("DELETE FROM " + TABLE_INGREDIENTS + " WHERE "
                    + INGREDIENT_TOPIC + " = ?", new Object[]{String.valueOf(id)});
            db.execSQL("UPDATE " + TABLE_LISTSETTINGS + " SET "
                    + LISTSETTINGS_TOPICS + " = REPLACE( " + LISTSETTINGS_TOPICS + ", ?, '')",
                    new Object[]{id + ","});
        }
        db.close();
    }

    /**
     * Removes the topics/<itemId> node; without a Firebase root it does nothing.
     */
    private void deleteCustomTopicFromFirebase(TopicItem topicItem) {
        if (mDatabase != null)
            mDatabase.child("topics").child(topicItem.getmItemId()).removeValue();

    }


    /**
     * Drops and recreates all three tables, which empties them. Firebase data and the stored
     * database version are left as they are.
     */
    public void resetAllExistingTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPICS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTSETTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INGREDIENTS);

        db.execSQL(DATABASE_CREATE_INGREDIENTS);
        db.execSQL(DATABASE_CREATE_LISTSETTING);
        db.execSQL(DATABASE_CREATE_TOPICS);
        db.close();
    }

    /**
     * Every Firebase path in this class sits under users/<uid>: trips/<permanentId>,
     * topics/<itemId>, ingredients/<permanentId>/<ingredientId> and
     * ingredients/custom/<ingredientId>.
     */
    private void initFirebase() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        if (user != null && user.getUid() != null)
            mDatabase = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid());
    }

    /**
     * setValue replaces the whole trips/<permanentId> node with the serialized item, so the
     * permanent id must be set before calling.
     */
    public void writeTripToFirebase(ListSettingsItem tripItem) {
        mDatabase.child("trips").child("" + tripItem.getmPermanentId()).setValue(tripItem);
    }


    /**
     * setValue replaces the whole topics/<itemId> node with the serialized item.
     */
    public void writeTopicToFirebase(TopicItem item) {
        mDatabase.child("topics").child(item.getmItemId()).setValue(item);
    }

    /**
     * Writes to ingredients/<relatedTripId>/<ingredientId>; for trip 1234 and id "TENT" that is
     * ingredients/1234/TENT. Items with provided "FALSE" are also written to
     * ingredients/custom/<ingredientId>, which downloadCustomIngredients reads for new trips.
     * Firebase keys may not contain '.', '/', '#', '$', '[' or ']', so the ingredient id must be
     * free of them.
     */
    public void writeIngredientToFirebase(IngredientItem item) {
        if (user != null) {
            if (ingredientsRef == null)
                ingredientsRef = mDatabase.child("ingredients");

            Log.i(TAG, "writeIngredientToFirebase(): " + item.getmRelatedListSettingsId() + "/" + item.getmIngredientID());

            ingredientsRef.child("" + (item.getmRelatedListSettingsId())).child(item.getmIngredientID()).setValue(item);

            if (item.getmProvided().equals("FALSE"))
                ingredientsRef.child("custom").child(item.getmIngredientID()).setValue(item);
        }
    }

    /**
     * Both branches store locally and return that method's row id; with a Firebase root the remote
     * write starts first. On insert the item's mId stays 0, so callers that save again must first
     * set it from the returned id.
     */
    public long saveIngredient(IngredientItem itemIngredient) {
        if (mDatabase != null) {
            writeIngredientToFirebase(itemIngredient);
            return writeIngredientToDatabase(itemIngredient);
        } else { // local only mode
            return writeIngredientToDatabase(itemIngredient);
        }
    }

    public void deleteIngredient(IngredientItem itemIngredient) {
    }


    /**
     * The local delete runs first. For a bag it already starts the Firebase bag reset, guarded
     * only by mDatabase; the topic node itself is removed only when a user is signed in.
     */
    public void deleteTopic(TopicItem item) {
        deleteCustomTopicFromDatabase(item);
        if (user != null)
            deleteCustomTopicFromFirebase(item);
    }

    /**
     * Removes the trip locally (row, provided ingredients, preferences file) and, when signed in,
     * its Firebase trip node and ingredient subtree.
     */
    public void deleteTrip(ListSettingsItem item) {
        deleteListSettingFromDatabase(item);
        if (user != null)
            deleteTripFromFirebase(item);
    }


    /**
     * Returns the local row id from writeTopicToDatabase, which on insert is the new row's id; the
     * topic's own mId is not updated by that call.
     */
    public long saveTopic(TopicItem item) {
        long rowId = writeTopicToDatabase(context, item);

        if (user != null) {
            writeTopicToFirebase(item);
        }
        return rowId;
    }

    /**
     * A new trip gets its permanent id before the write, so writeTripToDatabase inserts without
     * its second pass and returns the row id. The row id is stored back into mId. An existing trip
     * keeps its permanent id, and the update returns mId unchanged.
     */
    public ListSettingsItem saveTrip(ListSettingsItem item) {
        long rowId;

        // new trips get their permanent id before being stored
        if (item.getmId() == 0)
            item.setmPermanentId(item.createPermanentId());

        // New trips already have a permanent id at this point, so writeTripToDatabase returns
        // the row id.
        rowId = writeTripToDatabase(context, item);

        item.setmId((int) rowId);

        if (user != null) {
            writeTripToFirebase(item);
        }
        return item;
    }

    /**
     * Attaches a listener to topics that is never removed here and needs mDatabase to be set.
     * onChildAdded fires once for each existing child when the listener is attached, then for new
     * ones, and inserts topics not yet stored locally. Changes are upserted by topicsId, and
     * remote removals delete the local topic together with its ingredients or bag assignments.
     */
    public void topicsAddChangeListener() {
        mDatabase.child("topics").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                TopicItem item = dataSnapshot.getValue(TopicItem.class);
                if (!isTopicExistingAlready(item)) { // not yet present in local db
                    item.setmId(0);
                    writeTopicToDatabase(context, item);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                TopicItem item = dataSnapshot.getValue(TopicItem.class);
                // getTopicColumnId returns 0 for an unknown topicsId, so a changed topic missing
                // locally is inserted rather than updated.
                int columnId = getTopicColumnId(item.getmItemId());
                item.setmId(columnId);
                writeTopicToDatabase(context, item);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                TopicItem item = dataSnapshot.getValue(TopicItem.class);
                int columnId = getTopicColumnId(item.getmItemId());
                // Row ids start at 1, so 0 means no local row exists and the delete is skipped.
                if (columnId != 0) {
                    item.setmId(columnId);
                    deleteCustomTopicFromDatabase(item);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads topics once, then upserts each remote topic locally by topicsId. After that it uploads
     * the given local list, overwriting remote topics that share an itemId. The upload runs only
     * inside the callback, after the download, and never if the read is cancelled.
     */
    public void downloadAllTopicsAndUploadExistingOnes(final ArrayList<TopicItem> allLocalTopics) {
        if (mDatabase != null) {
            final Query downloadAllTopics = mDatabase.child("topics");
            downloadAllTopics.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    downloadAllTopics.removeEventListener(this);
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        TopicItem item = snapshot.getValue(TopicItem.class);
                        // A topic already stored under its topicsId is updated; others are inserted
                        // with autoincrement.
                        item.setmId(getTopicColumnId(item.getmItemId()));
                        Log.i(TAG, "download:" + item.toString());
                        writeTopicToDatabase(context, item);
                    }
                    firebaseUploadAllLocalTopics(allLocalTopics);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Needs mDatabase to be set; each topic replaces the node under its itemId.
     */
    public void firebaseUploadAllLocalTopics(ArrayList<TopicItem> topicItems) {
        for (TopicItem item : topicItems) {
            Log.i(TAG, "upload:" + item.toString());
            writeTopicToFirebase(item);
        }
    }


    /**
     * Returns the row id of the first trip with this permanent id, or 0 when there is none.
     */
    public int getTripColumnId(int permanentId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        int columnId = 0;
        try {
            cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM " + TABLE_LISTSETTINGS + " WHERE "
                    + LISTSETTINGS_PERMANENTID + " = ?", new String[]{permanentId + ""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                columnId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                Log.i(TAG, "getTripColumnId():" + columnId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                db.close();
            }
        }
        return columnId;
    }

    /**
     * Row ids start at 1, so any value above 0 means a row with this topicsId exists.
     */
    public boolean isTopicExistingAlready(TopicItem topicItem) {
        return (getTopicColumnId(topicItem.getmItemId()) > 0);
    }

    /**
     * Returns the row id of the first topic with this topicsId, or 0 when none matches.
     * Concatenating with "" turns a null id into the text "null", which is then matched literally.
     */
    public int getTopicColumnId(String topicItemId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        int columnId = 0;
        try {
            cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM " + TABLE_TOPICS + " WHERE "
                    + TOPICS_ID + " = ?", new String[]{topicItemId + ""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                columnId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                db.close();
            }
        }
        return columnId;
    }

    /**
     * Counts trips by permanent id, which is concatenated into the SQL rather than bound.
     */
    public boolean isTripExistingAlreadyByPermanentId(int permanentId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_LISTSETTINGS + " WHERE "
                + LISTSETTINGS_PERMANENTID + " = " + permanentId, null);
        cursor.moveToFirst();
        boolean result = cursor.getInt(0) > 0;
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Counts every row related to the trip, with no filter on provided, check status or matching
     * topic.
     */
    public int getTripIngredientsCount(int tripId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_INGREDIENTS + " WHERE "
                + INGREDIENT_RELATEDLISTSETTINGID + " = " + tripId, null);

        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        db.close();
        return result;
    }

    /**
     * An ingredient is identified by the pair (trip permanent id, ingredient id). String.valueOf
     * turns a null ingredient id into the text "null".
     */
    public boolean isIngredientExistingAlready(IngredientItem ingredientItem) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT COUNT(*) FROM " + TABLE_INGREDIENTS + " WHERE "
                + INGREDIENT_RELATEDLISTSETTINGID + " = " + ingredientItem.getmRelatedListSettingsId() + " AND "
                + INGREDIENT_INGREDIENTID + " = ?";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(ingredientItem.getmIngredientID())});
            cursor.moveToFirst();
            return (cursor.getInt(0) > 0);
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Looks up the row id for the same (ingredient id, trip) pair as isIngredientExistingAlready,
     * returning 0 when absent.
     */
    public int getIngredientColumnId(IngredientItem mMasterListItem) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        int columnId = 0;
        try {
            cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM " + TABLE_INGREDIENTS + " WHERE "
                    + INGREDIENT_INGREDIENTID + " = ?"
                    + " AND " + INGREDIENT_RELATEDLISTSETTINGID + " = " + mMasterListItem.getmRelatedListSettingsId(),
                    new String[]{String.valueOf(mMasterListItem.getmIngredientID())});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                columnId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));

                Log.i(TAG, "getIngredientColumnId:" + columnId);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
                db.close();
            }
        }
        return columnId;
    }

    /**
     * filterProp is concatenated into the SQL as a column name, so it must be one of the
     * ingredient column constants; only the value is bound. Like getCountedIngredientsForStatus,
     * it counts only rows with a non-null matching topic, matching the trip by permanent id.
     */
    public int getIngredientCountForProps(ListSettingsItem trip, String filterProp, String filter
    ) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor mCursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_INGREDIENTS + (" WHERE "
                + INGREDIENT_RELATEDLISTSETTINGID + " = " + trip.getmPermanentId() + " AND "
                + filterProp + " = ? AND "
                + INGREDIENT_MATCHINGTOPIC + " IS NOT NULL"), new String[]{String.valueOf(filter)});

        mCursor.moveToFirst();
        int count = mCursor.getInt(0);
        mCursor.close();
        return count;
    }

    // check if isIngredientExistingAlready() first
    public boolean saveIngredientFaster(IngredientItem item) {
        // Nothing written here is committed until saveIngredientFasterDone or saveTripsFasterDone
        // runs. With mId 0 it inserts a row; otherwise it updates the row with that _id. The new
        // row id is not returned or stored on the item, and the result is always true.
        if (batchDatabase == null) { // start a transaction for the batch
            batchDatabase = getWritableDatabase();
            batchDatabase.beginTransaction();
        }

        if (item.getmId() == 0) {
            batchDatabase.insert(TABLE_INGREDIENTS, null, item.toContentValues());
        } else {
            String updateIngredientSelection =
                    COLUMN_ID + " = " + item.getmId();
            batchDatabase.update(TABLE_INGREDIENTS, item.toContentValues(), updateIngredientSelection, null);
        }

        return true;
    }

    /**
     * Commits whatever was batched through the shared `batchDatabase` transaction and resets it to
     * null, so the next save starts a new transaction. It does nothing when no batch is open.
     */
    public void saveIngredientFasterDone() {
        if (batchDatabase != null) {
            batchDatabase.setTransactionSuccessful();
            batchDatabase.endTransaction();
            batchDatabase = null;
        }
    }

    public boolean saveTripsFaster(ListSettingsItem trip) {
        // This uses the same `batchDatabase` field as saveIngredientFaster, so trips and
        // ingredients saved in one run join a single transaction. Either Done method commits all
        // of it.
        if (batchDatabase == null) { // start a transaction for the batch
            batchDatabase = getWritableDatabase();
            batchDatabase.beginTransaction();
        }

        // There is no update branch, so every call adds a trip row.
        batchDatabase.insert(TABLE_LISTSETTINGS, null, trip.toContentValues());

        return true;
    }

    /**
     * Commits the shared batch exactly as saveIngredientFasterDone does, including any ingredients
     * saved into it.
     */
    public void saveTripsFasterDone() {
        if (batchDatabase != null) {
            batchDatabase.setTransactionSuccessful();
            batchDatabase.endTransaction();
            batchDatabase = null;
        }
    }

    public boolean mergeTempDbFilesIntoMainDb() {
        Log.i(TAG, "mergeTempDbFilesIntoMainDb()");
        SQLiteDatabase db = getWritableDatabase();
        Cursor mCursor = db.rawQuery("pragma wal_checkpoint(2);", null);
        mCursor.moveToFirst();
        mCursor.close();
        db.close();
        return true;
    }
}
