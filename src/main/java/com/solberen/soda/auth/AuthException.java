/*
 * Checked exception for authentication failures that may carry a translation key besides its
 * message; getLocalizedMessage asks SolberenSession for the client activity and returns the
 * translated text only when both activity and key exist, else the plain message.
 */
package com.solberen.soda.auth;

import android.app.Activity;
import android.util.Log;

import com.solberen.soda.SolberenException;
import com.solberen.soda.SolberenSession;
import com.solberen.soda.Xlate;

public class AuthException extends Exception {
	private static final String TAG = AuthException.class.getSimpleName();
	private static final long serialVersionUID = -5531984144251407650L;

	/**
	 * Stays null unless set by a key-taking constructor; null means no translation is attempted.
	 */
	private String xlateKey;
	
	public AuthException() {
		super();
	}

	public AuthException(String detailMessage, String xlateKey, Throwable throwable) {
		super(detailMessage, throwable);
		this.xlateKey = xlateKey;
	}

	public AuthException(String detailMessage, String xlateKey) {
		super(detailMessage);
		this.xlateKey = xlateKey;
	}

	public AuthException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AuthException(String detailMessage) {
		super(detailMessage);
	}

	public AuthException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Override to return a translated version of the message when possible.
	 */
	@Override
	public String getLocalizedMessage() {
		Activity activity = null;
		try {
			activity = SolberenSession.getClientActivity();
		}
		catch (SolberenException ke) {
			// Failure is only logged; activity stays null, so the plain message is returned.
			Log.e(TAG, "Could not get translation: " + ke, ke);
		}
		
		if ((activity != null) && (xlateKey != null)) {
			return Xlate.getTranslation(xlateKey, activity);
		}
		else {
			return getMessage();
		}
	}
}
