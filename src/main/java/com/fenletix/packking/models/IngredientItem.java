/*
 * Holds one packing-list entry and moves it between a SQLite row, Android Parcels and the list UI.
 * The Cursor constructor and toContentValues use the same column names, and the Parcel constructor
 * reads fields in exactly the order that writeToParcel writes them, so a field added on one side
 * must be added on the other. Two more constructors build either a user-made entry with a
 * generated ID or a default entry to be filled by setters. calculateNeededQuantity turns trip
 * length, laundry count and per-day need into a count from 1 to 14, and three sort keys, picked by
 * a mode number, order the item in the category, topic or bag views.
 */
package com.fenletix.packking.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.PropertyName;

import java.util.Random;

public class IngredientItem extends ListElement implements Parcelable {

    /**
     * Buy status values for mBuyStatus; an int field starts at 0, so an item whose buy status is
     * never set reads as BUYSTATUS_NO.
     */
    public static final int BUYSTATUS_NO = 0;
    public static final int BUYSTATUS_BUY = 1;
    /**
     * Values for mProvided: the no-argument constructor sets TRUE and the custom-item constructor
     * sets FALSE.
     */
    public static final String PROVIDED_FALSE = "FALSE";
    public static final String PROVIDED_TRUE = "TRUE";

    /**
     * Check status values for mCheckStatus; the no-argument constructor starts at CHECKSTATUS_NO
     * and custom items start at CHECKSTATUS_ADDED.
     */
    public static final String CHECKSTATUS_NO = "0NOSTATUS";
    public static final String CHECKSTATUS_ADDED = "1STARRED";
    public static final String CHECKSTATUS_DONE = "2DONE";
    public static final String CHECKSTATUS_INVISBLE = "INVISIBLE";
    public static final String CHECKSTATUS_DELETED = "DELETED";

    public static final String SEX_FEMALE = "SEX_F";
    public static final String SEX_MALE = "SEX_M";
    public static final String SEX_UNISEX = "SEX_UNI";
    public static final String BAG_MAIN = "MAIN";
    public static final String WEATHER_HOT = "WEATHER_HOT";
    public static final String WEATHER_WARM = "WEATHER_WARM";
    public static final String WEATHER_MILD = "WEATHER_MILD";
    public static final String WEATHER_COLD = "WEATHER_COLD";
    public static final String WEATHER_ALL = "WEATHER_ALL";
    public static final String INGREDIENT = "INGREDIENT";
    /**
     * Rebuilds items through the Parcel constructor, which reads fields in the order that
     * writeToParcel writes them.
     */
    public final static Creator CREATOR = new Creator() {
        @Override
        public IngredientItem createFromParcel(Parcel in) {
            return new IngredientItem(in);
        }

        @Override
        public IngredientItem[] newArray(int size) {
            return new IngredientItem[size];
        }
    };
    @PropertyName("id")
    private int mId;
    private String mProvided;
    private String mIngredientID;
    private String mTitle;
    private String mCategory;
    private String mTopic;
    private String mMatchingTopic;
    private String mSex;
    /**
     * Fractional daily need, multiplied by trip length in calculateNeededQuantity; custom items
     * set it to 0, so their computed count comes out as 1.
     */
    private double mAmountNeededPerDay;
    private int mPriority;
    private String mTransportBag;
    private String mWeather;
    private String mEmoji;
    private String mNote;
    private int mAmountNeededForTrip;
    private int mDatabaseVersion;
    private int mRelatedListSettingsId;
    /**
     * Three independent ordering keys, one per sort mode (0 category, 1 topic, 2 bag), read and
     * written through getSortOrderValue and setSortOrderValue.
     */
    private int mSortValueCategory;
    private int mSortValueTopic;
    private int mSortValueBag;
    private String mCheckStatus;
    private int mBuyStatus;

