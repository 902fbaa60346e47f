/*
 * Schedules and cancels the app's local notifications through AlarmManager on request from native
 * code. Scheduling parses a JSON payload and builds a broadcast intent aimed at
 * AndroidLocalNotificationReceiver, then copies the payload into the intent's extras. The intent's
 * action comes from the notification type and its data URI from the subtype. Cancelling rebuilds
 * the same action and URI for each known subtype of a type, because alarms are matched by intent
 * identity and not by extras. Both paths share one request code, so only the action and URI tell
 * alarms apart.
 */
package com.brivario.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;

import com.google.gson.Gson;

public class AndroidLocalNotificationAdapter {
    /**
     * These lists must name every subtype that is scheduled for their type, or that subtype's
     * alarm survives a cancel by type.
     */
    private static final String[] jackpotArenaSuffixes = {"3min", "8h", "16h", "new_ticket"};
    private static final String[] dailyBonusSuffixes = {"1day", "3day", "7day", "3minute"};
    private static final String[] questTypes = {"quest_claim", "quest_new"};

    private final Activity activity;

    public AndroidLocalNotificationAdapter(Activity activity) {
        this.activity = activity;
    }

    @Keep
    public void nativeCallScheduleLocalNotification(String notificationJson) {
        // A null alarm service makes scheduling do nothing, with no error.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            AndroidLocalNotificationData data =
                    parseNotificationData(notificationJson);
            Intent intent = createIntent(data.getType(), data.getSubtype());
            PendingIntent pendingIntent = createPendingIntent(intent, data);

            // RTC is wall-clock time and does not wake the device; a delay of 90 seconds fires at
            // now + 90,000 ms. Setting an alarm with an equal PendingIntent replaces the earlier
            // one, so rescheduling the same type and subtype moves the alarm.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + data.getDelaySeconds() * 1000L, pendingIntent);
        }
    }

    @Keep
    public void nativeCallCancelLocalNotification(String notificationType) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Unknown types match no case and cancel nothing; switching on a null String throws
            // NullPointerException.
            switch (notificationType) {
                case "JackpotArena":
                    for (String jackpotArenaSuffix : jackpotArenaSuffixes) {
                        Intent intent = createIntent(notificationType, jackpotArenaSuffix);
                        alarmManager.cancel(createPendingIntent(intent, null));
                    }
                    break;
                case "DailyBonus":
                    for (String dailyBonusSuffix : dailyBonusSuffixes) {
                        Intent intent = createIntent(notificationType, dailyBonusSuffix);
                        alarmManager.cancel(createPendingIntent(intent, null));
                    }
                    break;
                case "VipProgram":
                    // VipProgram has a single subtype, so it is cancelled directly without a list.
                    alarmManager.cancel(createPendingIntent(createIntent(notificationType, "3min"), null));
                    break;
                case "Quests":
                    for (String questType : questTypes) {
                        Intent intent = createIntent(notificationType, questType);
                        alarmManager.cancel(createPendingIntent(intent, null));
                    }
                    break;
            }
        }
    }

    /**
     * Null data gives an intent with no extras, used only for cancelling; it still matches the
     * scheduled alarm because PendingIntent equality ignores extras.
     */
    private PendingIntent createPendingIntent(Intent intent, AndroidLocalNotificationData data) {
        if (data != null) {
            intent.putExtra("keyExtraLocalNotificationId", data.getId());
            intent.putExtra("keyExtraLocalNotificationMessage", data.getMessage());
            intent.putExtra("keyExtraLocalNotificationTitle", data.getTitle());
            intent.putExtra("keyExtraLocalNotificationType", data.getType());
        }

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and replaces its extras
        // with the new ones.
        return PendingIntent.getBroadcast(activity.getApplicationContext(), 7204563, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AndroidLocalNotificationData parseNotificationData(String notificationJson) {
        return new Gson().fromJson(notificationJson, AndroidLocalNotificationData.class);
    }

    private Intent createIntent(String notificationType, String notificationSubtype) {
        Intent intent = new Intent(activity.getApplicationContext(), AndroidLocalNotificationReceiver.class);
        intent.setAction(getNotificationAction(notificationType));
        intent.setData(Uri.parse("brivario://" + notificationSubtype));
        return intent;
    }

    private String getNotificationAction(String notificationType) {
        switch (notificationType) {
            case "JackpotArena":
                return "actionLocalNotificationShowJackpotArena";
            case "DailyBonus":
                return "actionLocalNotificationShowDailyBonus";
            case "VipProgram":
                return "actionLocalNotificationShowVipProgram";
            case "Quests":
                return "actionLocalNotificationShowQuests";
            default:
                // An unknown type gets an empty action, which the receiver's switch ignores.
                return "";
        }
    }
}
