/*
 * Lazy singleton that wraps a GameHelper for Google Play Games. getGameHelper builds the helper on
 * the current activity with the requested client mask, and onCreate passes this object to setup so
 * it receives sign-in callbacks. onStart, onStop and onActivityResult then forward to the helper.
 * Achievement, leaderboard, score and event calls do nothing unless the player is signed in.
 * Sign-in outcomes reach Unity through KBGoogleService as "2:true" or "2:false". onConstructor
 * must run before the helper is built, because mRequestedClients is read only at that point.
 */
package com.solberen.lab.googleservice;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.solberen.lab.Utils;
import com.solberen.lab.core.UnityTool;

public class GameServices implements GameHelper.GameHelperListener {

	/**
	 * Bit flags that can be combined; CLIENT_ALL is 1 | 2 | 4 = 7.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_ALL = 7;

	/**
	 * RC_UNUSED is the request code for the achievement and leaderboard screens, whose results are
	 * simply forwarded to the helper.
	 */
	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001;

	final int LOGIN_STATE_CHANGED = 1;
	final int LOGIN_RESULT = 2;
	final int REQUEST_QUEST_REWARD = 10;
	final int QUERY_AVAILABLE_QUESTS = 11;

	protected GameHelper mHelper;

	/**
	 * Read only when the helper is created, so changing it later has no effect on an existing
	 * helper.
	 */
	protected int mRequestedClients = CLIENT_GAMES;

	protected boolean mDebugLog = true;

	private static GameServices sInstance = null;

	private static final String TAG = "LAB_GOOGLE_SERVICE";

	private GameServices() {
	}

	public static GameServices Instance() {
		if (sInstance == null)
			sInstance = new GameServices();

		return sInstance;
	}

	public void onConstructor() {

	}

	public void onConstructor(int clientsToUse) {
		setRequestedClients(clientsToUse);
	}

	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	public GameHelper getGameHelper() {
		// use this mHelper on client code:
		if (mHelper == null) {
			mHelper = new GameHelper(UnityTool.getActivity(), mRequestedClients);
			mHelper.enableDebugLog(mDebugLog);

		}
		return mHelper;
	}

	/**
	 * getGameHelper guarantees the helper exists, and setup(this) then makes this object the
	 * listener for onSignInSucceeded and onSignInFailed.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (mHelper == null) {
			getGameHelper();
		}
		mHelper.setup(this);
	}

	/**
	 * Needs mHelper to have been created by getGameHelper or onCreate; otherwise mHelper is null
	 * here, as in every other method that uses it directly.
	 */
	public void onStart() {
		mHelper.onStart(UnityTool.getActivity());
	}

	public void onStop() {
		mHelper.onStop();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void signIn() {
		beginUserInitiatedSignIn();
	}

	// getters for states
	protected GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	public boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	/**
	 * Kept for a helper built later, and passed to an existing one.
	 */
	protected void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
		if (mHelper != null)
			mHelper.enableDebugLog(enabled);
	}

	public void showAchievementsRequested() {
		if (isSignedIn()) {
			// Opens the achievements UI only when signed in; otherwise the request is dropped with
			// no message to the caller.
			UnityTool.getActivity().startActivityForResult(
					Games.Achievements.getAchievementsIntent(getApiClient()),
					RC_UNUSED);
		}
	}

	public void showLeaderboardsRequested() {
		if (isSignedIn()) {
			UnityTool.getActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),
					RC_UNUSED);
		}
	}

	public void unlockAchievement(String id) {
		if (isSignedIn()) {
			Utils.LogI("gameservices", "========id:" + id);
			Games.Achievements.unlock(getApiClient(), id);
		}
	}

	public void incrementAchievement(String id, int numSteps) {
		if (isSignedIn()) {
			Games.Achievements.increment(getApiClient(), id, numSteps);
		}
	}

	public void submitScore(String id, long score) {
		if (isSignedIn()) {
			Games.Leaderboards.submitScore(getApiClient(), id, score);
		}
	}

	public void signOut() {
		mHelper.signOut();
	}

	public String getAccountName() {
		isSignedIn();

		return "";
	}

	/**
	 * Returns "-" when not signed in, which is different from the "" that KBGoogleService returns
	 * when it has no GameServices.
	 */
	public String GetAccessToken() {
		if (isSignedIn()) {
			return mHelper.AccessToken;
		}

		return "-";
	}

	public void submitEvent(String eventId, int incrementAmount) {
		if (isSignedIn()) {
			// Non-positive amounts are clamped; for example, submitEvent("e", 0) or
			// submitEvent("e", -3) increments by 1.
			if (incrementAmount <= 0) {
				incrementAmount = 1;
			}
			Games.Events.increment(getApiClient(), eventId, incrementAmount);
			Utils.LogD("GameServices", "submitEvent:" + eventId
					+ " , count:" + incrementAmount);
		}
	}

	public void ClaimQuestReward(String questId) {
		if (isSignedIn()) {
			// questId must be non-null, because isEmpty is called on it; an empty id returns
			// before the callback is built.
			if (questId.isEmpty()) {
				return;
			}

			// The callback is set up for Claim_Rewards with this quest id and the current API
			// client.
			QuestCallback callback = new QuestCallback();
			callback.SetOperationType(QuestCallback.OperationType.Claim_Rewards);
			callback.SetClaimedQuestId(questId);
			callback.SetGoogleApiClient(getApiClient());

			Utils.LogD("GameServices", "ClaimQuestReward:" + questId);
		}
	}

	public void LookUpQuest() {
	}

	public void QueryAvailableQuests() {
	}

	protected void showAlert(String message) {
		mHelper.makeSimpleDialog(message).show();
	}

	protected void showAlert(String title, String message) {
		mHelper.makeSimpleDialog(title, message).show();
	}

	protected String getInvitationId() {
		return mHelper.getInvitationId();
	}

	protected void reconnectClient() {
		mHelper.reconnectClient();
	}

	protected boolean hasSignInError() {
		return mHelper.hasSignInError();
	}

	protected GameHelper.SignInFailureReason getSignInError() {
		return mHelper.getSignInError();
	}

	@Override
	public void onSignInFailed() {
		// Prefix 2 followed by the result; the Unity side separates the fields at the colon.
		KBGoogleService.getInstance().sendUnityMessage("2:false");
		Utils.LogD("GameServices", " sign in failed!");
	}

	@Override
	public void onSignInSucceeded() {
		KBGoogleService.getInstance().sendUnityMessage("2:true");
		Utils.LogD("GameServices", " sign in success!");
	}

}
