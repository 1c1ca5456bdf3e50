/*
 * Exposes three SQLite tables, ingredients, listsettings and topics, through content URIs. A
 * static UriMatcher maps each URI to a code: bare table URIs serve query and insert, while URIs
 * ending in a numeric id serve delete and update. Queries register the request URI for change
 * notifications, and insert and delete notify it, so cursors reload after those writes. onCreate
 * creates the database helper that every other method uses.
 */
package com.fenletix.packking.helper;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fenletix.packking.database.IngredientSQLiteHelper;

public class IngredientDataContentProvider extends ContentProvider {

    /**
     * Query, delete and update fetch the database through getWritableDatabase on each call and do
     * not cache the handle.
     */
    private IngredientSQLiteHelper mIngredientDatabase;
    /**
     * This and sqlDB are filled on the first insert and reused by later inserts; the other methods
     * fetch their own.
     */
    ContentResolver contentResolver;
    SQLiteDatabase sqlDB;

    private static final String PROVIDER_NAME = "com.fenletix.packking.ingredients";
    public static final Uri CONTENT_URI_INGREDIENT = Uri.parse("content://" + PROVIDER_NAME + "/ingredients");
    public static final Uri CONTENT_URI_LISTSETTINGS = Uri.parse("content://" + PROVIDER_NAME + "/listsettings");
    public static final Uri CONTENT_URI_TOPICS = Uri.parse("content://" + PROVIDER_NAME + "/topics");
    /**
     * Bags share the topics URI, so bag rows live in the topics table and match the TOPICS codes.
     */
    public static final Uri CONTENT_URI_BAGS = CONTENT_URI_TOPICS;


    /**
     * Codes ending in 3 belong to the single-row patterns; the values only have to differ from
     * each other and from NO_MATCH.
     */
    private static final int INGREDIENTS = 30;
    private static final int INGREDIENT_ID = 33;
    private static final int LISTSETTINGS = 60;
    private static final int LISTSETTINGS_ID = 63;
    private static final int TOPICS = 80;
    private static final int TOPICS_ID = 83;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // maps the content URIs to the table codes
    static{
        // The trailing slash is dropped when the pattern is split, so the bare table URI matches;
        // # matches one numeric segment, as in ingredients/5.
        uriMatcher.addURI(PROVIDER_NAME, "ingredients/", INGREDIENTS);
        uriMatcher.addURI(PROVIDER_NAME, "ingredients/#", INGREDIENT_ID);
        uriMatcher.addURI(PROVIDER_NAME, "listsettings/", LISTSETTINGS);
        uriMatcher.addURI(PROVIDER_NAME, "listsettings/#", LISTSETTINGS_ID);
        uriMatcher.addURI(PROVIDER_NAME, "topics/", TOPICS);
        uriMatcher.addURI(PROVIDER_NAME, "topics/#", TOPICS_ID);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database itself opens on the first getWritableDatabase call.
        mIngredientDatabase = new IngredientSQLiteHelper(getContext());
        return false;
    }



    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase database;

        // Only the three bare table URIs pick a table; callers narrow rows through selection and
        // selectionArgs.
        switch (uriMatcher.match(uri)){
            case INGREDIENTS:
                queryBuilder.setTables("ingredients");
                database = mIngredientDatabase.getWritableDatabase();
                break;
            case LISTSETTINGS:
                queryBuilder.setTables("listsettings");
                database = mIngredientDatabase.getWritableDatabase();
                break;
            case TOPICS:
                queryBuilder.setTables("topics");
                database = mIngredientDatabase.getWritableDatabase();
                break;
            default:
                System.out.println("Provider: DEFAULT");
                database = mIngredientDatabase.getWritableDatabase();
        }
        // No grouping or having clause; projection, selection and sortOrder pass straight through.
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets observers of this URI be refreshed by the notifyChange of insert and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert( Uri uri,  ContentValues values) {
        int uriType = uriMatcher.match(uri);

        if(sqlDB == null)
            sqlDB = mIngredientDatabase.getWritableDatabase();

        if(contentResolver == null)
            contentResolver = getContext().getContentResolver();


        long id = 0;
        Uri _uri;

        switch (uriType) {
            case INGREDIENTS:
                // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value
                // goes into the returned URI.
                id = sqlDB.insert("ingredients", null, values);
                _uri = ContentUris.withAppendedId(uri, id);
                break;
            case LISTSETTINGS:
                id = sqlDB.insert("listsettings", null, values);
                _uri = ContentUris.withAppendedId(uri, id);
                break;
            case TOPICS:
                id = sqlDB.insert("topics", null, values);
                _uri = ContentUris.withAppendedId(uri, id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }
        // Notifies on the table URI, which reaches cursors that query returned for that same URI.
        contentResolver.notifyChange(uri, null);
        return _uri;
    }

    @Override
    public int delete( Uri uri, String s,  String[] strings) {
        int uriType = uriMatcher.match(uri);
        int deleted;
        switch (uriType) {
            case INGREDIENT_ID:
                // The WHERE clause comes from the id segment alone, so .../ingredients/5 gives
                // _id=5, and the selection s is not used.
                deleted = mIngredientDatabase.getWritableDatabase().delete("ingredients",
                        BaseColumns._ID + "=" + uri.getLastPathSegment(), strings);
                break;
            case LISTSETTINGS_ID:
                deleted = mIngredientDatabase.getWritableDatabase().delete("listsettings",
                        BaseColumns._ID + "=" + uri.getLastPathSegment(), strings);
                break;
            case TOPICS_ID:
                deleted = mIngredientDatabase.getWritableDatabase().delete("topics",
                        BaseColumns._ID + "=" + uri.getLastPathSegment(), strings);
                break;
            default:
                // Unmatched URIs, bare table URIs included, delete nothing and return 0, though
                // observers are still notified below.
                deleted = 0;
        }
        // Reaches observers of the whole table too, as query registers them for descendants.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public int update( Uri uri,  ContentValues contentValues, String s,  String[] strings) {
        int uriType = uriMatcher.match(uri);
        int updated;
        switch (uriType) {
            // Uses the same id-based WHERE clause as delete; the selection s is again unused.
            case INGREDIENT_ID:
                updated = mIngredientDatabase.getWritableDatabase().update("ingredients",
                        contentValues, BaseColumns._ID + "=" + uri.getLastPathSegment(), strings);
                break;
            case LISTSETTINGS_ID:
                updated = mIngredientDatabase.getWritableDatabase().update("listsettings",
                        contentValues, BaseColumns._ID + "=" + uri.getLastPathSegment(), strings);
                break;
            case TOPICS_ID:
                updated = mIngredientDatabase.getWritableDatabase().update("topics",
                        contentValues, BaseColumns._ID + "=" + uri.getLastPathSegment(), strings);
                break;
            default:
                // Unlike delete, an unmatched URI here throws instead of returning 0.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The count is the number of rows SQLite reports as changed, 0 if no row has that id.
        return updated;
    }



}
