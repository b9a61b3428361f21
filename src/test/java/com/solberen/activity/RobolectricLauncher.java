package com.solberen.activity;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs {@link HostedStart} (the launcher activity under Robolectric) outside Surefire.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.solberen.activity.RobolectricLauncher
 */
public final class RobolectricLauncher {
    private RobolectricLauncher() {}

    public static void main(String[] args) {
        // Runs HostedStart, which Surefire skips, from a main method.
        Result result = JUnitCore.runClasses(HostedStart.class);
        for (Failure f : result.getFailures()) {
            System.out.println("FAILURE: " + f.toString());
            System.out.println(f.getTrace());
        }
        System.out.println("start: " + (result.wasSuccessful() ? "ok" : "failed"));
        // Robolectric leaves non-daemon threads behind; exit so the JVM ends.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
