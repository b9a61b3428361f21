package com.solberen.soda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solberen.wske.model.LoyaltyRedemptionReceipt;
import com.solberen.wske.server.RewardsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A started rewards session against the rewards stand-in, for the screen tests. */
public abstract class SodaScreensBase {
    private static final AtomicInteger players = new AtomicInteger();

    RewardsServer server;
    FragmentActivity game;
    String player;
    final List<LoyaltyRedemptionReceipt> rewards = new ArrayList<>();

    @Before
    public void startSession() throws Exception {
        server = startServer();
        RedeemFragment.clearCachedItems();
        YourPointsFragment.clearCachedItems();
        RewardsFragment.clearCachedPoints();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        player = "player-" + getClass().getSimpleName() + "-" + players.incrementAndGet();
        SolberenSession.start(game, new Settings(game), player, new SodaCallback() {
            public void onVisibilityChange(boolean visible) {}
            public void onSolberenLogin(String authToken) {}
            public void onSolberenAccountError(AccountError error) {}
            public void onReward(LoyaltyRedemptionReceipt receipt) { rewards.add(receipt); }
            public void onNewRewards(int pointsGained) {}
        });
        waitFor("feature flags", () -> FeatureConfig.isEnabled(FeatureConfig.Feature.REWARDS));
    }

    /** The settings' port may still be held by another run's stand-in for a moment: wait for it. */
    static RewardsServer startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return RewardsServer.start(RewardsServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (tries == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Unity's call opens the rewards screen; the started activity is built from its intent. */
    SodaActivity openRewards() throws Exception {
        SolberenSession.openSodaActivity();
        Intent intent = shadowOf(game).getNextStartedActivity();
        SodaActivity soda = Robolectric.buildActivity(SodaActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return soda;
    }

    /** Runs the UI thread until the condition holds, while the server calls go on in the background. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static String text(View root, String id) {
        return ((TextView) root.findViewById(KR.get("id/" + id))).getText().toString();
    }

    /** The player's own state on the stand-in, e.g. "loyalty" or "config". */
    JsonNode serverGet(String what) throws Exception {
        return new ObjectMapper().readTree(new URL(playerUrl(what)));
    }

    void serverPost(String what, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(playerUrl(what)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() >= 300) {
            fail("POST " + what + " -> " + c.getResponseCode());
        }
    }

    private String playerUrl(String what) throws Exception {
        Settings settings = SolberenSession.getSettings();
        return settings.getServerUrl() + "clients/" + settings.getClientId() + "/players/" + player + "/" + what;
    }
}
