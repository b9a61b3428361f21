/*
 * Each register call only prints its name, app key and activity, keeping nothing; getInstance
 * lazily builds one shared instance under the class lock.
 */
package com.pribelix.android.library;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the PribeLix lifecycle tracking library (not served): prints each lifecycle call
 * with the app key it is made for, so a run shows what the library would have been told.
 */
public class OlAndroidLibrary {
    private static OlAndroidLibrary _instance;

    public static synchronized OlAndroidLibrary getInstance() {
        if (_instance == null)
            _instance = new OlAndroidLibrary();
        return _instance;
    }

    private void print(String call, String appKey, Activity activity) {
        System.out.println("OlAndroidLibrary: " + call + " " + appKey + " " + activity);
    }

    public void registerCreate(String appKey, Activity activity) {
        print("registerCreate", appKey, activity);
    }

    public void registerStart(String appKey, Activity activity) {
        print("registerStart", appKey, activity);
    }

    public void registerRestart(String appKey, Activity activity) {
        print("registerRestart", appKey, activity);
    }

    public void registerResume(String appKey, Activity activity) {
        print("registerResume", appKey, activity);
    }

    public void registerPause(String appKey, Activity activity) {
        print("registerPause", appKey, activity);
    }

    public void registerStop(String appKey, Activity activity) {
        print("registerStop", appKey, activity);
    }

    public void registerDestroy(String appKey, Activity activity) {
        print("registerDestroy", appKey, activity);
    }

    public void registerIntent(Activity activity, Intent intent) {
        System.out.println("OlAndroidLibrary: registerIntent " + activity + " "
                + (intent == null ? null : intent.toUri(0)));
    }
}
