/*
 * Keeps server-driven feature switches and tuning numbers in a private SharedPreferences file so
 * the rest of the library can read them synchronously. getClientSettings and get each issue an
 * async WSKE request, and their success callbacks copy only the fields present in the response
 * into that file, leaving earlier values in place for absent ones. Readers such as isEnabled,
 * getLong and getEmailOptInRule fall back to hard-coded defaults whenever the file or a key is
 * missing. After a feature load, get also pushes menu visibility to the session callback, asks the
 * current SodaActivity to check maintenance mode, and installs Facebook and Google+ login configs
 * when complete.
 */
package com.solberen.soda;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.solberen.soda.auth.Auth;
import com.solberen.soda.auth.FacebookConfig;
import com.solberen.soda.auth.GooglePlusConfig;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.ConfigServerResponseResource;
import com.solberen.wske.model.SolberenAccountsConfig;
import com.solberen.wske.model.PlayerConfigResource;
import com.solberen.wske.model.SodaConfig;

public class FeatureConfig {

	public static final String TAG = "FeatureConfig";
	
	/**
	 * Each key constant below is a SharedPreferences key paired with the fallback getLongDefault
	 * returns when nothing is stored under it.
	 */
	public static final String WSKE_TIMEOUT_MILLIS = "WSKETimeoutMillis";
	public static final long WSKE_TIMEOUT_MILLIS_DEFAULT = 20000;
	
	public static final String LOYALTY_EVENT_RETRY_INTERVAL_MILLIS = "EventRetryIntervalMillis";
	public static final long LOYALTY_EVENT_RETRY_INTERVAL_MILLIS_DEFAULT = 1000;
	public static final String LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS = "EventRetryTimeoutMillis";
	public static final long LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS_DEFAULT = 30000;

	public static final String SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS = "TooYoungLockoutDays";
	public static final long SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS_DEFAULT = 10;
	
	/**
	 * Written with the epoch-millisecond time of each successful get() response.
	 */
	private static final String PREFS_UPDATED_KEY = "Updated";
	
	/**
	 * Constant names double as preference keys through name(); every feature reads false until a
	 * value has been stored.
	 */
	public static enum Feature {
		REWARDS_NOTIFICATIONS,
		REWARDS_FTE,
		REWARDS,
		MORE_GAMES,
		MAINTENANCE_MODE,
		MARKETING_EMAIL_COLLECTION,
		BIRTHDAY_COLLECTION
	}

	/**
	 * Marketing opt in is configured via PlayerConfigResource.marketingOptDefault
	 */
	public static enum EmailOptInRule {
		NEEDNOTASK,
		CHECKED,
		UNCHECKED
	}

