/*
 * Drives KBGoogleService through callAction codes as Unity would, checking what it sends back in
 * printed UnitySendMessage lines, the "Games:" lines printed by the games client, and the
 * activities it starts. start() builds a fresh activity and clears the manager's cached _activity
 * and the GameServices helper so that both bind to it, then sends onCreate and onStart. Login
 * depends on the GET_ACCOUNTS permission and on an account being present in AccountManager, and
 * the tests cover the granted, refused and no-account cases. Printed output is collected in all,
 * so text printed earlier can still be searched.
 */
package com.solberen.lab.googleservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GoogleServiceTest {
    /**
     * The same array is used both to grant the permission and to fake the result of the request.
     */
    private static final String[] ACCOUNTS = {Manifest.permission.GET_ACCOUNTS};

    @Rule public final Printed printed = new Printed();
    private String all = "";
    private Activity activity;
    private KBGoogleService service;

    /** Starts the activity and the manager the way BaseActivity does, then clears what was printed. */
    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
        service = KBGoogleService.getInstance();
        // The manager and the helper outlive a test; let them take this test's activity.
        Field cached = KBaseMgr.class.getDeclaredField("_activity");
        cached.setAccessible(true);
        // Clearing the field on the shared manager lets onInit pick up this test's activity.
        cached.set(service, null);
        GameServices.Instance().mHelper = null;
        service.onInit();
        service.setUnityParams("GoogleService", "OnMessage");
        KBaseMgr.notifyMgr(BaseConst.CMD_onCreate, (Bundle) null);
        KBaseMgr.notifyMgr(BaseConst.CMD_onStart);
        // Output from startup is discarded, so the checks below see only what the calls print.
        printed.take();
    }

    private void call(int code, Object... args) throws Exception {
        service.callAction(code, args);
        // Idling runs the work the call posted to the main looper before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addPlayerAccount() {
        // The account type is the one the login looks for.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
    }

    private void permissionResult(int result) {
        // This result goes through notifyMgr as the activity would send it. Request code 100
        // matches the request the login makes.
        KBaseMgr.notifyMgr(BaseConst.CMD_onRequestPermissionsResult, 100, ACCOUNTS, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Everything printed since the start. */
    private String printed() {
        // take() empties the buffer, so the output is appended here to keep earlier lines
        // searchable.
        return all += printed.take();
    }

    @Test
    public void unityLogsInPlaysAndLogsOut() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ACCOUNTS);
        addPlayerAccount();

        call(10);
        assertTrue(printed().contains("UnitySendMessage: GoogleService OnMessage 2:true"));
        assertTrue(service.IsSignInGameServices());
        String token = service.GetAccessToken();
        // "-" is the token reported when no one is signed in.
        assertNotEquals("-", token);
        assertFalse(token.isEmpty());

        call(14, "ach_first_win");
        call(15, "ach_collector", "2");
        // Incremental steps add up: 2 + 3 = 5.
        call(15, "ach_collector", "3");
        call(16, "lb_stage", "1200");
        // The lower score 900 is printed, but the best score stays at 1200.
        call(16, "lb_stage", "900");
        call(21, "ev_boss", "0");
        // With zero counted as 1, the total is 1 + 4 = 5.
        call(21, "ev_boss", "4");
        call(22, "quest_1");
        assertTrue(printed().contains("Games: achievement ach_collector steps 5"));
        assertTrue(printed().contains("Games: leaderboard lb_stage score 900 best 1200"));
        // An amount of zero counts once.
        assertTrue(printed().contains("Games: event ev_boss count 5"));

        ShadowActivity shadow = shadowOf(activity);
        call(13);
        // The achievements screen gets the unlocked ids and the step counts in its intent.
        Intent achievements = shadow.getNextStartedActivityForResult().intent;
        assertTrue(achievements.getStringArrayListExtra("unlocked").contains("ach_first_win"));
        assertEquals(5, achievements.getBundleExtra("steps").getInt("ach_collector"));
        call(12);
        ShadowActivity.IntentForResult leaderboards = shadow.getNextStartedActivityForResult();
        assertEquals(1200L, leaderboards.intent.getBundleExtra("scores").getLong("lb_stage"));
        // The leaderboard screen is started with request code 5001.
        assertEquals(5001, leaderboards.requestCode);

        // The client disconnects on stop and a signed-in player is connected again on start.
        KBaseMgr.notifyMgr(BaseConst.CMD_onStop);
        assertFalse(service.IsSignInGameServices());
        KBaseMgr.notifyMgr(BaseConst.CMD_onStart);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.IsSignInGameServices());

        // Code 11 logs out, after which the token is "-" again.
        call(11);
        assertFalse(service.IsSignInGameServices());
        assertEquals("-", service.GetAccessToken());
    }

    @Test
    public void loginWaitsForTheAccountsPermissionAndARefusalLogsNoOneIn() throws Exception {
        addPlayerAccount();
        ShadowActivity shadow = shadowOf(activity);

        call(10);
        assertEquals(100, shadow.getLastRequestedPermission().requestCode);
        permissionResult(PackageManager.PERMISSION_DENIED);
        // No "2:" at all means no login result was sent after the refusal.
        assertFalse(printed().contains("2:"));
        assertFalse(service.IsSignInGameServices());

        // After a refusal the system shows a rationale and the login asks again.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        call(10);
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        // A different request object shows that the login asked again.
        assertNotSame(first, second);
        permissionResult(PackageManager.PERMISSION_DENIED);

        // Refused with "don't ask again": no rationale any more, so no request and no login.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, false);
        call(10);
        // The same request object shows that no new request was made.
        assertSame(second, shadow.getLastRequestedPermission());
        assertFalse(printed().contains("2:"));

        // Granted later in the settings, the login goes straight on.
        shadowOf(activity.getApplication()).grantPermissions(ACCOUNTS);
        call(10);
        assertTrue(printed().contains("UnitySendMessage: GoogleService OnMessage 2:true"));
    }

    @Test
    public void withoutAnAccountLoginFailsAndTheGamesCallsDoNothing() throws Exception {
        // The grant resumes the login, which finds no account on the device.
        call(10);
        // The grant lets the pending login continue. With no account on the device, it reports
        // 2:false and records a sign-in error.
        permissionResult(PackageManager.PERMISSION_GRANTED);
        assertTrue(printed().contains("UnitySendMessage: GoogleService OnMessage 2:false"));
        assertTrue(GameServices.Instance().hasSignInError());
        assertFalse(service.IsSignInGameServices());
        assertEquals("-", service.GetAccessToken());

        // Clearing the permission request means the check below sees only activities started by
        // the game calls.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        call(12);
        call(13);
        call(14, "ach_first_win");
        call(15, "ach_collector", "2");
        call(16, "lb_stage", "1200");
        call(21, "ev_boss", "1");
        call(22, "quest_1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // None of the codes from 12 to 22 printed a "Games:" line or started an activity without a
        // signed-in player.
        assertFalse(printed().contains("Games:"));

        // A player who never signed in is not connected when the activity starts again.
        addPlayerAccount();
        KBaseMgr.notifyMgr(BaseConst.CMD_onStop);
        KBaseMgr.notifyMgr(BaseConst.CMD_onStart);
        shadowOf(Looper.getMainLooper()).idle();
        // An account added after the failed login does not lead to a connection on restart,
        // because no one signed in.
        assertFalse(service.IsSignInGameServices());
    }
}
