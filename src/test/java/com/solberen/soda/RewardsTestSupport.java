package com.solberen.soda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solberen.wske.model.LoyaltyRedemptionReceipt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the rewards tests share: a callback that records what the game would hear, and a wait that
 * lets the server's answers reach the UI thread.
 */
class RewardsTestSupport {

	/**
	 * Each call is recorded as "kind:value" so tests can look for an exact entry or a prefix.
	 */
	static class RecordingCallback implements SodaCallback {
		final List<String> heard = new ArrayList<String>();

		@Override
		public void onVisibilityChange(boolean visible) {
			heard.add("visible:" + visible);
		}

		@Override
		public void onSolberenLogin(String authToken) {
			heard.add("login:" + authToken);
		}

		@Override
		public void onSolberenAccountError(AccountError error) {
			heard.add("error:" + error);
		}

		@Override
		public void onReward(LoyaltyRedemptionReceipt receipt) {
			heard.add("reward:" + receipt.getProductId());
		}

		@Override
		public void onNewRewards(int pointsGained) {
			heard.add("newRewards:" + pointsGained);
		}

		boolean heardStartingWith(String prefix) {
			for (String s : heard) {
				if (s.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Runs the UI thread's queue until the condition holds (at most 15 s).
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Answers from the server are posted to the main looper and take effect only when it
			// runs.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so one that holds at the last pass
			// still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// The pause gives the request threads time to answer.
			Thread.sleep(20);
		}
	}
}
