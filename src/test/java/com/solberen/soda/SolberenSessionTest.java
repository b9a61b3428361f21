/*
 * Starts SolberenSession against a local RewardsServer and checks three things: the flags and
 * values the session copies from the server's client settings, that a resume after a stop reports
 * points earned while away, and that the client settings' request timeout limits WSKE calls. All
 * tests share one server on the default port. The timeout test also starts a second server on the
 * next port, from a copy of the data with a shorter timeout.
 */
package com.solberen.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solberen.soda.RewardsTestSupport.RecordingCallback;
import com.solberen.soda.auth.Auth;
import com.solberen.soda.unity.SolberenSODAActivityHelper;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.LoyaltyInformationResource;
import com.solberen.wske.server.RewardsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SolberenSessionTest {
	/**
	 * Started before the first test and stopped after the last, so every test's session talks to
	 * the same server.
	 */
	private static RewardsServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = RewardsServer.start(RewardsServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void startStoresTheServersFeatureFlagsAndTellsTheGame() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		final RecordingCallback callback = new RecordingCallback();

		SolberenSession.start(game, new Settings(game), "player-session", callback);

		// The checks below read state without waiting, so they depend on it having been stored by
		// the time both conditions hold.
		RewardsTestSupport.waitUntil(() -> callback.heard.contains("visible:true")
				&& FeatureConfig.isEnabled(FeatureConfig.Feature.BIRTHDAY_COLLECTION));
		assertTrue(FeatureConfig.isEnabled(FeatureConfig.Feature.REWARDS));
		assertTrue(FeatureConfig.isEnabled(FeatureConfig.Feature.REWARDS_FTE));
		assertFalse(FeatureConfig.isEnabled(FeatureConfig.Feature.MORE_GAMES));
		assertFalse(FeatureConfig.isEnabled(FeatureConfig.Feature.MAINTENANCE_MODE));
		// marketingOptDefault UNCHECKED and a player who never chose: e-mail collection is on.
		assertTrue(FeatureConfig.isEnabled(FeatureConfig.Feature.MARKETING_EMAIL_COLLECTION));
		assertEquals(FeatureConfig.EmailOptInRule.UNCHECKED, FeatureConfig.getEmailOptInRule());
		// These numbers and the key below are expected from the default server data file.
		assertEquals(10, FeatureConfig.getLong(FeatureConfig.SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS));
		assertEquals(1000, FeatureConfig.getLong(FeatureConfig.LOYALTY_EVENT_RETRY_INTERVAL_MILLIS));
		assertNotNull(Auth.getFacebookConfig());
		assertEquals("100200300", Auth.getFacebookConfig().getKey());
		assertEquals("solberen-lab", SolberenSession.getSettings().getClientId());
	}

	@Test
	public void resumeAfterStopTellsTheGameOfPointsEarnedMeanwhile() throws Exception {
		final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		final RecordingCallback callback = new RecordingCallback();
		SolberenSession.start(game, new Settings(game), "player-session-resume", callback);
		RewardsTestSupport.waitUntil(() -> FeatureConfig.isEnabled(FeatureConfig.Feature.REWARDS_NOTIFICATIONS));

		// Within a minute of the last check a resume does not ask again, so nothing is heard.
		earnPoints(game);
		SolberenSODAActivityHelper.onPause(game);
		SolberenSODAActivityHelper.onResume(game);
		// Gives a check that should not happen time to be heard before the test asserts that it
		// was not.
		Thread.sleep(300);
		RewardsTestSupport.waitUntil(() -> true);
		assertFalse(callback.heardStartingWith("newRewards"));

		// A stopped game asks at once when it comes back.
		SolberenSODAActivityHelper.onStop(game);
		SolberenSODAActivityHelper.onResume(game);
		RewardsTestSupport.waitUntil(() -> callback.heardStartingWith("newRewards"));
		// The single loyaltyFteViewed event sent by earnPoints is expected to be reported as 100
		// points.
		assertTrue(callback.heard.contains("newRewards:100"));
	}

	@Test
	public void requestsGiveUpAfterTheTimeoutTheClientSettingsGive() throws Exception {
		// The default data is copied and only sodaConfig.httpRequestTimeout is set to 500 ms.
		ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File(RewardsServer.DEFAULT_DATA));
		((ObjectNode) data.at("/clientSettings/sodaConfig")).put("httpRequestTimeout", 500);
		File file = File.createTempFile("rewards-server", ".json");
		file.deleteOnExit();
		new ObjectMapper().writeValue(file, data);
		// The next port keeps this server apart from the class's server on the default port.
		RewardsServer quick = RewardsServer.start(RewardsServer.DEFAULT_PORT + 1, file);
		// Port 0 picks a free loopback port. Connections queue in the backlog but are never read,
		// so a client connects and then waits for an answer that never comes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();
			// The overridden getServerUrl reads this reference, so the test can move the live
			// session to another server after start.
			final AtomicReference<String> url = new AtomicReference<>("http://127.0.0.1:" + (RewardsServer.DEFAULT_PORT + 1) + "/");
			SolberenSession.start(game, new Settings(game) {
				@Override
				public String getServerUrl() {
					return url.get();
				}
			}, "player-session-timeout", new RecordingCallback());
			// Waits until the session has stored 500 from the modified client settings.
			RewardsTestSupport.waitUntil(() -> FeatureConfig.getLong(FeatureConfig.WSKE_TIMEOUT_MILLIS) == 500);

			// A server that takes the connection and never answers is given up on after 500 ms, not 20 s.
			url.set("http://127.0.0.1:" + silent.getLocalPort() + "/");
			final AtomicReference<String> error = new AtomicReference<>();
			long began = System.currentTimeMillis();
			WSKE.getLoyaltyInformation(game, SolberenSession.getSettings(), 0L, new WSKECallback<LoyaltyInformationResource>() {
				@Override
				public void onSuccess(LoyaltyInformationResource response) {
				}

				@Override
				public void onError(String message, Throwable e, int statusCode) {
					error.set(message);
				}
			}, "player-session-timeout");
			RewardsTestSupport.waitUntil(() -> error.get() != null);
			assertTrue(error.get(), error.get().contains("timed out"));
			// Without the 500 ms limit the 20 s default would apply, so five seconds leaves room
			// for slow scheduling and still catches that case.
			assertTrue(System.currentTimeMillis() - began < 5000);
		} finally {
			// Stopped even when an assertion fails; the silent socket is closed by the try block.
			quick.stop();
		}
	}

	/**
	 * Sends one loyaltyFteViewed event for the current player and returns only after the server
	 * accepted it, so the points exist before the lifecycle calls.
	 */
	private static void earnPoints(Activity game) throws Exception {
		final AtomicBoolean sent = new AtomicBoolean();
		WSKE.sendEvent(game, SolberenSession.getSettings(), new WSKECallback<Boolean>() {
			@Override
			public void onSuccess(Boolean response) {
				sent.set(true);
			}

			@Override
			public void onError(String message, Throwable error, int statusCode) {
			}
		}, SolberenSession.getPlayerId(), "loyaltyFteViewed");
		RewardsTestSupport.waitUntil(sent::get);
	}
}
