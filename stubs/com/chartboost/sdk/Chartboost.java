/*
 * Every call here only prints a line; the real Chartboost SDK starts its service and caches and
 * shows interstitial ads.
 */
package com.chartboost.sdk;

import android.app.Activity;

/**
 * Stand-in for the Chartboost ad SDK (not served): prints each start, lifecycle and interstitial
 * call it is asked to make.
 */
public class Chartboost {

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        System.out.println("Chartboost: startWithAppId " + appId + " " + appSignature);
    }

    public static void onCreate(Activity activity) {
        System.out.println("Chartboost: onCreate " + activity.getLocalClassName());
    }

    public static void onStart(Activity activity) {
        System.out.println("Chartboost: onStart " + activity.getLocalClassName());
    }

    public static void onStop(Activity activity) {
        System.out.println("Chartboost: onStop " + activity.getLocalClassName());
    }

    public static void onDestroy(Activity activity) {
        System.out.println("Chartboost: onDestroy " + activity.getLocalClassName());
    }

    public static void cacheInterstitial(String location) {
        System.out.println("Chartboost: cacheInterstitial " + location);
    }

    public static void showInterstitial(String location) {
        System.out.println("Chartboost: showInterstitial " + location);
    }
}
