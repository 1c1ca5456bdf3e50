/*
 * Tracks which weather, sex and topic options are selected for one packing list, and maps option
 * ids to titles and icons held in app array resources. The constructor parses the list's
 * comma-separated selections into three working lists. Toggle methods edit those lists in place,
 * and getTopicPreferencesString joins them back into strings. Each resource lookup first calls
 * setResourcesByCategory, which loads parallel id, icon and name arrays into shared fields that
 * the following loop reads by index. Other methods keep int counters in a preferences file keyed
 * by the list's permanent id, rebuild a settings item from the file named by LIST_ID_PREF, and
 * delete per-list files.
 */
package com.fenletix.packking.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenletix.packking.R;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;

import java.io.File;
import java.util.ArrayList;

public class ListSettingsHelper {

    /**
     * Name of the preferences file read by getExpiredListSettingsItem, where each option id maps
     * to a boolean and trip details sit under fixed string keys.
     */
    public String LIST_ID_PREF = "Settings";

    ListSettingsItem listSettings;
    Context mContext;

    /**
     * Working selections with one id per entry; ACTIVITIES, TRANSPORT and CUSTOMTOPIC ids all
     * share addedPreferences. They are only changed in memory; nothing in this class writes them
     * back to listSettings.
     */
    ArrayList<String> addedWeather;
    ArrayList<String> addedPreferences;
    ArrayList<String> addedSex;

    /**
     * Parallel arrays for the category last passed to setResourcesByCategory, where index i of
     * each describes the same option. Every method that reads them reloads them first, since
     * another call may have switched category.
     */
    TypedArray idsResource;
    TypedArray iconsResource;
    TypedArray namesResource;

    /**
     * Prefix of the per-list preferences file name; the permanent id is appended, so the snackbar,
     * counter and int methods of one list share one file.
     */
    public static final String LIST_SETTINGS = "ListSettings_";
    public static String SNACKBAR_SCROLLHORIZONTAL = "SCROLLHORIZONTAL";
    public static String SNACKBAR_CHECKINTRO = "CHECKINTRO";
    public static String SNACKBAR_UNCHECKINTRO = "UNCHECKINTRO";
    public static String SNACKBAR_ADDINTRO = "STARINTRO";

    public ListSettingsHelper(Context mContext, ListSettingsItem listSettings) {
        this.mContext = mContext;
        this.listSettings = listSettings;
        // A null string parses to an empty list, so these fields are never null after
        // construction.
        addedPreferences = getParsedTopicPreferences (listSettings.getmTopics());
        addedWeather =  getParsedTopicPreferences (listSettings.getmWeather());
        addedSex =  getParsedTopicPreferences (listSettings.getmSex());
    }

    /**
     * Builds one TopicItem per option, with its selected flag taken from the working lists. The
     * loop length comes from the icon array, so the id and name arrays must be at least as long.
     * An unrecognized category leaves the previous lookup's arrays in place, and before any
     * recognized lookup they are null.
     */
    public ArrayList<TopicItem> getSettingsForCategory(String category)
    {
        setResourcesByCategory(category);
        ArrayList<TopicItem> tempTopicItems = new ArrayList<>();

        for(int i=0; i < iconsResource.length(); i++) {
            String itemId = idsResource.getString(i);
            String itemTitle = namesResource.getString(i);
            int iconId = iconsResource.getResourceId(i, -1);
            Boolean statusChecked = getPreferenceStatus(itemId,category);

            TopicItem topicItem = new TopicItem(itemId, itemTitle, iconId,
                    statusChecked, category);
            tempTopicItems.add(topicItem);
        }
        return tempTopicItems;
    }

