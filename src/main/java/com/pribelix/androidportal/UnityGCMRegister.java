package com.pribelix.androidportal;

import android.app.Activity;
import android.content.Context;

/**
 * Push settings the game hands over: the GCM sender ids (set from Unity) and the activity that
 * NotificationOpenActivity starts when a notification is opened.
 */
public class UnityGCMRegister {
    /**
     * Assigned directly by callers; this class only holds the array and never reads, copies or
     * checks it.
     */
    public static String[] senderIDArray;

    /** Keeps the class name where NotificationOpenActivity reads it. */
    public static void setupLaunchActivity(String className, Activity activity) {
        // commit writes synchronously, so the value is stored before this returns.
        activity.getSharedPreferences("OL_Preferences", Context.MODE_PRIVATE).edit()
                .putString("OL_Main_Launch_Activity", className).commit();
    }
}
