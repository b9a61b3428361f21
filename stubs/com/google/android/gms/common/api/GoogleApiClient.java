package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Play services' client (play-services-base, not served; the real one connects only
 * through the Play services app). Connecting signs in the local player: the device's first Google
 * account, or fails with SIGN_IN_REQUIRED when the device has none. Callbacks come on the main looper.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context, ConnectionCallbacks connected,
				OnConnectionFailedListener failed) {
			mClient = new GoogleApiClient(context, connected, failed);
		}

		public Builder addApi(Api api) {
			mClient.mApis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			// Builds even when no API was added; the real builder throws then.
			return mClient;
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mConnected;
	private final OnConnectionFailedListener mFailed;
	private final Set<Api> mApis = new HashSet<Api>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAccountName;

	GoogleApiClient(Context context, ConnectionCallbacks connected,
			OnConnectionFailedListener failed) {
		mContext = context;
		mConnected = connected;
		mFailed = failed;
	}

	public void connect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAccountName != null)
					return;
				Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
				if (accounts.length == 0) {
					mFailed.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
					return;
				}
				mAccountName = accounts[0].name;
				mConnected.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mAccountName = null;
	}

	public boolean isConnected() {
		return mAccountName != null;
	}

	public boolean hasConnectedApi(Api api) {
		return isConnected() && mApis.contains(api);
	}

	/** The signed-in player's account, read by Games.getCurrentAccountName. */
	public String getAccountName() {
		return mAccountName;
	}
}
