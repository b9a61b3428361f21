/*
 * Runs GATA against a local GATACollector that receives the records sent to its port, and checks
 * that each Unity-facing call yields one record with the expected dataType and fields, in the
 * order of the calls. Lifecycle codes sent through KBaseMgr.notifyMgr are checked through the
 * SDK's log entries under the tag GATASDK. A new collector is started before each test and stopped
 * after it, so records cannot carry over between tests.
 */
package com.solberen.lab.gata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;

import com.quadatix.android.gatasdkbase.GATACollector;
import com.solberen.lab.core.BaseConst;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.UnityTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GATATest {
    private GATACollector collector;

    @Before
    public void startCollector() throws Exception {
        collector = GATACollector.start(GATACollector.PORT);
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    private JSONObject next() throws Exception {
        // Records arrive asynchronously, so the poll waits up to ten seconds. A null means nothing
        // came and fails the test with that message.
        String record = collector.records.poll(10, TimeUnit.SECONDS);
        assertNotNull("no record reached the collector", record);
        return new JSONObject(record);
    }

    @Test
    public void unityCallsAndTheLifecycleReachTheCollector() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
        // as the game activity does: init in postInit, then the lifecycle codes
        GATA.getInstance().init(activity);
        // Clearing the log drops the entries from init, so the final check counts only lifecycle
        // calls made after this point.
        ShadowLog.clear();
        KBaseMgr.notifyMgr(BaseConst.CMD_onCreate, (Bundle) null);
        KBaseMgr.notifyMgr(BaseConst.CMD_onStart);
        KBaseMgr.notifyMgr(BaseConst.CMD_onResume);

        // The first record, dataType 0, opens the session. Its session id is compared against the
        // records that follow.
        JSONObject start = next();
        assertEquals(0, start.getInt("dataType"));
        String session = start.getString("session");
        // GATA switches device-info collection off
        assertFalse(start.has("model"));

        GATA.gaeaLogin("g-42", "google");
        JSONObject r = next();
        assertEquals(21, r.getInt("dataType"));
        assertEquals("g-42", r.getString("gaeaId"));
        // Later records carry the same session id as the opening record.
        assertEquals(session, r.getString("session"));

        GATA.roleCreate("acc-7", "zone-3");
        r = next();
        assertEquals(10, r.getInt("dataType"));
        assertEquals("roleCreate", r.getString("eventId"));
        assertEquals("acc-7", r.getString("accountId"));
        assertEquals("zone-3", r.getString("serverId"));

        GATA.roleLogin("acc-7", "zone-3", 12);
        r = next();
        assertEquals(1, r.getInt("dataType"));
        assertEquals("acc-7", r.getString("accountId"));
        assertEquals("zone-3", r.getString("serverId"));
        assertEquals(12, r.getInt("level"));

        GATA.setLevel("acc-7", 13);
        r = next();
        assertEquals(6, r.getInt("dataType"));
        assertEquals(13, r.getInt("level"));
        assertEquals("acc-7", r.getString("accountId"));

        GATA.roleLogout("acc-7");
        r = next();
        assertEquals("roleLogout", r.getString("eventId"));
        assertEquals("acc-7", r.getString("accountId"));

        GATA.registDeviceToken("tok-1");
        r = next();
        assertEquals(100, r.getInt("dataType"));
        assertEquals("tok-1", r.getString("deviceToken"));
        // The token record carries the gaeaId given at login earlier, so the login state is kept
        // between calls.
        assertEquals("g-42", r.getString("gaeaId"));

        KBaseMgr.notifyMgr(BaseConst.CMD_onPause);
        KBaseMgr.notifyMgr(BaseConst.CMD_onStop);
        KBaseMgr.notifyMgr(BaseConst.CMD_onDestroy);
        List<String> calls = new ArrayList<String>();
        // Only messages starting with "on" are kept, which are the lifecycle calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GATASDK"))
            if (item.msg.startsWith("on"))
                calls.add(item.msg);
        // The list starts at onStart, so the onCreate code sent above does not show up as a logged
        // call.
        assertEquals(List.of("onStart", "onResume", "onPause", "onStop", "onDestroy"), calls);
    }
}
