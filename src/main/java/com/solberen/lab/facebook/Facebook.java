/*
 * Lazily created singleton that plugs Facebook handling into the KBaseMgr lifecycle and exposes
 * its CallbackManager field, with static login and logout entry points beside it.
 */
package com.solberen.lab.facebook;

import android.os.Bundle;

import com.facebook.CallbackManager;
import com.solberen.lab.core.KBaseMgr;

public class Facebook extends KBaseMgr {

	private static Facebook instance;


	private static final String PERMISSION_PUBLIC_PROFILE = "public_profile";
	private CallbackManager callbackManager = null;
	public static Facebook getInstance() {
		if (instance == null) {
			instance = new Facebook();
		}

		return instance;
	}

	public CallbackManager getCallbackManager(){
		return callbackManager;
	}

	public static void login() {
	}

	public static void logout() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {


	}
}