    /**
     * Toggles one id: it is added if absent and removed if present. Example: with addedWeather
     * [sun], one swap of sun empties it and a second restores [sun]. tempList refers to the
     * field's own list, so the change happens in place. Any other category toggles a fresh local
     * list and leaves all state unchanged.
     */
    public void swapPreferenceStatus (String itemId, String category)
    {
        ArrayList <String> tempList = new ArrayList<>();

        if (category.equals("WEATHER"))
            tempList = addedWeather;
        else if (category.equals("ACTIVITIES")|category.equals("TRANSPORT") | category.equals("CUSTOMTOPIC"))
            tempList = addedPreferences;
        else if (category.equals("SEX"))
            tempList = addedSex;

        if (tempList.contains(itemId) == false) {
            tempList.add(itemId);

        } else {
            tempList.remove(itemId);
        }

        if (category.equals("WEATHER"))
            addedWeather = tempList;
        else if (category.equals("ACTIVITIES")|category.equals("TRANSPORT")| category.equals("CUSTOMTOPIC"))
            addedPreferences = tempList;
        else if (category.equals("SEX"))
            addedSex = tempList;
    }

    /**
     * Removes an id from the shared topic list with no category check; an absent id leaves the
     * list unchanged.
     */
    public void removeCustomTopicFromSettings (String itemId)
    {
        ArrayList <String> tempList = new ArrayList<>();
        tempList = addedPreferences;


        if (tempList.contains(itemId)) {
            tempList.remove(itemId);
        }

        addedPreferences = tempList;
    }

