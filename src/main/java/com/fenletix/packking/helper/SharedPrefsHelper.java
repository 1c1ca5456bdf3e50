/*
 * Wraps the app-wide preferences file named by GLOBAL with typed reads and writes, each write
 * committing synchronously. It also draws random values for a stored test group and for a per-call
 * upgrade-ad choice. The constructor opens the file, and every method relies on it.
 */
package com.fenletix.packking.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {

    private static final String TAG = "SharedPrefsHelper";

    private static final String GLOBAL = "GLOBALSETTINGS";

    public static final String GLOBAL_EXISTINGLISTS = "EXISTINGLISTS";

    public static final String GLOBAL_UID_ANONYMOUS = "UID_ANONYMOUS";
    public static final String GLOBAL_UPGRADED = "UPGRADED";
    public static final String GLOBAL_UPGRADED_DETAILS = "UPGRADED_DETALS";
    public static final String GLOBAL_TGROUP = "TGROUP";
    public static final String GLOBAL_DARKMODE = "DARKMODE";

    SharedPreferences settings;
    Context mContext;

    public void writeBool (String key, boolean value)
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void writeInt (String key, int value)
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void writeString (String key, String value)
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Absent keys read as false here, 0 in receiveInt and null in receiveString.
     */
    public boolean receiveBool (String key)
    {
        return settings.getBoolean(key,false);
    }

    public int receiveInt (String key)
    {
        return settings.getInt(key,0);
    }

    public String receiveString (String key)
    {
        return settings.getString(key,null);
    }


    // Assigns a random test group (3 or 4) once and keeps it
    public int receiveTestGroup ()
    {

        int testGroup = receiveInt(SharedPrefsHelper.GLOBAL_TGROUP);

        // An absent key reads as 0, so the first call draws a group, and stored values 1 or 2 are
        // also redrawn. Math.random()*2+1 lies in [1,3) and truncates to 1 or 2; for example, 0.7
        // gives 2.4, then 2, plus 2 is 4.
        if (testGroup <= 2)
        {
            testGroup= (int) (Math.random()*2+1)+2;
            writeInt(SharedPrefsHelper.GLOBAL_TGROUP,testGroup);
        }

        return testGroup;
    }

    public boolean showUpgradeAd() {

        // Drawn afresh on every call and never stored, so about half of all calls return true.
        int testGroup = ((int) (Math.random()*2+1));
        boolean showAd=false;

        if (testGroup == 2)
            showAd = true;

        return showAd;
    }

    public SharedPrefsHelper(Context context)
    {
        mContext = context;
        settings = mContext.getSharedPreferences(GLOBAL, Context.MODE_PRIVATE);
    }
}
