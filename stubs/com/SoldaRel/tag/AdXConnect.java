package com.SoldaRel.tag;

import android.content.Context;

/**
 * Stand-in for the AdXConnect ad-attribution library (not served): prints each install and event
 * call it is asked to report.
 */
public class AdXConnect {

    public static void getAdXConnectInstance(Context context, boolean update, int logLevel) {
        System.out.println("AdXConnect: install " + context.getPackageName() + " update=" + update
                + " logLevel=" + logLevel);
    }

    public static void getAdXConnectEventInstance(Context context, String actionType, String orderId, String sales) {
        System.out.println("AdXConnect: event " + actionType + " order=" + orderId + " sales=" + sales);
    }
}
