/*
 * Turns an alarm broadcast into a vibrating notification whose tap opens either the list overview
 * or an article. It reads the extras that AlarmManagerHelper.scheduleAlarm writes, then picks the
 * target activity by alarm type. The type serves as both request code and notification id, so a
 * newer alarm of one type replaces the shown notification of that type.
 */
package com.fenletix.packking.helper;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.fenletix.packking.R;
import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.ListOverviewActivity;
import com.fenletix.packking.models.ListSettingsItem;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ALARM_CONTENTITLE = "alarmContentTitle";
    public static final String ALARMTYPE = "alarmType";
    public static final String ALARM_CONTENTTEXT = "alarmContentText";
    public static final String FROMALARMCRECEIVER = "fromAlarmReceiver";

    Activity mActivity;
    ListSettingsItem listSettings;
    Intent resultIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        String contentTitle = intent.getStringExtra(ALARM_CONTENTITLE);
        String contentText = intent.getStringExtra(ALARM_CONTENTTEXT);
        // A missing type reads as 0, which matches neither REMINDER nor ARTICLE.
        int alarmType = intent.getIntExtra(ALARMTYPE, 0);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcherlite);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The pattern waits 500 ms, then vibrates for 1000 ms.
        notificationBuilder.setVibrate(new long[]{500, 1000});


        if (alarmType == AlarmManagerHelper.REMINDER) {
            resultIntent = new Intent(context, ListOverviewActivity.class);
            // The reminder's title is the only extra that ListOverviewActivity receives.
            resultIntent.putExtra(FROMALARMCRECEIVER, contentTitle);
        }
        else if (alarmType == AlarmManagerHelper.ARTICLE){
            resultIntent = new Intent(context, ArticleActivity.class);
            // The URL that scheduleAlarm stored under this same key is copied on to
            // ArticleActivity.
            String articleUrl = intent.getStringExtra("articleURL");
            resultIntent.putExtra("articleURL" , articleUrl);
        }

        // Keyed by alarm type; FLAG_UPDATE_CURRENT swaps in this intent's extras if a tap intent
        // for the type already exists.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        alarmType,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        notificationBuilder.setContentIntent(resultPendingIntent);
        manager.notify(alarmType, notificationBuilder.build());
    }
}
