/*
 * Holds the settings of one packing list and moves them between three forms: SQLite rows through
 * toContentValues and the Cursor constructor, Android parcels through writeToParcel and the Parcel
 * constructor, and display text through getDateString. The parcel round trip carries all fourteen
 * fields. The database side reads _id but never writes it. Start and end dates stay strings of
 * epoch milliseconds until they are formatted. createPermanentId only computes a value and does
 * not assign mPermanentId.
 */
package com.fenletix.packking.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListSettings item object that contains all the data for a list
 */
public class ListSettingsItem extends ListElement implements Parcelable{

    public static final String LISTSETTINGS = "LISTSETTINGS";


    //create variables to be used in the item
    private int mId;
    private String mTitle;
    private String mDestination;
    private String mStartDate; //string of the Calendar.getTimeInMillis
    private String mEndDate; //string of the Calendar.getTimeInMillis
    private int mDuration;
    private String mTopics; //stored as a string in the SQLite column
    private String mWeather;
    private String mSex;
    private int mLaundry; //stored in the expired column
    private int mArchived; //0 = not archived, 1 = archived
    private int mCreationDate; //creation date
    private int mPermanentId; //stored in the lastEditDate column
    private int mDatabaseVersion;

    //public constructor
    public ListSettingsItem() {
        //initiate non-integer values, so they're not null
        setmTitle("");
        setmTopics("");
        setmDestination("");
        setmStartDate("");
        setmEndDate("");
        // mSex is the only String field this constructor leaves null, until setmSex, a cursor or a
        // parcel fills it.
        setmWeather("");
        //current time in milliseconds, reduced to the int range
        long longValue = System.currentTimeMillis() % Integer.MAX_VALUE;
        // The remainder keeps the value between 0 and Integer.MAX_VALUE - 1 before the cast, so it
        // wraps instead of overflowing; for example 5,000,000,000 ms gives 5,000,000,000 - 2 ×
        // 2,147,483,647 = 705,032,706.
        setmCreationDate((int) longValue);
    }

