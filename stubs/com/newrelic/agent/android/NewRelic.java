package com.newrelic.agent.android;

import android.content.Context;

/**
 * Stand-in for the New Relic mobile agent (not served): prints the application token it is
 * started with.
 */
public class NewRelic {
    private final String token;

    private NewRelic(String token) {
        this.token = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    /**
     * Only prints, unlike the real agent, whose start begins monitoring and reporting.
     */
    public void start(Context context) {
        System.out.println("NewRelic: start " + token + " " + context.getPackageName());
    }
}
