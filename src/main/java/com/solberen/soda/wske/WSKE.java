/*
 * Wraps the generated accounts client so that each public method builds a Call, puts one request
 * in its call() method, and starts it. Call.doWork points a fresh AccountsApi at the settings'
 * server URL and passes the settings' client id, so every one of these operations shares that base
 * path and id. An ApiException reaches the callback as onError through the error that
 * WSKEAsyncTask records. updateMarketingEmail and sendToken instead use their own task classes,
 * which take a data object.
 */
package com.solberen.soda.wske;

import android.app.Activity;

import com.solberen.soda.Settings;
import com.solberen.soda.auth.AuthSource;
import com.solberen.wske.api.AccountsApi;
import com.solberen.wske.client.ApiException;
import com.solberen.wske.model.AuthTokenResource;
import com.solberen.wske.model.ConfigServerResponseResource;
import com.solberen.wske.model.LoyaltyEventInput;
import com.solberen.wske.model.LoyaltyEventResource;
import com.solberen.wske.model.LoyaltyInformationResource;
import com.solberen.wske.model.LoyaltyRedeemableResource;
import com.solberen.wske.model.LoyaltyRedemptionInput;
import com.solberen.wske.model.LoyaltyRedemptionReceipt;
import com.solberen.wske.model.PlayerConfigResource;
import com.solberen.wske.model.SolberenAccountCreateResource;
import com.solberen.wske.model.SolberenAccountFindResponseResource;
import com.solberen.wske.model.SolberenAccountLoginResource;
import com.solberen.wske.model.SolberenAccountLoginResponseResource;

import java.util.List;
import java.util.Locale;

/**
 * The rewards server's operations. Each runs in the background and answers through its callback
 * on the UI thread; a long delay argument waits that many milliseconds before the call.
 */
public class WSKE {

	/**
	 * One call to the accounts API with the settings' client id.
	 */
	private abstract static class Call<T> extends WSKEAsyncTask<Void, Void, T> {
		/**
		 * The settings go to WSKEAsyncTask's protected field, which both doWork and getBasePath
		 * read.
		 */
		Call(Settings settings, WSKECallback<T> callback) {
			super(settings, callback);
		}

		/**
		 * Runs on a pool thread. An ApiException thrown here is recorded and delivered as onError,
		 * carrying the exception's code.
		 */
		abstract T call(AccountsApi api, String clientId) throws ApiException;

		@Override
		protected T doWork(Void... params) throws ApiException {
			// Each call builds its own client, so tasks running together on the thread pool share
			// no client object.
			AccountsApi api = new AccountsApi();
			api.setBasePath(getBasePath());
			return call(api, settings.getClientId());
		}
	}

	public static void getClientSettings(Activity activity, Settings settings,
			WSKECallback<ConfigServerResponseResource> callback) {
		// No delay is set, so the request starts as soon as a pool thread is free.
		new Call<ConfigServerResponseResource>(settings, callback) {
			@Override
			ConfigServerResponseResource call(AccountsApi api, String clientId) throws ApiException {
				return api.getClientSettings(clientId);
			}
		}.start();
	}

	public static void getFeatureConfig(Activity activity, Settings settings,
			WSKECallback<PlayerConfigResource> callback, final String playerId) {
		new Call<PlayerConfigResource>(settings, callback) {
			@Override
			PlayerConfigResource call(AccountsApi api, String clientId) throws ApiException {
				return api.getPlayerConfig(clientId, playerId);
			}
		}.start();
	}

	public static void solberenAccountCreate(Activity activity, Settings settings, final String email,
			final String password, final String emailOpt, final String birthday, final String playerId,
			WSKECallback<SolberenAccountLoginResponseResource> callback) {
		// The answer has the same type as solberenAccountLogin's.
		new Call<SolberenAccountLoginResponseResource>(settings, callback) {
			@Override
			SolberenAccountLoginResponseResource call(AccountsApi api, String clientId) throws ApiException {
				SolberenAccountCreateResource body = new SolberenAccountCreateResource();
				body.setEmail(email);
				body.setPassword(password);
				body.setEmailOpt(emailOpt);
				// The birthday string goes into the birth-year field unchanged, with no parsing
				// here.
				body.setBirthYear(birthday);
				body.setPlayerId(playerId);
				return api.createAccount(body, clientId);
			}
		}.start();
	}

	public static void solberenAccountLogin(Activity activity, Settings settings, final String email,
			final String password, final String playerId,
			WSKECallback<SolberenAccountLoginResponseResource> callback) {
		new Call<SolberenAccountLoginResponseResource>(settings, callback) {
			@Override
			SolberenAccountLoginResponseResource call(AccountsApi api, String clientId) throws ApiException {
				SolberenAccountLoginResource body = new SolberenAccountLoginResource();
				body.setEmail(email);
				body.setPassword(password);
				body.setPlayerId(playerId);
				return api.login(body, clientId);
			}
		}.start();
	}

