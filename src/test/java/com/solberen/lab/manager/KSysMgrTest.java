package com.solberen.lab.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

import com.solberen.lab.core.BaseConst;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.UnityTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class KSysMgrTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void start() {
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    @Test
    public void lockStateOnResumeAndAnEmptyAdvertisingIdWithoutPlayServices() throws Exception {
        KSysMgr sys = KSysMgr.getInstance();
        sys.setUnityParams("SysObj", "OnSystem");
        KeyguardManager keyguard = (KeyguardManager) sys.getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        KBaseMgr.notifyMgr(BaseConst.CMD_onResume);
        assertTrue(out.toString(), out.toString().contains("UnitySendMessage: SysObj OnSystem 1:true\n"));

        // No Play services here: the lookup fails and the code still answers, with no id.
        sys.getGAId();
        String prefix = "UnitySendMessage: SysObj OnSystem 2:";
        long end = System.currentTimeMillis() + 30000;
        while (!out.toString().contains(prefix) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(out.toString(), out.toString().contains(prefix + "\n"));
    }
}
