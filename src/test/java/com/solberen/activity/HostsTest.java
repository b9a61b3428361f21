/*
 * Tests the activities that host the Unity player. Codes subclasses KBaseMgr, and a Codes built
 * before an activity receives that activity's lifecycle codes, so tests compare its whole list to
 * check both order and count. The Printed rule collects printed output; UnitySendMessage lines
 * show what reached Unity, and get() is called first to drop earlier output. The tests cover the
 * player view, lifecycle forwarding, rotation without recreation and the phone-state permission
 * request. They also cover a back-press flag, old billing results, the quit dialog, deep links,
 * and two further host activities.
 */
package com.solberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.SoldaRel.Override.AdXOverride;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.KFlags;
import com.solberen.lab.core.KMessageParams;
import com.solberen.lab.core.Printed;
import com.solberen.lab.core.UnityTool;
import com.solberen.lab.pay.KPayment;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostsTest {

    /**
     * Records the lifecycle codes that KBaseMgr.notifyMgr hands to every manager; window focus
     * (1005) comes from the window when it comes, so it is left out.
     */
    static class Codes extends KBaseMgr {
        /**
         * Filled by notifyCmd in arrival order; assertions compare the whole list, so any extra or
         * missing code fails them.
         */
        final List<Integer> seen = new ArrayList<Integer>();

        @Override
        protected void notifyCmd(int cmd, KMessageParams p) {
            if (cmd != 1005)
                seen.add(cmd);
        }
    }

    @Rule public final Printed printed = new Printed();

    @Test
    public void gameActivityShowsThePlayerAndForwardsItsLifecycle() {
        // Built before the activity so it sees the codes from creation on.
        Codes codes = new Codes();
        ActivityController<SODABaseActivity> host = Robolectric.buildActivity(SODABaseActivity.class).setup();
        SODABaseActivity a = host.get();

        ViewGroup content = a.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(a, UnityTool.getActivity());
        // The order setup produces; the later assertions extend this same list rather than
        // starting a new one.
        assertEquals(List.of(1007, 1009, 1003), codes.seen);

        // Setup requests READ_PHONE_STATE with request code 100; the grant is fed back with the
        // same code to complete that path.
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // a rotation is handled by the host itself: the same activity gets 1004
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped to match the landscape orientation, as a real rotation
        // would report them.
        turned.screenWidthDp = a.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = a.getResources().getConfiguration().screenWidthDp;
        // assertSame proves the activity was not recreated, and the host forwards 1022 then 1004
        // for the change.
        host.configurationChange(turned);
        assertSame(a, host.get());
        assertEquals(List.of(1007, 1009, 1003, 1022, 1004), codes.seen);

        host.pause().stop().destroy();
        // Pause, stop and destroy append 1002, 1020 and 1006 in that order.
        assertEquals(List.of(1007, 1009, 1003, 1022, 1004, 1002, 1020, 1006), codes.seen);
    }

    @Test
    public void aBackPressFlagSwallowsOnePress() {
        SODABaseActivity a = Robolectric.buildActivity(SODABaseActivity.class).setup().get();
        // With the flag set to 1 the first press is ignored, and the second finishes the activity,
        // so the flag covers one press only.
        KFlags.pushV("onBackPressed", "1");
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void oldBillingResultsReachUnity() {
        SODABaseActivity a = Robolectric.buildActivity(SODABaseActivity.class).setup().get();
        // Drops the output of setup so each check sees only the lines from its own call.
        printed.get();

        // Request code 1001 with null data is reported to Unity as a purchase failure.
        a.onActivityResult(1001, Activity.RESULT_OK, null);
        assertTrue(printed.get().contains("UnitySendMessage: lab.KPayment productPurchaseFailedError null data"));

        // The productId and orderId from the purchase data come back to Unity as productIdentifier
        // and transactionIdentifier.
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\",\"orderId\":\"o-1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
        a.onActivityResult(1001, Activity.RESULT_OK, paid);
        String sent = printed.get();
        assertTrue(sent, sent.contains("UnitySendMessage: lab.KPayment productPurchased {"));
        assertTrue(sent, sent.contains("\"productIdentifier\":\"gems\"") && sent.contains("\"transactionIdentifier\":\"o-1\""));

        // The same data with RESPONSE_CODE 7 is reported as productPurchaseFailed, whereas the
        // call above without that extra counted as a purchase.
        a.onActivityResult(1001, Activity.RESULT_OK, new Intent(paid).putExtra("RESPONSE_CODE", 7));
        sent = printed.get();
        assertTrue(sent, sent.contains("UnitySendMessage: lab.KPayment productPurchaseFailed {")
                && sent.contains("\"error_string\":\"error\""));
    }

    @Test
    public void quitDialogAndDeepLinksReachUnity() {
        Robolectric.buildActivity(SODABaseActivity.class).setup();
        printed.get();

        // The main looper is idled so that the dialog is shown before it is read as the latest
        // one.
        SODABaseActivity.QuitGame("Leave the game?", "Yes", "No");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        // Tapping the positive button sends EscapeResponse Push to Unity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(printed.get().contains("UnitySendMessage: EscapeResponse Push "));

        SODABaseActivity.SendDeepLink("promo");
        assertTrue(printed.get().contains("UnitySendMessage: DeepLinkReceiver receiveDeepLink promo"));

        // A browsable VIEW intent with the custom scheme must resolve through the manifest to
        // DeepLinkBaseActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("solberenlab://treasure/chest?id=7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkBaseActivity.class.getName(), target.activityInfo.name);
        // The trampoline starts SODABaseActivity with the same data, sends the link's host
        // (treasure) to Unity and finishes itself.
        DeepLinkBaseActivity trampoline = Robolectric.buildActivity(DeepLinkBaseActivity.class, link).setup().get();
        Intent opened = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(SODABaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("solberenlab://treasure/chest?id=7", opened.getDataString());
        assertTrue(printed.get().contains("UnitySendMessage: DeepLinkReceiver receiveDeepLink treasure"));
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void otherHostsStartAndForwardTheirLifecycle() {
        // Built before the host so that its codes are recorded.
        Codes codes = new Codes();
        ActivityController<BaseUnityActivity> unity = Robolectric.buildActivity(BaseUnityActivity.class).setup();
        // BaseUnityActivity binds the payment service connection during setup.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .contains(KPayment.mServiceConn));
        unity.pause().stop().destroy();
        // Unlike SODABaseActivity, no 1007 comes first; the rest runs from creation to
        // destruction.
        assertEquals(List.of(1009, 1003, 1002, 1020, 1006), codes.seen);

        printed.get();
        AdXOverride adx = Robolectric.buildActivity(AdXOverride.class).setup().get();
        // The AdX activity stores itself in a static field and prints an install for the app's
        // package.
        assertSame(adx, AdXOverride.OverrideInstance);
        assertTrue(printed.get().contains("AdXConnect: install com.solberen.lab"));
    }
}