    /**
     * Reads every field from the cursor's current row by column name, so each listed column must
     * be in the query's projection. Several column names differ from the fields they fill: daytime
     * fills mNote, productSearchTerm fills mMatchingTopic, and lastEdit, dateLastDetailView and
     * aCurrent fill the three sort keys. These names must stay matched with toContentValues.
     */
    public IngredientItem(Cursor cursor) {
        this.setmId(cursor.getInt(cursor.getColumnIndex("_id")));
        this.setmProvided(cursor.getString(cursor.getColumnIndex("provided")));
        this.setmIngredientID(cursor.getString(cursor.getColumnIndex("ingredientId")));
        this.setmTitle(cursor.getString(cursor.getColumnIndex("title")));
        this.setmCategory(cursor.getString(cursor.getColumnIndex("category")));
        this.setmTopic(cursor.getString(cursor.getColumnIndex("topic")));
        this.setmMatchingTopic(cursor.getString(cursor.getColumnIndex("productSearchTerm")));
        this.setmSex(cursor.getString(cursor.getColumnIndex("sex")));
        this.setmAmountNeededPerDay(cursor.getDouble(cursor.getColumnIndex("aNeededPerDay")));
        this.setmPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        this.setmTransportBag(cursor.getString(cursor.getColumnIndex("tranportBag")));
        this.setmWeather(cursor.getString(cursor.getColumnIndex("weather")));
        this.setmNote(cursor.getString(cursor.getColumnIndex("daytime")));
        this.setmEmoji(cursor.getString(cursor.getColumnIndex("emoji")));
        this.setmAmountNeededForTrip(cursor.getInt(cursor.getColumnIndex("aNeededForTrip")));
        this.setmDatabaseVersion(cursor.getInt(cursor.getColumnIndex("databaseVersion")));
        this.setmRelatedListSettingsId(cursor.getInt(cursor.getColumnIndex("relatedListSettingsId")));
        this.setmSortValueCategory(cursor.getInt(cursor.getColumnIndex("lastEdit")));
        this.setmSortValueTopic(cursor.getInt(cursor.getColumnIndex("dateLastDetailView")));
        this.setmSortValueBag(cursor.getInt(cursor.getColumnIndex("aCurrent")));
        this.setmCheckStatus(cursor.getString(cursor.getColumnIndex("CHECKSTATUS")));
        this.setmBuyStatus(cursor.getInt(cursor.getColumnIndex("buyStatus")));
    }

    /**
     * Reads fields in the exact order and types that writeToParcel writes them; swapping two reads
     * of the same type puts values in the wrong fields, and a type mismatch shifts every later
     * read.
     */
    public IngredientItem(Parcel src) {
        /* used by parcelable */
        this.setmId(src.readInt());
        this.setmProvided(src.readString());
        this.setmIngredientID(src.readString());
        this.setmTitle(src.readString());
        this.setmCategory(src.readString());
        this.setmTopic(src.readString());
        this.setmMatchingTopic(src.readString());
        this.setmSex(src.readString());
        this.setmAmountNeededPerDay(src.readDouble());
        this.setmPriority(src.readInt());
        this.setmTransportBag(src.readString());
        this.setmWeather(src.readString());
        this.setmNote(src.readString());
        this.setmEmoji(src.readString());
        this.setmAmountNeededForTrip(src.readInt());
        this.setmDatabaseVersion(src.readInt());
        this.setmRelatedListSettingsId(src.readInt());
        this.setmSortValueCategory(src.readInt());
        this.setmSortValueTopic(src.readInt());
        this.setmSortValueBag(src.readInt());
        this.setmCheckStatus(src.readString());
        this.setmBuyStatus(src.readInt());
    }

