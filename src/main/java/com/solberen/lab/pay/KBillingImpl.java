/*
 * Connects Google Play Billing to a Unity scene. It keeps one shared instance, caches product
 * details, starts purchases and forwards their results. Replies go back through
 * UnityPlayer.UnitySendMessage to the "lab.KPayment" object, and each purchase goes to
 * KPayment.finishTransaction with its signature. initialize must run first, because every other
 * method uses the client it builds. requestSkuDtails must then fill the details cache before
 * getBuyIntent can launch a purchase for that product.
 */
package com.solberen.lab.pay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KBillingImpl implements PurchasesUpdatedListener {
    /**
     * Created on the first getInstance call. It holds no client until initialize is called on it.
     */
    private static KBillingImpl instance = null;
    private Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * Product details keyed by sku. Only products returned by requestSkuDtails can be bought
     * through getBuyIntent.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<String,SkuDetails>();

    public static KBillingImpl getInstance() {
        if (instance == null) {
            instance = new KBillingImpl();
        }
        return instance;
    }

    public void initialize(Activity activity) {
        mActivity = activity;
        // Registering this object as the listener routes every purchase result to
        // onPurchasesUpdated. The library requires pending purchases to be enabled before build.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        startBillingConnection();
    }

    private void startBillingConnection() {
        Log.i("KBillingImpl-", "startBillingConnection");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // A failed setup is only logged and not retried here. The next getBuyIntent on a
                // client that is not ready starts a new connection.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i("KBillingImpl-", "Billing Client connection success");
                } else {
                    Log.i("KBillingImpl-", "Billing Client connection failed");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                //链接断开，尝试重连
                Log.i("KBillingImpl-", "Service Disconnected");
                // Reconnects after every disconnect, with no delay and no limit on attempts.
                startBillingConnection();
            }
        });
    }

    public void requestSkuDtails(String productIds) {
        // A comma-separated id string such as "gem100,gem500" becomes the list [gem100, gem500].
        // Spaces around the commas are kept as part of the ids.
        List<String> skuList = new ArrayList<>(Arrays.asList(productIds.split(",")));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Only one-time in-app products are queried, not subscriptions.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                Log.i("KBillingImpl-", "onSkuDetailsResponse : requestSkuDtails");
                int responseCode = result.getResponseCode();
                if (responseCode == BillingResponseCode.OK && list != null) {
                    List<String> products = new ArrayList<>();
                    for (SkuDetails skuDetails : list) {
                        // The first details object seen for a sku is kept, and later responses do
                        // not replace it.
                        if (!skuDetailsMap.containsKey(skuDetails.getSku())) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }

                        String item = skuDetails.getOriginalJson();
                        products.add(item);
                    }
                    // Each original JSON is one object, so two products give "[{...},{...}]". An
                    // OK response with an empty list sends "[]".
                    String productsJson = "[" + TextUtils.join(",", products) + "]";
                    UnityPlayer.UnitySendMessage("lab.KPayment", "productsReceived", productsJson);
                    Log.i("KBillingImpl-", "products received: "+ TextUtils.join(",", products));
                    // Once details arrive, owned purchases are pulled so they reach
                    // finishTransaction as well.
                    getPurchases();
                }
            }
        });
    }

    // body: externalTrkid@=>@...@=>@sku...; accountData is everything after the first separator
    public void getBuyIntent(String body) {
        Log.i("KBillingImpl-", "getBuyIntent");
        // Precondition: the body must have at least three parts, or sArray[2] throws. For
        // "t1@=>@acc@=>@gem100", sArray is [t1, acc, gem100] and sku is "gem100".
        String[] sArray = body.split("@=>@");
        String sku = sArray[2];
        Log.i("KBillingImpl-", "productId = " + sku);
        String externalTrkid = body.substring(0, body.indexOf("@=>@"));
        Log.i("KBillingImpl-", "externalTrkid = " + externalTrkid);
        // With the same body, externalTrkid is "t1" and accountData is "acc@=>@gem100".
        String accountData = body.substring(externalTrkid.length() + "@=>@".length());
        Log.i("KBillingImpl-", "accountData = " + accountData);
        // If the client is not ready, it only reconnects. The purchase is dropped and Unity
        // receives no message, so the call has to be repeated.
        if (mBillingClient.isReady()) {
            if (skuDetailsMap.containsKey(sku)) {
                SkuDetails skuDetails = skuDetailsMap.get(sku);
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(accountData)
                        .setObfuscatedProfileId(externalTrkid)
                        .build();
                // OK here means only that the purchase screen opened. The outcome arrives later in
                // onPurchasesUpdated.
                BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
                int responseCode = result.getResponseCode();
                String debugMessage = result.getDebugMessage();
                if (responseCode == BillingResponseCode.OK) {
                    Log.i("KBillingImpl-", "Start Google Pay");
                } else {
                    Log.i("KBillingImpl-", "LaunchBillingFlow failed. code = " + responseCode + "msg = " + debugMessage);
                    UnityPlayer.UnitySendMessage("lab.KPayment", "productPurchaseFailed", debugMessage);
                }
            } else {
                Log.i("KBillingImpl-", "LaunchBillingFlow failed. no such product");
                // Sent when requestSkuDtails has not yet cached this sku, or the store did not
                // return it.
                UnityPlayer.UnitySendMessage("lab.KPayment", "productPurchaseFailed", "no such product");
            }
        } else {
            Log.i("KBillingImpl-", "BillingClient not ready.");
            startBillingConnection();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        Log.i("KBillingImpl-", "onPurchasesUpdated:" );
        int responseCode = result.getResponseCode();
        // Every purchase in the update is forwarded with its signature, whatever product it is
        // for.
        if (responseCode == BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                Log.i("KBillingImpl-", "Signature:"+ purchase.getSignature());
                Log.i("KBillingImpl-", "Json:"+ purchase.getOriginalJson());
                String signature = purchase.getSignature();// json对应的签名
                KPayment.finishTransaction(purchase.getOriginalJson(), signature);
            }
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The store refused because the item is still owned, so owned purchases are queried
            // again and forwarded.
            getPurchases();
        } else {
            Log.i("KBillingImpl-", "onPurchasesUpdated: failed code = " + responseCode + "msg = " + result.getDebugMessage());
            // Every other code, user cancellation included, goes to productPurchaseFailedError.
            // Launch failures go to productPurchaseFailed instead.
            UnityPlayer.UnitySendMessage("lab.KPayment", "productPurchaseFailedError", result.getDebugMessage());
        }
    }

    public void consumePurchase(String str) {
        Log.i("KBillingImpl-", "consumePurchase");
        // str must be the purchase token of the purchase to consume.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(str).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                Log.i("KBillingImpl-", "onConsumeResponse：code = " + result.getResponseCode() + "debugInfo: " + result.getDebugMessage());
                int responseCode = result.getResponseCode();
                // The result is only logged. Unity is not told whether the consume worked.
                if (responseCode == BillingResponseCode.OK) {
                    Log.i("KBillingImpl-", "consume Success!");
                }
            }
        };
        mBillingClient.consumeAsync(params, listener);
    }

    //查询所有订单
    public void getPurchases() {
        // Forwards owned purchases exactly as onPurchasesUpdated does. A purchase that has not
        // been consumed can reach finishTransaction again on every query.
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                Log.i("KBillingImpl-", "onQueryPurchasesResponse：code = " + result.getResponseCode() + " debugInfo: " + result.getDebugMessage());
                int responseCode = result.getResponseCode();
                // A failed query is only logged.
                if (responseCode == BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        Log.i("KBillingImpl-", "Signature:"+ purchase.getSignature());
                        Log.i("KBillingImpl-", "Json:"+ purchase.getOriginalJson());
                        String signature = purchase.getSignature();// json对应的签名
                        KPayment.finishTransaction(purchase.getOriginalJson(), signature);
                    }
                }
            }
        };
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
    }
}