	public static void solberenAccountGetMe(Activity activity, Settings settings, final String token,
			long millis2Sleep, WSKECallback<SolberenAccountFindResponseResource> callback) {
		Call<SolberenAccountFindResponseResource> call = new Call<SolberenAccountFindResponseResource>(settings, callback) {
			@Override
			SolberenAccountFindResponseResource call(AccountsApi api, String clientId) throws ApiException {
				return api.getMe(clientId, token);
			}
		};
		// The delay must be set before start(), because doInBackground reads it when the task
		// runs.
		call.setDelayMillis(millis2Sleep);
		call.start();
	}

	/**
	 * SolberenSession.maybeCheckForNewRewards passes 0 here, so that check goes out at once.
	 */
	public static void getLoyaltyInformation(Activity activity, Settings settings, long delayMillis,
			WSKECallback<LoyaltyInformationResource> callback, final String playerId) {
		Call<LoyaltyInformationResource> call = new Call<LoyaltyInformationResource>(settings, callback) {
			@Override
			LoyaltyInformationResource call(AccountsApi api, String clientId) throws ApiException {
				return api.getLoyaltyInformation(clientId, playerId);
			}
		};
		call.setDelayMillis(delayMillis);
		call.start();
	}

	public static void getLoyaltyRedeemables(Activity activity, Settings settings,
			WSKECallback<List<LoyaltyRedeemableResource>> callback, final String playerId, final int page) {
		new Call<List<LoyaltyRedeemableResource>>(settings, callback) {
			@Override
			List<LoyaltyRedeemableResource> call(AccountsApi api, String clientId) throws ApiException {
				return api.getLoyaltyRedeemables(clientId, playerId, page);
			}
		}.start();
	}

	public static void createLoyaltyRedemption(Activity activity, Settings settings,
			WSKECallback<List<LoyaltyRedemptionReceipt>> callback, final String playerId,
			final LoyaltyRedemptionInput input) {
		// One redemption input comes back as a list of receipts.
		new Call<List<LoyaltyRedemptionReceipt>>(settings, callback) {
			@Override
			List<LoyaltyRedemptionReceipt> call(AccountsApi api, String clientId) throws ApiException {
				return api.createLoyaltyRedemption(input, clientId, playerId);
			}
		}.start();
	}

	/**
	 * A null game lists the events of every game.
	 */
	public static void getLoyaltyEvents(Activity activity, Settings settings, long delayMillis, final String game,
			WSKECallback<List<LoyaltyEventResource>> callback, final String playerId, final int page) {
		Call<List<LoyaltyEventResource>> call = new Call<List<LoyaltyEventResource>>(settings, callback) {
			@Override
			List<LoyaltyEventResource> call(AccountsApi api, String clientId) throws ApiException {
				return api.getLoyaltyEvents(clientId, playerId, game, page);
			}
		};
		// A delay of 0 or less skips the sleep in WSKEAsyncTask.
		call.setDelayMillis(delayMillis);
		call.start();
	}

	public static void sendEvent(Activity activity, Settings settings, WSKECallback<Boolean> callback,
			final String playerId, final String eventName) {
		new Call<Boolean>(settings, callback) {
			@Override
			Boolean call(AccountsApi api, String clientId) throws ApiException {
				LoyaltyEventInput body = new LoyaltyEventInput();
				body.setName(eventName);
				// The API's return value is dropped. Reaching the next line means no exception was
				// thrown, so true stands for success and any failure arrives as onError.
				api.sendEvent(body, clientId, playerId);
				return true;
			}
		}.start();
	}

	public static void updateMarketingEmail(Activity activity, Settings settings, WSKECallback<Boolean> callback,
			String playerId, String email, String opt) {
		// The data object is the single param given to start, and its own task type makes the
		// request.
		new UpdateMarketingEmailAsyncTask(settings, callback)
				.start(new UpdateMarketingEmailData(playerId, email, opt));
	}

	public static void sendToken(Activity activity, Settings settings, WSKECallback<Boolean> callback,
			String playerId, AuthSource source, String token) {
		new SendTokenAsyncTask(settings, callback).start(new SendTokenData(playerId, source, token));
	}

	public static void removeToken(Activity activity, Settings settings, WSKECallback<Boolean> callback,
			final String playerId, final AuthSource source, final String token) {
		new Call<Boolean>(settings, callback) {
			@Override
			Boolean call(AccountsApi api, String clientId) throws ApiException {
				AuthTokenResource body = new AuthTokenResource();
				body.setAuthToken(token);
				// The network name is lowercased with English rules, for example GOOGLEPLUS to
				// googleplus, so the value does not depend on the device locale. source must not
				// be null.
				api.removeToken(source.name().toLowerCase(Locale.ENGLISH), body, clientId, playerId);
				return true;
			}
		}.start();
	}
}
