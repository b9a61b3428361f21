/*
 * Reacts to a tap on a push notification by opening SODABaseActivity and, when a non-empty
 * "gaealog" extra arrived, reporting it through GATAAgent.openPushMessage.
 */
package com.pribelix.androidportal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadatix.android.gatasdkbase.GATAAgent;
import com.solberen.activity.SODABaseActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, SODABaseActivity.class);
        // A receiver's context is not an activity, so NEW_TASK is required to start one from here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

        String gaealog = intent.getStringExtra("gaealog");
        if(gaealog != null && !gaealog.isEmpty())
        {
            GATAAgent.openPushMessage(gaealog);
        }
    }
}
