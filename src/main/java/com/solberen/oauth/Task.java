package com.solberen.oauth;

/**
 * A unit of work in three stages, run in order by OAuthCallback.execute: doPreExecute, run (may do
 * network I/O), doPostExecute (reports the outcome).
 */
public interface Task {

    public void doPreExecute();

    /**
     * On Android this must not run on the main thread, which forbids network calls.
     */
    public void run();

    public void doPostExecute();
}
