package com.solberen.soda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.WindowManager;

import com.solberen.soda.auth.AuthSource;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.LoyaltyInformationResource;
import com.solberen.wske.model.LoyaltyRedemptionReceipt;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The rewards session of one player: begun by the game with start(), then resumed, paused and
 * stopped with the game's activity through SolberenSODAActivityHelper.
 */
public class SolberenSession {
	static final String TAG = "SolberenSession";

	/**
	 * Unless forced, the server is asked for new rewards at most this often.
	 */
	static final long REWARDS_CHECK_INTERVAL_MILLIS = 60 * 1000;

	/**
	 * All state is static, so there is one session per process, and the next start() replaces it
	 * whole.
	 */
	private static Settings settings;
	private static String playerId;
	private static Activity clientActivity;
	private static SodaActivity sodaActivity;
	private static SodaCallback callback;
	private static Locale locale;
	private static String rewardPayload;

	// The player's token for the network connected last, and the Solberen account's token.
	private static String authToken;
	private static String solberenAuthToken;
	private static String emailAddr;
	/**
	 * Never null. start() and clearCachedAuthenticatedNetworks() put in a fresh set instead of
	 * clearing this one, so views handed out earlier keep their contents.
	 */
	private static Set<AuthSource> authenticatedNetworks = EnumSet.noneOf(AuthSource.class);

	private static boolean paused = false;
	/**
	 * 0 makes the first unforced check run at once, since any current time is more than one
	 * interval after 0.
	 */
	private static long lastRewardsCheck = 0;
	/**
	 * Null until the first answer that carries points. No gain is reported while it is null.
	 */
	private static Integer lastPoints = null;

	/**
	 * Begins the session for this player: drops the screens' cached list, history and points,
	 * then loads the client settings and the player's feature flags and points from the server.
	 */
	public static void start(Activity activity, Settings settings, String playerId, SodaCallback callback)
			throws SolberenException {
		// Checked before any field is set, so a failed start leaves the earlier session as it was.
		if (activity == null || settings == null || playerId == null || callback == null) {
			throw new SolberenException("start() needs an activity, settings, a player id and a callback");
		}
		SolberenSession.clientActivity = activity;
		SolberenSession.settings = settings;
		SolberenSession.playerId = playerId;
		SolberenSession.callback = callback;
		locale = activity.getResources().getConfiguration().locale;
		// A new player must not inherit the previous player's networks, points, pause or cached
		// screens.
		authenticatedNetworks = EnumSet.noneOf(AuthSource.class);
		lastPoints = null;
		paused = false;
		RedeemFragment.clearCachedItems();
		YourPointsFragment.clearCachedItems();
		RewardsFragment.clearCachedPoints();
		Log.d(TAG, "start(" + playerId + ") against " + settings.getServerUrl());

		FeatureConfig.getClientSettings(activity, settings);
		FeatureConfig.get();
		// Forced, so a start within a minute of the last check still asks. Without notify, the
		// first answer only records the points.
		maybeCheckForNewRewards(new Date(), true, false);
	}

	public static void resume(Activity activity) {
		// Before start() there are no settings or player id to ask with.
		if (settings == null) {
			Log.d(TAG, "resume(): no session started");
			return;
		}
		// The game may resume with a new activity instance, and later calls use it.
		clientActivity = activity;
		paused = false;
		try {
			// Unforced, so nothing is asked within a minute of the last check. With notify, points
			// earned while away reach the game.
			maybeCheckForNewRewards(new Date(), false, true);
		} catch (SolberenException e) {
			// A missing activity or missing settings is only logged, so resume never throws.
			Log.e(TAG, "resume(): " + e.getMessage());
		}
	}

	/**
	 * While paused, the game is not told of new rewards.
	 */
	public static void pause() {
		paused = true;
	}

	/**
	 * The next resume asks the server for new rewards at once.
	 */
	public static void stop() {
		paused = true;
		// 0 lies more than an interval back, so the next resume's unforced check runs.
		lastRewardsCheck = 0;
	}

