/*
 * Tests an analytics agent that posts JSON records to a local collector. setUp starts the
 * collector on its fixed port, turns device info off, initialises the agent and consumes the
 * game-start record, so each test begins with nothing queued. next() waits for the following
 * record and parses it. The tests cover player fields cleared after role logout, a 30-second
 * background session limit driven by the shadow clock, a failed send that is logged and then not
 * retried, and push records with optional device info. tearDown stops whichever collector is
 * current, including the one restarted inside a test.
 */
package com.quadatix.android.gatasdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GATAAgentTest {
    private GATACollector collector;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Started before initGATA so the game-start record has somewhere to arrive.
        collector = GATACollector.start(GATACollector.PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Device info is off by default here so records lack model fields;
        // pushRecordsAndDeviceInfo switches it on.
        GATAAgent.setCollectDeviceInfo(false);
        GATAAgent.initGATA(activity);
        assertEquals(GATAAgent.GAME_START, next().getInt("dataType"));
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private JSONObject next() throws Exception {
        // Records arrive from the agent's sends rather than from this thread, so the read waits up
        // to ten seconds; null then fails with the message below.
        String record = collector.records.poll(10, TimeUnit.SECONDS);
        assertNotNull("no record reached the collector", record);
        return new JSONObject(record);
    }

    @Test
    public void recordsCarryThePlayerUntilRoleLogout() throws Exception {
        GATAAgent.roleLogin("a1", "z1", 3);
        // Consumes the login record so the next read is the one caused by setLevel.
        next();
        GATAAgent.setLevel(4);
        JSONObject r = next();
        assertEquals("a1", r.getString("accountId"));
        assertEquals("z1", r.getString("serverId"));
        assertEquals(4, r.getInt("level"));

        GATAAgent.roleLogout();
        // The logout record itself still carries the account; only records sent after it lose the
        // player fields.
        assertEquals("a1", next().getString("accountId"));
        GATAAgent.registDeviceToken("t");
        r = next();
        assertFalse(r.has("accountId"));
        assertFalse(r.has("serverId"));
        assertFalse(r.has("level"));
    }

    @Test
    public void aSessionEndsOnlyAfter30SecondsInTheBackground() throws Exception {
        GATAAgent.gaeaLogin("g");
        String session = next().getString("session");

        GATAAgent.onPause();
        // 29 seconds in the background is below the limit, so after resuming the same session id
        // comes back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        GATAAgent.onResume();
        GATAAgent.gaeaLogin("g");
        assertEquals(session, next().getString("session"));

        // the session ends while the game is still in the background
        GATAAgent.onPause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // A record sent while still paused, 30 seconds on, already carries a new session, and that
        // renewed id is kept after resume.
        GATAAgent.receivePushMessage("m");
        String renewed = next().getString("session");
        assertNotEquals(session, renewed);
        GATAAgent.onResume();
        GATAAgent.gaeaLogin("g");
        assertEquals(renewed, next().getString("session"));
    }

    @Test
    public void aFailedSendIsLoggedAndDropped() throws Exception {
        // With the collector down the send fails; the loop polls the log for up to ten seconds
        // because the failure is logged outside the test thread.
        collector.stop();
        ShadowLog.clear();
        GATAAgent.registDeviceToken("lost");
        long end = System.currentTimeMillis() + 10000;
        while (!logged("postJson err", "lost") && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(logged("postJson err", "lost"));

        // Restarted on the same port; the lost record must not be resent, so after kept nothing
        // more may arrive within half a second.
        collector = GATACollector.start(GATACollector.PORT);
        GATAAgent.registDeviceToken("kept");
        assertEquals("kept", next().getString("deviceToken"));
        assertNull(collector.records.poll(500, TimeUnit.MILLISECONDS));
    }

    // the record's own failure: the earlier record's answer may still fail as the collector stops
    private static boolean logged(String text, String record) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GATASDK"))
            if (item.msg.startsWith(text) && item.msg.contains(record))
                return true;
        return false;
    }

    @Test
    public void pushRecordsAndDeviceInfo() throws Exception {
        // A push message is sent as an EVENT record with eventId receivePushMessage and the
        // message kept as a raw string, not parsed JSON.
        GATAAgent.receivePushMessage("{\"id\":5}");
        JSONObject r = next();
        assertEquals(GATAAgent.EVENT, r.getInt("dataType"));
        assertEquals("receivePushMessage", r.getString("eventId"));
        assertEquals("{\"id\":5}", r.getString("message"));
        assertFalse(r.has("model"));

        // From here on, records carry Build.MODEL and Build.VERSION.RELEASE.
        GATAAgent.setCollectDeviceInfo(true);
        GATAAgent.openPushMessage("{\"id\":5}");
        r = next();
        assertEquals(GATAAgent.PUSH_MESSAGE_OPEN, r.getInt("dataType"));
        assertEquals("{\"id\":5}", r.getString("message"));
        assertEquals(Build.MODEL, r.getString("model"));
        assertEquals(Build.VERSION.RELEASE, r.getString("osVersion"));
    }
}
