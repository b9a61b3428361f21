/*
 * Tests the ads manager KADS by sending it lifecycle codes and callAction commands and checking
 * the lines the ad services print. start() builds an activity and gives it to UnityTool without a
 * Unity player. It then overwrites the singleton's cached _activity by reflection, because the
 * singleton outlives each test. assertPrinted appends new output to all and searches the whole
 * accumulated text, so a line may be checked after later lines have printed.
 */
package com.solberen.lab.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.solberen.lab.core.BaseConst;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.Printed;
import com.solberen.lab.core.UnityTool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class KADSTest {
    @Rule public final Printed printed = new Printed();
    /**
     * Output gathered across the test; each check searches all of it, not just the latest take.
     */
    private String all = "";
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
        // The manager keeps the first activity it found; an earlier test's is gone by now.
        KBaseMgr mgr = KADS.getInstance();
        Field cached = KBaseMgr.class.getDeclaredField("_activity");
        cached.setAccessible(true);
        cached.set(mgr, activity);
    }

    private void assertPrinted(String line) {
        all += printed.take();
        // The trailing newline makes a line that is only a prefix of a longer printed line fail to
        // match.
        assertTrue(line + " in:\n" + all, all.contains(line + "\n"));
    }

    @Test
    public void commandsAndLifecycleReachTheAdServices() throws Exception {
        KADS ads = KADS.getInstance();
        String host = ads.getActivity().getLocalClassName();
        // The lifecycle codes the host activity forwards.
        KBaseMgr.notifyMgr(BaseConst.CMD_onCreate, (Bundle) null);
        KBaseMgr.notifyMgr(BaseConst.CMD_onStart);
        assertPrinted("Chartboost: startWithAppId lab-chartboost-app lab-chartboost-signature");
        assertPrinted("Chartboost: onCreate " + host);
        assertPrinted("Chartboost: onStart " + host);

        ads.callAction(1001, new Object[] {"Default", "level-end"});
        ads.callAction(1004, new Object[] {"nr-token-1"});
        ads.callAction(1006, new Object[] {"purchase", "{\"sku\":\"gem_100\"}", "USD", "1.99"});
        // Some actions finish on the main looper, so it is idled before their lines are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertPrinted("Chartboost: cacheInterstitial Default");
        assertPrinted("Chartboost: showInterstitial Default");
        assertPrinted("NewRelic: start nr-token-1 com.solberen.lab");
        assertPrinted("Nanigans: event purchase {\"sku\":\"gem_100\"} USD 1.99");

        KBaseMgr.notifyMgr(BaseConst.CMD_onStop);
        KBaseMgr.notifyMgr(BaseConst.CMD_onDestroy);
        assertPrinted("Chartboost: onStop " + host);
        assertPrinted("Chartboost: onDestroy " + host);
    }

    @Test
    public void appRatingOpensTheStorePageOfThisApp() throws Exception {
        // Action 1005 takes no arguments and opens the store page for the app's own package.
        KADS.getInstance().callAction(1005, new Object[0]);
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.solberen.lab", market.getDataString());
    }
}
