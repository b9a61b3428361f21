/*
 * Tells the GCM library which service handles its intents by returning the fully qualified name of
 * UnityGCMIntentService.
 */
package com.pribelix.androidportal;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class UnityGCMBroadcastReceiver extends GCMBroadcastReceiver
{

    private static final String TAG = "UnityGCMBroadcastReceiver";
    /**
     * Must match the service class's package and name exactly.
     */
    private static final String SERVICE_NAME = "com.pribelix.androidportal.UnityGCMIntentService";


    @Override
    protected String getGCMIntentServiceClassName(Context context)
    {
        Log.v(TAG, "getGCMIntentServcieClassName");

        return SERVICE_NAME;
    }


}
