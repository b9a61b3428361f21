package com.solberen.lab.ads;

import android.app.Activity;

/**
 * Stand-in for the Nanigans ad-tracking bridge (not served): prints the app id it is started with
 * and each event it is asked to track.
 */
public class Nanigans {
    private static Nanigans instance;

    public static Nanigans Instance() {
        if (instance == null)
            instance = new Nanigans();
        return instance;
    }

    public void Initialize(String appId, Activity activity) {
        System.out.println("Nanigans: Initialize " + appId);
    }

    public void trackNanigansEvent(String eventType, String jsonParams, String currency, String currencyValue) {
        System.out.println("Nanigans: event " + eventType + " " + jsonParams + " " + currency + " " + currencyValue);
    }
}
