/*
 * Holds one selectable entry, typed as a topic or a bag, and converts it to and from SQLite rows
 * and Android parcels. The selected flag is a boolean in memory but an int in a parcel (1 or 0).
 * When read back from a parcel or a cursor, any nonzero value becomes true. filterTopicItemsByType
 * splits a mixed list into bags and non-bags by the type field.
 */
package com.fenletix.packking.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenletix.packking.R;

import java.util.ArrayList;

/**
 * Topic item object that contains all the data for a topic
 */

public class TopicItem implements Parcelable {

    /**
     * TYPE_TOPIC and TYPE_BAG are values for mType; TYPE_ADDCUSTOMBAG serves below as the item id
     * of plusButton, not as a type.
     */
    public final static String TYPE_TOPIC = "topic";
    public final static String TYPE_BAG = "bag";
    public final static String TYPE_ADDCUSTOMBAG = "addCustomBagButton";

    /**
     * One static instance is shared by every caller, so changing it, for example with
     * swapSelectedStatus, changes it everywhere. Its type is TYPE_BAG, so filterTopicItemsByType
     * sorts it among the bags.
     */
    public static final TopicItem plusButton = new TopicItem(TYPE_ADDCUSTOMBAG, "Add Bag", R.drawable.icon_plus, false, TopicItem.TYPE_BAG);


    //create variables to be used in the item
    private int mId;
    private String mItemId;
    private String mTitle;
    private int mIconDrawableId;
    private boolean mSelectedStatus;
    private int mDate; //creationDate
    private String mRelated;
    private String mOther;
    private String mType; //type of the topic, e.g. topic or bag

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public String getmItemId() {
        return mItemId;
    }

    public void setmItemId(String mItemId) {
        this.mItemId = mItemId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public int getmIconDrawableId() {
        return mIconDrawableId;
    }

    public void setmIconDrawableId(int mIconDrawableId) {
        this.mIconDrawableId = mIconDrawableId;
    }

    public boolean ismSelectedStatus() {
        return mSelectedStatus;
    }

    public void swapSelectedStatus() {
        mSelectedStatus = !mSelectedStatus;
    }

    /**
     * 0 gives false and any other value, such as 1 or -1, gives true.
     */
    public void setmSelectedStatusInt(int mSelectedStatus) {
        this.mSelectedStatus = mSelectedStatus != 0;
    }

    public void setmSelectedStatus(boolean mSelectedStatus) {
        this.mSelectedStatus = mSelectedStatus;
    }

    public int getmDate() {
        return mDate;
    }

    public void setmDate(int mDate) {
        this.mDate = mDate;
    }

    public String getmRelated() {
        return mRelated;
    }

    public void setmRelated(String mRelated) {
        this.mRelated = mRelated;
    }

    public String getmOther() {
        return mOther;
    }

    public void setmOther(String mOther) {
        this.mOther = mOther;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String type) {
        this.mType = type;
    }

    /**
     * mId is left out, so the database assigns _id on insert. The type goes into the more column,
     * which the Cursor constructor reads back.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("topicsId", mItemId);
        values.put("title", mTitle);
        values.put("icon", mIconDrawableId);
        values.put("status", mSelectedStatus);
        values.put("creationDate", mDate);
        values.put("related", mRelated);
        values.put("other", mOther);
        values.put("more", mType);

        return values;
    }


    //constructor for SQLite
    public TopicItem(Cursor cursor) {
        // The cursor must be on a row whose projection has every column named here. status goes
        // through setmSelectedStatusInt to turn the stored integer back into a boolean.
        setmId(cursor.getInt(cursor.getColumnIndex("_id")));
        setmItemId(cursor.getString(cursor.getColumnIndex("topicsId")));
        setmTitle(cursor.getString(cursor.getColumnIndex("title")));
        setmIconDrawableId(cursor.getInt(cursor.getColumnIndex("icon")));
        setmSelectedStatusInt(cursor.getInt(cursor.getColumnIndex("status")));
        setmDate(cursor.getInt(cursor.getColumnIndex("creationDate")));
        setmRelated(cursor.getString(cursor.getColumnIndex("related")));
        setmOther(cursor.getString(cursor.getColumnIndex("other")));
        setmType(cursor.getString(cursor.getColumnIndex("more")));
    }

    //generic constructor
    public TopicItem() {
    }

    //constructor for plus button
    public TopicItem(String itemId, String title, int iconDrawableId, boolean selectedStatus, String type) {
        // mId and mDate stay 0, and mRelated and mOther stay null.
        mItemId = itemId;
        mTitle = title;
        mIconDrawableId = iconDrawableId;
        mSelectedStatus = selectedStatus;
        mType = type;
    }

    //helper methods
    @Override
    public String toString() {
        return "TopicItem{" +
                "mItemId='" + mItemId + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mIconDrawableId='" + mIconDrawableId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getmId());
        dest.writeString(getmItemId());
        dest.writeString(getmTitle());
        dest.writeInt(getmIconDrawableId());
        // The flag goes out as 1 or 0 so the Parcel constructor can read it with readInt; field
        // order must match that constructor.
        dest.writeInt(ismSelectedStatus() ? 1 : 0);
        dest.writeInt(getmDate());
        dest.writeString(getmRelated());
        dest.writeString(getmOther());
        dest.writeString(getmType());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TopicItem createFromParcel(Parcel source) {
            return new TopicItem(source);
        }

        @Override
        public TopicItem[] newArray(int size) {
            return new TopicItem[size];
        }
    };

    public TopicItem(Parcel in) {
        setmId(in.readInt());
        setmItemId(in.readString());
        setmTitle(in.readString());
        setmIconDrawableId(in.readInt());
        setmSelectedStatusInt(in.readInt());
        setmDate(in.readInt());
        setmRelated(in.readString());
        setmOther(in.readString());
        setmType(in.readString());
    }

    //helper methods

    public static ArrayList<TopicItem> filterTopicItemsByType(ArrayList<TopicItem> originalTopicItemList, String listType) {

        //set variables
        boolean listTypeIsBag = listType.equals(TopicItem.TYPE_BAG);
        // New list with the same item objects: an edit to an item shows in both lists, but adding
        // or removing entries does not.
        ArrayList<TopicItem> filteredTopicItemList = new ArrayList<>(); //make sure it's differnt than the original list!!

        //if there's a list
        if (originalTopicItemList != null) {

            //loop through all items
            for (TopicItem topicItem : originalTopicItemList) {

                //compare status to the listtype
                if (topicItem.getmType() != null && topicItem.getmType().equals(TopicItem.TYPE_BAG) == listTypeIsBag) {

                    //if status matches the listtype add it
                    filteredTopicItemList.add(topicItem);
                }
            }
        }

        // Example: for items typed topic, bag and null, listType "bag" returns only the bag. Any
        // other listType, such as "topic", returns only the topic. A null-typed item is in neither
        // result, a null input list gives an empty list, and a null listType throws
        // NullPointerException at listType.equals.
        return filteredTopicItemList;

    }
}
