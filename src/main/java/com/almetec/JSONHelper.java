/*
 * Converts Google Play Games objects into json-simple JSONObjects, with one overloaded ToJSON per
 * type. Each overload starts from an empty object and fills it only when its argument is non-null,
 * so a null input yields {} instead of throwing. The Achievement and LeaderboardScore overloads
 * nest a player object by calling the Player overload. Optional image URIs are reduced to their
 * path component and left out when absent.
 */
package com.almetec;

import android.net.Uri;

import com.google.android.gms.games.Game;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class JSONHelper {

	public static final JSONObject ToJSON(Achievement achievement) {
		JSONObject jObj = new JSONObject();
		if (achievement != null) {
			jObj.put("achievementId", achievement.getAchievementId());
			jObj.put("description", achievement.getDescription());
			// Step counts are written only for incremental achievements, so for other types those
			// four keys are missing and readers must check type first.
			if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
				jObj.put("currentSteps", achievement.getCurrentSteps());
				jObj.put("formattedCurrentSteps", achievement.getFormattedCurrentSteps());
				jObj.put("totalSteps", achievement.getTotalSteps());
				jObj.put("formattedTotalSteps", achievement.getFormattedTotalSteps());
			}
			jObj.put("lastUpdatedTimestamp", achievement.getLastUpdatedTimestamp());
			jObj.put("name", achievement.getName());
			jObj.put("state", achievement.getState());
			jObj.put("type", achievement.getType());
			// Uri.getPath keeps only the path part of the URI; a null URI leaves the key out
			// rather than writing null.
			Uri revealedImagePath = achievement.getRevealedImageUri();
			if (revealedImagePath != null)
				jObj.put("revealedImagePath", revealedImagePath.getPath());
			Uri unlockedImagePath = achievement.getUnlockedImageUri();
			if (unlockedImagePath != null)
				jObj.put("unlockedImagePath", unlockedImagePath.getPath());
			Player player = achievement.getPlayer();
			if (player != null) {
				jObj.put("player", ToJSON(player));
			}
		}

		return jObj;
	}

	/**
	 * The statusCode written here is the result's own code, which is separate from any code a
	 * caller puts beside this object.
	 */
	public static final JSONObject ToJSON(SubmitScoreResult result) {
		JSONObject jsonObject = new JSONObject();
		if (result != null) {
			jsonObject.put("leaderboardId", result.getLeaderboardId());
			jsonObject.put("playerId", result.getPlayerId());
			jsonObject.put("statusCode", result.getStatusCode());
			JSONArray array = new JSONArray();
			// one entry per leaderboard time span
			for (int i = 0; i < 3; i++) {
				// Time spans with no result are skipped, so the array holds zero to three entries
				// and readers must use timeSpan rather than array position; e.g. results only for
				// spans 0 and 2 give two entries tagged 0 and 2.
				SubmitScoreResult.Result r = result.getScoreResult(i);
				if (r == null)
					continue;
				JSONObject jResult = new JSONObject();
				jResult.put("timeSpan", i);
				JSONObject jr = new JSONObject();
				jr.put("formattedScore", r.formattedScore);
				jr.put("newBest", r.newBest);
				jr.put("rawScore", r.rawScore);
				jResult.put("result", jr);
				array.add(jResult);
			}
			jsonObject.put("scoreResultsCollection", array);
		}

		return jsonObject;
	}

	public static final JSONObject ToJSON(Game game) {
		JSONObject jObj = new JSONObject();
		if (game != null) {
			jObj.put("achievementCount", game.getAchievementTotalCount());
			jObj.put("applicationId", game.getApplicationId());
			jObj.put("description", game.getDescription());
			jObj.put("developerName", game.getDeveloperName());
			jObj.put("displayName", game.getDisplayName());
			Uri featuredImagePath = game.getFeaturedImageUri();
			if (featuredImagePath != null)
				jObj.put("featuredImagePath", featuredImagePath.getPath());
			Uri hiResImagePath = game.getHiResImageUri();
			if (hiResImagePath != null)
				jObj.put("hiResImagePath", hiResImagePath.getPath());
			Uri iconImagePath = game.getIconImageUri();
			if (iconImagePath != null)
				jObj.put("iconImagePath", iconImagePath.getPath());
			jObj.put("leaderboardsCount", game.getLeaderboardCount());
			jObj.put("primaryCategory", game.getPrimaryCategory());
			jObj.put("secondaryCategory", game.getSecondaryCategory());
			jObj.put("isPlayEnabled", game.isPlayEnabledGame());
		}

		return jObj;
	}

	public static final JSONObject ToJSON(Player player) {
		JSONObject jObj = new JSONObject();
		if (player != null) {
			jObj.put("playerId", player.getPlayerId());
			jObj.put("displayName", player.getDisplayName());
			jObj.put("timestamp", player.getRetrievedTimestamp());
			// Image presence is tested with the has-flags, not by null-checking the URIs, and each
			// path key is written only when its flag is true.
			if (player.hasHiResImage()) {
				jObj.put("hiResPath", player.getHiResImageUri().getPath());
			}
			if (player.hasIconImage()) {
				jObj.put("iconPath", player.getIconImageUri().getPath());
			}

		}
		return jObj;
	}

	public static final JSONObject ToJSON(LeaderboardScore score) {
		JSONObject jsonObject = new JSONObject();
		if (score != null) {
			jsonObject.put("rank", score.getRank());
			jsonObject.put("displayRank", score.getDisplayRank());
			jsonObject.put("rawScore", score.getRawScore());
			jsonObject.put("displayScore", score.getDisplayScore());
			jsonObject.put("timestampMillis", score.getTimestampMillis());
			// A score with no holder gets no scoreHolder key instead of an empty nested object.
			if (score.getScoreHolder() != null)
				jsonObject.put("scoreHolder", ToJSON(score.getScoreHolder()));
		}
		return jsonObject;

	}

	/**
	 * Carries only the id, display name, score order and, when present, the icon path.
	 */
	public static final JSONObject ToJSON(Leaderboard leaderboard) {
		JSONObject jObj = new JSONObject();
		if (leaderboard != null) {
			jObj.put("leaderboardId", leaderboard.getLeaderboardId());
			jObj.put("displayName", leaderboard.getDisplayName());
			jObj.put("scoreOrder", leaderboard.getScoreOrder());
			Uri iconImagePath = leaderboard.getIconImageUri();
			if (iconImagePath != null)
				jObj.put("iconImagePath", iconImagePath.getPath());
		}
		return jObj;
	}
}
