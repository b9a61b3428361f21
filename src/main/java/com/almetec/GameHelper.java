/*
 * Manages sign-in to Google Play game services for an activity hosted by a Unity player, and
 * forwards game requests to the connected games client. setup builds up to three clients from a
 * bit mask, and startConnections connects them one at a time. Each onConnected callback adds the
 * current client's bit to mConnectedClients and calls connectNextClient, which ends in
 * succeedSignIn once every requested bit is set. A failed connection either fails at once or,
 * after a user-initiated sign-in, launches a resolution activity whose result returns through
 * onActivityResult. The Unity-facing Do and Get methods mostly post their work to the UI thread
 * and skip it unless the games client is connected.
 */
package com.almetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.plus.PlusClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One object serves as the connection callback and failure listener for every client it builds, so
 * the shared handlers learn which client an event is for only from mClientCurrentlyConnecting. It
 * also receives the games client's sign-out completion.
 */
public class GameHelper implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, OnSignOutCompleteListener
{
    /**
     * Each client flag is a single bit, so any set of clients fits in one int. CLIENT_ALL is 0x07,
     * and a mask such as CLIENT_GAMES | CLIENT_APPSTATE equals 0x05 and selects two clients.
     */
    public static final int CLIENT_NONE = 0x00;
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_PLUS = 0x02;
    public static final int CLIENT_APPSTATE = 0x04;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;
    
    // Request code we use when invoking other Activities to complete the
    // sign-in flow.
    static final int RC_RESOLVE = 9001;

    // Request code when invoking Activities whose result we don't care about.
    static final int RC_UNUSED = 9002;

    // Client objects we manage. If a given client is not enabled, it is null.
    GamesClient mGamesClient = null;
    PlusClient mPlusClient = null;
    AppStateClient mAppStateClient = null;

    // What clients we manage (OR-able CLIENT_* constants)
    int mRequestedClients = CLIENT_NONE;

    // What clients were succesfully connected.
    int mConnectedClients = CLIENT_NONE;

    // What client are we currently connecting?
    int mClientCurrentlyConnecting = CLIENT_NONE;

    // The activity from which we are being managed.
    Activity mActivity;

    // Are we debugging?
    boolean mDebugLog = false;
    /**
     * Tag passed to Log.d by debugLog and SetDebug; enableDebugLog can replace it.
     */
    String mDebugTag = "BaseGameActivity";

    // Are we expecting the result of a resolution flow?
    boolean mExpectingActivityResult = false;

    // Should we automatically try to sign in on onStart?
    boolean mAutoSignIn = true;

    // Did the user initiate the sign-in?
    boolean mUserInitiatedSignIn = false;

    // Did we get a sign-in error?
    boolean mSignInError = false;
    /**
     * Holds the last failure seen by onConnectionFailed, so a later beginUserInitiatedSignIn can
     * resume resolving it instead of starting over. signOut and onDisconnected set it back to
     * null, and getSignInError exposes it only while mSignInError is set.
     */
    ConnectionResult mConnectionResult = null;
    
    // Scopes to request. Set according to which clients we manage. (must be set before GamesClient creation)
    String mScopes[];

    // Invitation ID, if we got an invite upon sign-in.
    String mInvitationId;
    
    // Are we signed in?
    boolean mSignedIn = false;

    // Progress dialog that gets displayed while we are signing in.
    ProgressDialog mProgressDialog = null;

    // Listener to notify of sign-in results.
    GameHelperListener mListener = null;

    // Listener interface.
    public interface GameHelperListener 
    {
        // Called when we successfully sign in.
        void onSignInSucceeded();
        // Called when we are unable to sign in.
        void onSignInFailed();
    }
    
    /**
     * Texts read by showProgressDialog and by the fallback branch of getErrorDialog. They are read
     * each time a dialog is built, so the setters below affect only dialogs shown afterwards.
     */
    String mSigningInMessage = "Signing in with Google...";
    String mSigningOutMessage = "Signing out...";
    String mUnknownErrorMessage = "Unknown error";
    
    //////////////////////////////////////////////////////////////////////
    
    public void setSigningInMessage(String a_SigningInMessage)             {mSigningInMessage = a_SigningInMessage;}
    /**
     * showProgressDialog turns a null signing-in or signing-out message into empty text before
     * passing it to the dialog.
     */
    public void setSigningOutMessage(String a_SigningOutMessage)           {mSigningOutMessage = a_SigningOutMessage;}
    public void setUnknownErrorMessage(String a_UnknownErrorMessage)       {mUnknownErrorMessage = a_UnknownErrorMessage;}
    
    //////////////////////////////////////////////////////////////////////
    
    public void setup(GameHelperListener l) 
    {
        // With no mask given, only the games client is built and connected.
        setup(l, CLIENT_GAMES);
    }

    /**
     * Builders take getContext(), which returns mActivity, so the activity must already be set by
     * the constructor or onStart before this runs. The mask must contain only CLIENT_* bits:
     * connectNextClient throws when a requested bit has no built client.
     */
    public void setup(GameHelperListener l, int clientsToUse) 
    {
        mListener = l;
        mRequestedClients = clientsToUse;
        
        // Scopes are collected in the fixed order games, plus, app state, and that order matches
        // the one getScopes uses for its string.
        Vector<String> scopes = new Vector<String>();
        
        // work out which clients were requested:
        final boolean requestingGames = (clientsToUse & CLIENT_GAMES) != 0;
        final boolean requestingPlus = (clientsToUse & CLIENT_PLUS) != 0;
        final boolean requestingAppState = (clientsToUse & CLIENT_APPSTATE) != 0;
    
        if (requestingGames) scopes.add(Scopes.GAMES);
        if (requestingPlus) scopes.add(Scopes.PLUS_LOGIN);
        if (requestingAppState) scopes.add(Scopes.APP_STATE);

        // The array holds one entry per requested client. For example, mask 0x03 gives two
        // entries, GAMES then PLUS_LOGIN. Every client built below receives this same array, so
        // each one asks for the scopes of all requested clients.
        mScopes = new String[scopes.size()];
        scopes.copyInto(mScopes);
        
        // Create the client objects we are going to use.
        if (requestingGames) 
        {
            debugLog("onCreate: creating GamesClient");
            // Game popups are placed at the top, horizontally centred. SetGravityForPopups can
            // change this later, but only while connected.
            mGamesClient = new GamesClient.Builder(this.getContext(), this, this).setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL).setScopes(mScopes).create();
        }

