package com.solberen.lab.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solberen.lab.Utils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the payment side: starts KBillingImpl on the activity, hands out the billing
 * service connection the hosts bind, and reports purchases to Unity's "lab.KPayment" object as
 * KPayTransaction JSON.
 */
public class KPayment {
    private static final String TAG = "KPayment";

    // Kept for BaseActivity.onDestroy, which unbinds it.
    public static ServiceConnection mServiceConn;

    public static void startConnection(Activity activity) {
        // Only starts KBillingImpl; the overload below builds the service connection.
        KBillingImpl.getInstance().initialize(activity);
    }

    public static ServiceConnection startConnection() {
        // Each call replaces mServiceConn, so only the last connection handed out is kept for
        // unbinding.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Utils.LogI(TAG, "billing service connected: " + name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Utils.LogI(TAG, "billing service disconnected: " + name);
            }
        };
        return mServiceConn;
    }

    public static void finishTransaction(String purchaseData, String signature) {
        // No error string is set on this transaction.
        UnityPlayer.UnitySendMessage("lab.KPayment", "productPurchased", transaction(purchaseData, signature).toJsonString());
    }

    public static String jsonStringTransaction(String purchaseData, String signature, String error) {
        return transaction(purchaseData, signature).setErrorString(error).toJsonString();
    }

    // The product id and order id come from the purchase data; data that is missing or not JSON
    // leaves them null.
    private static KPayTransaction transaction(String purchaseData, String signature) {
        KPayTransaction t = new KPayTransaction();
        t.purchaseData = purchaseData;
        t.dataSignature = signature;
        if (purchaseData != null) {
            try {
                JSONObject o = new JSONObject(purchaseData);
                // With a null fallback, a missing key gives null rather than an empty string.
                t.productIdentifier = o.optString("productId", null);
                t.transactionIdentifier = o.optString("orderId", null);
            } catch (JSONException e) {
                // The transaction is still returned, with the raw data and the signature.
                Utils.LogErr(TAG, "purchase data is not JSON: " + e.getMessage());
            }
        }
        return t;
    }
}
