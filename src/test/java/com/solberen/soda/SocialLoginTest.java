/*
 * Tests social login from the settings page and from the redeem flow, against the local rewards
 * server and a local Google token server that runs for each test. The provider's login page is
 * never loaded: its redirect URL is passed straight to the OAuth dialog's WebView client, which
 * takes the token or code from it and carries the login on. Private state is reached by
 * reflection: the dialog's webView field, and Auth's static googleAuth reference, which one test
 * empties and then restores. Several tests also check Auth.isAuthenticating, so that each path,
 * whether it ends in success, cancel or error, releases the single login in progress.
 */
package com.solberen.soda;

import static com.solberen.soda.RewardsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.solberen.oauth.android.OAuthDialogFragment;
import com.solberen.oauth.server.GoogleTokenServer;
import com.solberen.soda.auth.Auth;
import com.solberen.soda.auth.AuthCallback;
import com.solberen.soda.auth.AuthException;
import com.solberen.soda.auth.AuthSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Social login from the settings page and from the redeem flow, with the provider's part played here. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest extends SodaScreensBase {
    /**
     * The Google token server listens on its default port; the rewards settings point the Google
     * token exchange at it.
     */
    private GoogleTokenServer google;

    @Before
    public void startGoogle() throws Exception {
        // It is started before each test so that Google code exchanges made during the test have a
        // server to reach.
        google = GoogleTokenServer.start(GoogleTokenServer.DEFAULT_PORT);
    }

    @After
    public void stopGoogle() {
        // Stopping it after each test frees the port for the next one.
        google.stop();
    }

    /** The provider's part: its login page ends on the redirect the OAuth dialog's WebView client watches for. */
    static void providerRedirects(SodaActivity soda, String loginPage, String redirect) throws Exception {
        // The OAuth dialog is added by a fragment transaction, so it appears only after the looper
        // has run.
        waitUntil(() -> soda.getSupportFragmentManager().findFragmentByTag(OAuthDialogFragment.TAG) != null);
        WebView web = webViewOf(soda);
        // The login page must be loaded with a query string appended; the URL is the failure
        // message, so a mismatch shows what was loaded.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(loginPage + "?"));
        // A true result means the WebView client recognised the redirect and took the login over
        // instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
    }

    /** The OAuth dialog's WebView, which joins its layout only when a page finishes, which no provider does here. */
    static WebView webViewOf(FragmentActivity activity) throws Exception {
        // The field is looked up by name, so renaming webView in OAuthDialogFragment breaks this
        // helper with NoSuchFieldException.
        Field field = OAuthDialogFragment.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(activity.getSupportFragmentManager().findFragmentByTag(OAuthDialogFragment.TAG));
    }

    @Test
    public void anOAuthDialogRestoredAfterItsProcessEndedLoadsItsPageAgain() throws Exception {
        ActivityController<FragmentActivity> before = Robolectric.buildActivity(FragmentActivity.class).setup();
        OAuthDialogFragment dialog = new OAuthDialogFragment();
        // The arguments are the login URL, the redirect to watch for, and the parameter that
        // carries the result, here access_token.
        dialog.setArguments("https://www.facebook.com/dialog/oauth?client_id=app-id", Auth.FACEBOOK_REDIRECT_URL, "access_token", null);
        dialog.show(before.get().getSupportFragmentManager(), OAuthDialogFragment.TAG);
        // The pending transaction is run now so that the dialog is part of the saved state.
        before.get().getSupportFragmentManager().executePendingTransactions();
        Bundle saved = new Bundle();
        before.pause().saveInstanceState(saved);
        // A new activity built from the saved bundle stands for the state being restored after the
        // process was ended.
        FragmentActivity after = Robolectric.buildActivity(FragmentActivity.class).setup(saved).get();
        // The restored dialog has to load its login page again from its saved arguments.
        assertEquals("https://www.facebook.com/dialog/oauth?client_id=app-id", shadowOf(webViewOf(after)).getLastLoadedUrl());
    }

    static View row(SodaActivity soda, AuthSource source) {
        // Each settings row is a fragment tagged with the source's enum name; it is null until the
        // settings page has added it.
        Fragment f = soda.getSupportFragmentManager().findFragmentByTag("SettingsConnectFragment_" + source.name());
        return f == null ? null : f.getView();
    }

    /** Connects the source from the settings page through its provider's login, then disconnects it. */
    void connectThenDisconnect(SodaActivity soda, AuthSource source, String loginPage, String redirect, String name) throws Exception {
        row(soda, source).findViewById(KR.get("id/solberen_soda_settings_connect_button")).performClick();
        providerRedirects(soda, loginPage, redirect);
        // The connect button's disappearance from the row marks the login as complete.
        waitUntil(() -> row(soda, source) != null
                && row(soda, source).findViewById(KR.get("id/solberen_soda_settings_connect_button")) == null);
        assertEquals("Disconnect " + name, text(row(soda, source), "solberen_soda_settings_disconnect_link"));
        // The server lists the network by the enum name in lower case, so FACEBOOK is expected as
        // ["facebook"].
        assertEquals("[\"" + source.name().toLowerCase() + "\"]", serverGet("loyalty").get("authenticatedNetworks").toString());

        row(soda, source).findViewById(KR.get("id/solberen_soda_settings_disconnect_link")).performClick();
        waitUntil(() -> row(soda, source) != null
                && row(soda, source).findViewById(KR.get("id/solberen_soda_settings_connect_button")) != null);
        // After disconnecting, both the server's list and the session's list must be empty of the
        // source.
        assertEquals("[]", serverGet("loyalty").get("authenticatedNetworks").toString());
        assertFalse(SolberenSession.getAuthenticatedNetworks().contains(source));
    }

    @Test
    public void settingsConnectsFacebookAndGoogleThenDisconnectsThem() throws Exception {
        // The provider configurations arrive asynchronously, and a login started before they
        // arrive could not build its page.
        waitUntil(() -> Auth.getFacebookConfig() != null && Auth.getGooglePlusConfig() != null);
        SodaActivity soda = openRewards();
        ListView nav = (ListView) soda.findViewById(KR.get("id/solberen_soda_navList"));
        // Row 2 of the menu opens the settings page.
        nav.performItemClick(nav.getChildAt(2), 2, 2);
        waitUntil(() -> row(soda, AuthSource.FACEBOOK) != null);
        assertEquals("Connect with Facebook", text(row(soda, AuthSource.FACEBOOK), "solberen_soda_settings_connect_button"));
        assertEquals("Connect with Google", text(row(soda, AuthSource.GOOGLEPLUS), "solberen_soda_settings_connect_button"));

        connectThenDisconnect(soda, AuthSource.FACEBOOK, "https://www.facebook.com/dialog/oauth",
                Auth.FACEBOOK_REDIRECT_URL + "#access_token=fb-token&expires_in=5183999", "Facebook");
        // Google's code is exchanged at the token stand-in; the refresh token it issues goes to the rewards server.
        connectThenDisconnect(soda, AuthSource.GOOGLEPLUS, "https://accounts.google.com/o/oauth2/auth",
                Auth.GOOGLE_REDIRECT_URL + "?code=4/settings-code", "Google");
        // The session's auth token is expected to start with "1/", the form the Google token
        // server's refresh token takes here.
        assertTrue(SolberenSession.getAuthToken(), SolberenSession.getAuthToken().startsWith("1/"));
    }

    /** Redeem, meet error 1006, and press a button of the login dialog that opens. */
    static void loginFromRedeem(SodaActivity soda, String button) throws Exception {
        // No token has been posted, so submitting the first row's redeem opens the login dialog.
        RewardsScreensTest.confirmFirstRow(soda).findViewById(KR.get("id/solberen_soda_btnSubmit")).performClick();
        waitUntil(() -> soda.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) != null);
        ((LoginFragment) soda.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG)).getDialog()
                .findViewById(KR.get("id/" + button)).performClick();
    }

    @Test
    public void redeemNeedingLoginIsRetriedAfterTheFacebookLogin() throws Exception {
        waitUntil(() -> Auth.getFacebookConfig() != null);
        SodaActivity soda = openRewards();
        loginFromRedeem(soda, "solberen_soda_redeem_authbutton_facebook");
        providerRedirects(soda, "https://www.facebook.com/dialog/oauth",
                Auth.FACEBOOK_REDIRECT_URL + "#access_token=fb-token-redeem&expires_in=5183999");
        // The reward arriving without a second tap shows that the redeem was retried on its own
        // after the login.
        waitUntil(() -> heard.heard.contains("reward:gems_small"));
        assertEquals(300, serverGet("loyalty").get("points").asInt());
        assertTrue(SolberenSession.getAuthenticatedNetworks().contains(AuthSource.FACEBOOK));
        // The login lock is released, so a new login can start.
        assertFalse(Auth.isAuthenticating());
    }

    /** What a login tells its caller. */
    static class Heard implements AuthCallback {
        /**
         * Each callback adds one entry, so a list holding more than one entry means the caller was
         * told twice.
         */
        final List<String> heard = new ArrayList<>();
        public void onComplete() { heard.add("complete"); }
        public void onCancel() { heard.add("cancel"); }
        public void onError(AuthException e) { heard.add("error:" + e.getMessage()); }
        public void onBack() { heard.add("back"); }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLoginThatCannotStartFailsAndFreesTheNextOne() throws Exception {
        waitUntil(() -> Auth.getFacebookConfig() != null && Auth.getGooglePlusConfig() != null);
        // No rewards screen is open to show the provider's login page on.
        SolberenSession.setSodaActivity(null);
        Heard noScreen = new Heard();
        // With no activity to show the login page on, authenticate fails synchronously, and the
        // error is asserted without waiting.
        Auth.authenticate(game, AuthSource.FACEBOOK, noScreen, true);
        assertEquals("[error:Could Not Authenticate User.  Reason: no SodaActivity]", noScreen.heard.toString());
        // A failed start must still release the lock, or the next login would be refused.
        assertFalse(Auth.isAuthenticating());

        // No OAuth client is set up for Google.
        Field field = Auth.class.getDeclaredField("googleAuth");
        field.setAccessible(true);
        AtomicReference<Object> google = (AtomicReference<Object>) field.get(null);
        // The static client is taken out so Google has no OAuth client; the try/finally puts it
        // back, since static state outlives this test.
        Object client = google.getAndSet(null);
        try {
            Heard noClient = new Heard();
            Auth.authenticate(game, AuthSource.GOOGLEPLUS, noClient, true);
            assertEquals("[error:No Google+ Configuration Provided]", noClient.heard.toString());
            assertFalse(Auth.isAuthenticating());
        } finally {
            // Restoring the client here keeps the following tests able to log in with Google.
            google.set(client);
        }
    }

    @Test
    public void aCanceledProviderLoginClosesTheLoginDialog() throws Exception {
        waitUntil(() -> Auth.getFacebookConfig() != null);
        SodaActivity soda = openRewards();
        loginFromRedeem(soda, "solberen_soda_redeem_authbutton_facebook");
        waitUntil(() -> soda.getSupportFragmentManager().findFragmentByTag(OAuthDialogFragment.TAG) != null);
        ((OAuthDialogFragment) soda.getSupportFragmentManager().findFragmentByTag(OAuthDialogFragment.TAG)).getDialog().cancel();
        // The cancel must also close the login dialog that the redeem opened.
        waitUntil(() -> soda.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) == null);
        assertFalse(Auth.isAuthenticating());
    }

    @Test
    public void refusedTokenExchangeShowsTheLoginErrorDialog() throws Exception {
        waitUntil(() -> Auth.getGooglePlusConfig() != null);
        // The redirect replays a code that was exchanged before: the token address refuses it.
        new AuthorizationCodeTokenRequest(new NetHttpTransport(), new JacksonFactory(),
                new GenericUrl(SolberenSession.getSettings().getGoogleTokenUrl()), "4/used-code")
                .setRedirectUri(Auth.GOOGLE_REDIRECT_URL).setClientAuthentication(new ClientParametersAuthentication("c", "s")).execute();
        // The code was already spent on the token server before the screen opened, so this login's
        // exchange is refused.
        SodaActivity soda = openRewards();
        loginFromRedeem(soda, "solberen_soda_redeem_authbutton_google");
        providerRedirects(soda, "https://accounts.google.com/o/oauth2/auth", Auth.GOOGLE_REDIRECT_URL + "?code=4/used-code");
        // The error dialog appears only after the token exchange has come back, so it is polled
        // for.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(KR.get("id/solberen_soda_dialog_failuretitle")) != null);
        View error = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("Something went wrong", text(error, "solberen_soda_dialog_failuretitle"));
        assertTrue(text(error, "solberen_soda_dialog_failuremessage"),
                text(error, "solberen_soda_dialog_failuremessage").startsWith("Could Not Authenticate User."));
        // The message carries the token endpoint's invalid_grant error code.
        assertTrue(text(error, "solberen_soda_dialog_failuremessage").contains("invalid_grant"));
        assertFalse(heard.heardStartingWith("reward"));
        // A refused exchange must release the lock, as the other failure paths do.
        assertFalse(Auth.isAuthenticating());
    }
}