    /**
     * Every category other than WEATHER and SEX, including CATEGORY and bag, is looked up in
     * addedPreferences. The lists are never null, so the catch is reached only when category
     * itself is null; the answer is then false.
     */
    public boolean getPreferenceStatus (String itemId, String category){

        try {

            if (category.equals("WEATHER")) {
                return addedWeather.contains(itemId);
            } else if (category.equals("SEX")) {
                return addedSex.contains(itemId);
            } else {
                return addedPreferences.contains(itemId);
            }
        }
        catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Searches the category's names for an exact, case-sensitive match and returns the id at the
     * same index; null means no match.
     */
    public String getIdForName(String name, String category)
    {
        setResourcesByCategory(category);

        for (int i=0; i<namesResource.length(); i++) {
            if (namesResource.getString(i).equals(name))
                return idsResource.getString(i);
        }

        return null;
    }

    /**
     * Tries, in order: id among default category ids, then bag ids; then itemId among
     * customTopics, activity topic ids and transport ids. The first hit returns the title at the
     * same index. With no hit, the raw itemId is returned, else the raw id, else an empty string;
     * for example, an unknown id "x" with a null itemId gives "x".
     */
    public String getTitleForId (String id, String itemId, ArrayList<TopicItem> customTopics)
    {
        Resources res = mContext.getResources();

        String title ="";
        if (id!=null) {
            title =id;


            TypedArray categories = res.obtainTypedArray(R.array.categories_default_ids);
            for (int j=0; j<categories.length(); j++)
            {
                if (categories.getString(j).equals(id)) {
                    TypedArray categoryTitles = res.obtainTypedArray(R.array.categories_default_strings);
                    return categoryTitles.getString(j);
                }
            }

            TypedArray bags = res.obtainTypedArray(R.array.bags_default_ids);
            for (int j=0; j<bags.length(); j++)
            {
                if (bags.getString(j).equals(id)) {
                    TypedArray bagTitles = res.obtainTypedArray(R.array.bags_default_string);
                    return bagTitles.getString(j);
                }
            }
        }
        if (itemId!=null) {
            title =itemId;

            if (customTopics != null) {
                String newTitle = getTopicTitleForId(itemId,customTopics);
                if (newTitle!=null) { return newTitle; }
            }

            TypedArray allTopics = res.obtainTypedArray(R.array.topics_ids);
            for (int j=0; j<allTopics.length(); j++)
            {
                if (allTopics.getString(j).equals(itemId)) {
                    TypedArray topicTitles = res.obtainTypedArray(R.array.topics_strings);
                    return topicTitles.getString(j);
                }
            }

            TypedArray transportTopics = res.obtainTypedArray(R.array.transport_ids);
            for (int j=0; j<transportTopics.length(); j++)
            {
                if (transportTopics.getString(j).equals(itemId)) {
                    TypedArray topicTitles = res.obtainTypedArray(R.array.transport_strings);
                    return topicTitles.getString(j);
                }
            }
        }

        return title;
    }

    /**
     * Linear search by id that returns null when nothing matches; each topic's id must be non-null
     * because equals is called on it.
     */
    public String getTopicTitleForId (String itemId, ArrayList<TopicItem> customTopics)
    {
        for(TopicItem t: customTopics) {
            if (t.getmItemId().equals(itemId))
            {
                return t.getmTitle();
            }
        }

        return null;
    }

    /**
     * Returns the id of the first custom topic whose title matches, or null.
     */
    public String getTopicIdForName (String title, ArrayList<TopicItem> customTopics)
    {
        for(TopicItem t: customTopics) {
            if (t.getmTitle().equals(title))
            {
                return t.getmItemId();
            }
        }

        return null;
    }


    /**
     * Names are matched case-sensitively, so "bag" is lower case while the others are upper case.
     * CUSTOMTOPIC and unknown names assign nothing and leave the previous arrays in place.
     */
    private void setResourcesByCategory(String category)
    {
        Resources res = mContext.getResources();

        if ("WEATHER".equals(category)) {
            idsResource = res.obtainTypedArray(R.array.weather_ids);
            iconsResource = res.obtainTypedArray(R.array.weather_icons);
            namesResource  = res.obtainTypedArray(R.array.weather_strings);
        }
        else if ("TRANSPORT".equals(category)) {
            idsResource = res.obtainTypedArray(R.array.transport_ids);
            iconsResource = res.obtainTypedArray(R.array.transport_icons);
            namesResource  = res.obtainTypedArray(R.array.transport_strings);
        }
        else if ("ACTIVITIES".equals(category)) {
            idsResource = res.obtainTypedArray(R.array.topics_ids);
            iconsResource = res.obtainTypedArray(R.array.topics_icons);
            namesResource  = res.obtainTypedArray(R.array.topics_strings);
        }
        else if ("SEX".equals(category)) {
            idsResource = res.obtainTypedArray(R.array.sex_ids);
            iconsResource = res.obtainTypedArray(R.array.sex_icons);
            namesResource  = res.obtainTypedArray(R.array.sex_strings);
        }
        else if ("CATEGORY".equals(category)) {
            idsResource = res.obtainTypedArray(R.array.categories_default_ids);
            iconsResource = res.obtainTypedArray(R.array.categories_default_icons);
            namesResource  = res.obtainTypedArray(R.array.categories_default_strings);
        }
        else if ("bag".equals(category)) {
            idsResource = res.obtainTypedArray(R.array.bags_default_ids);
            iconsResource = res.obtainTypedArray(R.array.bags_default_icon);
            namesResource  = res.obtainTypedArray(R.array.bags_default_string);
        }

    }


    /**
     * Maps a grid position to that category's option id and toggles it; the position must lie
     * within the category's id array.
     */
    public void setSettingsForPositionAndCategory (String category, int position) {

        setResourcesByCategory(category);
        String itemId = idsResource.getString(position);

        swapPreferenceStatus (itemId,category);
    }

    public String getSelectedId (String category, int position)
    {
        setResourcesByCategory(category);
        return idsResource.getString(position);
    }

    /**
     * Strips every space, splits on commas and drops empty parts. Example: " a, b,,c," becomes [a,
     * b, c], while null or an empty string yields an empty list.
     */
    public ArrayList<String> getParsedTopicPreferences (String prefString)
    {
        ArrayList<String> newPreferences = new ArrayList<>();
        if (prefString!=null) {
            String[] topicsArray = prefString.replace(" ", "").split(",");
            for (String topic : topicsArray) {
                if (topic.isEmpty()) {
                    continue;
                }
                newPreferences.add(topic);
            }
        }
        return newPreferences;
    }


    /**
     * Puts a comma after each id, so [a, b] gives "a,b,", which getParsedTopicPreferences reads
     * back as [a, b]. ACTIVITIES and TRANSPORT both return the shared list, custom ids included;
     * CUSTOMTOPIC and other names return an empty string.
     */
    public String getTopicPreferencesString (String category) {
        ArrayList <String> tempList = new ArrayList<>();

        if (category.equals("WEATHER"))
            tempList = addedWeather;
        else if (category.equals("ACTIVITIES")|category.equals("TRANSPORT"))
            tempList = addedPreferences;
        else if (category.equals("SEX"))
            tempList = addedSex;


        String settingsString ="";

        if (tempList!=null) {
            for (String topic : tempList) {
                settingsString += topic + ",";
            }
        }
        return settingsString;
    }

    /**
     * Collects every option id of the category stored as true in the LIST_ID_PREF file, each
     * followed by a comma. Ids with no stored value count as false.
     */
    private String getExpiredListSettingsForCategory(String category) {
        setResourcesByCategory(category);
        SharedPreferences settings = mContext.getSharedPreferences(LIST_ID_PREF, Context.MODE_PRIVATE);

        String topicsString ="";
        for(int i=0; i < idsResource.length(); i++) {
            String itemId = idsResource.getString(i);
            System.out.println("ListSettingsHelper: getExpiredListSettingsForCategory("+category+"):"+itemId+" is checked");

            if (settings.getBoolean(itemId, false) == true) {

                System.out.println("ListSettingsHelper: getExpiredListSettingsForCategory("+category+"):"+itemId+" is added");

                topicsString+=itemId+",";
            }
        }

        System.out.println("ListSettingsHelper: getExpiredListSettingsForCategory - Output topicsString:"+topicsString);


        return topicsString;
    }

    /**
     * Missing keys fall back to the given defaults. DURATION_NIGHTS is stored as a string and
     * parsed to an int, so a non-numeric value throws NumberFormatException.
     */
    public ListSettingsItem getExpiredListSettingsItem()
    {
        System.out.println ("ListSettingsHelper: getExpiredListSettingsItem()");
        SharedPreferences settings = mContext.getSharedPreferences(LIST_ID_PREF, Context.MODE_PRIVATE);
        settings.edit();

        ListSettingsItem tempListSettings = new ListSettingsItem();
        tempListSettings.setmTitle (settings.getString("DESTINATION", "Packing List Number 1"));
        tempListSettings.setmStartDate (settings.getString("DATE_START","0"));
        tempListSettings.setmEndDate (settings.getString("DATE_END","0"));
        tempListSettings.setmDuration (Integer.valueOf(settings.getString("DURATION_NIGHTS","0")));
        tempListSettings.setmWeather (getExpiredListSettingsForCategory("WEATHER"));
        System.out.println ("ListSettingsHelper - getmWeather:"+tempListSettings.getmWeather());


        // Concatenation works because each part already ends with a comma; for example, "hike,"
        // plus "car," gives "hike,car,".
        String topicsString=getExpiredListSettingsForCategory("ACTIVITIES");
        topicsString+=getExpiredListSettingsForCategory("TRANSPORT");
        tempListSettings.setmTopics (topicsString);
        System.out.println ("ListSettingsHelper - getmTopics():"+tempListSettings.getmTopics());



        return tempListSettings;
    }

    /**
     * Returns true until markIntroductionSnackbarAsShown has run once for this key in this list's
     * file, because an absent key reads as 0.
     */
    public boolean showIntroductionSnackbar(String key) {

        SharedPreferences settings = mContext.getSharedPreferences(LIST_SETTINGS+listSettings.getmPermanentId(), Context.MODE_PRIVATE);

        boolean snackbarStatus=false;

        if (settings.getInt(key,0)<1) {
            snackbarStatus=true;
        }
        return snackbarStatus;
    }

    public void markIntroductionSnackbarAsShown(String key) {

        SharedPreferences settings = mContext.getSharedPreferences(LIST_SETTINGS+listSettings.getmPermanentId(), Context.MODE_PRIVATE);
        // Reads, increments and commits the counter; an absent key starts from 0, so the first
        // call stores 1, and countActivity counts the same way.
        int currentStatus = settings.getInt(key,0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, (currentStatus+1));
        editor.commit();
    }

    public void countActivity (String key) {
        SharedPreferences settings = mContext.getSharedPreferences(LIST_SETTINGS+listSettings.getmPermanentId(), Context.MODE_PRIVATE);

        int currentCount = settings.getInt(key,0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, (currentCount+1));
        editor.commit();
    }

    public int getActivityCount (String key) {
        SharedPreferences settings = mContext.getSharedPreferences(LIST_SETTINGS+listSettings.getmPermanentId(), Context.MODE_PRIVATE);
        return settings.getInt(key,0);
    }


    /**
     * Selected flags of activity and transport options come from addedPreferences. Custom topics
     * keep whatever flag they already carry, such as the one set by getUpdatedCustomTopics, and
     * customTopics must not be null.
     */
    public ArrayList<TopicItem> getAllSelectedTopics (ArrayList<TopicItem> customTopics)
    {
        ArrayList<TopicItem> allTopics = new ArrayList<>();

        allTopics = getSettingsForCategory("ACTIVITIES");
        allTopics.addAll(getSettingsForCategory("TRANSPORT"));
        allTopics.addAll(customTopics);

        ArrayList<TopicItem> selectedTopics = new ArrayList<>();

        for (int j=0; j<allTopics.size(); j++) {
            if (allTopics.get(j).ismSelectedStatus()) {
                selectedTopics.add(allTopics.get(j));
            }
        }

        return selectedTopics;
    }

    /**
     * Shares the per-list file with the counters; getIntSettingsByKey returns 0 for absent keys.
     */
    public void setIntSettingsByKey(String key, int value) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(LIST_SETTINGS+listSettings.getmPermanentId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putInt(key, value);
        editor.commit();
    }

    public int getIntSettingsByKey(String key)
    {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(LIST_SETTINGS+listSettings.getmPermanentId(), Context.MODE_PRIVATE);

        return sharedPrefs.getInt(key, 0);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network this is null, and the result stays false.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Sets the suitcase icon and the selected flag from addedPreferences on each passed topic
     * itself, then returns a new list of the same objects; null input gives an empty list.
     */
    public ArrayList<TopicItem> getUpdatedCustomTopics(ArrayList<TopicItem> customTopics)
    {
        ArrayList<TopicItem> updatedCustomTopics = new ArrayList<>();

        if (customTopics != null) {

            for (TopicItem topic : customTopics) {
                String topicId = topic.getmItemId();
                topic.setmIconDrawableId(R.drawable.ic_suitcase);
                topic.setmSelectedStatus(getPreferenceStatus(topicId, "CUSTOMTOPIC"));
                updatedCustomTopics.add(topic);
            }
        }
        return updatedCustomTopics;
    }

    /**
     * Removes spaces, splits on commas and returns the first id selected in the category, else
     * null. Example: "a, b" with only b selected returns "b".
     */
    public String findMatchingTopic (String topicid, String category) {
        if (topicid != null) {
            String[] topicsArray = topicid.replace(" ", "").split(",");

            for (int j = 0; j < topicsArray.length; j++) {
                topicid = topicsArray[j];
                if (getPreferenceStatus(topicid, category)) {
                    return topicid;
                }
            }
        }
        return null;
    }



    /**
     * Deletes the settings file of the list with this permanent id, if there is one.
     */
    public static void deleteSharedPreferencesFile(Context context, int listId) {
        // Android stores a preferences file as its name plus .xml in this folder, so this matches
        // the file opened under LIST_SETTINGS plus the id. A false result from delete is ignored.
        String packageName = context.getPackageName();
        File dir = new File("/data/data/" + packageName + "/shared_prefs/");
        new File(dir, LIST_SETTINGS + listId + ".xml").delete();
    }

    /**
     * Deletes every file whose name contains LIST_SETTINGS anywhere; if the folder can't be
     * listed, listFiles returns null and nothing happens.
     */
    public static void deleteAllSharedPreferencesFiles(Context context)
    {
        String packageName = context.getPackageName();
        File dir = new File("/data/data/" + packageName + "/shared_prefs/");
        File[] files = dir.listFiles();
        if (files != null) {
            for(File file: files) {
                if(file.getName().contains(LIST_SETTINGS)) {
                    file.delete();
                }
            }
        }
    }

}
