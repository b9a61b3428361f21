package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Games API (not served). Keeps what the local player did in memory and
 * prints one line per change; the show calls return an Intent holding that state.
 */
public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope(Scopes.GAMES);

	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Events Events = new Events();

	public static String getCurrentAccountName(GoogleApiClient client) {
		check(client);
		return client.getAccountName();
	}

	static void check(GoogleApiClient client) {
		if (!client.hasConnectedApi(API))
			throw new IllegalStateException("GoogleApiClient is not connected to Games.API");
	}

	public static final class Achievements {
		private final ArrayList<String> mUnlocked = new ArrayList<String>();
		private final Map<String, Integer> mSteps = new LinkedHashMap<String, Integer>();

		public void unlock(GoogleApiClient client, String id) {
			check(client);
			if (!mUnlocked.contains(id))
				mUnlocked.add(id);
			System.out.println("Games: achievement " + id + " unlocked");
		}

		/**
		 * Steps here grow without limit and never unlock the achievement; in Play Games, reaching
		 * an achievement's total steps unlocks it.
		 */
		public void increment(GoogleApiClient client, String id, int numSteps) {
			check(client);
			Integer steps = mSteps.get(id);
			mSteps.put(id, (steps == null ? 0 : steps) + numSteps);
			System.out.println("Games: achievement " + id + " steps " + mSteps.get(id));
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			check(client);
			Bundle steps = new Bundle();
			for (Map.Entry<String, Integer> e : mSteps.entrySet())
				steps.putInt(e.getKey(), e.getValue());
			return new Intent("com.google.android.gms.games.stand_in.SHOW_ACHIEVEMENTS")
					.putStringArrayListExtra("unlocked", new ArrayList<String>(mUnlocked))
					.putExtra("steps", steps);
		}
	}

	public static final class Leaderboards {
		private final Map<String, Long> mBest = new LinkedHashMap<String, Long>();

		/** A leaderboard keeps the player's highest score. */
		public void submitScore(GoogleApiClient client, String id, long score) {
			check(client);
			Long best = mBest.get(id);
			// Here a higher score always wins; Play Games can also rank a board with smaller
			// scores first, and it keeps daily and weekly bests as well.
			if (best == null || score > best)
				mBest.put(id, score);
			System.out.println("Games: leaderboard " + id + " score " + score + " best " + mBest.get(id));
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			check(client);
			Bundle scores = new Bundle();
			for (Map.Entry<String, Long> e : mBest.entrySet())
				scores.putLong(e.getKey(), e.getValue());
			return new Intent("com.google.android.gms.games.stand_in.SHOW_LEADERBOARDS")
					.putExtra("scores", scores);
		}
	}

	public static final class Events {
		private final Map<String, Integer> mCounts = new LinkedHashMap<String, Integer>();

		public void increment(GoogleApiClient client, String id, int amount) {
			check(client);
			Integer count = mCounts.get(id);
			mCounts.put(id, (count == null ? 0 : count) + amount);
			System.out.println("Games: event " + id + " count " + mCounts.get(id));
		}
	}
}