    /* constructor to create custom ingredients */
    public IngredientItem(String title, int amountNeededForTrip, String category, String topic, String bag, int relatedListSettingsId) {
        /* provided (from database or user created) */
        this.mProvided = IngredientItem.PROVIDED_FALSE;

        /* random ID (only regard letters incl. umlauts to get an ID) */
        String title_corrected = title.toLowerCase().replaceAll(",", "").replaceAll(";", "").replaceAll(" ", "").replaceAll("[^a-zA-Z\u00f6\u00d6\u00e4\u00c4\u00fc\u00dc\u00df]", "").trim(); // all lowercase => CUSTOM_tomate_17
        // The chain above lowercases the title, strips commas, semicolons and spaces, then drops
        // everything except ASCII letters and ö, ä, ü and ß in either case; "Sun Cream 50ml"
        // becomes suncreamml, and nextInt(1000) adds a suffix from 0 to 999, giving for example
        // CUSTOM_suncreamml_402. The title must not be null, since toLowerCase is called on it.
        this.mIngredientID = "CUSTOM_" + title_corrected + "_" + new Random().nextInt(1000);

        this.mTitle = title;
        this.mCategory = category;
        this.mTopic = topic;
        this.mMatchingTopic = null;
        this.mSex = IngredientItem.SEX_UNISEX; // also without gender
        this.mAmountNeededPerDay = 0;
        this.mPriority = 1; // all getting same priority
        this.mTransportBag = bag;
        this.mWeather = IngredientItem.WEATHER_ALL; // always (ignore weather)
        this.mNote = null; // nothing beside title
        this.mEmoji = null; // no emoji, will display default
        this.mAmountNeededForTrip = amountNeededForTrip;
        this.mDatabaseVersion = 25;
        this.mRelatedListSettingsId = relatedListSettingsId;
        this.mSortValueBag = 0;
        this.mSortValueCategory = 0;
        this.mSortValueTopic = 0;
        // mId and mBuyStatus stay at 0 here, and 0 for mBuyStatus means BUYSTATUS_NO.
        this.mCheckStatus = IngredientItem.CHECKSTATUS_ADDED; // starred (added)
    }

    /**
     * Leaves the title, category, topic, bag, weather, per-day amount, priority and mId at null or
     * 0 for setters to fill; the trip amount starts at 1 rather than 0, and mProvided is TRUE,
     * unlike custom items.
     */
    public IngredientItem() {
        this.mAmountNeededForTrip = 1; // default one ingredient
        this.mProvided = IngredientItem.PROVIDED_TRUE;
        this.mDatabaseVersion = 25;
        this.mSex = IngredientItem.SEX_UNISEX; // good for all, also without gender
        this.mSortValueBag = 0;
        this.mSortValueCategory = 0;
        this.mSortValueTopic = 0;
        this.mCheckStatus = IngredientItem.CHECKSTATUS_NO; // default unchecked
        this.mNote = null; // to hide it in display
        this.mEmoji = null; // to hide it in display
    }

    /**
     * Rounds per-day need times duration to the nearest whole number, caps it at laundry when
     * laundry is positive (0 or less means no cap), then clamps the result to 1..14. With 10 days,
     * laundry 4 and 1.0 per day, round(10)=10 is capped to 4. With 3 days at 0.2, round(0.6)=1.
     * With 20 days at 1.0 and laundry 0, the result is 20, clamped to 14. A per-day amount of 0
     * gives 0, which is raised to 1.
     */
    public static int calculateNeededQuantity(int duration, int laundry, double amountPerDay) {
        double quantity;
        quantity = Math.round(amountPerDay * duration); // for all ingredients
        if (laundry > 0) {
            quantity = Math.min(quantity, laundry); // limited by times of laundry
        }
        /* special rules */
        if (quantity > 14) {
            quantity = 14; // number limited to 14
        } else if (quantity < 1) {
            quantity = 1; // 1 as minimum
        }
        return (int) quantity;
    }

    public String getmProvided() {
        return mProvided;
    }

    public void setmProvided(String mProvided) {
        this.mProvided = mProvided;
    }

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public String getmIngredientID() {
        return mIngredientID;
    }

