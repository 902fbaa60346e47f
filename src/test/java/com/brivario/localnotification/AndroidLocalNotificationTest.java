/*
 * Drives the notification adapter end to end under Robolectric. JSON goes in through the adapter's
 * schedule and cancel calls, and the shadow AlarmManager shows which alarms are set. Sending an
 * alarm's PendingIntent posts the notification and sets the badge. Tapping the notification must
 * start the launcher activity. It must also report the id to NativeSide, but only after
 * AndroidCppLoadedInfo has been marked loaded. @Before clears the static lists and the loaded
 * flag, since both outlive a single test.
 */
package com.brivario.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.brivario.AndroidPokerQtActivity;
import com.brivario.utils.AndroidCppLoadedInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

import stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocalNotificationTest {
    /**
     * Each variant below is this JSON with one value replaced, so the id stays n1 while the title,
     * subtype or type changes.
     */
    private static final String DAILY_BONUS =
            "{\"id\":\"n1\",\"type\":\"DailyBonus\",\"subtype\":\"1day\",\"title\":\"Bonus\",\"message\":\"Come back\",\"delaySeconds\":60}";

    private Application application;
    private AndroidLocalNotificationAdapter adapter;
    private ShadowAlarmManager alarms;

    @Before
    public void startApp() {
        NativeSide.clear();
        AndroidCppLoadedInfo.reset();
        application = RuntimeEnvironment.getApplication();
        // Starting the activity is what builds the adapter, and the getter is the tests' only way
        // to reach it.
        adapter = Robolectric.buildActivity(AndroidPokerQtActivity.class).setup().get()
                .getLocalNotificationAdapter();
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduleSetsOneAlarmPerTypeAndSubtype() {
        // Read before scheduling. The trigger is expected at this time plus delaySeconds in ms: 60
        // s gives now + 60000.
        long now = ShadowSystem.currentTimeMillis();
        adapter.nativeCallScheduleLocalNotification(DAILY_BONUS);
        // Same type and subtype a second time: the first alarm is replaced rather than joined, so
        // one alarm with the newer title remains.
        adapter.nativeCallScheduleLocalNotification(DAILY_BONUS.replace("\"Bonus\"", "\"Newer\""));

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).getType());
        assertEquals(now + 60000, scheduled.get(0).getTriggerAtMs());
        // The saved intent is what the alarm will deliver, and the notification fields travel in
        // its extras under these keys.
        Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals("n1", intent.getStringExtra("keyExtraLocalNotificationId"));
        assertEquals("Newer", intent.getStringExtra("keyExtraLocalNotificationTitle"));
        assertEquals("Come back", intent.getStringExtra("keyExtraLocalNotificationMessage"));
        assertEquals("DailyBonus", intent.getStringExtra("keyExtraLocalNotificationType"));
    }

    @Test
    public void cancelRemovesTheListedSubtypesOfItsTypeOnly() {
        adapter.nativeCallScheduleLocalNotification(DAILY_BONUS);
        adapter.nativeCallScheduleLocalNotification(DAILY_BONUS.replace("1day", "7day"));
        adapter.nativeCallScheduleLocalNotification(DAILY_BONUS.replace("DailyBonus", "JackpotArena"));

        // A type with nothing scheduled removes nothing.
        adapter.nativeCallCancelLocalNotification("Unknown");
        assertEquals(3, alarms.getScheduledAlarms().size());

        // Drops both DailyBonus alarms (subtypes 1day and 7day) and keeps the JackpotArena alarm.
        adapter.nativeCallCancelLocalNotification("DailyBonus");
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals("JackpotArena", shadowOf(scheduled.get(0).operation).getSavedIntent()
                .getStringExtra("keyExtraLocalNotificationType"));
    }

    @Test
    public void dueAlarmShowsTheNotificationAndSetsTheBadge() throws Exception {
        // Without a launcher that resolves for HOME, ShortcutBadger sends no badge broadcast and
        // this test would fail.
        addLauncher();
        Notification notification = fireDailyBonus();

        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        boolean badgeSet = false;
        // Any broadcast with the badge action and a count of 1 passes, and other broadcasts in the
        // list are ignored.
        for (Intent broadcast : shadowOf(application).getBroadcastIntents()) {
            badgeSet |= "android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())
                    && broadcast.getIntExtra("badge_count", 0) == 1;
        }
        assertTrue(badgeSet);
    }

    @Test
    public void tappedNotificationStartsTheAppAndReportsItsIdOnceLoaded() throws Exception {
        // Sending the content intent acts as the user's tap, and idle runs what that posted on the
        // main looper.
        fireDailyBonus().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(AndroidPokerQtActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Before loading, the click report is held back rather than dropped.
        assertTrue(NativeSide.clickedNotificationIds.isEmpty());

        // Marking the native side loaded runs the held report, which delivers n1.
        AndroidCppLoadedInfo.nativeCallSetIsCppLoaded();
        assertEquals(List.of("n1"), NativeSide.clickedNotificationIds);
    }

    /**
     * Schedules DAILY_BONUS, fires its alarm at once and returns the notification posted under the
     * fixed id 89494.
     */
    private Notification fireDailyBonus() throws Exception {
        adapter.nativeCallScheduleLocalNotification(DAILY_BONUS);
        alarms.getNextScheduledAlarm().operation.send();
        // Idle lets the broadcast sent by the PendingIntent reach its receiver before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(89494);
    }

    /** A launcher that resolves for HOME and takes the badge broadcast, as ShortcutBadger needs. */
    private void addLauncher() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "test.launcher";
        launcher.activityInfo.name = "test.launcher.Launcher";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        // The second entry lets the badge broadcast resolve to the same launcher package.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }
}