    //get column data
    public int getmId() {
        return mId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public String getmDestination() {
        return mDestination;
    }

    public String getmStartDate() {
        return mStartDate;
    }

    public String getmEndDate() {
        return mEndDate;
    }

    public int getmDuration() {
        return mDuration;
    }

    public String getmTopics() {
        return mTopics;
    }

    public String getmWeather() {
        return mWeather;
    }

    public String getmSex() {
        return mSex;
    }

    public int getmLaundry() {
        return mLaundry;
    }

    public int getmArchived() {
        return mArchived;
    }

    public int getmCreationDate() {
        return mCreationDate;
    }

    public int getmPermanentId() {
        return mPermanentId;
    }

    public int getmDatabaseVersion() {
        return mDatabaseVersion;
    }

    //set the variables
    public void setmId(int id) {
        mId = id;
    }

    public void setmTitle(String title) {
        mTitle = title;
    }

    public void setmDestination(String destination) {
        mDestination = destination;
    }

    public void setmStartDate(String startDate) {
        mStartDate = startDate;
    }

    /**
     * Builds a range such as "Mar 05 - Mar 12" by reading both date strings as epoch milliseconds
     * and formatting each with "MMM dd" in the default locale and time zone, so the year is
     * dropped. Long.valueOf throws NumberFormatException for empty or null text, so a list still
     * holding the constructor's empty dates returns "" instead of failing.
     */
    public String getDateString(Context context) {
        String dateString = "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");

            Date startDate = new Date();
            startDate.setTime(Long.valueOf(getmStartDate()));
            Date endDate = new Date();
            endDate.setTime(Long.valueOf(getmEndDate()));

            dateString = sdf.format(startDate) + " - " + sdf.format(endDate);

            return dateString;

        } catch (NumberFormatException e) {
            return "";
        }

    }

    public void setmEndDate(String endDate) {
        mEndDate = endDate;
    }

    public void setmDuration(int duration) {
        mDuration = duration;
    }

    public void setmTopics(String topics) {
        mTopics = topics;
    }

    public void setmWeather(String weather) {
        mWeather = weather;
    }

    public void setmSex(String sex) {
        mSex = sex;
    }

    public void setmLaundry(int laundry) {
        mLaundry = laundry;
    }

    public void setmArchived(int archived) {
        mArchived = archived;
    }

    public void setmCreationDate(int creationDate) {
        mCreationDate = creationDate;
    }

    public void setmPermanentId(int permanentId) {
        mPermanentId = permanentId;
    }

    public void setmDatabaseVersion(int databaseVersion) {
        mDatabaseVersion = databaseVersion;
    }

    /**
     * Every field but mId goes in under its column name, so on insert the database assigns _id.
     * The column names must match the ones the Cursor constructor reads.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("title", mTitle);
        values.put("destination", mDestination);
        values.put("startDate", mStartDate);
        values.put("endDate", mEndDate);
        values.put("duration", mDuration);
        values.put("topics", mTopics);
        values.put("weather", mWeather);
        values.put("sex", mSex);

        values.put("expired", mLaundry);
        values.put("archived", mArchived);
        values.put("creationDate", mCreationDate);
        values.put("lastEditDate", mPermanentId);
        values.put("databaseVersion", mDatabaseVersion);

        return values;
    }

    //constructor for SQLite
    public ListSettingsItem(Cursor cursor) {
        // The cursor must already be on a row, and every column named here must be in its
        // projection, since getColumnIndex returns -1 for a missing name.
        setmId(cursor.getInt(cursor.getColumnIndex("_id")));
        setmTitle(cursor.getString(cursor.getColumnIndex("title")));
        setmDestination(cursor.getString(cursor.getColumnIndex("destination")));
        setmStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
        setmEndDate(cursor.getString(cursor.getColumnIndex("endDate")));
        setmDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        setmTopics(cursor.getString(cursor.getColumnIndex("topics")));
        setmWeather(cursor.getString(cursor.getColumnIndex("weather")));
        setmSex(cursor.getString(cursor.getColumnIndex("sex")));
        setmLaundry(cursor.getInt(cursor.getColumnIndex("expired")));
        setmArchived(cursor.getInt(cursor.getColumnIndex("archived")));
        setmCreationDate(cursor.getInt(cursor.getColumnIndex("creationDate")));
        setmPermanentId(cursor.getInt(cursor.getColumnIndex("lastEditDate")));
        setmDatabaseVersion(cursor.getInt(cursor.getColumnIndex("databaseVersion")));
    }

    /**
     * Returns whole seconds since the epoch, for example 1,700,000,000,123 ms becomes
     * 1,700,000,000. The caller must pass the result to setmPermanentId before toContentValues
     * will store it.
     */
    public int createPermanentId(){
        long timeInMilliseconds = System.currentTimeMillis();
        int timeInSeconds = (int) (timeInMilliseconds / 1000);
        return timeInSeconds;
    }

    //helper methods
    @Override
    public String toString() {

        // Debug text only; destination, archived and databaseVersion are not included.
        return "ListSettingsItem{" +
                "mId=" + mId +
                ", mPermanentId ='" + mPermanentId + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mStartDate=" + mStartDate +
                ", mEndDate=" + mEndDate +
                ", mDuration=" + mDuration +
                ", mTopics='" + mTopics + '\'' +
                ", mWeather='" + mWeather + '\'' +
                ", mSex='" + mSex + '\'' +
                ", mLaundry=" + mLaundry +
                ", mCreationDate=" + mCreationDate +
                '}';
    }

    @Override
    public String getExportString() {
        // Only the title is returned for export.
        return mTitle;
    }

    @Override
    public int getType() {
        return TYPE_LISTSETTING;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels are read back by position, so this order must match the Parcel constructor
        // exactly; a new field goes at the same place in both.
        dest.writeInt(getmId());
        dest.writeString(getmTitle());
        dest.writeString(getmDestination());
        dest.writeString(getmStartDate());
        dest.writeString(getmEndDate());
        dest.writeInt(getmDuration());
        dest.writeString(getmTopics());
        dest.writeString(getmWeather());
        dest.writeString(getmSex());
        dest.writeInt(getmLaundry());
        dest.writeInt(getmArchived());
        dest.writeInt(getmCreationDate());
        dest.writeInt(getmPermanentId());
        dest.writeInt(getmDatabaseVersion());
    }

    /**
     * Android finds this static field by name to rebuild items from a parcel; newArray builds a
     * typed ListSettingsItem array behind its Object[] return type.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ListSettingsItem createFromParcel(Parcel source) {
            return new ListSettingsItem(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new ListSettingsItem[size];
        }
    };

    /**
     * Reads in writeToParcel's order. Unlike the no-argument constructor it sets no fresh creation
     * date, so the parceled stamp is kept.
     */
    ListSettingsItem(Parcel in){
        setmId(in.readInt());
        setmTitle(in.readString());
        setmDestination(in.readString());
        setmStartDate(in.readString());
        setmEndDate(in.readString());
        setmDuration(in.readInt());
        setmTopics(in.readString());
        setmWeather(in.readString());
        setmSex(in.readString());
        setmLaundry(in.readInt());
        setmArchived(in.readInt());
        setmCreationDate(in.readInt());
        setmPermanentId(in.readInt());
        setmDatabaseVersion(in.readInt());
    }
}
