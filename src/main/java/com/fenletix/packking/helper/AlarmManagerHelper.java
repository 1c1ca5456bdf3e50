/*
 * Schedules one-shot broadcasts to AlarmReceiver carrying notification text, the alarm type and an
 * optional article URL, and checks whether such a broadcast is pending. The alarm type is also the
 * PendingIntent request code, so each type keeps at most one pending alarm.
 */
package com.fenletix.packking.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmManagerHelper {
    private Context mContext;

    public static final int REMINDER = 1;
    public static final int ARTICLE = 2;

    public void scheduleAlarm(Long alarmTime, String alarmContentTitle, String alarmContentText, int alarmType , String articleURL) {
        Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
        alarmIntent.putExtra(AlarmReceiver.ALARM_CONTENTITLE, alarmContentTitle);
        alarmIntent.putExtra(AlarmReceiver.ALARM_CONTENTTEXT, alarmContentText);
        alarmIntent.putExtra(AlarmReceiver.ALARMTYPE, alarmType);

        if(articleURL != null){
            alarmIntent.putExtra("articleURL" , articleURL);
        }

        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT writes the new extras into an existing PendingIntent of this type,
        // and set with that same PendingIntent replaces its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, alarmType, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }

    public boolean checkIfAlarmExists(int alarmType) {
        Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
        // Matching ignores extras, so this finds a PendingIntent made by scheduleAlarm with the
        // same type; FLAG_NO_CREATE returns null instead of creating one.
        return (PendingIntent.getBroadcast(mContext, alarmType, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    public AlarmManagerHelper(Context context){
        this.mContext = context;
    }
}
