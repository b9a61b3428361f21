/*
 * Tests local notifications that KCommonUtilities schedules through AlarmManager and
 * KBNotificationMgr: when they fire, how the JSON bundle is built, how ids are used, and how
 * cancels behave, including after a simulated process restart. It also checks that a screen-on
 * broadcast is reported through KSysMgr. Alarms are inspected with Robolectric's
 * ShadowAlarmManager, and each alarm's saved intent carries the id, the message and the "bundle"
 * extra. start() builds a plain Activity and initialises the manager, while the first test uses
 * SODABaseActivity instead. newProcess resets the singleton and its static match map by reflection
 * while the scheduled alarms stay in place.
 */
package com.solberen.lab.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.solberen.activity.SODABaseActivity;
import com.solberen.lab.core.Printed;
import com.solberen.lab.core.UnityTool;
import com.solberen.lab.manager.KBNotificationMgr;
import com.solberen.lab.manager.KSysMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    @Rule public final Printed printed = new Printed();
    Activity activity;
    ShadowAlarmManager alarms;

    void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
        // The manager is given the activity before any push is scheduled.
        KBNotificationMgr.getInstance().init(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    Bundle bundleOf(ScheduledAlarm alarm) {
        // This reads the bundle attached to the alarm's intent, which is null when none was
        // attached.
        return shadowOf(alarm.operation).getSavedIntent().getBundleExtra("bundle");
    }

    @Test
    public void localPushFiresAsANotificationThatOpensTheGame() {
        // the game's resume clears notifications, which leaves PendingIntents for codes 1000-1009
        activity = Robolectric.buildActivity(SODABaseActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The time is taken before scheduling, so a delay of 60 seconds must put the trigger at
        // least 60000 ms after it.
        long now = System.currentTimeMillis();
        KCommonUtilities.localPushFromUnity("Your energy is full", 60, "{\"tid\":\"t-1\",\"sound\":\"default\"}");

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 60000);
        // Firing sends the alarm's PendingIntent, and idling the main looper lets the receiver run
        // and post the notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // posted on a channel, which Android 8 and later require
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The title is fixed text, while the pushed message becomes the body.
        assertEquals("Solberen Lab", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your energy is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.solberen.activity.SODABaseActivity", tap.getComponent().getClassName());
        // The tid from the JSON reaches the intent that opens the game.
        assertEquals("t-1", tap.getStringExtra("tid"));
    }

    @Test
    public void bundleFromJsonKeepsEveryValueAsTextAndBadJsonStillNotifies() {
        start();
        // A JSON number and a boolean come back as the strings "7" and "true".
        KCommonUtilities.localPushFromUnity("a", 1, "{\"level\":7,\"vip\":true,\"name\":\"x\"}");
        // getNextScheduledAlarm removes the alarm from the shadow's list, so each call below reads
        // the alarm just scheduled.
        Bundle b = bundleOf(alarms.getNextScheduledAlarm());
        assertEquals("7", b.getString("level"));
        assertEquals("true", b.getString("vip"));
        assertEquals("x", b.getString("name"));

        KCommonUtilities.localPushFromUnity("b", 1, "{not json");
        // Malformed JSON and, below, an empty string still schedule the alarm, just without a
        // bundle.
        assertNull(bundleOf(alarms.getNextScheduledAlarm()));
        KCommonUtilities.localPushFromUnity("c", 1, "");
        assertNull(bundleOf(alarms.getNextScheduledAlarm()));
    }

    @Test
    public void idsKeepAlarmsApartAndCancelsDoWhatTheySay() {
        start();
        // A null JSON argument schedules a push with no bundle.
        KCommonUtilities.localPushFromUnity("a", 10, null);
        KCommonUtilities.localPushFromUnity("b", 20, null);
        List<ScheduledAlarm> two = alarms.getScheduledAlarms();
        assertEquals(2, two.size());
        int first = shadowOf(two.get(0).operation).getSavedIntent().getIntExtra("id", -1);
        // Ids handed out automatically are consecutive, and the request codes differ so that the
        // two PendingIntents do not replace each other.
        assertEquals(first + 1, shadowOf(two.get(1).operation).getSavedIntent().getIntExtra("id", -1));
        assertNotEquals(shadowOf(two.get(0).operation).getRequestCode(), shadowOf(two.get(1).operation).getRequestCode());

        // Notify takes the caller's id: the same id again replaces that alarm and its text.
        KCommonUtilities.Notify("title", 1003, "Build done", 30);
        KCommonUtilities.Notify("title", 1003, "Upgrade done", 40);
        // Two calls with id 1003 add one alarm, not two, so the count is 3.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertTrue(KBNotificationMgr.getInstance().haveNotification(1003));
        assertEquals("Upgrade done", shadowOf(alarms.getScheduledAlarms().get(2).operation).getSavedIntent().getStringExtra("message"));

        // CancelNotification forgets the id and cancels its alarm.
        KCommonUtilities.CancelNotification("title", 1003);
        assertFalse(KBNotificationMgr.getInstance().haveNotification(1003));
        // Only the two alarms with automatic ids are left.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // CancelAllNotification cancels the kept alarms and ids 1000-1009.
        KCommonUtilities.CancelAllNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // After the cancel, no alarms remain and the first automatic id is no longer known.
        assertFalse(KBNotificationMgr.getInstance().haveNotification(first));
    }

    /** A new process: a new manager that keeps no PendingIntents, while the alarms stay set. */
    void newProcess() throws Exception {
        Field instance = KBNotificationMgr.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field match = KBNotificationMgr.class.getDeclaredField("match");
        match.setAccessible(true);
        ((Map<?, ?>) match.get(null)).clear();
        KBNotificationMgr.getInstance().init(activity);
    }

    @Test
    public void cancelAllAfterARestartCancelsTheAlarmsOfTheProcessBefore() throws Exception {
        start();
        newProcess();
        // The alarm belongs to the first simulated process, so the manager that cancels below
        // never saw it.
        KCommonUtilities.localPushFromUnity("a", 60, null);
        newProcess();
        KCommonUtilities.CancelAllNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void screenOnReportsTheLockState() {
        start();
        // The object and method names set here appear in the printed UnitySendMessage line.
        KSysMgr.getInstance().setUnityParams("SysMgr", "OnSys");
        printed.take();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON).setPackage(activity.getPackageName()));
        // printed.get idles the main looper so the screen-on receiver runs, and the line it prints
        // ends with the lock state false.
        assertTrue(printed.get().contains("UnitySendMessage: SysMgr OnSys 1:false\n"));
    }
}
