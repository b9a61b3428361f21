package com.almetec;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.Game;
import com.google.android.gms.games.GameBuffer;
import com.google.android.gms.games.OnGamesLoadedListener;
import com.google.android.gms.games.OnPlayersLoadedListener;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.OnInvitationsLoadedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Receives Play Games callbacks and forwards them to Unity as messages on the GoogleGamesManager
 * object. Data payloads are JSON strings carrying statusCode plus the loaded items. Connection and
 * invitation callbacks are empty, so those events never reach Unity.
 */
public class UnityHelper implements OnScoreSubmittedListener, OnPlayersLoadedListener, OnLeaderboardScoresLoadedListener, OnAchievementUpdatedListener, RoomUpdateListener, OnAchievementsLoadedListener, OnGamesLoadedListener, GameHelper.GameHelperListener, OnInvitationReceivedListener, OnInvitationsLoadedListener, OnLeaderboardMetadataLoadedListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	// <summary>
	// The log tag
	// </summary>
	private static final String LOG_TAG = "BFS_GooglePlayGameServices";

	// <summary>
	// the singleton instance of this class
	// </summary>
	private static UnityHelper mInstance;

	// <summary>
	// the Unity receiver game object name
	// </summary>
	private static final String GAME_OBJECT_NAME = "GoogleGamesManager";

	// /////////////////////////////////////////////////////////////////
	// Creation
	// /////////////////////////////////////////////////////////////////
	public static UnityHelper GetInstance() {
		// Created on first call and reused afterwards; the public constructor still allows
		// separate instances.
		if (mInstance == null) {
			mInstance = new UnityHelper();
		}
		return mInstance;
	}

	// <summary>
	// Default Constructor
	// </summary>
	public UnityHelper() {

	}

	public static void UnitySendMessage(String method, String message) {
		// A null payload is sent as an empty string, so events without data, such as SignInFailed,
		// arrive with an empty message.
		if (message == null) {
			message = "";
		}
		// The method name must match a receiver method on the GoogleGamesManager object in the
		// Unity scene.
		UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, method, message);

	}

	public static void Log(String message) {
		Log.i(LOG_TAG, message);
	}

	public static void LogWarning(String message) {
		Log.w(LOG_TAG, message);
	}

	public static void LogError(String message) {
		Log.e(LOG_TAG, message);
	}

	// <summary>
	// Raises the sign in failed event.
	// </summary>
	@Override
	public void onSignInFailed() {
		UnitySendMessage("SignInFailed", null);
	}

	// <summary>
	// Raises the sign in succeeded event.
	// </summary>
	@Override
	public void onSignInSucceeded() {
		UnitySendMessage("SignInSucceeded", null);
	}

	public void onSignedOut() {
		UnitySendMessage("SignedOut", null);
	}

	/**
	 * Signals that the game info data has been fetched.
	 * 
	 * @param statusCode
	 *            The resulting status code of the activity.
	 * @param buffer
	 *            The list of games.
	 */
	@Override
	public void onGamesLoaded(int statusCode, GameBuffer buffer) {
		// Expects a non-null buffer. Items are serialized in buffer order; a count of zero sends
		// an empty games array alongside statusCode.
		List<Game> games = new ArrayList<Game>();
		int count = buffer.getCount();
		for (int i = 0; i < count; i++) {
			games.add(buffer.get(i));
		}
		JSONObject jObj = new JSONObject();
		jObj.put("statusCode", statusCode);
		JSONArray array = new JSONArray();
		for (int i = 0; i < count; i++) {
			array.add(JSONHelper.ToJSON(games.get(i)));
		}
		buffer.close();
		jObj.put("games", array);
		UnitySendMessage("GamesLoaded", jObj.toJSONString());
	}

	/**
	 * the requested player data has been retrieved.
	 * 
	 * @param statusCode
	 *            the status of the actions
	 * @param playerBuffer
	 *            the list of players retrieved
	 */
	@Override
	public void onPlayersLoaded(int statusCode, PlayerBuffer playerBuffer) {
		List<Player> players = new ArrayList<Player>();
		int pCount = playerBuffer.getCount();
		for (int i = 0; i < pCount; i++) {
			players.add(playerBuffer.get(i));
		}
		JSONObject jObj = new JSONObject();
		jObj.put("statusCode", statusCode);
		JSONArray array = new JSONArray();
		for (int i = 0; i < pCount; i++) {
			array.add(JSONHelper.ToJSON(players.get(i)));
		}
		playerBuffer.close();
		jObj.put("players", array);
		UnitySendMessage("PlayersLoaded", jObj.toJSONString());
	}

	/**
	 * Signals that social leaderboard data has been fetched.
	 * 
	 * @param statusCode
	 *            The resulting status code of the activity.
	 * @param leaderboards
	 *            The list of leaderboards.
	 * @param data
	 *            Score data
	 */
	@Override
	public void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboards, LeaderboardScoreBuffer data) {
		// The score buffer is handed to GameHelper before it is read, and the returned index is
		// sent as scoreBufferIndex so Unity gets a handle to the stored buffer.
		int index = GameHelper.AddNewLeaderboardScoreBuffer(data);
		List<Leaderboard> leaderboardList = new ArrayList<Leaderboard>();
		int count = leaderboards.getCount();
		for (int i = 0; i < count; i++) {
			leaderboardList.add(leaderboards.get(i));
		}
		List<LeaderboardScore> scoreList = new ArrayList<LeaderboardScore>();
		int scoreCount = data.getCount();
		for (int i = 0; i < scoreCount; i++) {
			scoreList.add(data.get(i));
		}
		JSONObject jObj = new JSONObject();
		jObj.put("statusCode", statusCode);
		JSONArray array = new JSONArray();
		// The leaderboards and scores arrays are built separately and are not paired by index.
		for (int i = 0; i < count; i++) {
			array.add(JSONHelper.ToJSON(leaderboardList.get(i)));
		}
		leaderboards.close();
		jObj.put("leaderboards", array);
		JSONArray array1 = new JSONArray();
		for (int i = 0; i < scoreCount; i++) {
			array1.add(JSONHelper.ToJSON(scoreList.get(i)));
		}
		jObj.put("scores", array1);
		jObj.put("scoreBufferIndex", index);
		UnitySendMessage("LeaderboardScoresLoaded", jObj.toJSONString());
	}

	/**
	 * Signals that the score has been submitted to the leaderboard. The
	 * submitted score is contained in result
	 * 
	 * @param statusCode
	 *            The resulting status code of the activity.
	 * @param result
	 *            The score result.
	 * */
	@Override
	public void onScoreSubmitted(int statusCode, SubmitScoreResult result) {
		JSONObject jObj = new JSONObject();
		jObj.put("statusCode", statusCode);
		// The result is nested as an object; a null result gives an empty object rather than a
		// missing key.
		jObj.put("result", JSONHelper.ToJSON(result));
		UnitySendMessage("ScoreSubmitted", jObj.toJSONString());
	}

	/**
	 * Signals that social leaderboard metadata has been fetched.
	 * 
	 * @param statusCode
	 *            The resulting status code of the activity.
	 * @param buffer
	 *            The list of leaderboards.
	 */
	@Override
	public void onLeaderboardMetadataLoaded(int statusCode, LeaderboardBuffer buffer) {
		List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
		int count = buffer.getCount();
		for (int i = 0; i < count; i++) {
			leaderboards.add(buffer.get(i));
		}
		JSONObject jObj = new JSONObject();
		jObj.put("statusCode", statusCode);
		JSONArray array = new JSONArray();
		for (int i = 0; i < count; i++) {
			array.add(JSONHelper.ToJSON(leaderboards.get(i)));
		}
		buffer.close();
		jObj.put("leaderboards", array);
		UnitySendMessage("LeaderboardMetadataLoaded", jObj.toJSONString());
	}

	/**
	 * Achievement Updated Callback.
	 * 
	 * @param statusCode
	 *            the status of the actions
	 * 
	 * @param achievementId
	 *            the id of achievement which was updated
	 */
	@Override
	public void onAchievementUpdated(int statusCode, String achievementId) {
		JSONObject jObj = new JSONObject();
		jObj.put("statusCode", statusCode);
		// The id is forwarded as received, with no check that it is non-null.
		jObj.put("achievementId", achievementId);
		UnitySendMessage("AchievementUpdated", jObj.toJSONString());
	}

	@Override
	public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer) {
		List<Achievement> achievements = new ArrayList<Achievement>();
		int count = buffer.getCount();
		for (int i = 0; i < count; i++) {
			achievements.add(buffer.get(i));
		}
		JSONObject jObj = new JSONObject();
		jObj.put("statusCode", statusCode);
		JSONArray array = new JSONArray();
		for (int i = 0; i < count; i++) {
			// Incremental achievements carry step fields; other types do not, so Unity must treat
			// those keys as optional.
			array.add(JSONHelper.ToJSON(achievements.get(i)));
		}
		buffer.close();
		jObj.put("achievements", array);
		UnitySendMessage("AchievementsLoaded", jObj.toJSONString());
	}

	/**
	 * Does nothing; in this class, connection state reaches Unity only through the sign-in and
	 * sign-out events.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onInvitationReceived(Invitation invitation) {

	}

	@Override
	public void onInvitationsLoaded(int statusCode, InvitationBuffer buffer) {

	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		// Room events are only logged at info level and are not forwarded to Unity.
		Log("On Joined Room with arg0 = [" + statusCode + "], arg1 = [" + room + "].");
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		Log("On Left Room with arg0 = [" + statusCode + "], arg1 = [" + roomId + "].");
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		Log("On Room Connected with arg0 = [" + statusCode + "], arg1 = [" + room + "].");
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		Log("On Room Created with arg0 = [" + statusCode + "], arg1 = [" + room + "].");
	}

}