    public void setmIngredientID(String mIngredientID) {
        this.mIngredientID = mIngredientID;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmCategory() {
        return mCategory;
    }

    public void setmCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    public String getmTopic() {
        return mTopic;
    }

    public void setmTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public String getmMatchingTopic() {
        return mMatchingTopic;
    }

    public void setmMatchingTopic(String mMatchingTopic) {
        this.mMatchingTopic = mMatchingTopic;
    }

    public String getmSex() {
        return mSex;
    }

    public void setmSex(String mSex) {
        this.mSex = mSex;
    }

    public double getmAmountNeededPerDay() {
        return mAmountNeededPerDay;
    }

    public void setmAmountNeededPerDay(double mAmountNeededPerDay) {
        this.mAmountNeededPerDay = mAmountNeededPerDay;
    }

    public int getmPriority() {
        return mPriority;
    }

    public void setmPriority(int mPriority) {
        this.mPriority = mPriority;
    }

    public String getmTransportBag() {
        return mTransportBag;
    }

    public void setmTransportBag(String mTransportBag) {
        this.mTransportBag = mTransportBag;
    }

    public String getmWeather() {
        return mWeather;
    }

    public void setmWeather(String mWeather) {
        this.mWeather = mWeather;
    }

    public String getmEmoji() {
        return mEmoji;
    }

    public void setmEmoji(String mEmoji) {
        this.mEmoji = mEmoji;
    }

    public String getmNote() {
        return mNote;
    }

    public void setmNote(String mNote) {
        this.mNote = mNote;
    }

    public int getmAmountNeededForTrip() {
        return mAmountNeededForTrip;
    }

    public void setmAmountNeededForTrip(int mAmountNeededForTrip) {
        this.mAmountNeededForTrip = mAmountNeededForTrip;
    }

    public int getmDatabaseVersion() {
        return mDatabaseVersion;
    }

    public void setmDatabaseVersion(int mDatabaseVersion) {
        this.mDatabaseVersion = mDatabaseVersion;
    }

    public int getmRelatedListSettingsId() {
        return mRelatedListSettingsId;
    }

    public void setmRelatedListSettingsId(int mRelatedListSettingsId) {
        this.mRelatedListSettingsId = mRelatedListSettingsId;
    }

    public int getmSortValueCategory() {
        return mSortValueCategory;
    }

    public void setmSortValueCategory(int mSortValueCategory) {
        this.mSortValueCategory = mSortValueCategory;
    }

    public int getmSortValueTopic() {
        return mSortValueTopic;
    }

    public void setmSortValueTopic(int mSortValueTopic) {
        this.mSortValueTopic = mSortValueTopic;
    }

    public int getmSortValueBag() {
        return mSortValueBag;
    }

    public void setmSortValueBag(int mSortValueBag) {
        this.mSortValueBag = mSortValueBag;
    }

    public String getmCheckStatus() {
        return mCheckStatus;
    }

    public void setmCheckStatus(String mCheckStatus) {
        this.mCheckStatus = mCheckStatus;
    }

    public int getmBuyStatus() {
        return mBuyStatus;
    }

    public void setmBuyStatus(int mBuyStatus) {
        this.mBuyStatus = mBuyStatus;
    }

    /**
     * Mode 0 reads the category key, mode 1 the topic key and mode 2 the bag key; every item
     * yields 0 for any other mode.
     */
    public int getSortOrderValue(int sortOrderMode) {
        /* return the wanted value to sort it */
        switch (sortOrderMode) {
            case (0):
                return this.getmSortValueCategory();
            case (1):
                return this.getmSortValueTopic();
            case (2):
                return this.getmSortValueBag();
            default:
                return 0; // wrong
        }
    }

    /**
     * Writes only the key for the given mode and leaves the other two untouched; an unknown mode
     * changes nothing.
     */
    public void setSortOrderValue(int sortOrderMode, int sortOrderValue) {
        /* sets the sort value for specific mode */
        switch (sortOrderMode) {
            case (0):
                this.setmSortValueCategory(sortOrderValue);
                break;
            case (1):
                this.setmSortValueTopic(sortOrderValue);
                break;
            case (2):
                this.setmSortValueBag(sortOrderValue);
                break;
            default:
                // wrong mode -> no values set
        }
    }

    /**
     * Overwrites the trip amount with the computed quantity; for a custom item whose per-day
     * amount is still 0, the result is 1.
     */
    public void setAmountNeededForTripBasedOnDurationAndLaundry(int duration, int laundry) {
        this.setmAmountNeededForTrip(calculateNeededQuantity(duration, laundry, this.getmAmountNeededPerDay()));
    }

    /**
     * Writes every field except mId under the column names that the Cursor constructor reads, so
     * _id is not part of these values.
     */
    public ContentValues toContentValues() {
        /* save data to content values */
        ContentValues cv = new ContentValues();
        cv.put("provided", this.mProvided);
        cv.put("ingredientId", this.mIngredientID);
        cv.put("title", this.mTitle);
        cv.put("category", this.mCategory);
        cv.put("topic", this.mTopic);
        cv.put("productSearchTerm", this.mMatchingTopic);
        cv.put("sex", this.mSex);
        cv.put("aNeededPerDay", this.mAmountNeededPerDay);
        cv.put("priority", this.mPriority);
        cv.put("tranportBag", this.mTransportBag);
        cv.put("weather", this.mWeather);
        cv.put("daytime", this.mNote);
        cv.put("emoji", this.mEmoji);
        cv.put("aNeededForTrip", this.mAmountNeededForTrip);
        cv.put("databaseVersion", this.mDatabaseVersion);
        cv.put("relatedListSettingsId", this.mRelatedListSettingsId);
        cv.put("lastEdit", this.mSortValueCategory);
        cv.put("dateLastDetailView", this.mSortValueTopic);
        cv.put("aCurrent", this.mSortValueBag);
        cv.put("CHECKSTATUS", this.mCheckStatus);
        cv.put("buyStatus", this.mBuyStatus);
        return cv;
    }


    /* part for parcelable */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them; these two methods must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.getmId());
        parcel.writeString(this.getmProvided());
        parcel.writeString(this.getmIngredientID());
        parcel.writeString(this.getmTitle());
        parcel.writeString(this.getmCategory());
        parcel.writeString(this.getmTopic());
        parcel.writeString(this.getmMatchingTopic());
        parcel.writeString(this.getmSex());
        parcel.writeDouble(this.getmAmountNeededPerDay());
        parcel.writeInt(this.getmPriority());
        parcel.writeString(this.getmTransportBag());
        parcel.writeString(this.getmWeather());
        parcel.writeString(this.getmNote());
        parcel.writeString(this.getmEmoji());
        parcel.writeInt(this.getmAmountNeededForTrip());
        parcel.writeInt(this.getmDatabaseVersion());
        parcel.writeInt(this.getmRelatedListSettingsId());
        parcel.writeInt(this.getmSortValueCategory());
        parcel.writeInt(this.getmSortValueTopic());
        parcel.writeInt(this.getmSortValueBag());
        parcel.writeString(this.getmCheckStatus());
        parcel.writeInt(this.getmBuyStatus());
    }

    @Override
    public String toString() {
        return "IngredientItem: '" + mCategory + "', " +
                "mTopic='" + mTopic + "', " +
                "mTitle='" + mTitle + "', " +
                "mNote='" + mNote + "';";
    }

    /* part of ListElement */
    @Override
    public int getType() {
        return TYPE_INGREDIENT;
    }

    @Override
    public String getExportString() {
        // Concatenating with an empty string turns a null title into the text null. The amount is
        // appended only when it is above 0, so Socks with 3 gives "Socks, 3" and with 0 gives
        // "Socks".
        String text = "" + this.getmTitle();
        if (this.getmAmountNeededForTrip() > 0) {
            text = text + ", " + this.getmAmountNeededForTrip();
        }
        return text;
    }

    /**
     * Zeroes all three mode sort keys at once, which is the state both building constructors start
     * with.
     */
    public void resetSortValues() {
        this.setmSortValueBag(0);
        this.setmSortValueCategory(0);
        this.setmSortValueTopic(0);
    }

    public void setExportString(String exportString) {
    }

    public void setType(int type) {
    }
}
