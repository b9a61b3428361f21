/*
 * Checks that KOLAdapter passes lifecycle codes from KBaseMgr.notifyMgr on to the library, read
 * back from printed lines of the form "OlAndroidLibrary: <call> ...", and that the app key depends
 * on UnityTool's lab-dev flag. Each test builds its activity with start(). Because adapters from
 * earlier tests stay registered, callsWith keeps only lines that name this test's activity. The
 * second test sets the private _isLabDev flag to false by reflection and restores it in a finally
 * block.
 */
package com.solberen.lab.gcm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KOLAdapterTest {
    @Rule public final Printed printed = new Printed();

    /**
     * The library calls printed while the run goes, keeping those that name both the key and the
     * activity (adapters of earlier tests stay registered with their own activity).
     */
    List<String> callsWith(String key, Activity activity, Runnable run) {
        // Discarding earlier output means only the lines printed by the run are parsed.
        printed.take();
        run.run();
        List<String> calls = new ArrayList<String>();
        for (String line : printed.take().split("\n"))
            if (line.startsWith("OlAndroidLibrary: ") && line.contains(key)
                    && line.contains(activity.toString()))
                calls.add(line.split(" ")[1]);
        return calls;
    }

    static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
        // UnityPlayer.currentActivity is set as well as UnityTool's activity.
        UnityPlayer.currentActivity = activity;
        // The managers the game makes before this one have UnityTool read LAB_IS_DEV.
        UnityTool.getActivity();
        return activity;
    }

    @Test
    public void lifecycleReachesTheLibraryWithTheDevKeyAndSetsTheLaunchActivity() {
        final Activity activity = start();
        List<String> calls = callsWith("dev-app-key-0001", activity, new Runnable() {
            public void run() {
                // The adapter the game's postInit makes, new as in a fresh process.
                new KOLAdapter();
                KBaseMgr.notifyMgr(BaseConst.CMD_onStart);
                KBaseMgr.notifyMgr(BaseConst.CMD_onResume);
                KBaseMgr.notifyMgr(BaseConst.CMD_onPause);
                KBaseMgr.notifyMgr(BaseConst.CMD_onWindowFocusChanged, false);
                KBaseMgr.notifyMgr(BaseConst.CMD_onWindowFocusChanged, true);
                KBaseMgr.notifyMgr(BaseConst.CMD_onStop);
                KBaseMgr.notifyMgr(BaseConst.CMD_onDestroy);
            }
        });
        // Seven codes plus the constructor give ten calls. Losing focus is reported as
        // registerStop, and regaining it as registerRestart, registerStart and registerResume.
        assertEquals(List.of("registerCreate", "registerStart", "registerResume", "registerPause",
                "registerStop", "registerRestart", "registerStart", "registerResume",
                "registerStop", "registerDestroy"), calls);

        // The new intent carries no key: it goes to the library as it comes.
        calls = callsWith("tid=5", activity, new Runnable() {
            public void run() {
                KBaseMgr.notifyMgr(BaseConst.CMD_onNewIntent, new Intent().putExtra("tid", "5"));
            }
        });
        assertEquals(List.of("registerIntent"), calls);

        // The test runs a plain Activity, yet the stored launch activity is SODABaseActivity, so
        // the value does not come from the running activity.
        assertEquals("com.solberen.activity.SODABaseActivity", activity
                .getSharedPreferences("OL_Preferences", Context.MODE_PRIVATE)
                .getString("OL_Main_Launch_Activity", null));
    }

    @Test
    public void withoutLabDevTheDisKeyIsUsed() throws Exception {
        Activity activity = start();
        Field dev = UnityTool.class.getDeclaredField("_isLabDev");
        dev.setAccessible(true);
        // Clearing the flag makes the adapter built below pick the dis key. The first test depends
        // on the flag being set.
        dev.setBoolean(null, false);
        try {
            // A one-element array lets the anonymous Runnable hand the adapter it builds back to
            // the test.
            final KOLAdapter[] ol = new KOLAdapter[1];
            List<String> calls = callsWith("dis-app-key-0001", activity, new Runnable() {
                public void run() {
                    ol[0] = new KOLAdapter();
                    // onPause is called directly rather than through notifyMgr, so only this
                    // adapter is reached.
                    ol[0].onPause();
                }
            });
            assertEquals(List.of("registerCreate", "registerPause"), calls);
        } finally {
            // The flag is restored to true so that later tests see dev mode again.
            dev.setBoolean(null, true);
        }
    }
}
