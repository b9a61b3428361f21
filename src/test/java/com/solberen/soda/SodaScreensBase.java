/*
 * Gives the rewards screen tests a live session: before each test it starts a local RewardsServer,
 * builds a host FragmentActivity, starts a SolberenSession for a new player id and waits until the
 * REWARDS flag is on. openRewards then builds the SodaActivity from the intent the session
 * started, and serverGet and serverPost read and change that player's state on the server. The
 * helpers use the settings and player set in startSession, so they only work after it has run.
 */
package com.solberen.soda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solberen.wske.server.RewardsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** A started rewards session against the rewards stand-in, for the screen tests. */
public abstract class SodaScreensBase {
    /**
     * Shared by every subclass, so each test gets a new player id such as
     * "player-RewardsScreenTest-3".
     */
    private static final AtomicInteger players = new AtomicInteger();

    RewardsServer server;
    FragmentActivity game;
    String player;
    ActivityController<SodaActivity> rewards;
    final RewardsTestSupport.RecordingCallback heard = new RewardsTestSupport.RecordingCallback();

    @Before
    public void startSession() throws Exception {
        server = RewardsServer.start(RewardsServer.DEFAULT_PORT);
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A new player per test keeps server state from earlier tests out, since every server URL
        // contains the player.
        player = "player-" + getClass().getSimpleName() + "-" + players.incrementAndGet();
        SolberenSession.start(game, new Settings(game), player, heard);
        // Tests begin only once the session has stored the server's flags.
        RewardsTestSupport.waitUntil(() -> FeatureConfig.isEnabled(FeatureConfig.Feature.REWARDS));
    }

    @After
    public void stopServer() {
        // The field is null when start threw, and it is cleared so a second call does nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Unity's call opens the rewards screen; the started activity is built from its intent. */
    SodaActivity openRewards() throws Exception {
        SolberenSession.openSodaActivity();
        // The session opens the screen through the host activity, so its intent is read back from
        // the host's shadow.
        Intent intent = shadowOf(game).getNextStartedActivity();
        rewards = Robolectric.buildActivity(SodaActivity.class, intent).setup();
        // Runs work posted to the main looper during setup, so the screen has handled it before
        // the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return rewards.get();
    }

    static String text(View root, String id) {
        // The cast fails when the view with that id is not a TextView.
        return ((TextView) root.findViewById(KR.get("id/" + id))).getText().toString();
    }

    /** The player's own state on the stand-in, e.g. "loyalty" or "config". */
    JsonNode serverGet(String what) throws Exception {
        // Reading from the URL sends a GET and parses the body as JSON.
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
        // Asking for the response code is what finishes the request; a 404 on "loyalty" fails as
        // "POST loyalty -> 404".
        if (c.getResponseCode() >= 300) {
            fail("POST " + what + " -> " + c.getResponseCode());
        }
    }

    private String playerUrl(String what) throws Exception {
        Settings settings = SolberenSession.getSettings();
        // For example, the server URL followed by
        // "clients/solberen-lab/players/player-X-1/loyalty", so the server URL must end with a
        // slash.
        return settings.getServerUrl() + "clients/" + settings.getClientId() + "/players/" + player + "/" + what;
    }
}
