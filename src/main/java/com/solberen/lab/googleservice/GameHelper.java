package com.solberen.lab.googleservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.solberen.lab.Utils;

/**
 * Keeps the Play Games client of the activity: builds it in setup, connects it when the player
 * asks to sign in (and again on each start after that), and tells the listener whether sign-in
 * succeeded. AccessToken holds the signed-in player's token.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * Why the last sign-in failed, as the client's ConnectionResult error code.
	 */
	public static class SignInFailureReason {
		/**
		 * A ConnectionResult error code.
		 */
		final int mServiceErrorCode;

		SignInFailureReason(int serviceErrorCode) {
			mServiceErrorCode = serviceErrorCode;
		}

		@Override
		public String toString() {
			return "SignInFailureReason(serviceErrorCode:" + mServiceErrorCode + ")";
		}
	}

	private static final String TAG = "GameHelper";

	public String AccessToken;

	Activity mActivity;
	int mRequestedClients;
	boolean mDebugLog = false;
	GameHelperListener mListener;
	GoogleApiClient mGoogleApiClient;

	/**
	 * Set once the player asks to sign in and cleared on sign-out; onStart connects only then.
	 */
	boolean mConnectOnStart = false;
	SignInFailureReason mSignInFailureReason;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	void debugLog(String message) {
		if (mDebugLog)
			Utils.LogD(TAG, message);
	}

	/**
	 * Builds the client; only the games client is available, other CLIENT_ bits are ignored.
	 */
	public void setup(GameHelperListener listener) {
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & GameServices.CLIENT_GAMES) != 0)
			builder.addApi(Games.API);
		mGoogleApiClient = builder.build();
	}

	public void onStart(Activity activity) {
		// The activity is taken again on every start, since it may be a new instance. Dialogs and
		// the token lookup use it.
		mActivity = activity;
		if (mConnectOnStart) {
			debugLog("onStart: connecting");
			mGoogleApiClient.connect();
		}
	}

	public void onStop() {
		// mConnectOnStart is left set, so the next onStart reconnects.
		if (mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	/**
	 * The sign-in starts no screen of its own, so no result comes back for it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		debugLog("onActivityResult: " + requestCode + " " + resultCode);
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public boolean isSignedIn() {
		// False before setup has built the client.
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		// Already connected: reports success at once without reconnecting.
		if (isSignedIn()) {
			mListener.onSignInSucceeded();
			return;
		}
		// Set before connecting, so later starts reconnect until sign-out or a failure clears it.
		mConnectOnStart = true;
		// Clears the last failure, so hasSignInError reflects only this attempt.
		mSignInFailureReason = null;
		mGoogleApiClient.connect();
	}

	public void signOut() {
		mConnectOnStart = false;
		AccessToken = null;
		if (mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The token is fetched before the listener is told, so AccessToken is set when
		// onSignInSucceeded runs. The scope is "oauth2:" followed by the games scope URI.
		AccessToken = GoogleAuthUtil.getToken(mActivity,
				Games.getCurrentAccountName(mGoogleApiClient),
				"oauth2:" + Games.SCOPE_GAMES.getScopeUri());
		debugLog("onConnected");
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mSignInFailureReason = new SignInFailureReason(result.getErrorCode());
		// After a failure, later starts do not reconnect until the player asks again.
		mConnectOnStart = false;
		debugLog("onConnectionFailed: " + mSignInFailureReason);
		mListener.onSignInFailed();
	}

	public Dialog makeSimpleDialog(String text) {
		return new AlertDialog.Builder(mActivity).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	/**
	 * No multiplayer client is used, so no invitation ever arrives.
	 */
	public String getInvitationId() {
		return null;
	}

	public void reconnectClient() {
		// Forces a new connection even when already connected. onConnected then runs again and the
		// token is fetched again.
		mGoogleApiClient.disconnect();
		mGoogleApiClient.connect();
	}

	public boolean hasSignInError() {
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}
}