	/**
	 * Retrieve the config settings for this client app
	 * @param context
	 * @param settings
	 */
	public static void getClientSettings(final Activity context, final Settings settings) {
		// A missing block or null field in the response writes nothing, so the previously stored
		// or default value keeps applying.
		WSKE.getClientSettings(context, settings,
				new WSKECallback<ConfigServerResponseResource>() {

					@Override
					public void onSuccess(ConfigServerResponseResource response) {
					  SharedPreferences prefs;
						try {
							// Fails when the session has no client activity; the response is then
							// dropped rather than kept for later.
							prefs = getFeaturePrefs();
						} catch (SolberenException e) {
							Log.e(TAG, "could not getFeaturePrefs(): " + e.getMessage());
							return;
						}

						SharedPreferences.Editor editor = prefs.edit();


            SolberenAccountsConfig kaConfig = response.getSolberenConfig();
            if (kaConfig != null) {
              if(kaConfig.getAccountAskBirthday() != null) {
                editor.putBoolean(Feature.BIRTHDAY_COLLECTION.name(), kaConfig.getAccountAskBirthday());
                Log.d(TAG, "Set BIRTHDAY_COLLECTION: " + kaConfig.getAccountAskBirthday());
              }
              if (kaConfig.getAccountTooYoungLockoutDays() != null) {
                editor.putLong(SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS, kaConfig.getAccountTooYoungLockoutDays());
                Log.d(TAG, "Set SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS: " + kaConfig.getAccountTooYoungLockoutDays());
              }
            }

            SodaConfig config = response.getSodaConfig();
						if (config != null) {
							if (config.getHttpRequestTimeout() != null) {
								editor.putLong(WSKE_TIMEOUT_MILLIS, config.getHttpRequestTimeout());
								Log.d(TAG, "Set WSKE_TIMEOUT_MILLIS: " + config.getHttpRequestTimeout());
							}
						}

						// apply() updates the in-memory preferences at once and writes to disk in
						// the background.
						editor.apply();
					}

					@Override
					public void onError(String message, Throwable error, int statusCode) {
						// Failures are only logged; readers keep using stored values or defaults.
						Log.d(TAG, "Could not getClientSettings(): " + statusCode + " = " + message);
					}

				}
				);
	}

	
	/**
	 * Load actual status from callback response
	 * @throws SolberenException
	 */
	public static void get() throws SolberenException {
		// Throws SolberenException when the session has no client activity, settings or player id;
		// failures after the request only log.
		WSKE.getFeatureConfig(SolberenSession.getClientActivity(), SolberenSession.getSettings(), new WSKECallback<PlayerConfigResource>() {

			@Override
			public void onSuccess(PlayerConfigResource result) {
				SharedPreferences prefs;
				try {
					prefs = getFeaturePrefs();
				} catch (SolberenException e) {
					Log.e(TAG, "could not getFeaturePrefs(): " + e.getMessage());
					return;
				}

				SharedPreferences.Editor editor = prefs.edit();

				// Each null check keeps the earlier stored value when the server omits that field.
				if (result.getMoreGamesMenu() != null) {
					editor.putBoolean(Feature.MORE_GAMES.name(), result.getMoreGamesMenu());
					Log.d(TAG, "Set MORE_GAMES: " + result.getMoreGamesMenu());
				}

				if (result.getRewardsMenu() != null) {
					editor.putBoolean(Feature.REWARDS.name(), result.getRewardsMenu());
					Log.d(TAG, "Set REWARDS: " + result.getRewardsMenu());
				}

				if (result.getRewardsFTE() != null) {
					editor.putBoolean(Feature.REWARDS_FTE.name(), result.getRewardsFTE());
					Log.d(TAG, "Set REWARDS_FTE: " + result.getRewardsFTE());
				}
				
				if (result.getRewardsNotifications() != null) {
					editor.putBoolean(Feature.REWARDS_NOTIFICATIONS.name(), result.getRewardsNotifications());
					Log.d(TAG, "Set REWARDS_NOTIFICATIONS: " + result.getRewardsNotifications());
				}

				if (result.getLoyaltyEventRetryInterval() != null) {
					editor.putLong(LOYALTY_EVENT_RETRY_INTERVAL_MILLIS, result.getLoyaltyEventRetryInterval());
					Log.d(TAG, "Set EVENT_RETRY_INTERVAL: " + result.getLoyaltyEventRetryInterval());
				}

				if (result.getLoyaltyEventRetryTimeout() != null) {
					editor.putLong(LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS, result.getLoyaltyEventRetryTimeout());
					Log.d(TAG, "Set EVENT_RETRY_TIMEOUT: " + result.getLoyaltyEventRetryTimeout());
				}

				// set the updated timestamp
				editor.putLong(PREFS_UPDATED_KEY, System.currentTimeMillis());

				if (result.getMaintenanceMode() != null) {
					editor.putBoolean(Feature.MAINTENANCE_MODE.name(), result.getMaintenanceMode());
					Log.d(TAG, "Set MAINTENANCE_MODE: " + result.getMaintenanceMode());
				}
				if (result.getMarketingOptDefault() != null) {
					// email collection is enabled only for a known default rule combined with marketingOpt "none"
					String moptDefault = result.getMarketingOptDefault();
					// For example, default "CHECKED" with marketingOpt "none" stores true;
					// "CHECKED" with any other marketingOpt, or an unrecognised default such as
					// "OTHER" with "none", stores false.
					boolean moptConfig = EmailOptInRule.CHECKED.name().equals(moptDefault) || EmailOptInRule.UNCHECKED.name().equals(moptDefault)
							|| EmailOptInRule.NEEDNOTASK.name().equals(moptDefault);
					if (!"none".equals(result.getMarketingOpt())) {
						moptConfig = false;
					}
					editor.putBoolean(Feature.MARKETING_EMAIL_COLLECTION.name(), moptConfig);
					Log.d(TAG, "set " + Feature.MARKETING_EMAIL_COLLECTION + ": " + moptConfig);
					// The raw default string is stored even when unrecognised; getEmailOptInRule
					// then maps it to UNCHECKED.
					editor.putString("marketingOptDefault", moptDefault);
					Log.d(TAG, "set marketingOptDefault: " + moptDefault);
				}
				// Must run before onFeaturesLoaded, because apply() makes the new values visible
				// in memory and updateVisibility reads them through isEnabled.
				editor.apply();
				onFeaturesLoaded();

				// make sure both the facebook and google config required values are set
				if(result.getFacebookKey() != null && result.getFacebookSecret() != null
						&& !result.getFacebookSecret().isEmpty() && result.getFacebookPermissions() != null
						&& !result.getFacebookPermissions().isEmpty()) {
					FacebookConfig fbConfig = new FacebookConfig(
							result.getFacebookKey().toString(),
							result.getFacebookSecret(),
							result.getFacebookPermissions());
					Auth.setFacebookConfig(fbConfig);
				} else {
					Log.e(TAG, "Facebook functionality disabled because of missing configs");
				}

				if(result.getGoogleKey() != null && !result.getGoogleKey().isEmpty()
						&& result.getGoogleSecret() != null && !result.getGoogleSecret().isEmpty()
						&& result.getGooglePermissions() != null && !result.getGooglePermissions().isEmpty()) {
					GooglePlusConfig gooConfig = new GooglePlusConfig(
							result.getGoogleKey().toString(),
							result.getGoogleSecret(),
							result.getGooglePermissions());
					Auth.setGooglePlusConfig(gooConfig);
				} else {
					Log.e(TAG, "Google+ functionality disabled because of missing configs");
				}
			}

			@Override
			public void onError(String message, Throwable error, int statusCode) {
				Log.d(TAG, "Could not getFeatureConfig(): " + message, error);
			}

		}, SolberenSession.getPlayerId());
	}


