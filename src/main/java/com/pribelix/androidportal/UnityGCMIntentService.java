/*
 * Handles GCM callbacks for the app. Registration, unregistration, errors and deleted-message
 * counts are each forwarded through Util.sendMessage under a fixed event name. An incoming message
 * has its "gaealog" extra reported to GATAAgent and its "message" text shown as a notification.
 * Tapping that notification broadcasts to NotificationReceiver with the same "gaealog" value.
 */
package com.pribelix.androidportal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quadatix.android.gatasdkbase.GATAAgent;
import com.google.android.gcm.GCMBaseIntentService;
import com.solberen.lab.R;
import com.solberen.lab.Utils;
import com.solberen.lab.gcm.KCommonUtilities;

public class UnityGCMIntentService extends GCMBaseIntentService
{
    private final static String TAG = "UnityGCMIntentService";
    private final static String ON_REGISTERED = "OnRegistered";
    private final static String ON_UNREGISTERED = "OnUnregistered";
    private final static String ON_DELETE_MESSAGES = "OnDeleteMessages";
    private final static String ON_ERROR = "OnError";

    @Override
    protected void onError(Context context, String errorId)
    {
        Log.v(TAG, "onError");
        Util.sendMessage(ON_ERROR, errorId);
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // Only the first entry of UnityGCMRegister.senderIDArray is registered as a sender.
        return new String[] {UnityGCMRegister.senderIDArray[0]};
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Log.v(TAG, "onMessage");
        Bundle extras = intent.getExtras();

        // A null or empty "gaealog" is not reported here, but it is still passed to showNotification.
        String gaealog = extras.getString("gaealog");
        if(gaealog != null && !gaealog.isEmpty())
        {
            Utils.LogD(TAG, gaealog);
            GATAAgent.receivePushMessage(gaealog);
        }

        String title = extras.getString("title");

        String message = extras.getString("message");
        showNotification(context, gaealog, message);
    }



    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
     * replaces its "gaealog" extra with the newest value. Together with the fixed notification id
     * 1, each new message replaces the previous notification rather than adding another.
     */
    void showNotification(Context context, String gaealog, String message)
    {
        Intent i = new Intent(this, NotificationReceiver.class);
        i.putExtra("gaealog", gaealog);
        NotificationCompat.Builder builder;
        PendingIntent pIntent =null;
        // On API 31 and later the PendingIntent must also state its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both flags are combined here, so on API 31 and later the existing PendingIntent
            // still gets its extras updated.
            pIntent=PendingIntent.getBroadcast(this,0,i,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            pIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String appName = getResources().getString(R.string.app_name);

        // The channel comes from KCommonUtilities.notificationChannel, and the small icon and app
        // name come from the com.solberen.lab resources.
        builder = new NotificationCompat.Builder(this, KCommonUtilities.notificationChannel(this))
                .setSmallIcon(R.drawable.icon).setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentIntent(pIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, builder.build());
    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        Log.v(TAG, "onRegistered");
        Util.sendMessage(ON_REGISTERED, registrationId);

    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        Log.v(TAG, "onUnregistered");
        Util.sendMessage(ON_UNREGISTERED, registrationId);
    }

    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        Log.v(TAG, "onDeleteMessages");
        // The count is sent as a decimal string, so 3 deleted messages arrive as "3".
        Util.sendMessage(ON_DELETE_MESSAGES, Integer.toString(total));
    }
}
