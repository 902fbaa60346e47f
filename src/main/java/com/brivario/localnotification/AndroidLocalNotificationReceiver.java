/*
 * Receives the alarm broadcasts scheduled by the adapter, posts a system notification and handles
 * taps on it. A show action sets the app icon badge and builds a notification from the intent's
 * extras. The notification's content intent is another broadcast back to this receiver with the
 * open action. The open path launches the main activity and reports the tapped notification's id
 * to native code, deferred until the C++ side says it is loaded.
 */
package com.brivario.localnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.v4.app.NotificationCompat;

import com.brivario.AndroidPokerQtActivity;
import com.brivario.libs.BadgeAdapter;
import com.brivario.utils.AndroidCppLoadedInfo;
import com.brivario.vegasedition.R;

public class AndroidLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions come from the adapter's getNotificationAction and from createOpenPendingIntent;
        // anything else, including the empty action given to unknown types, is ignored.
        switch (intent.getAction()) {
            case "actionLocalNotificationShowJackpotArena":
            case "actionLocalNotificationShowDailyBonus":
            case "actionLocalNotificationShowVipProgram":
            case "actionLocalNotificationShowQuests":
                // The badge is set to 1, not incremented, however many notifications are pending.
                BadgeAdapter.setBadgeCount(context, 1);
                showNotification(context, intent);
                break;
            case "actionLocalNotificationOpen":
                onNotificationOpened(context, intent);
                break;
            default:
                break;
        }
    }

    private PendingIntent createOpenPendingIntent(Context context,
                                                  String notificationId, String notificationType) {
        Intent intent = new Intent(context, AndroidLocalNotificationReceiver.class);
        intent.putExtra("keyExtraLocalNotificationId", notificationId);
        intent.setAction("actionLocalNotificationOpen");
        // The type goes into the URI so that taps on different types map to different
        // PendingIntents, even though the request code is shared.
        intent.setData(Uri.parse("brivario://" + notificationType));
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for the same type, so the tap
        // carries this notification's id and not an older one.
        return PendingIntent.getBroadcast(context, 7233236, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void showNotification(Context context, Intent intent) {
        // These extra keys must match the ones the adapter's createPendingIntent writes.
        String notificationType =
                intent.getStringExtra("keyExtraLocalNotificationType");
        String notificationId =
                intent.getStringExtra("keyExtraLocalNotificationId");
        String notificationMessage =
                intent.getStringExtra("keyExtraLocalNotificationMessage");
        String notificationTitle =
                intent.getStringExtra("keyExtraLocalNotificationTitle");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        // DEFAULT_ALL turns on all default sound, vibration and light behaviour. Auto-cancel
        // removes the notification when it is tapped.
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.mipmap.application_icon))
                .setContentIntent(createOpenPendingIntent(context, notificationId, notificationType))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentText(notificationMessage)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Each type has a fixed notification id, so a new notification of that type replaces
            // the one already shown; unknown types share id 0.
            notificationManager.notify(getNotificationId(notificationType),
                    notificationBuilder.build());
        }
    }

    private void onNotificationOpened(Context context, Intent intent) {
        // The app is brought up at once, while the id report below may wait for native code.
        context.startActivity(createLaunchIntent(context));
        final String notificationId = intent.getStringExtra("keyExtraLocalNotificationId");
        // If native code is not loaded yet, the tap is queued and delivered once
        // AndroidCppLoadedInfo receives the load signal.
        AndroidCppLoadedInfo.runWhenCppLoaded(new Runnable() {
            @Override
            public void run() {
                nativeLocalNotificationClickedWithId(notificationId);
            }
        });
    }

    private int getNotificationId(String notificationType) {
        switch (notificationType) {
            case "JackpotArena":
                return 89495;
            case "DailyBonus":
                return 89494;
            case "VipProgram":
                return 89492;
            case "Quests":
                return 89493;
            default:
                return 0;
        }
    }

    private Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, AndroidPokerQtActivity.class);
        // Starting an activity from a receiver's non-Activity context requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        return intent;
    }

    /**
     * Implemented in native code; the id is the one copied from the scheduling JSON.
     */
    @Keep static private native void nativeLocalNotificationClickedWithId(String notificationId);
}
