/*
 * Registers a player's authentication token for one auth source with the accounts API, and returns
 * true once the call completes. Only the first SendTokenData is read. The source's enum name,
 * lowercased, selects the network, and the token is sent in an AuthTokenResource. A 409 response
 * is recorded through setError with code 1001 and yields false, while any other ApiException is
 * rethrown from doWork.
 */
package com.solberen.soda.wske;

import android.util.Log;

import com.solberen.soda.Settings;
import com.solberen.soda.auth.AuthSource;
import com.solberen.wske.api.AccountsApi;
import com.solberen.wske.client.ApiException;
import com.solberen.wske.model.AuthTokenResource;

import java.util.Arrays;
import java.util.Locale;

public class SendTokenAsyncTask extends
		WSKEAsyncTask<SendTokenData, Void, Boolean> {

	private static final String TAG = "SendTokenAsyncTask";
	public static final int TOKEN_INVALID_CODE = 409;

	public SendTokenAsyncTask(final Settings settings,
			final WSKECallback<Boolean> callback) {
		super(settings, callback);
	}

	protected Boolean doWork(final SendTokenData... tokenData)
			throws ApiException {
		Log.d(TAG, String.format("doWork(%s)", Arrays.toString(tokenData)));
		boolean result = false;

		SendTokenData tData = tokenData[0];
		String playerId = tData.getPlayerId();
		String token = tData.getToken();
		AuthSource source = tData.getAuthSource();

		try {
			Log.d(TAG, String.format("SendToken, Client ID: %s, Player ID: %s,"
					+ " Network: %s", settings.getClientId(),
					playerId, source));

			AccountsApi api = new AccountsApi();
			api.setBasePath(getBasePath());

			AuthTokenResource buffer = new AuthTokenResource();
			buffer.setAuthToken(token);

			api.sendToken(
					source.name().toLowerCase(Locale.ENGLISH), buffer,
					settings.getClientId(), playerId);
			result = true;

		} catch (ApiException e) {
			if (e.getCode() == TOKEN_INVALID_CODE) {
				setError("Authentication Token is Invalid", e, 1001);
			} else {
				throw e;
			}
		}
		return result;
	}
}
