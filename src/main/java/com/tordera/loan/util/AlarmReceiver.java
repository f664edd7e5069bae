/*
 * Posts a fixed notification each time this receiver gets the "NOTIFICATION" broadcast, then arms
 * a one-shot alarm that sends the same broadcast again 24 hours later. The cycle keeps going only
 * as long as each delivery re-arms it. scheduleAlarm is private and is called only from onReceive,
 * so the first broadcast has to come from outside this class. Tapping the notification opens
 * NewEnterActivity.
 */
package com.tordera.loan.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.tordera.loan.R;
import com.tordera.loan.ui2.NewEnterActivity;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Below KitKat nothing is scheduled, so the daily chain stops after the current notification.
     */
    private static void scheduleAlarm(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("NOTIFICATION");
            //统一固定 requestCode，方便取消及更新
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // The intent uses the same component, action and request code 0 each time, so
            // cancelling the matching PendingIntent first leaves at most one pending alarm for
            // this broadcast.
            alarmManager.cancel(alarmIntent);

            // 24小时执行一次
            int hours = 24;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
            int delay = hours * 60 * 60 * 1000;
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and may wake the
            // device. set() fires once and may be delivered late on KitKat and later, which is why
            // onReceive re-arms it.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, alarmIntent);

            Logger.logInfo("scheduleAlarms elapsedRealtime = " + SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("AlarmReceiver action = " + intent.getAction());

        // Any other action is ignored and does not re-arm the alarm.
        if (intent.getAction().equals("NOTIFICATION")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //点击通知后启动的activity
            Intent intentMain = new Intent(context, NewEnterActivity.class);
            PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, intentMain, 0);

            CharSequence from = context.getString(R.string.app_name) + " 最新口子，请点击查看";
            CharSequence message = "最新口子，请点击查看";
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(AppUtils.getAppIconResId(context)) //小图标
                    .setTicker(from)//状态栏上的通知栏文字
                    .setContentTitle(from) //标题
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))///消息内容
                    .setContentIntent(pendingIntentMain) // 点击事件
                    .setAutoCancel(true) // 自动关闭
                    .setNumber(1)
                    .build();
            // The fixed id 1001 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1001, notification);

            AlarmReceiver.scheduleAlarm(context);
        }
    }
}