	/**
	 * Returns the stored long, or getLongDefault(key) when the preferences file is unavailable or
	 * the key is absent. For example, getLong(LOYALTY_EVENT_RETRY_INTERVAL_MILLIS) with nothing
	 * stored returns 1000, and an unknown key returns 0.
	 */
	public static long getLong(final String key) {
		SharedPreferences prefs;
		try {
			prefs = getFeaturePrefs();
		} catch (SolberenException e) {
			return getLongDefault(key);
		}

		long value = prefs.getLong(key, getLongDefault(key));
		String logMsg = key;
		if (!prefs.contains(key)) {
			logMsg += " not set, default value ";
		}
		logMsg += " = " + value;
		Log.d(TAG, logMsg);
		return value;
	}

	/**
	 * Maps the stored marketingOptDefault string to a rule, using UNCHECKED when prefs are
	 * unavailable, nothing is stored, or the string is not an enum constant name.
	 */
	public static EmailOptInRule getEmailOptInRule() {
		SharedPreferences prefs;
		try {
			prefs = getFeaturePrefs();
		} catch (SolberenException e) {
			return EmailOptInRule.UNCHECKED;
		}

		String ruleName = prefs.getString("marketingOptDefault", EmailOptInRule.UNCHECKED.name());
		try {
			return EmailOptInRule.valueOf(ruleName);
		} catch (IllegalArgumentException e) {
			// return default value
			return EmailOptInRule.UNCHECKED;
		} catch (NullPointerException e) {
			// return default value
			return EmailOptInRule.UNCHECKED;
		}
	}

	
	/**
	 * Visibility is refreshed first, so it still happens when no SodaActivity is registered and
	 * the maintenance check is skipped.
	 */
	private static void onFeaturesLoaded() {
		updateVisibility();
		
		SodaActivity sodaActivity;
		try {
			sodaActivity = SolberenSession.getSodaActivity();
		} catch (SolberenException e) {
			Log.i(TAG, "will not checkMaintenanceMode because " + e.getMessage());
			return;
		}
		
		sodaActivity.checkMaintenanceMode();
	}

