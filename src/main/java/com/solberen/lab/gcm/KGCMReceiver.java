/*
 * GCM broadcast receiver whose only job is to name KGCMIntentService as the service the GCM
 * library hands incoming intents to.
 */
package com.solberen.lab.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.solberen.lab.Utils;

public class KGCMReceiver extends GCMBroadcastReceiver {

	final String GCM_INTENT_SERVICE_CLASS_NAME = "com.solberen.lab.gcm.KGCMIntentService";
	public KGCMReceiver() {
		Utils.LogI("KKK", "Serverice Register!");
	}
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCM_INTENT_SERVICE_CLASS_NAME;
	}
	
}
