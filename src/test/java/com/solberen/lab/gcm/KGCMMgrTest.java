package com.solberen.lab.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.solberen.lab.core.BaseConst;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.Printed;
import com.solberen.lab.core.UnityTool;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class KGCMMgrTest {
    @Rule public final Printed printed = new Printed();

    /** Plays the push service: its broadcast goes through KGCMReceiver to KGCMIntentService. */
    static void deliver(Context c, Intent fromPushService) {
        // The package and the package-name category are set so that only this app's receiver gets
        // the broadcast.
        c.sendBroadcast(fromPushService.setPackage(c.getPackageName()).addCategory(c.getPackageName()));
        // Idling runs the receiver, which starts the intent service.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf((Application) c.getApplicationContext());
        Intent started;
        // Robolectric only records started services, so each KGCMIntentService start is run here
        // by hand and the others are skipped.
        while ((started = app.getNextStartedService()) != null)
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(KGCMIntentService.class.getName()))
                Robolectric.buildService(KGCMIntentService.class, started).create().startCommand(0, 1);
        // Every looper is idled, because the service's work can be posted to loopers other than
        // the main one.
        for (Looper l : ShadowLooper.getAllLoopers())
            shadowOf(l).idle();
    }

    /** Starts KGCMMgr as Unity and the activity would; a new process makes a new manager. */
    static KGCMMgr init(final Activity activity, final Intent launch, boolean newProcess) throws Exception {
        if (newProcess) {
            // Clearing the static instance makes getInstance build a new manager, as a fresh
            // process would.
            Field f = KGCMMgr.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        KGCMMgr mgr = KGCMMgr.getInstance();
        mgr.setUnityParams("GCMMgr", "OnGCM");
        mgr.initInAndroid(activity, launch, "http://127.0.0.1:9/", "sender-9");
        return mgr;
    }

    @Test
    public void registersReportsIdAndTidAndPostsPushes() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
        UnityPlayer.currentActivity = activity;
        // The game's postInit starts the lifecycle adapter that keeps the id.
        KOLAdapter.getInstance();
        final KGCMMgr mgr = init(activity, new Intent().putExtra("tid", "t-1"), true);

        // No id yet: the push service is asked for one with the sender id.
        Intent register = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("sender-9", register.getStringExtra("sender"));
        // The launch tid is kept for Unity and handed out once.
        assertEquals("t-1", mgr.getIntents());
        // A second read gives "" because the tid is handed out once.
        assertEquals("", mgr.getIntents());

        deliver(activity, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-9"));
        // The id from the broadcast is stored where GCMRegistrar reads it.
        assertEquals("reg-9", GCMRegistrar.getRegistrationId(activity));

        deliver(activity, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("body", "Guild war tonight").putExtra("tid", "t-2"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the only notification posted in the test, so it is index 0.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Guild war tonight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        final Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("t-2", tap.getStringExtra("tid"));

        // The tapped push comes back to the running game as a new intent.
        printed.take();
        KBaseMgr.notifyMgr(BaseConst.CMD_onNewIntent, tap);
        assertTrue(printed.take().contains("UnitySendMessage: GCMMgr OnGCM 3:t-2\n"));

        // On the next start the kept id is reported instead of registering again.
        printed.take();
        // A null launch intent carries no tid, and the new manager finds reg-9 already stored.
        init(activity, null, true);
        assertTrue(printed.take().contains("UnitySendMessage: GCMMgr OnGCM 1:reg-9\n"));
    }
}
