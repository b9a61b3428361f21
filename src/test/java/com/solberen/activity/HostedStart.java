package com.solberen.activity;

import com.quadatix.android.gatasdkbase.GATACollector;
import com.solberen.lab.core.KBaseMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The start (not a test: Surefire skips this name): runs the launcher activity as the host does,
 * with the stand-ins from stubs/, printing the log, what Unity receives and the managers started.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedStart {

    /**
     * Marked as a test so the Robolectric runner sets up the Android environment around it.
     */
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // The agent posts records during the start; the collector is stopped in finally so the
        // port is freed even on failure.
        GATACollector collector = GATACollector.start(GATACollector.PORT);
        try {
            ActivityController<SODABaseActivity> host = Robolectric.buildActivity(SODABaseActivity.class);
            host.create().start().resume().visible();
            // The managers sit in a private static list, read here by reflection.
            Field list = KBaseMgr.class.getDeclaredField("_mgrs");
            list.setAccessible(true);
            for (Object mgr : (List<?>) list.get(null))
                System.out.println("start: manager " + mgr.getClass().getName());
            host.pause().stop().destroy();
            // Leaves a second for records sent in the background during teardown to reach the
            // collector before it stops.
            Thread.sleep(1000);
        } finally {
            collector.stop();
        }
    }
}
