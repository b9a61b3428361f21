/*
 * Checks the core layer under Robolectric: the device-info JSON that KPlatform builds, the
 * unique-id fallback when ANDROID_ID is empty, KBaseMgr.notifyMgr handing lifecycle codes to
 * registered managers, KMessageParams reads, and a JSONHelper round trip. Each Recorder writes
 * into a list that its test owns, so the log shows which managers a notifyMgr call reached and in
 * what order.
 */
package com.solberen.lab.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /** A manager that records which lifecycle calls reach it, tagged with its name. */
    static class Recorder extends KBaseMgr {
        final String name;
        final List<String> log;

        Recorder(String name, int priority, List<String> log) {
            this.name = name;
            this.log = log;
            // Registration happens in the constructor, so every Recorder built in a test is
            // reached by each later notifyMgr call in that test.
            addToActivityObserver(priority);
        }

        @Override
        protected void onPause() {
            // Only the name is logged, so order checks can compare plain names.
            log.add(name);
        }

        @Override
        protected void onWindowFocusChanged(boolean hasFocus) {
            // The logged flag shows that the string parameter "true" passed to notifyMgr reached
            // the manager as a boolean.
            log.add(name + ":" + hasFocus);
        }
    }

    @Test
    public void deviceInfoHoldsTheValuesOfThisDevice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A known ANDROID_ID lets the test compare both deviceID and mobileId against it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // getDeviceInfo takes no argument, so the activity it reads has to be set here first.
        UnityTool.setActivityWithoutUnity(activity);

        JSONObject info = new JSONObject(KPlatform.getDeviceInfo());

        assertEquals("a1b2c3", info.getString("deviceID"));
        assertEquals("a1b2c3", info.getString("mobileId"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), info.getString("systemLanguage"));
        // The density is a float read back as a double, so it is compared within 0.001.
        assertEquals(activity.getResources().getDisplayMetrics().density, info.getDouble("density"), 0.001);
        String udid = info.getString("OpenUDID");
        assertFalse(udid.isEmpty());
        // The id is kept: a second read gives the same value.
        assertEquals(udid, new JSONObject(KPlatform.getDeviceInfo()).getString("OpenUDID"));
    }

    @Test
    public void uniqueIdFallsBackToTheMacWithoutAndroidId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty ANDROID_ID makes GetUniqueId take the MAC path.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        String mac = KPlatform.GetMacAddress(activity);
        // The expected id is the MAC with its colons removed and in lower case, so "0A:1B" becomes
        // "0a1b". A null MAC gives "".
        String expected = mac == null ? "" : mac.replace(":", "").toLowerCase();
        assertEquals(expected, KPlatform.GetUniqueId(activity));
    }

    @Test
    public void notifyMgrGoesInRegistrationOrderAndAFlagStopsIt() {
        List<String> log = new ArrayList<String>();
        // The constructor registers each manager at the default priority, so a later priority
        // call leaves it where it is: managers of one priority are told oldest first.
        new Recorder("first", 9, log);
        new Recorder("second", 1, log);
        new Recorder("third", 5, log);

        KBaseMgr.notifyMgr(BaseConst.CMD_onPause);
        assertEquals(List.of("first", "second", "third"), log);

        // Each manager gets the shared params rewound to the first one.
        log.clear();
        KBaseMgr.notifyMgr(BaseConst.CMD_onWindowFocusChanged, "true");
        // containsAll checks only that every manager got the flag, not the order.
        assertTrue(log.containsAll(List.of("first:true", "second:true", "third:true")));

        // A flag set under "cmd<code>" stops delivery after the manager that is running, once.
        log.clear();
        KFlags.pushV("cmd" + BaseConst.CMD_onPause, 1);
        KBaseMgr.notifyMgr(BaseConst.CMD_onPause);
        // At most one entry is allowed: the manager that was running when the flag was seen.
        assertTrue(log.size() <= 1);
        // The flag is consumed by that call, so popV finds nothing left under the key.
        assertNull(KFlags.popV("cmd" + BaseConst.CMD_onPause));
        log.clear();
        // With the flag gone, the next call reaches all three managers again in their usual order.
        KBaseMgr.notifyMgr(BaseConst.CMD_onPause);
        assertTrue(log.equals(List.of("first", "second", "third")));
    }

    @Test
    public void messageParamsReadByIndexAndByCursor() {
        // Each no-argument getter reads at the cursor and advances it. "7" is parsed as an int,
        // 2.5 is read as a double, "TRUE" reads as true, and the fourth slot is null.
        KMessageParams p = new KMessageParams(new Object[] {"7", 2.5, "TRUE", null});
        assertEquals(7, p.getInt());
        assertEquals(2.5, p.getDouble(), 0);
        assertTrue(p.getBoolean());
        assertNull(p.getString());
        // An index past the end gives null for a string and false for a boolean rather than an
        // exception.
        assertNull(p.getString(9));
        assertFalse(p.getBoolean(9));
        // resetOffset moves the cursor back to slot 0, so getLong parses "7" again.
        p.resetOffset();
        assertEquals(7L, p.getLong());
        // The count includes the null slot.
        assertEquals(4, p.getCount());
    }

    @Test(expected = NumberFormatException.class)
    public void messageParamsMissingIntThrows() {
        // Unlike the string and boolean getters, a missing int does not default: index 3 of a
        // one-element array throws.
        new KMessageParams(new Object[] {"1"}).getInt(3);
    }

    @Test
    public void jsonHelperRoundTripsPublicFields() throws Exception {
        DeviceInfo di = new DeviceInfo();
        di.model = "m";
        di.density = 2f;
        DeviceInfo back = JSONHelper.parseObject(JSONHelper.toJSON(di), DeviceInfo.class);
        assertEquals("m", back.model);
        assertEquals(2f, back.density, 0);
        // A field left unset before the round trip comes back null.
        assertNull(back.MCC);
    }
}
