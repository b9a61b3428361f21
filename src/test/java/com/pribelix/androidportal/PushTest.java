/*
 * Simulates the push service under Robolectric and checks what reaches Unity and the notification
 * shade. deliver broadcasts an intent into the app's own package and idles the main looper so the
 * receivers run. It then drains the queue of started services, runs each start aimed at the
 * requested service, and idles every looper so that posted work finishes. The test walks through a
 * registration, a registration error, and two received pushes that end as a single notification.
 * That notification's tap passes through NotificationReceiver and then opens the game activity.
 */
package com.pribelix.androidportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.solberen.lab.core.Printed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Collects what the code under test prints, including the UnitySendMessage lines the
     * assertions search for.
     */
    @Rule public final Printed printed = new Printed();

    /**
     * Plays the push service: broadcasts its intent to the app, then runs the named service for
     * the intents the receivers hand on, until it is done. Returns what was printed meanwhile.
     */
    String deliver(Context c, Intent fromPushService, Class<? extends Service> service) {
        // Discards earlier output, so the returned text belongs to this delivery alone.
        printed.take();
        // The package and the package-named category aim the broadcast at the app's own receivers
        // that filter on that category.
        c.sendBroadcast(fromPushService.setPackage(c.getPackageName()).addCategory(c.getPackageName()));
        // Receivers run on the main looper, so it is idled before the started-service queue is
        // read; otherwise the queue would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf((Application) c.getApplicationContext());
        Intent started;
        // Each queued start is consumed; only those naming the requested service are built and
        // started, with start id 1, and any others are dropped.
        while ((started = app.getNextStartedService()) != null)
            if (started.getComponent() != null && started.getComponent().getClassName().equals(service.getName()))
                Robolectric.buildService(service, started).create().startCommand(0, 1);
        // Service work may post to loopers other than the main one, so all of them are idled
        // before the output is taken.
        for (Looper l : ShadowLooper.getAllLoopers())
            shadowOf(l).idle();
        return printed.take();
    }

    @Test
    public void pushServiceIntentsReachUnityAndATappedPushOpensTheGame() throws Exception {
        // A plain activity supplies the context and application for the broadcasts.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String registration = "com.google.android.c2dm.intent.REGISTRATION";

        String out = deliver(game, new Intent(registration).putExtra("registration_id", "reg-42"),
                UnityGCMIntentService.class);
        // A registration id is both reported to Unity and stored, so GCMRegistrar returns it
        // afterwards.
        assertTrue(out.contains("UnitySendMessage: OLAndroidUnity OnRegistered reg-42\n"));
        assertEquals("reg-42", GCMRegistrar.getRegistrationId(game));

        // An error extra in place of a registration id goes to Unity through OnError with the
        // error text.
        out = deliver(game, new Intent(registration).putExtra("error", "AUTHENTICATION_FAILED"),
                UnityGCMIntentService.class);
        assertTrue(out.contains("UnitySendMessage: OLAndroidUnity OnError AUTHENTICATION_FAILED\n"));

        String receive = "com.google.android.c2dm.intent.RECEIVE";
        // Two receive pushes in a row; the checks below expect the second to replace the first
        // rather than post another notification.
        deliver(game, new Intent(receive).putExtra("message", "Raid at noon").putExtra("gaealog", "log-7"),
                UnityGCMIntentService.class);
        deliver(game, new Intent(receive).putExtra("message", "Raid now").putExtra("gaealog", "log-8"),
                UnityGCMIntentService.class);

        // One notification, replaced by the newest push, whose tap goes to NotificationReceiver.
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // posted on a channel, which Android 8 and later require
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("Solberen Lab", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Raid now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the PendingIntent carries the gaealog extra of the newest push,
        // log-8 here.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals("log-8", tap.getStringExtra("gaealog"));

        // Firing the tap and idling lets NotificationReceiver run, and the activity it starts is
        // read from the application's started-activity queue.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf((Application) game.getApplicationContext()).getNextStartedActivity();
        assertEquals("com.solberen.activity.SODABaseActivity", opened.getComponent().getClassName());
    }
}
