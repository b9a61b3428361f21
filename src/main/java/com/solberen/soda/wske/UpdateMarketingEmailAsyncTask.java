/*
 * Updates a player's marketing email address and opt setting through the accounts API, and returns
 * true once the call completes. Only the first UpdateMarketingEmailData is read; its email and opt
 * values are copied into a PlayerMarketingEmailResource, which is sent with the client and player
 * IDs. Unlike token sending, every ApiException is recorded through setError and yields false
 * rather than being rethrown.
 */
package com.solberen.soda.wske;

import android.util.Log;

import com.solberen.soda.Settings;
import com.solberen.wske.api.AccountsApi;
import com.solberen.wske.client.ApiException;
import com.solberen.wske.model.PlayerMarketingEmailResource;

import java.util.Arrays;

public class UpdateMarketingEmailAsyncTask extends
		WSKEAsyncTask<UpdateMarketingEmailData, Void, Boolean> {

	private static final String TAG = "UpdateMarketingEmailAsyncTask";

	public UpdateMarketingEmailAsyncTask(final Settings settings,
			final WSKECallback<Boolean> callback) {
		super(settings, callback);
	}

	protected Boolean doWork(final UpdateMarketingEmailData... emailData)
			throws ApiException {
		Log.d(TAG, String.format("doWork(%s)", Arrays.toString(emailData)));

		boolean result = false;
		// An empty argument list throws here, outside the try, so setError does not record it.
		UpdateMarketingEmailData data = emailData[0];

		try {
			Log.d(TAG,
					String.format("UpdateEmail, Client ID: %s, Player ID: %s",
							settings.getClientId(), data.getPlayerId()));

			AccountsApi api = new AccountsApi();
			api.setBasePath(getBasePath());

			PlayerMarketingEmailResource buffer = new PlayerMarketingEmailResource();
			buffer.setEmail(data.getEmail());
			buffer.setOpt(data.getOpt());

			api.updateMarketingEmail(buffer, settings.getClientId(),
					data.getPlayerId());
			result = true;

		} catch (ApiException e) {
			setError("Error updating marketing email", e);
		}
		return result;
	}
}
