/*
 * Checks two answers the system manager sends to the Unity object and method set by
 * setUnityParams. One is the keyguard's restricted-input state after a resume notification. The
 * other is the advertising id, which is still answered, empty, when Play services are absent. The
 * id lookup prints from another thread, so output is gathered into one growing string and polled.
 */
package com.solberen.lab.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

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

@RunWith(RobolectricTestRunner.class)
public class KSysMgrTest {
    @Rule public final Printed printed = new Printed();
    /**
     * Holds every line taken so far, since take() hands each line out once and the polled checks
     * must still see earlier ones.
     */
    private String all = "";

    @Before
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
    }

    /** Everything printed so far; the lookup prints from its own thread. */
    private String printed() {
        return all += printed.take();
    }

    @Test
    public void lockStateOnResumeAndAnEmptyAdvertisingIdWithoutPlayServices() throws Exception {
        KSysMgr sys = KSysMgr.getInstance();
        sys.setUnityParams("SysObj", "OnSystem");
        KeyguardManager keyguard = (KeyguardManager) sys.getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // With the shadow keyguard in restricted input mode, the resume report carries true.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        KBaseMgr.notifyMgr(BaseConst.CMD_onResume);
        assertTrue(printed(), printed().contains("UnitySendMessage: SysObj OnSystem 1:true\n"));

        // No Play services here: the lookup fails and the code still answers, with no id.
        sys.getGAId();
        String prefix = "UnitySendMessage: SysObj OnSystem 2:";
        // Polls for up to 30 seconds in 50 ms steps; the assertion after the loop shows all output
        // if the answer never came.
        long end = System.currentTimeMillis() + 30000;
        while (!printed().contains(prefix) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // The newline right after the prefix shows the id is empty.
        assertTrue(printed(), printed().contains(prefix + "\n"));
    }
}