	/**
	 * Asks the server for the player's points and connected networks, unless it was asked less
	 * than a minute before now and force is false. With notify, a gain in points since the last
	 * answer is told to the game when REWARDS_NOTIFICATIONS is on and the game is not paused.
	 */
	public static void maybeCheckForNewRewards(Date now, boolean force, final boolean notify)
			throws SolberenException {
		// Example: after a check at 100000 ms, an unforced call at 130000 returns (30000 < 60000),
		// and one at 160000 asks.
		if (!force && now.getTime() - lastRewardsCheck < REWARDS_CHECK_INTERVAL_MILLIS) {
			return;
		}
		// Stamped before the answer comes, so a failed or slow call still holds off unforced
		// checks for a minute.
		lastRewardsCheck = now.getTime();
		WSKE.getLoyaltyInformation(getClientActivity(), getSettings(), 0L,
				new WSKECallback<LoyaltyInformationResource>() {
					@Override
					public void onSuccess(LoyaltyInformationResource resource) {
						// A null list keeps the networks known so far; a list replaces them.
						if (resource.getAuthenticatedNetworks() != null) {
							Set<AuthSource> networks = EnumSet.noneOf(AuthSource.class);
							for (String name : resource.getAuthenticatedNetworks()) {
								try {
									// Server names match the enum case-blind, e.g. "facebook"
									// gives FACEBOOK. Locale.ENGLISH keeps the upper-casing
									// independent of the device locale.
									networks.add(AuthSource.valueOf(name.toUpperCase(Locale.ENGLISH)));
								} catch (IllegalArgumentException e) {
									Log.w(TAG, "unknown network " + name);
								}
							}
							// Replaced in one assignment, so readers never see a half-filled set.
							authenticatedNetworks = networks;
						}
						Integer points = resource.getPoints();
						// With no points, lastPoints stays, and the next answer is compared with
						// the older count.
						if (points == null) {
							return;
						}
						// Only a gain is told: last 120, now 150 gives onNewRewards(30). A drop
						// only becomes the new baseline.
						if (notify && !paused && lastPoints != null && points > lastPoints
								&& FeatureConfig.isEnabled(FeatureConfig.Feature.REWARDS_NOTIFICATIONS)
								&& callback != null) {
							callback.onNewRewards(points - lastPoints);
						}
						// Recorded even when nothing was told, so a gain made while paused is
						// never reported later.
						lastPoints = points;
					}

					@Override
					public void onError(String message, Throwable error, int statusCode) {
						// Errors are only logged, and lastPoints keeps its value.
						Log.d(TAG, "Could not check for new rewards: " + statusCode + " = " + message);
					}
				}, getPlayerId());
	}

	/**
	 * Opens the rewards screen over the client activity.
	 */
	public static void openSodaActivity() throws SolberenException {
		// Throws before starting anything when no client activity is set.
		Activity activity = getClientActivity();
		activity.startActivity(new Intent(activity, SodaActivity.class));
	}

	/**
	 * Hands a redeemed item to the game.
	 */
	public static void doOnReward(LoyaltyRedemptionReceipt receipt) {
		Log.d(TAG, "doOnReward(" + receipt + ")");
		// With no callback the receipt is only logged.
		if (callback != null) {
			callback.onReward(receipt);
		}
	}

	public static boolean isNetworkOnline() {
		// With no activity there is no context to ask, so this reports offline.
		if (clientActivity == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) clientActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network info is null when there is no default network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isClientFullscreen() {
		// True only when the game's window has FLAG_FULLSCREEN set.
		return clientActivity != null && (clientActivity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public static boolean isSolberenAccountLoggedIn() {
		// Only the token's presence counts; the server is not asked.
		return solberenAuthToken != null;
	}

	public static Settings getSettings() throws SolberenException {
		if (settings == null) {
			throw new SolberenException("no session started: no settings");
		}
		return settings;
	}

	public static String getPlayerId() throws SolberenException {
		if (playerId == null) {
			throw new SolberenException("no session started: no player id");
		}
		return playerId;
	}

	public static Activity getClientActivity() throws SolberenException {
		if (clientActivity == null) {
			throw new SolberenException("no client activity");
		}
		return clientActivity;
	}

	public static SodaActivity getSodaActivity() throws SolberenException {
		if (sodaActivity == null) {
			throw new SolberenException("no SodaActivity");
		}
		return sodaActivity;
	}

	/**
	 * Set by the rewards screen while it exists, null when it goes.
	 */
	public static void setSodaActivity(SodaActivity activity) {
		sodaActivity = activity;
	}

	public static SodaCallback getCallback() throws SolberenException {
		if (callback == null) {
			throw new SolberenException("no callback");
		}
		return callback;
	}

	public static Locale getLocale() {
		// Before start(), this is the device default.
		return locale != null ? locale : Locale.getDefault();
	}

	public static String getRewardPayload() {
		return rewardPayload;
	}

	/**
	 * The game's data sent along with each redemption and returned in its receipt.
	 */
	public static void setRewardPayload(String payload) {
		rewardPayload = payload;
	}

	public static String getAuthToken() {
		return authToken;
	}

	public static void setAuthToken(String token) {
		authToken = token;
	}

	public static void setSolberenAuthToken(String token) {
		solberenAuthToken = token;
	}

	public static String getEmailAddr() {
		return emailAddr;
	}

	public static void setEmailAddr(String email) {
		emailAddr = email;
	}

	public static Set<AuthSource> getAuthenticatedNetworks() {
		// A read-only view of the current set. Once the set is replaced, the view does not follow.
		return Collections.unmodifiableSet(authenticatedNetworks);
	}

	/**
	 * Adds one network to those already known; null is ignored.
	 */
	public static void setAuthenticatedNetworks(AuthSource source) {
		if (source != null) {
			authenticatedNetworks.add(source);
		}
	}

	/**
	 * Forgets the connected networks until the server names them again.
	 */
	public static void clearCachedAuthenticatedNetworks() {
		// A new set, so views handed out earlier keep the old contents.
		authenticatedNetworks = EnumSet.noneOf(AuthSource.class);
	}
}
