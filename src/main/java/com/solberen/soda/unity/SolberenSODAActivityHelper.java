package com.solberen.soda.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solberen.soda.SolberenSession;

/**
 * Forwards activity lifecycle events to SolberenSession; the host activity must call these from its
 * matching callbacks for the session to resume, pause and stop with it.
 */
public class SolberenSODAActivityHelper {

	public static final String IN_APP_PURCHASE_DATA_KEY = "INAPP_PURCHASE_DATA";

	/**
	 * Intentionally empty hooks, kept so callers can wire every callback uniformly.
	 */
	public static void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	public static void onResume(Activity activity) {
		SolberenSession.resume(activity);
	}

	public static void onStop(Activity activity) {
		SolberenSession.stop();
	}

	public static void onPause(Activity activity) {
		SolberenSession.pause();
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