	/**
	 * Return whether any sodaActivity exists that can be opened from the menu
	 * @return
	 */
	public static boolean getVisibility() {
		// Short-circuits, so at most three preference reads happen and each is logged by
		// isEnabled.
		return isEnabled(Feature.MORE_GAMES) || isEnabled(Feature.REWARDS) || isEnabled(Feature.MAINTENANCE_MODE);
	}
	
	/**
	 * Update visibility for this activity
	 */
	public static void updateVisibility() {
		try {
			SolberenSession.getCallback().onVisibilityChange(getVisibility());
		} catch (SolberenException e) {
			Log.e(TAG, "updateVisibility(): " + e.getMessage());
		}
	}
	
	/**
	 * @param feature
	 * @return
	 */
	public static boolean isEnabled(final Feature feature) {
		// return if an unsupported platform
		if(!isAndroidVersionSupported()) {
			switch(feature) {
			case MORE_GAMES:
			case REWARDS:
			case MAINTENANCE_MODE:
			case REWARDS_NOTIFICATIONS:
				return false;
			}
		}

		SharedPreferences prefs;
		try {
			prefs = getFeaturePrefs();
		} catch (SolberenException e) {
			return false;
		}
		
		// The default is false for every feature, so an unset key and an explicit false look the
		// same to callers.
		boolean enabled = prefs.getBoolean(feature.name(), isEnabledByDefault(feature));
		
		String logMsg = feature.name();
		if (!prefs.contains(feature.name())) {
			logMsg += " not set, default value ";
		}
		logMsg += " = " + enabled;
		Log.d(TAG, logMsg);
		return enabled;
	}

	private static boolean isAndroidVersionSupported() {
		// Matches the release string exactly, so other releases are all treated as supported.
		if("2.3.3".equals(Build.VERSION.RELEASE)){
			Log.w(TAG, "Android Release Version " + Build.VERSION.RELEASE + " is not supported.");
			return false;
		}

		return true;
	}
	/**
	 * @param feature
	 * @param enabled
	 * @return
	 */
	public static boolean setEnabled(final Feature feature, final boolean enabled) {
		SharedPreferences prefs;
		try {
			prefs = getFeaturePrefs();
		} catch (SolberenException e) {
			Log.e(TAG, "could not setEnabled " + feature + " because " + e.getMessage());
			return false;
		}
		
		if (prefs == null) {

			return isEnabledByDefault(feature);
		}
		
		SharedPreferences.Editor edit = prefs.edit();
		// An enum without a toString override returns its name, so this matches the key that
		// isEnabled reads.
		edit.putBoolean(feature.toString(), enabled);
		// commit() writes synchronously and reports success, and visibility is pushed only after a
		// successful write.
		boolean ok = edit.commit();
		if (ok) {
			updateVisibility();
		}
		
		return ok;
	}
	
	/**
	 * Throws SolberenException whenever the session cannot supply its client activity; each caller
	 * turns that into a default or a logged no-op.
	 */
	private static SharedPreferences getFeaturePrefs() throws SolberenException {
		return SolberenSession.getClientActivity().getSharedPreferences(Utility.PREFS_NAME + "Features", Context.MODE_PRIVATE);
	}
	
	private static boolean isEnabledByDefault(final Feature feature) {
		return false;
	}
	
	/**
	 * Any key not listed here falls back to 0.
	 */
	private static long getLongDefault(final String key) {
		if (LOYALTY_EVENT_RETRY_INTERVAL_MILLIS.equals(key))
			return LOYALTY_EVENT_RETRY_INTERVAL_MILLIS_DEFAULT;
		if (LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS.equals(key))
			return LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS_DEFAULT;
		if (SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS.equals(key))
			return SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS_DEFAULT;
		if (WSKE_TIMEOUT_MILLIS.equals(key))
			return WSKE_TIMEOUT_MILLIS_DEFAULT;
		return 0;
	}

}
