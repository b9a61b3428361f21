/*
 * Handles broadcasts. Screen-on and user-present events trigger a lock check in KSysMgr, alarms
 * from KBNotificationMgr become notifications built from their message and bundle extras, and any
 * other action is only logged.
 */
package com.solberen.lab.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solberen.lab.Utils;
import com.solberen.lab.gcm.KCommonUtilities;

public class KBReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	Utils.LogD("KGCM", "KBReceiver : action = " + action);
    	
    	if("android.intent.action.SCREEN_ON".equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
    	{
    		KSysMgr.getInstance().checkLock(context);
    	}
    	else if (action.equals("com.solberen.notification"))
    	{
    		// The id is read only for logging and is 0 when the extra is absent.
    		int id = intent.getIntExtra("id", 0);
    		Utils.LogD("KGCM", "KBReceiver : id = " + id);
    		
    		Bundle aBundle = intent.getBundleExtra("bundle");
    		KCommonUtilities.generateNotification(context, intent.getStringExtra("message"), aBundle);
    	}    
    	else
    	{
    		Utils.LogI("KLAB", action);
    	}
    } 

}
