/*
 * Tests the billing bridge and the transaction JSON it sends to the Unity object lab.KPayment.
 * With no store reachable, connecting, querying products, starting a purchase and consuming a
 * token send nothing. A purchase fed straight into onPurchasesUpdated reaches productPurchased,
 * with fields read from its JSON data. A buy body without three fields throws, a failed update
 * reports its debug message, and jsonStringTransaction builds the error result with or without
 * purchase data.
 */
package com.solberen.lab.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.solberen.lab.core.Printed;
import com.solberen.lab.core.UnityTool;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KPaymentTest {
    /**
     * Purchase data in the store's JSON form; productId and orderId become the identifiers checked
     * below.
     */
    static final String DATA = "{\"orderId\":\"GPA.1-2\",\"packageName\":\"com.solberen.lab\",\"productId\":\"gem_100\","
            + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok-9\",\"quantity\":1}";

    @Rule public final Printed printed = new Printed();
    /**
     * Every line taken so far, kept because take() hands each line out once and sent() is called
     * repeatedly.
     */
    private String all = "";
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
    }

    /** The text of the last message sent to lab.KPayment's method, or null. */
    private String sent(String method) {
        // Scans all output and keeps the last match, so a later message to the same method wins.
        String prefix = "UnitySendMessage: lab.KPayment " + method + " ";
        String found = null;
        for (String line : (all += printed.take()).split("\n"))
            if (line.startsWith(prefix)) found = line.substring(prefix.length());
        return found;
    }

    private static BillingResult result(int code) {
        // The debug message encodes the code, so a test can tell which result's text was reported.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    @Test
    public void billingRunsUnpaidAndAFedPurchaseReachesUnity() throws Exception {
        KPayment.startConnection(activity);
        shadowOf(Looper.getMainLooper()).idle();
        KBillingImpl billing = KBillingImpl.getInstance();
        billing.requestSkuDtails("gem_100,gem_500");
        // The body is split on @=>@ into three fields.
        billing.getBuyIntent("trk-1@=>@acct-1@=>@gem_100");
        billing.consumePurchase("tok-9");
        // No store here: no products, no purchase, and no answer made up. (The main looper is not
        // idled from here on: the code reconnects at once on every disconnect, without end.)
        assertNull(sent("productsReceived"));
        assertNull(sent("productPurchased"));
        assertNull(sent("productPurchaseFailed"));

        // The purchase a store would deliver, fed in by this test.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(new Purchase(DATA, "sig-1")));
        JSONObject t = new JSONObject(sent("productPurchased"));
        assertEquals("gem_100", t.getString("productIdentifier"));
        assertEquals("GPA.1-2", t.getString("transactionIdentifier"));
        assertEquals(DATA, t.getString("purchaseData"));
        assertEquals("sig-1", t.getString("dataSignature"));
        assertEquals(1, t.getInt("quantity"));
        // A successful purchase carries error_string as JSON null.
        assertTrue(t.isNull("error_string"));
    }

    @Test
    public void aBadBuyBodyIsRefusedAndAFailedPurchaseIsReported() {
        try {
            // With two fields only, reading the third throws ArrayIndexOutOfBoundsException, which
            // the test requires.
            KBillingImpl.getInstance().getBuyIntent("trk-1@=>@gem_100");
            fail("a body without three fields was taken");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        // USER_CANCELED has code 1, so its debug message is code 1; the purchase list is null
        // here.
        KBillingImpl.getInstance().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals("code 1", sent("productPurchaseFailedError"));
        // The failure produces no productPurchased message.
        assertNull(sent("productPurchased"));
    }

    /** What BaseActivity.onActivityResult(1001, ...) sends for a result with an error code. */
    @Test
    public void anErrorResultCarriesThePurchaseAndTheError() throws Exception {
        // Called directly, not through Unity: data, signature and error text give one transaction
        // object.
        JSONObject t = new JSONObject(KPayment.jsonStringTransaction(DATA, "sig-1", "error"));
        assertEquals("error", t.getString("error_string"));
        assertEquals("gem_100", t.getString("productIdentifier"));
        assertEquals("GPA.1-2", t.getString("transactionIdentifier"));
        assertEquals("sig-1", t.getString("dataSignature"));
        // An error result without purchase extras still gives the error.
        t = new JSONObject(KPayment.jsonStringTransaction(null, null, "error"));
        assertEquals("error", t.getString("error_string"));
        // Without purchase data, the identifiers and the data are JSON null but the error is kept.
        assertTrue(t.isNull("productIdentifier"));
        assertTrue(t.isNull("purchaseData"));
    }
}
