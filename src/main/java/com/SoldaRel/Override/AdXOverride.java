/*
 * Unity player activity that calls AdXConnect once when it is created and offers static helpers
 * that repeat that call or send an event on a given activity's UI thread.
 */
package com.SoldaRel.Override;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.SoldaRel.tag.AdXConnect;
import com.unity3d.player.UnityPlayerActivity;

public class AdXOverride extends UnityPlayerActivity {
	public static AdXOverride OverrideInstance;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a static field so other code can reach the running activity; each new creation
		// overwrites it.
		OverrideInstance = this;
		AdXConnect.getAdXConnectInstance(getApplicationContext(),false, 2);
	}
	
	/**
	 * The arguments are final because the anonymous Runnable captures them; the work runs later on
	 * the activity's UI thread, not inside this call.
	 */
	public static void sendInstall(final Context context, Activity activity){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			AdXConnect.getAdXConnectInstance(context ,false ,2);
			}
		});
	}	
	
	public static void sendEvent(final Context context, Activity activity , final String actionType , final String orderId , final String sales){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AdXConnect.getAdXConnectEventInstance(context ,  actionType , orderId , sales);
			}
		});
	}

	
}
