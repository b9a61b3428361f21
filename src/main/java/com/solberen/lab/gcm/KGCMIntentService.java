package com.solberen.lab.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.solberen.lab.Utils;

public class KGCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "KGCMIntentService";

	public KGCMIntentService() {
		// The sender id is read when the service is constructed, so KGCMMgr must set SENDER_ID
		// before the first instance is created.
		super(KCommonUtilities.SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Utils.LogI(TAG,"Device registered: regId = " + registrationId);
		// The id is stored by KOLAdapter and is not forwarded to Unity here.
		KOLAdapter.getInstance().setRegId(registrationId);
	}

	/**
	 * Method called on device unregistred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Utils.LogI(TAG, "Device unregistered");
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Utils.LogI(TAG, "Received message. Extras: " + intent.getExtras());
		//get the string from intent and build the notification
		KCommonUtilities.generateNotification(context, intent.getStringExtra("body"), intent.getExtras());
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Utils.LogI(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Utils.LogI(TAG,  "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Utils.LogI(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
}