        if (requestingPlus) 
        {
            debugLog("onCreate: creating GamesPlusClient");
            mPlusClient = new PlusClient.Builder(getContext(), this, this).setScopes(mScopes).build();
        }

        if (requestingAppState) 
        {
            debugLog("onCreate: creating AppStateClient");
            mAppStateClient = new AppStateClient.Builder(getContext(), this, this).setScopes(mScopes).create();
        }
    }
    
    /**
     * Each getter throws rather than return null when its client was not requested at setup, so
     * callers may skip their own null checks.
     */
    public GamesClient getGamesClient() 
    {
        if (mGamesClient == null) 
        {
            throw new IllegalStateException("No GamesClient. Did you request it at setup?");
        }
        return mGamesClient;
    }

    public AppStateClient getAppStateClient() 
    {
        if (mAppStateClient == null) 
        {
            throw new IllegalStateException("No AppStateClient. Did you request it at setup?");
        }
        return mAppStateClient;
    }

    public PlusClient getPlusClient() 
    {
        if (mPlusClient == null) 
        {
            throw new IllegalStateException("No PlusClient. Did you request it at setup?");
        }
        return mPlusClient;
    }

    /**
     * True only after succeedSignIn has run. signOut, onStop and onDisconnected set it back to
     * false.
     */
    public boolean isSignedIn() 
    {
        return mSignedIn;
    }

    public boolean hasSignInError() 
    {
        return mSignInError;
    }

    /**
     * Returns null unless giveUp has flagged an error, even when a failure result is stored for a
     * pending resolution.
     */
    public ConnectionResult getSignInError() 
    {
        return mSignInError ? mConnectionResult : null;
    }

    /**
     * Sets the activity that dialogs and resolutions use. No connection starts while a resolution
     * activity is pending, because onActivityResult will continue that flow. None starts either
     * after signOut, giveUp or onDisconnected has cleared mAutoSignIn; only
     * beginUserInitiatedSignIn or a later succeedSignIn sets it again.
     */
    public void onStart(Activity act) 
    {
        mActivity = act;
        debugLog("onStart.");

        if (mExpectingActivityResult) 
        {
            debugLog("onStart: won't connect because we're expecting activity result.");
        }
        else if (!mAutoSignIn) 
        {
            debugLog("onStart: not signing in because user specifically signed out.");
        }
        else 
        {
            // sign in automatically on onStart()
            debugLog("onStart: connecting clients.");
            startConnections();
        }
    }

    public void onStop()
    {
        debugLog("onStop: disconnecting clients.");
        // Every connected client is disconnected, but mRequestedClients stays as it is, so the
        // next onStart can rebuild the same set.
        killConnections(CLIENT_ALL);
        mSignedIn = false;
        mSignInError = false;
        dismissDialog();
        mProgressDialog = null;
        // With the activity cleared, getContext returns null. showProgressDialog then returns
        // without showing anything until onStart supplies a new activity.
        mActivity = null;
    }

    /**
     * Builds the alert on getContext(), so it needs a current activity, as set by onStart or the
     * constructor.
     */
    public void showAlert(String title, String message) 
    {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }

    public void showAlert(String message)
    {
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Set from the games client's connection hint in onConnected; startConnections and
     * onDisconnected clear it back to null.
     */
    public String getInvitationId() 
    {
        return mInvitationId;
    }

    public void enableDebugLog(boolean enabled, String tag)
    {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    /**
     * Builds a single OAuth scope string: the prefix "oauth2:" and then the requested scopes
     * separated by spaces, in the order games, plus, app state. For example, mask 0x05 gives the
     * prefix, the games scope, a space and the app state scope. A mask with none of the three bits
     * gives an empty string.
     */
    public String getScopes() 
    {
        // Build the scope string for oAuth.
        StringBuilder scopeStringBuilder = new StringBuilder();
    
        if ((mRequestedClients & CLIENT_GAMES) != 0) 
        {
            addToScope(scopeStringBuilder, Scopes.GAMES);
        }

        if ((mRequestedClients & CLIENT_PLUS) != 0) 
        {
            addToScope(scopeStringBuilder, Scopes.PLUS_LOGIN);
        }

        if ((mRequestedClients & CLIENT_APPSTATE) != 0) 
        {
            addToScope(scopeStringBuilder, Scopes.APP_STATE);
        }
        return scopeStringBuilder.toString();
    }   
    
    /**
     * Clearing mAutoSignIn keeps onStart from reconnecting until the user signs in again. The
     * games client is disconnected later, in onSignOutComplete, after its sign-out finishes; that
     * is why only the plus and app state clients are killed here. UnityHelper is told straight
     * away, before the games sign-out has completed.
     */
    public void signOut() 
    {
        // sign out.
        mConnectionResult = null;

        // Prevent auto sign-in.
        mAutoSignIn = false;

        // Set mSignedIn to false to prevent race conditions.
        mSignedIn = false;
        mSignInError = false;

        // Sign out from PlusClient.
        if (mPlusClient != null)
        {
            if (mPlusClient.isConnected()) 
            {
                // Clearing the plus default account here means that account is not picked again
                // automatically on the next plus connect.
                mPlusClient.clearDefaultAccount();
            }
        }

        // Tell the games client that we're signing out.
        if (mGamesClient != null && mGamesClient.isConnected()) 
        {
            // Show "signing out" progress dialog and sign out games client.
            showProgressDialog(false);
            // Passes this object as the completion listener, so the flow continues in
            // onSignOutComplete, which closes the dialog shown just above.
            mGamesClient.signOut(this);
        }

        // continues at: onSignOutComplete()
        
        killConnections(CLIENT_PLUS | CLIENT_APPSTATE);
        // Runs on every signOut, whether or not any client was connected.
        UnityHelper.GetInstance().onSignedOut();
    }

    /**
     * Only results for RC_RESOLVE take part in sign-in. Any other code returns at once, for
     * example request code 0, which DoShowIntent uses for the game UI screens.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intentData) 
    {
        if (requestCode != RC_RESOLVE) 
        {
            return;
        }
        else 
        {
            // We're coming back from an activity that was launched to resolve a
            // connection problem. For example, the sign-in UI.
            mExpectingActivityResult = false;
            debugLog("onActivityResult, req " + requestCode + " response " + responseCode);
            if (responseCode == Activity.RESULT_OK) 
            {
                // Ready to try to connect again.
                debugLog("responseCode == RESULT_OK. So connecting.");
                // Retries only mClientCurrentlyConnecting, the client whose failure was resolved.
                // Bits already set in mConnectedClients stay set, so its onConnected callback
                // carries on with the rest of the chain.
                connectCurrentClient();
            }
            else 
            {
                // Whatever the problem we were trying to solve, it was not
                // solved. So give up and show an error message.
                debugLog("responseCode != RESULT_OK, so not reconnecting.");
                // A cancelled or failed resolution ends the attempt. giveUp shows the error and
                // clears mAutoSignIn, so onStart will not retry on its own.
                giveUp();
            }
        }
    }

    /**
     * Does nothing when already signed in. Setting mAutoSignIn first means a sign-in that giveUp
     * had blocked can run again.
     */
    public void beginUserInitiatedSignIn() 
    {
        if (mSignedIn) 
        {
            return;
        }
        
        // Make sure that we retry sign-in even if it previously failed.
        mAutoSignIn = true;

        // Checked before any connect. When Play services are missing or out of date, the user sees
        // the matching error dialog and the listener hears onSignInFailed without any client being
        // touched.
        int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        debugLog("isGooglePlayServicesAvailable returned " + response);
        
        if (response != ConnectionResult.SUCCESS) 
        {
            debugLog("Google Play services not available. Show error dialog.");
            getErrorDialog(response).show();
            if (mListener != null) 
            {
                mListener.onSignInFailed();
            }
            
            // Removes UnityHelper as a games connection listener, as every failure path in this
            // class does, when the games client is still connected.
            if (mGamesClient != null && mGamesClient.isConnected()) 
            {
                mGamesClient.unregisterConnectionCallbacks(UnityHelper.GetInstance());
                mGamesClient.unregisterConnectionFailedListener(UnityHelper.GetInstance());
            }
            
            return;
        }

        // This flag makes onConnectionFailed try to resolve a failure instead of reporting it
        // straight away.
        mUserInitiatedSignIn = true;

        // A result stored by an earlier onConnectionFailed is resolved directly rather than
        // repeating a connect that is known to fail.
        if (mConnectionResult != null) 
        {
            // We have a pending connection result from a previous failure, so resolve it first.
            debugLog("beginUserInitiatedSignIn: continuing pending sign-in flow.");
            showProgressDialog(true);
            resolveConnectionResult();
        }
        else 
        {
            // We don't have a pending connection result, so start anew.
            debugLog("beginUserInitiatedSignIn: starting new sign-in flow.");
            startConnections();
        }
    }

    /**
     * Returns mActivity, which is null after onStop; the dialog and builder code that uses it
     * relies on onStart or the constructor having run.
     */
    Context getContext() 
    {
        return mActivity;
    }

    /**
     * The first scope gets the "oauth2:" prefix, and each later one gets a leading space. For
     * example, three calls give the prefix, the first scope, a space, the second, a space and the
     * third.
     */
    void addToScope(StringBuilder scopeStringBuilder, String scope) 
    {
        if (scopeStringBuilder.length() == 0) 
        {
            scopeStringBuilder.append("oauth2:");
        }
        else 
        {
            scopeStringBuilder.append(" ");
        }
        scopeStringBuilder.append(scope);
    }

    // Starts a connection to Google APIs.
    void startConnections() 
    {
        // Start connections to all specified services. We do this one at a
        // time, chaining them onConnected callbacks.
        mConnectedClients = CLIENT_NONE;
        mInvitationId = null;
        // mConnectedClients starts empty, so the chain begins again from the games client even if
        // some clients were connected before.
        connectNextClient();
    }

    /**
     * Reuses a single dialog, changing only its text between signing in and signing out. With no
     * activity it returns without showing anything, and no later step depends on the dialog
     * existing.
     */
    void showProgressDialog(boolean signingIn) 
    {
        String message = mSigningInMessage;
        if(!signingIn)
            message = mSigningOutMessage;
        
        if (mProgressDialog == null) 
        {
            if (getContext() == null) 
            {
                return;
            }
            mProgressDialog = new ProgressDialog(getContext());
        }

        mProgressDialog.setMessage(message == null ? "" : message);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    /**
     * Dropping the reference makes the next showProgressDialog build a fresh dialog on whichever
     * activity is current then.
     */
    void dismissDialog() 
    {
        if (mProgressDialog != null) 
        {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    // Connects the next client in our request list to the internal list of
    // connected clients.
    void connectNextClient() 
    {
        // If we're already connected to everything, we're done here.
        if ((mRequestedClients & ~mConnectedClients) == 0) 
        {
            // mRequestedClients & ~mConnectedClients is the set of clients still missing. For
            // example, requested 0x07 with 0x01 connected leaves 0x06, so plus is picked next.
            // When nothing is missing, sign-in succeeds, which includes an empty request mask.
            debugLog("All clients now connected. Sign-in successful.");
            succeedSignIn();
            return;
        }

        // update the clients recorded as "connecting" currently
        showProgressDialog(true);
        // Clients are tried in the fixed order games, plus, app state, and only one is connecting
        // at a time, because onConnected can tell which client answered only from
        // mClientCurrentlyConnecting.
        if (mGamesClient != null && (mRequestedClients & CLIENT_GAMES & ~mConnectedClients) != 0) 
        {
            debugLog("Connecting GamesClient.");
            mClientCurrentlyConnecting = CLIENT_GAMES;
        }
        else if (mPlusClient != null && (mRequestedClients & CLIENT_PLUS & ~mConnectedClients) != 0) 
        {
            debugLog("Connecting PlusClient.");
            mClientCurrentlyConnecting = CLIENT_PLUS;
        }
        else if (mAppStateClient != null && (mRequestedClients & CLIENT_APPSTATE & ~mConnectedClients) != 0) 
        {
            debugLog("Connecting AppStateClient.");
            mClientCurrentlyConnecting = CLIENT_APPSTATE;
        }
        else 
        {
            // Reached when a missing bit has no built client, for example when setup was given a
            // bit outside the CLIENT_* flags.
            throw new AssertionError("Not all clients connected, yet no one is next. R=" + mRequestedClients + ", C=" + mConnectedClients);
        }

        // Now that we've updated the list of connecting clients, do the
        // actual work of connecting the client.
        connectCurrentClient();
    }

    // Main implementation of the connection logic to connect individual
    // clients. Connects mClientCurrentlyConnecting.
    void connectCurrentClient() 
    {
        // Connects whichever client mClientCurrentlyConnecting names. With CLIENT_NONE nothing
        // happens, so no callback follows.
        if (mClientCurrentlyConnecting == CLIENT_GAMES) 
        {
            mGamesClient.connect();
        }
        else if (mClientCurrentlyConnecting == CLIENT_PLUS) 
        {
            mPlusClient.connect();
        }
        else if (mClientCurrentlyConnecting == CLIENT_APPSTATE) 
        {
            mAppStateClient.connect();
        }
    }

    // Forces the disconnection of some clients. Does not clear them
    // from mRequestedClients. "clients" is an (or-able) set of
    // CLIENT_* constants.
    void killConnections(int clients) 
    {
        // disconnect manually from everybody
        if ((clients & CLIENT_GAMES) != 0) 
        {
            if (mGamesClient != null && mGamesClient.isConnected()) 
            {
                mConnectedClients &= ~CLIENT_GAMES;
                mGamesClient.disconnect();
            }
        }

        if ((clients & CLIENT_PLUS) != 0) 
        {
            if (mPlusClient != null && mPlusClient.isConnected()) 
            {
                mConnectedClients &= ~CLIENT_PLUS;
                mPlusClient.disconnect();
            }
        }

        if ((clients & CLIENT_APPSTATE) != 0) 
        {
            if (mAppStateClient != null && mAppStateClient.isConnected()) 
            {
                mConnectedClients &= ~CLIENT_APPSTATE;
                mAppStateClient.disconnect();
            }
        }
    }

    /**
     * Only clients that are currently connected are reconnected. onConnected credits
     * mClientCurrentlyConnecting with each new connection, and only the games branch updates that
     * field here.
     */
    public void reconnectClients(int whichClients) 
    {
        showProgressDialog(true);

        if ((whichClients & CLIENT_GAMES) != 0)
        {
            if (mGamesClient != null && mGamesClient.isConnected())
            {
                mConnectedClients &= ~CLIENT_GAMES;
                mClientCurrentlyConnecting = CLIENT_GAMES;
                mGamesClient.reconnect();
            }
        }
        
        if ((whichClients & CLIENT_APPSTATE) != 0) 
        {
            if (mAppStateClient != null && mAppStateClient.isConnected()) 
            {
                mConnectedClients &= ~CLIENT_APPSTATE;
                mAppStateClient.reconnect();
            }
        }

        if ((whichClients & CLIENT_PLUS) != 0) 
        {
            if (mPlusClient != null && mPlusClient.isConnected()) 
            {
                mConnectedClients &= ~CLIENT_PLUS;
                // The plus client is disconnected and then connected again as two calls, while the
                // other clients each use a single reconnect call.
                mPlusClient.disconnect();
                mPlusClient.connect();
            }
        }
    }

    // GooglePlayClient.ConnectionCallbacks implementations
    public void onConnected(Bundle connectionHint) 
    {
        // The callback does not say which client connected, so the client recorded in
        // mClientCurrentlyConnecting is credited. The client chain depends on this one-at-a-time
        // order.
        debugLog("onConnected: connected! client=" + mClientCurrentlyConnecting);
        // which client got connected?
        mConnectedClients |= mClientCurrentlyConnecting;

        if (mClientCurrentlyConnecting == CLIENT_GAMES) 
        {
            if (connectionHint != null) 
            {
                debugLog("onConnected: connection hint provided. Checking for invite.");
                // Only the games client's hint is checked for an invitation. A hint without one,
                // or an invitation with a null id, leaves mInvitationId as startConnections left
                // it.
                Invitation inv = connectionHint.getParcelable(GamesClient.EXTRA_INVITATION);
                if (inv != null && inv.getInvitationId() != null) 
                {
                    // retrieve and cache the invitation ID
                    debugLog("onConnected: connection hint has a room invite!");
                    mInvitationId = inv.getInvitationId();
                    debugLog("Invitation ID: " + mInvitationId);
                }
            }
        }

        // connect the next client in the queue, if any
        connectNextClient();
    }

    // Sign-in succeeded (regardless of how many clients we were managing)
    void succeedSignIn()
    {
        // Called once all requested clients are connected. Setting mAutoSignIn lets later onStart
        // calls reconnect without the user.
        debugLog("All requested clients connected. Sign-in succeeded!");
        mSignedIn = true;
        mSignInError = false;
        mAutoSignIn = true;

        dismissDialog();
        if (mListener != null) mListener.onSignInSucceeded();
        
        if (mGamesClient != null && mGamesClient.isConnected()) 
        {
            // UnityHelper is added as a further games connection listener only after the whole
            // sign-in chain has succeeded. The failure paths remove it again.
            mGamesClient.registerConnectionCallbacks(UnityHelper.GetInstance());
            mGamesClient.registerConnectionFailedListener(UnityHelper.GetInstance());
        }
    }

    /**
     * The result is stored before anything else so that beginUserInitiatedSignIn or
     * resolveConnectionResult can use it later.
     */
    public void onConnectionFailed(ConnectionResult result) 
    {
        // save connection result for later reference
        mConnectionResult = result;
        debugLog("onConnectionFailed: result " + result.getErrorCode());

        dismissDialog();
        // A failure outside a user-initiated sign-in is reported to the listener without any UI.
        // mSignInError stays false, so getSignInError still returns null.
        if (!mUserInitiatedSignIn) 
        {
            // Not user-initiated so don't resolve the failure.
            debugLog("onConnectionFailed: since user didn't initiate sign-in, failing now.");
            mConnectionResult = result;
            if (mListener != null) 
            {
                mListener.onSignInFailed();
            }
            
            if (mGamesClient != null && mGamesClient.isConnected()) 
            {
                mGamesClient.unregisterConnectionCallbacks(UnityHelper.GetInstance());
                mGamesClient.unregisterConnectionFailedListener(UnityHelper.GetInstance());
            }
            
            return;
        }

        // Save the result and resolve the connection failure as best you can.
        debugLog("onConnectionFailed: since user initiated sign-in, trying to resolve problem.");
        // mConnectionResult has just been set above, which meets resolveConnectionResult's
        // requirement that it be non-null.
        resolveConnectionResult();
    }

    // Attempts to resolve a connection failure. This will usually involve
    // starting a UI flow that lets the user give us permission to access
    // some Google APIs.
    void resolveConnectionResult() 
    {
        // Try to resolve the problem.
        debugLog("resolveConnectionResult: trying to resolve result: " + mConnectionResult);
        // Requires mConnectionResult to be non-null. Both callers meet this: onConnectionFailed
        // sets it first, and beginUserInitiatedSignIn checks for null before calling.
        if (mConnectionResult.hasResolution()) 
        {
            // This problem can be fixed. So let's try to fix it.
            debugLog("result has resolution. Starting it.");
            try {
                // We launch an Activity to resolve it, and wait for its result in
                // onActivityResult(), which will then call connectCurrentClient()
                // to try to connect again.
                mExpectingActivityResult = true;
                // mExpectingActivityResult is set before the launch so that an onStart during the
                // resolution activity does not connect. onActivityResult clears it when the result
                // returns.
                mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
            }
            catch (IntentSender.SendIntentException e) 
            {
                debugLog("SendIntentException.");

                // The intent was canceled before it was sent. Return to the default
                // state and attempt to connect again.
                connectCurrentClient();
            }
        }
        else 
        {
            // problem cannot be fixed. Give up and show an error.
            debugLog("resolveConnectionResult: result has no resolution. Giving up.");
            // A failure with no resolution cannot be fixed in the app, so the attempt ends with an
            // error dialog.
            giveUp();
        }
    }

    /**
     * Marks the failure as final: mSignInError lets callers read the result, and clearing
     * mAutoSignIn stops onStart from retrying until the user signs in again.
     */
    void giveUp() 
    {
        mSignInError = true;
        mAutoSignIn = false;
        
        dismissDialog();
        debugLog("giveUp: giving up on connection. " + (mConnectionResult == null ? "(no connection result)" : "Status code: " + mConnectionResult.getErrorCode()));
        
        if (mConnectionResult != null) 
        {
            // The dialog text comes from the stored error code through getErrorDialog.
            getErrorDialog(mConnectionResult.getErrorCode()).show();
            if (mListener != null) 
            {
                mListener.onSignInFailed();
            }
            
            if (mGamesClient != null && mGamesClient.isConnected()) 
            {
                mGamesClient.unregisterConnectionCallbacks(UnityHelper.GetInstance());
                mGamesClient.unregisterConnectionFailedListener(UnityHelper.GetInstance());
            }
        }
        else 
        {
            // With no stored result there is no error code to show, so only a log line is written.
            // The listener is not told in this case.
            Log.e("GameHelper", "giveUp() called with no mConnectionResult");
        }
    }

    /**
     * Resets every sign-in field as if signed out, including mAutoSignIn, so onStart will not
     * reconnect on its own, and the listener is told sign-in failed.
     */
    public void onDisconnected() 
    {
        debugLog("onDisconnected.");

        mConnectionResult = null;
        mAutoSignIn = false;
        mSignedIn = false;
        mSignInError = false;
        mInvitationId = null;
        mConnectedClients = CLIENT_NONE;
        if (mListener != null) 
        {
            mListener.onSignInFailed();
        }
        
        if (mGamesClient != null && mGamesClient.isConnected()) 
        {
            mGamesClient.unregisterConnectionCallbacks(UnityHelper.GetInstance());
            mGamesClient.unregisterConnectionFailedListener(UnityHelper.GetInstance());
        }
    }

    // Helper function to make developers' lives easier by giving them an error
    // dialog instead of having them have to handle all the cases of connection
    // failure themselves.
    Dialog getErrorDialog(int statusCode) 
    {
        // Maps a status code to a short message for the user and a longer debug text that only
        // goes to the log. SUCCESS also has a message, and any unlisted code falls into default,
        // for example "Unexpected error: 42" in the log.
        debugLog("Making error dialog for error: " + statusCode);
        try 
        {
            String errorString;
            String debugError;
            switch (statusCode) 
            {
                case ConnectionResult.DEVELOPER_ERROR:
                    debugError = "DEVELOPER_ERROR: Check package name, signing certificate, app ID.";
                    errorString = "Application configuration problem.";
                    break;
                case ConnectionResult.INTERNAL_ERROR:
                    debugError = "INTERNAL_ERROR";
                    errorString = "Internal error. Please try again later.";
                    break;
                case ConnectionResult.INVALID_ACCOUNT:
                    debugError = "INVALID_ACCOUNT";
                    errorString = "Invalid account. Try using a different account.";
                    break;
                case ConnectionResult.LICENSE_CHECK_FAILED:
                    debugError = "LICENSE_CHECK_FAILED: app license could not be verified.";
                    errorString = "Cannot verify application license.";
                    break;
                case ConnectionResult.NETWORK_ERROR:
                    debugError = "NETWORK_ERROR: check connection, try again.";
                    errorString = "There was a network problem while connecting. Please check that you are online and try again later.";
                    break;
                case ConnectionResult.RESOLUTION_REQUIRED:
                    debugError = "RESOLUTION_REQUIRED: Result resolution is required, but was not performed.";
                    errorString = "There was a sign-in issue that could not be resolved.";
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    debugError = "SERVICE_DISABLED: Google Play services may have been manually disabled.";
                    errorString = "Cannot sign-in. Verify that Google Play services are enabled and try again.";
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    debugError = "SERVICE_INVALID. Google Play services may need to be reinstalled on device.";
                    errorString = "Cannot sign-in. Verify that Google Play services are correctly set up and try again.";
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    debugError = "SERVICE_MISSING. Google Play services may not be installed on the device.";
                    errorString = "Cannot sign-in. Verify that Google Play services are correctly installed and try again.";
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    debugError = "SERVICE_VERSION_UPDATE_REQUIRED. Must install newer version of Google Play services.";
                    errorString = "A newer version of Google Play services is required. Please update and try again.";
                    break;
                case ConnectionResult.SIGN_IN_REQUIRED:
                    debugError = "SIGN_IN_REQUIRED";
                    errorString = "There was an issue with sign-in.";
                    break;
                case ConnectionResult.SUCCESS:
                    debugError = "SUCCESS";
                    errorString = "Sign-in successful.";
                    break;
                default:
                    debugError = "Unexpected error: " + statusCode;
                    errorString = "An unexpected error occurred during sign-in. Try again later.";
                    break;

            }

            // The debug detail reaches only the log; the dialog shows just errorString.
            debugLog("ERROR CODE " + statusCode + ": message=" + errorString + "; details=" + debugError);

            return makeSignInErrorDialog(errorString);
        }
        catch (Exception e) 
        {
            // Fall back to a generic error dialog.
            debugLog("Exception trying to make error dialog. Exception: [" + e.toString() + "].");
        }

        // Reached only when the try block threw, for example while building the dialog. This
        // fallback shows mUnknownErrorMessage with no title.
        return new AlertDialog.Builder(getContext())
                .setMessage(mUnknownErrorMessage)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The title is a fixed English string, while the message comes from getErrorDialog.
     */
    Dialog makeSignInErrorDialog(String message)
    {
        return new AlertDialog.Builder(getContext())
                    .setTitle("Sign-in error")
                    .setMessage(message)
                    .setNeutralButton(android.R.string.ok, null)
                    .create();
    }
        
    /**
     * Writes only while debug logging is on, under mDebugTag.
     */
    void debugLog(String message) 
    {
        if (mDebugLog) 
        {
            Log.d(mDebugTag, message);
        }
    }

    /**
     * Second half of signOut: the games client is disconnected here, once its sign-out has
     * completed, and the progress dialog is closed.
     */
    public void onSignOutComplete() 
    {
        dismissDialog();
        if (mGamesClient.isConnected()) mGamesClient.disconnect();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    
    private static List<LeaderboardScoreBuffer> m_ScoreBuffersRetrieved = new ArrayList<LeaderboardScoreBuffer>();
    /**
     * The list is static, so slots are shared by every instance and numbered by insertion. For
     * example, the first buffer added gets slot 0 and the third gets slot 2. The returned slot is
     * the id DoLoadMoreScores later takes.
     */
    public static int AddNewLeaderboardScoreBuffer(LeaderboardScoreBuffer a_Buffer)
    {
        m_ScoreBuffersRetrieved.add(a_Buffer);
        return m_ScoreBuffersRetrieved.size() - 1;
    }
    
    /**
     * Returns null for -1 or any slot outside the list, so callers can pass an unknown id without
     * an exception.
     */
    public static LeaderboardScoreBuffer GetLeaderboardScoreBuffer(int a_Slot)
    {
        if(m_ScoreBuffersRetrieved == null)
            return null;
        if(a_Slot == -1)
            return null;
        
        if(a_Slot < 0 || a_Slot >= m_ScoreBuffersRetrieved.size())
            return null;
        
        return m_ScoreBuffersRetrieved.get(a_Slot);
    }
    
    /**
     * Posts to the Unity player's current activity, not to mActivity, so it works even when
     * onStart has not set one.
     */
    private void runOnUiThread(Runnable a_Runnable)
    {
        UnityPlayer.currentActivity.runOnUiThread(a_Runnable);
    }
    
    /**
     * Stores the activity so setup can build clients; setup must still run before any connect.
     */
    public GameHelper(Activity a_pActivity)
    {
        mActivity = a_pActivity;
    }
    
    /**
     * Unlike enableDebugLog, this keeps the current tag and changes only the on or off flag.
     */
    public void SetDebug(boolean a_Debug)                                                     {Log.d(mDebugTag, "ALEX SET DEBUG ON"); mDebugLog = a_Debug;}
    public void SetSigningInMessage(final String a_Message)                                   {setSigningInMessage(a_Message);}
    public void SetSigningOutMessage(final String a_Message)                                  {setSigningOutMessage(a_Message);}
    public void SetUnknownErrorMessage(final String a_Message)                                {setUnknownErrorMessage(a_Message);}
    /**
     * Sign-in and sign-out run on the UI thread because they show dialogs and may start a
     * resolution activity.
     */
    public void DoSignIn()                                                                    {runOnUiThread(new Runnable() {@Override public void run() {beginUserInitiatedSignIn();}});}
    public void DoSignOut()                                                                   {runOnUiThread(new Runnable() {@Override public void run() {signOut();}});}
    /**
     * Get methods run on the calling thread and return null, false or -1 when the games client is
     * missing or not connected, rather than throw.
     */
    public String GetAppId()                                                                  {return (mGamesClient != null && mGamesClient.isConnected()) ? mGamesClient.getAppId() : null;} 
    public String GetCurrentAccountName()                                                     {return (mGamesClient != null && mGamesClient.isConnected()) ? mGamesClient.getCurrentAccountName() : null;}
    public boolean GetIsSignedIn()                                                            {return mSignedIn;}
    /**
     * Reports the games client's own connection state, which can differ from mSignedIn, for
     * example while later clients in the chain are still connecting.
     */
    public boolean GetIsConnected()                                                           {return (mGamesClient != null) ? mGamesClient.isConnected() : false;}
    public boolean GetIsConnecting()                                                          {return (mGamesClient != null) ? mGamesClient.isConnecting() : false;}
    public void DoClearAllNotifications()                                                     {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.clearAllNotifications();}});}
    /**
     * Each private Final method declares its parameters final so the anonymous Runnable can
     * capture them. The check for a connection runs later on the UI thread, so a call made while
     * disconnected is dropped silently.
     */
    public void DoClearNotifications(final int a_NotificationTypes)                           {DoClearNotificationsFinal(a_NotificationTypes);}
    private void DoClearNotificationsFinal(final int a_NotificationTypes)                     {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.clearNotifications(a_NotificationTypes);}});}
    public void SetGravityForPopups(final int a_Gravity)                                      {SetGravityForPopupsFinal(a_Gravity);}
    private void SetGravityForPopupsFinal(final int a_Gravity)                                {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.setGravityForPopups(a_Gravity);}});}
    public void SetUseNewPlayerNotificationsFirstParty(final boolean a_NewPlayerStyle)        {SetUseNewPlayerNotificationsFirstPartyFinal(a_NewPlayerStyle);}
    private void SetUseNewPlayerNotificationsFirstPartyFinal(final boolean a_NewPlayerStyle)  {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.setUseNewPlayerNotificationsFirstParty(a_NewPlayerStyle);}});}
    /**
     * Results come back to the UnityHelper instance, which is passed as the listener. The same is
     * true of every Do call below that takes it.
     */
    public void DoLoadGame()                                                                  {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadGame(UnityHelper.GetInstance()); }});}
    public String GetCurrentPlayerId()                                                        {return (mGamesClient != null && mGamesClient.isConnected()) ? mGamesClient.getCurrentPlayerId() : null;}
    public String GetCurrentPlayerDisplayName()                                               {if(mGamesClient != null && mGamesClient.isConnected()) {Player p = mGamesClient.getCurrentPlayer(); return (p != null) ? p.getDisplayName() : null;} return null;}
    /**
     * -1 marks a missing player or no connection. Otherwise this is the player's retrieval time in
     * milliseconds.
     */
    public long GetCurrentPlayerRetrievedTimestamp()                                          {if(mGamesClient != null && mGamesClient.isConnected()) {Player p = mGamesClient.getCurrentPlayer(); return (p != null) ? p.getRetrievedTimestamp() : -1;} return -1L;} // in millis
    public boolean GetCurrentPlayerHasHiResImage()                                            {if(mGamesClient != null && mGamesClient.isConnected()) {Player p = mGamesClient.getCurrentPlayer(); return (p != null) ? p.hasHiResImage() : false;} return false;}
    /**
     * Returns only the path part of the image URI, or null when the player has no such image.
     */
    public String GetCurrentPlayerHiResImagePath()                                            {if(mGamesClient != null && mGamesClient.isConnected()) {Player p = mGamesClient.getCurrentPlayer(); if(p != null) {Uri uri = p.getHiResImageUri(); return (uri != null) ? uri.getPath() : null;}} return null;}
    public boolean GetCurrentPlayerHasIconImage()                                             {if(mGamesClient != null && mGamesClient.isConnected()) {Player p = mGamesClient.getCurrentPlayer(); return (p != null) ? p.hasIconImage() : false;} return false;}
    public String GetCurrentPlayerIconImagePath()                                             {if(mGamesClient != null && mGamesClient.isConnected()) {Player p = mGamesClient.getCurrentPlayer(); if(p != null) {Uri uri = p.getIconImageUri(); return (uri != null) ? uri.getPath() : null;}} return null;}
    public void DoLoadPlayer(String a_PlayerId)                                               {DoLoadPlayerFinal(a_PlayerId);}
    private void DoLoadPlayerFinal(final String a_PlayerId)                                   {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadPlayer(UnityHelper.GetInstance(), a_PlayerId); }});}
    public void DoLoadLeaderboardMetadata()                                                   {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadLeaderboardMetadata(UnityHelper.GetInstance()); }});}
    public void DoLoadLeaderboardMetadataSingle(String a_LeaderboardId)                       {DoLoadLeaderboardMetadataSingleFinal(a_LeaderboardId);}
    private void DoLoadLeaderboardMetadataSingleFinal(final String a_LeaderboardId)           {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadLeaderboardMetadata(UnityHelper.GetInstance(), a_LeaderboardId); }});}
    /**
     * The plain submit passes no listener, while the Immediate form hands UnityHelper to the games
     * client.
     */
    public void DoSubmitScore(String a_LeaderboardId, long a_Score)                           {DoSubmitScoreFinal(a_LeaderboardId, a_Score);}
    private void DoSubmitScoreFinal(final String a_LeaderboardId, final long a_Score)         {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.submitScore(a_LeaderboardId, a_Score); }});}
    public void DoSubmitScoreImmediate(String a_LeaderboardId, long a_Score)                  {DoSubmitScoreImmediateFinal(a_LeaderboardId, a_Score);}
    private void DoSubmitScoreImmediateFinal(final String a_LeaderboardId, final long a_Score){runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.submitScoreImmediate(UnityHelper.GetInstance(), a_LeaderboardId, a_Score); }});}
    public void DoLoadPlayerCenteredScores(String a_LeaderboardId, int a_Span, int a_LeaderboardCollection, int a_MaxResults, boolean a_ForceReload) {DoLoadPlayerCenteredScoresFinal(a_LeaderboardId, a_Span, a_LeaderboardCollection, a_MaxResults, a_ForceReload);}
    private void DoLoadPlayerCenteredScoresFinal(final String a_LeaderboardId, final int a_Span, final int a_LeaderboardCollection, final int a_MaxResults, final boolean a_ForceReload) {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadPlayerCenteredScores(UnityHelper.GetInstance(), a_LeaderboardId, a_Span, a_LeaderboardCollection, a_MaxResults, a_ForceReload); }});}
    public void DoLoadTopScores(String a_LeaderboardId, int a_Span, int a_LeaderboardCollection, int a_MaxResults, boolean a_ForceReload) {DoLoadTopScoresFinal(a_LeaderboardId, a_Span, a_LeaderboardCollection, a_MaxResults, a_ForceReload);}
    private void DoLoadTopScoresFinal(final String a_LeaderboardId, final int a_Span, final int a_LeaderboardCollection, final int a_MaxResults, final boolean a_ForceReload) {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadTopScores(UnityHelper.GetInstance(), a_LeaderboardId, a_Span, a_LeaderboardCollection, a_MaxResults, a_ForceReload); }});}
    /**
     * The id is the slot returned by AddNewLeaderboardScoreBuffer. An unknown slot makes the call
     * do nothing.
     */
    public void DoLoadMoreScores(int a_ScoreBufferInternalId, int a_RequestedSize, int a_PageDirection) {LeaderboardScoreBuffer buffer = GetLeaderboardScoreBuffer(a_ScoreBufferInternalId); if(buffer != null) DoLoadMoreScoresFinal(buffer, a_RequestedSize, a_PageDirection);}
    private void DoLoadMoreScoresFinal(final LeaderboardScoreBuffer a_Buffer, final int a_MaxResults, final int a_PageDirection) {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadMoreScores(UnityHelper.GetInstance(), a_Buffer, a_MaxResults, a_PageDirection); }});}
    public void DoLoadAchievements()                                                          {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadAchievements(UnityHelper.GetInstance()); }});}
    public void DoIncrementAchievement(String a_AchievementId, int a_NumSteps)                {DoIncrementAchievementFinal(a_AchievementId, a_NumSteps);}
    private void DoIncrementAchievementFinal(final String a_AchievementId, final int a_NumSteps){runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.incrementAchievement(a_AchievementId, a_NumSteps); }});}
    public void DoIncrementAchievementImmediate(String a_AchievementId, int a_NumSteps)        {DoIncrementAchievementImmediateFinal(a_AchievementId, a_NumSteps);}
    private void DoIncrementAchievementImmediateFinal(final String a_AchievementId, final int a_NumSteps){runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.incrementAchievementImmediate(UnityHelper.GetInstance(), a_AchievementId, a_NumSteps); }});}
    public void DoUnlockAchievement(String a_AchievementId)                                   {DoUnlockAchievementFinal(a_AchievementId);}
    private void DoUnlockAchievementFinal(final String a_AchievementId)                       {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.unlockAchievement(a_AchievementId); }});}
    public void DoUnlockAchievementImmediate(String a_AchievementId)                          {DoUnlockAchievementImmediateFinal(a_AchievementId);}
    private void DoUnlockAchievementImmediateFinal(final String a_AchievementId)              {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.unlockAchievementImmediate(UnityHelper.GetInstance(), a_AchievementId); }});}
    public void DoRevealAchievement(String a_AchievementId)                                   {DoRevealAchievementFinal(a_AchievementId);}
    private void DoRevealAchievementFinal(final String a_AchievementId)                       {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.revealAchievement(a_AchievementId); }});}
    public void DoRevealAchievementImmediate(String a_AchievementId)                          {DoRevealAchievementImmediateFinal(a_AchievementId);}
    private void DoRevealAchievementImmediateFinal(final String a_AchievementId)              {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.revealAchievementImmediate(UnityHelper.GetInstance(), a_AchievementId); }});}
    /**
     * Unlike most Do methods, this one and the unregister below run on the calling thread rather
     * than being posted to the UI thread.
     */
    public void DoRegisterInvitationListener()                                                {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.registerInvitationListener(UnityHelper.GetInstance());}
    public void DoUnregisterInvitationListener()                                              {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.unregisterInvitationListener();}
    public void DoCreateRoom()                                                                {DoCreateRoomFinal(null);}
    private void DoCreateRoomFinal(final RoomConfig a_Config)                                 {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.createRoom(a_Config); }});}
    public void DoDeclineRoomInvitation(String a_InvitationId)                                {DoDeclineRoomInvitationFinal(a_InvitationId);}
    private void DoDeclineRoomInvitationFinal(final String a_InvitationId)                    {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.declineRoomInvitation(a_InvitationId); }});}
    public void DoDismissRoomInvitation(String a_InvitationId)                                {DoDismissRoomInvitationFinal(a_InvitationId);}
    private void DoDismissRoomInvitationFinal(final String a_InvitationId)                    {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.dismissRoomInvitation(a_InvitationId); }});}
    public void DoJoinRoom()                                                                  {DoJoinRoomFinal(null);}
    private void DoJoinRoomFinal(final RoomConfig a_Config)                                   {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.joinRoom(a_Config); }});}
    public void DoLeaveRoom(String a_RoomId)                                                  {DoLeaveRoomFinal(a_RoomId);}
    private void DoLeaveRoomFinal(final String a_RoomId)                                      {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.leaveRoom(UnityHelper.GetInstance(), a_RoomId); }});}
     
    /**
     * Page size and reload flag are passed unchanged to the games client.
     * DoLoadMoreInvitablePlayers continues the same listing.
     */
    public void DoLoadInvitablePlayers(int a_PageSize, boolean a_ForceReload)                 {DoLoadInvitablePlayersFinal(a_PageSize, a_ForceReload);}
    private void DoLoadInvitablePlayersFinal(final int a_PageSize, final boolean a_ForceReload){runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadInvitablePlayers(UnityHelper.GetInstance(), a_PageSize, a_ForceReload); }});}
    public void DoLoadMoreInvitablePlayers(int a_PageSize)                                    {DoLoadMoreInvitablePlayersFinal(a_PageSize);}
    private void DoLoadMoreInvitablePlayersFinal(final int a_PageSize)                        {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadMoreInvitablePlayers(UnityHelper.GetInstance(), a_PageSize); }});}
    public void DoLoadInvitations()                                                           {DoLoadInvitationsFinal();}
    private void DoLoadInvitationsFinal()                                                     {runOnUiThread(new Runnable() {@Override public void run() {if(mGamesClient != null && mGamesClient.isConnected()) mGamesClient.loadInvitations(UnityHelper.GetInstance()); }});}
    
    /**
     * Null intents are ignored. Request code 0 is not RC_RESOLVE, so onActivityResult ignores
     * whatever these screens return.
     */
    private void DoShowIntent(final Intent a_IntentToShow)                                    {if(a_IntentToShow != null) runOnUiThread(new Runnable() {@Override public void run() {UnityPlayer.currentActivity.startActivityForResult(a_IntentToShow, 0);}});}
    /**
     * The intent is built on the calling thread while connected, and only the launch moves to the
     * UI thread.
     */
    public void DoShowAllLeaderboards()                                                       {if(mGamesClient != null && mGamesClient.isConnected()) DoShowIntent(mGamesClient.getAllLeaderboardsIntent()); }
    public void DoShowSingleLeaderboard(String a_LeaderboardId)                               {if(mGamesClient != null && mGamesClient.isConnected()) DoShowIntent(mGamesClient.getLeaderboardIntent(a_LeaderboardId)); }
    public void DoShowAllAchievements()                                                       {if(mGamesClient != null && mGamesClient.isConnected()) DoShowIntent(mGamesClient.getAchievementsIntent()); }
    public void DoShowInvitationInbox()                                                       {if(mGamesClient != null && mGamesClient.isConnected()) DoShowIntent(mGamesClient.getInvitationInboxIntent()); }
    /**
     * The waiting room screen gets the given room and the minimum number of participants passed
     * unchanged to the games client.
     */
    public void DoShowRealTimeWaitingRoom(Room a_Room, int a_MinParticipants)                 {if(mGamesClient != null && mGamesClient.isConnected()) DoShowIntent(mGamesClient.getRealTimeWaitingRoomIntent(a_Room, a_MinParticipants)); }
    public void DoShowSelectPlayers(int a_MinPlayers, int a_MaxPlayers)                       {if(mGamesClient != null && mGamesClient.isConnected()) DoShowIntent(mGamesClient.getSelectPlayersIntent(a_MinPlayers, a_MaxPlayers)); }
    public void DoShowSettings()                                                              {if(mGamesClient != null && mGamesClient.isConnected()) DoShowIntent(mGamesClient.getSettingsIntent()); }

    public void Initialise(int a_RequestedClients)                                            {}
    
    public static int GetTestInt() {return 1;}
}
