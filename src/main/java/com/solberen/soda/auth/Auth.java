/*
 * Connects the player's account to Google+ or Facebook through OAuth and registers or removes the
 * resulting token with the WSKE service. Configs given to the static setters rebuild static OAuth
 * clients. authenticate checks its preconditions, claims one static authenticating flag, stores
 * the caller's callback on the per-package Auth instance, and calls authorize with that source's
 * ResponseListener. The listener shows an OAuthDialogFragment to get the authorization code, then
 * sends the credential's refresh token through sendToken, and its success, error and cancel paths
 * release the flag, which also clears the stored callback.
 */
package com.solberen.soda.auth;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.api.client.auth.oauth2.Credential;
import com.solberen.oauth.AuthorizationCodeCallback;
import com.solberen.oauth.FacebookOAuthConfig;
import com.solberen.oauth.GoogleOAuthConfig;
import com.solberen.oauth.OAuth;
import com.solberen.oauth.OAuthCallback;
import com.solberen.oauth.Task;
import com.solberen.oauth.android.OAuthDialogFragment;
import com.solberen.oauth.android.OAuthTask;
import com.solberen.soda.SolberenException;
import com.solberen.soda.SolberenSession;
import com.solberen.soda.Xlate;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Auth {
    public final static String TAG = "Auth";

    // Redirect urls handed to the OAuth configurations; the login dialog listens for a redirect to these urls.
    public static final String FACEBOOK_REDIRECT_URL = "https://www.facebook.com/connect/login_success.html";
    public static final String GOOGLE_REDIRECT_URL = "http://localhost/";

    // Store managed configuration data for Google & Facebook authentication
    private final static AtomicReference<FacebookConfig> facebookConfig = new AtomicReference<>();
    private final static AtomicReference<GooglePlusConfig> googlePlusConfig = new AtomicReference<>();
    /**
     * OAuth clients built from the configs; each stays null until its setter supplies a config,
     * and is read at each login.
     */
    private final static AtomicReference<OAuth> googleAuth = new AtomicReference<>();
    private final static AtomicReference<OAuth> facebookAuth = new AtomicReference<>();

    // This is the callback that is notified when authentication completes, fails or is canceled.
    private AuthCallback authCallback;

    //This is the activity that we must use to authenticate to facebook/google
    private final Activity activity;

    /**
     * One listener per source, created with the instance; each reports to this instance's
     * authCallback.
     */
    private final ResponseListener googleResponseListener;

    private final ResponseListener facebookResponseListener;

    /**
     * Static, so it is shared by all instances; a login claims it by compare-and-set, and a second
     * login started before it is released is ignored.
     */
    private final static AtomicBoolean authenticating = new AtomicBoolean(false);

    // Retain one instance per application package name
    private final static Map<String, Auth> authMap;

    private Auth (Activity activity) {
        this.activity = activity;
        googleResponseListener = new ResponseListener(AuthSource.GOOGLEPLUS);
        facebookResponseListener = new ResponseListener(AuthSource.FACEBOOK);
    }

    /**
     * Returns the cached instance for the activity's package or makes one; a replacement starts
     * with no stored callback.
     */
    protected static Auth getInstance(Activity activity) {
        Auth instance;

        String appname = activity.getPackageName();
        instance = authMap.get(appname);
        // An instance whose activity was destroyed, e.g. by a rotation, gives way to one for the
        // live activity.
        if(instance == null || instance.activity.isDestroyed()) {
            instance = new Auth(activity);
            authMap.put(appname, instance);
        }
        return instance;
    }

    static {
        // At class load both configs are still null, so these calls build no client; clients
        // appear only once a setter supplies a config.
        initGoogleAuth();
        initFacebookAuth();
        authMap = new ConcurrentHashMap<String, Auth>();
    }

    public static FacebookConfig getFacebookConfig() {
        return facebookConfig.get();
    }

    /**
     * Setting a config rebuilds its OAuth client at once; setting null leaves the previous client
     * in place, since the init method does nothing without a config.
     */
    public static void setFacebookConfig(FacebookConfig config) {
        facebookConfig.set(config);
        initFacebookAuth();
    }

    public static GooglePlusConfig getGooglePlusConfig() {
        return googlePlusConfig.get();
    }

    public static void setGooglePlusConfig(GooglePlusConfig config) {
        googlePlusConfig.set(config);
        initGoogleAuth();
    }

    private static void initGoogleAuth() {
        final GooglePlusConfig config = googlePlusConfig.get();
        if (config != null) {
            String[] permissions = new String[config.getPermissions().size()];
            permissions = config.getPermissions().toArray(permissions);
            final GoogleOAuthConfig oauthConfig = new GoogleOAuthConfig(config.getKey(), config.getSecret(), GOOGLE_REDIRECT_URL, permissions);
            try {
                // The code is exchanged at the address the settings give (solberen_soda_google_token_url).
                oauthConfig.setTokenUrl(SolberenSession.getSettings().getGoogleTokenUrl());
            } catch (SolberenException e) {
                Log.e(TAG, "Google sign-in not set up: " + e.getMessage());
                // Returning here leaves googleAuth holding whatever client it held before.
                return;
            }
            final OAuth oauth = new OAuth(oauthConfig);
            googleAuth.set(oauth);
        }
    }

    private static void initFacebookAuth() {
        final FacebookConfig config = facebookConfig.get();
        if (config != null) {
            String[] permissions = new String[config.getPermissions().size()];
            permissions = config.getPermissions().toArray(permissions);
            final FacebookOAuthConfig oauthConfig = new FacebookOAuthConfig(config.getKey(), config.getSecret(), FACEBOOK_REDIRECT_URL, permissions);
            final OAuth oauth = new OAuth(oauthConfig);
            facebookAuth.set(oauth);
        }
    }

    public static boolean isAuthenticating() {
        return authenticating.get();
    }

    /**
     * Returns true only for the caller that flips the flag from false to true.
     */
    protected boolean startAuthenticating() {
        return authenticating.compareAndSet(false, true);
    }

    /**
     * Clears authCallback only when this call released the flag; a repeated call returns false and
     * changes nothing.
     */
    protected boolean stopAuthenticating() {
        final boolean success = authenticating.compareAndSet(true, false);
        if(success) {
            authCallback = null;
        }
        return success;
    }

    public static void authenticate(final Activity activity,
                                    final AuthSource authSource) throws SolberenException {
        authenticate(activity, authSource, null);
    }

    public static void authenticate(final Activity activity,
                                    final AuthSource authSource,
                                    final AuthCallback callback) throws SolberenException {
        authenticate(activity, authSource, callback, false);
    }

    public static void authenticate(final Activity activity,
                                    final AuthSource authSource,
                                    final AuthCallback callback,
                                    final boolean forceAuthenticate) throws SolberenException {
        // getInstance runs before any check, so even a rejected call caches an instance for the
        // activity.
        final Auth auth = getInstance(activity);
        final String playerId = SolberenSession.getPlayerId();

        if (authSource == null) {
            // Authentication Source not set
            if (callback != null) {
                callback.onError(new AuthException("No Authentication Source Provided"));
            }
        } else if (!forceAuthenticate && SolberenSession.getAuthenticatedNetworks().contains(authSource)) {
            if (callback != null) {
                callback.onComplete();
            }
        } else if (playerId == null) {
            // User Id not set
            if (callback != null) {
                callback.onError(new AuthException("No User ID Provided"));
            }
        } else if (!SolberenSession.isNetworkOnline()) {
            // Can't login to G+/FB without networking
            if (callback != null) {
                callback.onError(new AuthException(
                        "You Must Be Online to Connect to Google+ or Facebook",
                        "solberen.soda.error.mustbeonline"));
            }
        } else if (auth.startAuthenticating()) {
            // The callback is stored only after the flag is claimed, so a rejected call cannot
            // overwrite the running login's callback.
            auth.authCallback = callback;
            switch(authSource) {
                case GOOGLEPLUS:
                    // With no OAuth client configured for the source the login fails at once.
                    auth.doGoogleAuth(activity, playerId);
                    break;
                case FACEBOOK:
                    auth.doFacebookAuth(activity, playerId);
                    break;
            }
        }
    }

    private void doGoogleAuth(final Activity activity, final String playerId) {
        final OAuth oAuth = googleAuth.get();
        if (oAuth != null) {
            oAuth.authorize(playerId, googleResponseListener);
        } else {
            // Without a client, the error goes through the listener, which releases the flag and
            // reports to the stored callback.
            googleResponseListener.onError(new AuthException("No Google+ Configuration Provided"));
        }
    }

    private void doFacebookAuth(final Activity activity, final String playerId) {
        final OAuth oAuth = facebookAuth.get();
        if (oAuth != null) {
            oAuth.authorize(playerId, facebookResponseListener);
        } else {
            facebookResponseListener.onError(new AuthException("No Facebook Configuration Provided"));
        }
    }

    public static void logout(final Activity activity,
                              final AuthSource authSource,
                              final String authToken,
                              final AuthCallback callback) throws SolberenException {
        logout(activity, authSource, authToken, callback, false);
    }

    /**
     * forceLogout skips claiming the flag, so the token removal runs even while a login holds it.
     */
    public static void logout(final Activity activity,
                              final AuthSource authSource,
                              final String authToken,
                              final AuthCallback callback,
                              boolean forceLogout) throws SolberenException {
        Log.d(TAG, "logout(): authSource=" + authSource);
        final Auth auth = getInstance(activity);
        final String playerId = SolberenSession.getPlayerId();

        if(authSource == null) {
            // Authentication Source not set
            if(callback != null) {
                callback.onError(new AuthException("No Authentication Source Provided"));
            }
        } else if(playerId == null) {
            // User Id not set
            if(callback != null) {
                callback.onError(new AuthException("No User ID Provided"));
            }
        } else if (forceLogout || auth.startAuthenticating()) {
            auth.authCallback = callback;
            WSKE.removeToken(activity, SolberenSession.getSettings(), new WSKECallback<Boolean>() {
                @Override
                public void onSuccess(Boolean response) {
                    SolberenSession.clearCachedAuthenticatedNetworks();
                    // The flag is cleared before the caller's callback hears, so the callback can
                    // start the next login or logout.
                    auth.stopAuthenticating();
                    if (callback != null)
                        callback.onComplete();
                }

                @Override
                public void onError(String message, Throwable error, int errCode) {
                    // Errors reach the caller through the source's ResponseListener, which reads
                    // authCallback set above, releases the flag and wraps non-AuthException
                    // errors; code 1012 becomes an AuthTokenException, any other code a plain
                    // Exception with message and cause.
                    final ResponseListener listener = auth.getResponseListener(authSource);
                    if (listener != null)
                        listener.onError(errCode == 1012 ? new AuthTokenException(message, error) : new Exception(message, error));
                    auth.stopAuthenticating();
                }
            }, playerId, authSource, authToken);
        }
    }

    /**
     * Runs after OAuth succeeds: records the token in the session, then registers it with WSKE for
     * the player and source; each outcome releases the flag and reports to the stored callback.
     */
    private void sendToken(final Activity activity, final AuthSource authSource, final String authToken) throws SolberenException {
        Log.d(TAG, String.format("sendToken(%s)", authSource));
        final String playerId = SolberenSession.getPlayerId();
        // The token is saved before the checks, so it stays set even when the source or player is
        // missing.
        SolberenSession.setAuthToken(authToken);
        if(authSource == null) {
            // Authentication Source not set
            if(authCallback != null) {
                authCallback.onError(new AuthException("No Authentication Source Provided"));
            }
            stopAuthenticating();
        } else if(playerId == null) {
            // User Id not set
            if(authCallback != null) {
                authCallback.onError(new AuthException("No User ID Provided"));
            }
            stopAuthenticating();
        } else {
            WSKE.sendToken(activity, SolberenSession.getSettings(), new WSKECallback<Boolean>() {
                @Override
                public void onSuccess(Boolean response) {
                    // Cleared first, as after a logout, so the callback can start the next one.
                    final AuthCallback callback = authCallback;
                    stopAuthenticating();
                    if(callback != null) {
                        callback.onComplete();
                    }
                }

                @Override
                public void onError(String message, Throwable error, int errCode) {
                    final ResponseListener listener = getResponseListener(authSource);
                    if (listener != null) {
                        // If there is no response listener for the requested auth source, then no auth is taking place
                        switch(errCode) {
                        // Code 1001 replaces the server message with a translated text; every
                        // other code keeps the message as given.
                        case 1001:
                            message = Xlate.getTranslation("solberen.soda.error.invalidauthtoken", Auth.this.activity);
                            break;
                        }
                        listener.onError(new Exception(message, error));
                    }
                    stopAuthenticating();
                }
            }, playerId, authSource, authToken);
        }
    }

    /**
     * authSource must not be null, since a switch on null throws NullPointerException; its callers
     * check the source before reaching it.
     */
    public ResponseListener getResponseListener(final AuthSource authSource) {
        ResponseListener listener = null;
        switch (authSource) {
            case FACEBOOK:
                listener = facebookResponseListener;
                break;
            case GOOGLEPLUS:
                listener = googleResponseListener;
                break;
        }
        return listener;
    }

    /**
     * OAuth callback for one source: it turns OAuth results into calls on the outer instance's
     * authCallback and releases the shared flag.
     */
    private final class ResponseListener implements OAuthCallback {
        private AuthSource authSource;

        public ResponseListener(final AuthSource authSource) {
            this.authSource = authSource;
        }

        @Override
        public void onError(Exception error) {
            // Cleared first, as after a logout, so the callback can start the next login.
            final AuthCallback callback = authCallback;
            stopAuthenticating();
            // A null error means the user left without finishing and becomes onCancel; other
            // errors reach onError, and an error that is not an AuthException is wrapped, e.g. one
            // with message "timeout" becomes "Could Not Authenticate User.  Reason: timeout".
            if (error == null) {
                // User returned without completing login
                Log.d(TAG, "Authentication Canceled");
                if (callback != null)
                    callback.onCancel();
            } else {
                Log.d(TAG, "Authentication Error: " + error, error);
                if (callback != null)
                    callback.onError(
                            (error instanceof AuthException) ? (AuthException) error
                                    : new AuthException("Could Not Authenticate User.  Reason: "
                                    + error.getMessage(), error));
            }
        }

        @Override
        public void onSuccess(Credential credential) {
            if (credential != null) {
                try {
                    // The credential's refresh token is what gets registered with WSKE.
                    sendToken(activity, authSource, credential.getRefreshToken());
                } catch (SolberenException e) {
                    Log.e(TAG, e.getMessage());
                    // A failing sendToken goes down the same error path as an OAuth error.
                    onError(e);
                }
            } else {
                // User completed the login process, but we did not receive the auth credential
                // Since we got no error, the user probably canceled
                onError(null);
            }
        }

        @Override
        public void getAuthCode(final String authUrl,
                                final String redirectUrl,
                                final String title,
                                final AuthorizationCodeCallback callback) {
            final OAuthDialogFragment.Listener dialogListener= new OAuthDialogFragment.Listener() {
                @Override
                public void onSuccess(String values) {
                    Log.d(TAG, "Auth Code Retrieved");
                    OAuthDialogFragment.clearCookies(activity);
                    callback.setAuthorizationCode(values);
                }

                @Override
                public void onError(Exception error) {
                    Log.e(TAG, "OAuth Dialog Error: " + error, error);
                    OAuthDialogFragment.clearCookies(activity);
                    // Dialog errors and cancels release the flag and tell authCallback.
                    ResponseListener.this.onError(error);
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "OAuth Dialog Canceled");
                    OAuthDialogFragment.clearCookies(activity);
                    ResponseListener.this.onError(null);
                }
            };
            final int color = Color.parseColor("#242424");

            try {
                // The dialog is shown on the session's activity, not on the one passed to
                // authenticate; if there is none, the login fails.
                FragmentManager fragmentManager = SolberenSession.getSodaActivity().getSupportFragmentManager();
                final OAuthDialogFragment f = new OAuthDialogFragment();
                f.setArguments(authUrl, redirectUrl, title, color, Color.WHITE, dialogListener);
                f.show(fragmentManager, OAuthDialogFragment.TAG);
            } catch (SolberenException e) {
                Log.e(TAG, e.getMessage());
                onError(e);
            }

        }

        @Override
        public void execute(final Task task) {
            new OAuthTask(task).execute();
        }
    }
}
