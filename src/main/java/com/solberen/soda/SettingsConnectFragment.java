/*
 * Shows one settings row for a single sign-in network, as either a connect button or a disconnect
 * link, and drives login and logout through Auth with one shared callback. onCreateView reads the
 * network and the authenticated flag from the arguments. Each click records the network and action
 * in static fields, then calls connect() or disconnect(). disconnect() logs out with the stored
 * session token; when no token is stored, it authenticates first and finishes the logout from
 * onComplete. Each callback outcome resets the per-instance flags, and most also report analytics
 * and ask the activity, on the UI thread, to rebuild the connection fragments.
 */
package com.solberen.soda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.TextView;

import com.solberen.soda.auth.Auth;
import com.solberen.soda.auth.AuthCallback;
import com.solberen.soda.auth.AuthException;
import com.solberen.soda.auth.AuthSource;
import com.solberen.soda.auth.AuthTokenException;

import java.util.concurrent.TimeUnit;

public class SettingsConnectFragment extends TrackedFragment
{
    private final static String TAG = "SettingsConnectFragment";
    private AuthSource source = AuthSource.FACEBOOK;
    /**
     * Set by disconnect() when no token is stored, so that onComplete treats the finished
     * authentication as the first step of a logout rather than as a login.
     */
    private boolean authenticatingToDisconnect = false;
    /**
     * Tells an invalid-token error whether to retry disconnect() or connect(); it stays true until
     * clearState runs.
     */
    private boolean disconnecting = false;
    /**
     * Static, so it is shared by every instance; callbacks label outcomes "LogIn" only when this
     * equals "Connect", and "LogOut" for anything else, including the initial empty string.
     */
    private static String currentAction = "";
    /**
     * disconnect() sets this to null, so an onComplete that follows a logout skips recording an
     * authenticated network.
     */
    private static AuthSource currentAuthSource;
    /**
     * Converted to milliseconds before use, so 5 seconds is passed as 5000.
     */
    private static final long SECONDS_TO_GET_INFO = 5;
    
    private AuthCallback authCallback = new AuthCallback() 
    {

        @Override
        public void onError(final AuthException error) 
        {
            String action = (currentAction.equals("Connect")) ? "LogIn" : "LogOut";
            Analytics.sendEvent(Analytics.nameOf(currentAuthSource)+action, "Fail", "Settings", getActivity());
            currentAuthSource = null;
            
            Log.d(TAG, "authCallback.onError");

            // For a token error, the failed operation is retried; for any other error, the user
            // sees a dialog and the rows are rebuilt.
            if (error instanceof AuthTokenException)
            {
                // The token passed in was invalid: reset it, then try again without one.
                SolberenSession.setAuthToken(null);

                try 
                {
                    // disconnect() reads the stored token again, so after the reset above it may
                    // take its authenticate-first branch instead of logging out directly.
                    if (disconnecting)
                    {
                        disconnect();
                    }
                    else
                    {
                        connect();
                    } 
                } catch (SolberenException e) 
                {
                    Log.e(TAG, "onError(): cannot call connect() or disconnect(): " + e.getMessage(), e);
                }
            }
            else
            {
                // Captured here because the dialog is built later, inside the runnable, on the UI
                // thread.
                final String message = error.getLocalizedMessage();

                try
                {
                    SolberenSession.getSodaActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setUpAuthErrorDialog(message);
                        }
                    });
                }
                catch (SolberenException e)
                {
                    Log.e(TAG, "onError(): cannot runOnUiThread() " + e.getMessage(), e);
                }
                
