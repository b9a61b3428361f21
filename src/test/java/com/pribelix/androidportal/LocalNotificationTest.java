/*
 * Tests the local notification path end to end under Robolectric. A broadcast to
 * LocalNotificationReceiver must post exactly one notification whose title, text, icon and channel
 * are checked. The tap intent is then taken from that notification and used to create
 * NotificationOpenActivity. That activity must print two UnitySendMessage lines, start the
 * registered launch activity and finish. The steps must run in this order, because each one uses
 * the result of the one before.
 */
package com.pribelix.androidportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solberen.lab.core.Printed;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Captures printed output so the test can read the UnitySendMessage lines as text.
     */
    @Rule public final Printed printed = new Printed();

    @Test
    public void localNotificationOpensTheLaunchActivityAndTellsUnity() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers UnityPlayerActivity as the launch activity. The check after the open activity
        // is created expects this class to be started next.
        UnityGCMRegister.setupLaunchActivity(UnityPlayerActivity.class.getName(), game);

        // ol_text should become the notification text and ol_p the pMessage argument. The extra
        // key "field" should reach Unity as JSON.
        game.sendBroadcast(new Intent(game, LocalNotificationReceiver.class)
                .putExtra("ol_text", "Your crops are ready")
                .putExtra("ol_p", "farm:crops")
                .putExtra("field", "3"));
        // The broadcast is only queued by sendBroadcast, so the main looper must be idled before
        // the receiver has run and posted anything.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification is expected from one broadcast.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // posted on a channel, which Android 8 and later require
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The title is a fixed string, not one of the broadcast extras.
        assertEquals("Solberen Lab", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your crops are ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon must be the drawable named notification_icon, looked up by name in the
        // test app's package.
        assertEquals(game.getResources().getIdentifier("notification_icon", "drawable", game.getPackageName()),
                n.getSmallIcon().getResId());

        // The tap opens NotificationOpenActivity with "ol_p" and the other extras as JSON.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationOpenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("3", new JSONObject(tap.getStringExtra("json")).getString("field"));

        // Output from earlier steps is taken and dropped, so the next take holds what creating the
        // open activity printed.
        printed.take();
        NotificationOpenActivity open = Robolectric.buildActivity(NotificationOpenActivity.class, tap).create().get();
        String out = printed.take();
        // Each line must match exactly, including the trailing newline. pMessage carries the ol_p
        // value "farm:crops".
        assertTrue(out.contains("UnitySendMessage: OLAndroidUnity pMessage farm:crops\n"));
        // The JSON holds only "field", so neither ol_text nor ol_p is passed on in this message.
        assertTrue(out.contains("UnitySendMessage: OLAndroidUnity OnMessage {\"field\":\"3\"}\n"));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        // The open activity must finish itself after starting the game activity.
        assertTrue(open.isFinishing());
    }
}
