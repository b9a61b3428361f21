package com.solberen.soda.auth;

/**
 * Outcome of an Auth.authenticate or Auth.logout call.
 */
public interface AuthCallback {
	void onComplete();

	void onCancel();

	/**
	 * Failures arrive here as an AuthException; they are not thrown.
	 */
	void onError(AuthException e);

	/**
	 * The player backed out of the login.
	 */
	void onBack();
}