                // These run on the calling thread right away, so the flags are cleared before the
                // posted dialog appears.
                replaceConnectionFragments();
                clearState();
            }
        }
        
        // Posts the activity's fragment rebuild to the UI thread; a failure to obtain the
        // activity, either here or inside the runnable, is only logged.
        private void replaceConnectionFragments()
        {
            try
            {
                SolberenSession.getSodaActivity().runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            SolberenSession.getSodaActivity().replaceConnectionFragments();
                        }
                        catch (final SolberenException e)
                        {
                            Log.e(TAG, "replaceConnectionFragments(): cannot run(): " + e.getMessage(), e);
                        }
                    }
                });
            }
            catch (final SolberenException e)
            {
                Log.e(TAG, "replaceConnectionFragments(): cannot runOnUiThread() " + e.getMessage(), e);
            }
        }
        
        // Builds and shows a translated error dialog with one close button; nothing is shown when
        // the fragment is no longer attached to an activity.
        private void setUpAuthErrorDialog(final String message)
        {
            FragmentActivity activity = getActivity();
            
            if (activity == null)
            {
                Log.e(TAG, "setUpAuthErrorDialog(): activity is null; did screen rotate?");
                return;
            }
            
            final View dialogLayout = DialogBuilder.getDialog(
                Xlate.getTranslation("solberen.soda.login.errortitle", activity),
                message,
                "solberen.soda.login.errormessage",
                DialogBuilder.DialogType.ERROR,
                activity);
        
            AlertDialog.Builder builder = DialogBuilder.getDialogBuilder(dialogLayout, activity);
            
            builder.setView(dialogLayout);
    
            builder.setNeutralButton(Xlate.getTranslation("solberen.soda.login.errorclose", activity), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which) 
                {
                    dialog.dismiss();
                }
            });
    
            builder.show();
        }

        @Override
        public void onComplete() {
            Log.d(TAG, "authCallback.onComplete authenticatingToDisconnect=" + authenticatingToDisconnect);

            // disconnect() clears this flag before it acts, so the callback of the logout it then
            // starts takes the other branch.
            if (authenticatingToDisconnect) {
                try {
                    disconnect();
                } catch (SolberenException e) {
                    Log.e(TAG, "Auth.logout(): " + e.getMessage(), e);
                }
            } else {
                // Only a completed login reaches here with a network set, so only a login records
                // the network and reports success.
                if(currentAuthSource != null) {
                    SolberenSession.setAuthenticatedNetworks(currentAuthSource);
                    String action = (currentAction.equals("Connect")) ? "LogIn" : "LogOut";
                    Analytics.sendEvent(Analytics.nameOf(currentAuthSource)+action, "Success", "Settings", getActivity());
                }

                replaceConnectionFragments();
                try {
                    // Reloads loyalty data after any completed login or logout, with a 5000 ms
                    // limit.
                    RewardsFragment.loadLoyaltyInformation(getActivity(), TimeUnit.SECONDS.toMillis(SECONDS_TO_GET_INFO));
                } catch (SolberenException e) {
                    Log.e(TAG, "loadLoyaltyInformation(): " + e.getMessage());
                }
                // Reached only in this branch; in the disconnect branch the flags stay set until
                // the logout's own callback arrives.
                clearState();
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "authCallback.onCancel");
            String action = (currentAction.equals("Connect")) ? "LogIn" : "LogOut";
            Analytics.sendEvent(Analytics.nameOf(currentAuthSource)+action, "Cancel", "Settings", getActivity());
            clearState();
        }

        // Unlike the other outcomes, going back only resets the flags: it sends no analytics and
        // does not rebuild the fragments.
        @Override
        public void onBack()
        {
            Log.d(TAG, "authCallback.onBack");
            clearState();
        }
    };
    
    
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The arguments must hold a "source" string naming an AuthSource constant; Enum.valueOf
        // throws for any other name.
        Bundle args = getArguments();
        
        this.source = AuthSource.valueOf(args.getString("source"));
        
        boolean authenticated = args.getBoolean("isAuthenticated");
        
        // Inflated without a parent; the caller attaches the returned view.
        final View v = inflater.inflate(KR.get("layout/solberen_soda_settings_connect"), null);
        
        Analytics.setViewOnClickTracker(v, TAG, getActivity());

        // The flag from the arguments picks the layout state: a disconnect link when
        // authenticated, otherwise a connect button.
        if(authenticated) {
            showDisconnectLink(v);
        } else {
            showButton(v);
        }

        return v;
    }
    
    private void showButton(View v) {
        final Button button = (Button)v.findViewById(KR.get("id/solberen_soda_settings_connect_button"));
        
        // Any source other than GOOGLEPLUS gets the Facebook text and color.
        switch (this.source)
        {
            case GOOGLEPLUS:
                Xlate.setTextAndContentDescription(button, "solberen.soda.settings.buttongoogle", getActivity());
                button.setBackgroundColor(getResources().getColor(KR.get("color/solberen_soda_buttongoogle")));
                break;
            case FACEBOOK:
            default:
                Xlate.setTextAndContentDescription(button, "solberen.soda.settings.buttonfacebook", getActivity());
                button.setBackgroundColor(getResources().getColor(KR.get("color/solberen_soda_buttonfacebook")));
                break;
        }

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View v)
            {
                try 
                {
                    // The static source and action are set before connect(), because the callbacks
                    // read them to label their analytics.
                    currentAuthSource = source;
                    currentAction = "Connect";
                    Analytics.sendEvent("Settings", currentAction + Analytics.nameOf(currentAuthSource), "Start", getActivity());
                    Analytics.sendEvent("LogIn", Analytics.nameOf(currentAuthSource), "Settings", getActivity());
                    connect();
                } 
                catch (final SolberenException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
    }
    
    private void showDisconnectLink(View v) {
        final TextView textView = (TextView)v.findViewById(KR.get("id/solberen_soda_settings_disconnect_link"));
        final TextView explanationView = (TextView)v.findViewById(KR.get("id/solberen_soda_settings_disconnect_explanation"));
        String explanationKey;
        
        switch (this.source)
        {
            case GOOGLEPLUS:
                Xlate.setTextAndContentDescription(textView, "solberen.soda.settings.linkgoogle", getActivity());
                explanationKey = "solberen.soda.settings.explanationgoogle";
                break;
            case FACEBOOK:
            default:
                Xlate.setTextAndContentDescription(textView, "solberen.soda.settings.linkfacebook", getActivity());
                explanationKey = "solberen.soda.settings.explanationfacebook";
                break;
        }
        
        final String authToken = SolberenSession.getAuthToken();
        
        // The explanation text is set only when no token is stored, which is also when
        // disconnect() must authenticate first.
        if (authToken == null || authToken.isEmpty())
        {
            Xlate.setTextAndContentDescription(explanationView, explanationKey, getActivity());
        }

        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View v) 
            {
                try 
                {
                    currentAuthSource = source;
                    currentAction = "Disconnect";
                    Analytics.sendEvent("LogOut", Analytics.nameOf(currentAuthSource)+"Start", null, getActivity());

                    disconnect();
                }
                catch (final SolberenException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });

        // The layout holds both controls; in the authenticated state the button is removed from
        // its parent so that only the link remains.
        final Button button = (Button)v.findViewById(KR.get("id/solberen_soda_settings_connect_button"));
        final ViewManager parent = (ViewManager)button.getParent();
        parent.removeView(button);
    }
    
    /**
     * Starts authentication only; the result arrives later through authCallback.
     */
    private void connect() throws SolberenException
    {
        Auth.authenticate(SolberenSession.getSodaActivity(), this.source, this.authCallback);
    }
    
    private void disconnect() throws SolberenException
    {
        // Resets the flag before choosing a branch, so a later onComplete does not loop back into
        // disconnect() unless authentication is needed again.
        this.authenticatingToDisconnect = false;

        this.disconnecting = true;

        // Cleared so that onComplete after the logout does not record this network as
        // authenticated.
        currentAuthSource = null;

        final String authToken = SolberenSession.getAuthToken();
        if (authToken == null || authToken.isEmpty())
        {
            // No token to log out with: authenticate first, then disconnect on completion.
            this.authenticatingToDisconnect = true;
            Auth.authenticate(SolberenSession.getSodaActivity(), this.source, this.authCallback, true);
        }
        else
        {
            Auth.logout(SolberenSession.getSodaActivity(), this.source, authToken, this.authCallback);
        }
    }

    /**
     * Resets only the two instance flags; the static action and source keep their values until the
     * next click.
     */
    private void clearState() {
        this.authenticatingToDisconnect = false;
        this.disconnecting = false;
    }
}
