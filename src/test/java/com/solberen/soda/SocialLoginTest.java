package com.solberen.soda;

import static com.solberen.soda.RewardsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.solberen.oauth.android.OAuthDialogFragment;
import com.solberen.soda.auth.Auth;
import com.solberen.soda.auth.AuthSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** J26: social login from the settings page and from the redeem flow, with the provider's part played here. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest extends SodaScreensBase {

    /** The provider's part: its login page ends on the redirect the OAuth dialog's WebView client watches for. */
    static void providerRedirects(SodaActivity soda, String loginPage, String redirect) throws Exception {
        waitUntil(() -> soda.getSupportFragmentManager().findFragmentByTag(OAuthDialogFragment.TAG) != null);
        // The dialog's WebView joins its layout only when a page finishes, which no provider does here.
        Field field = OAuthDialogFragment.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView web = (WebView) field.get(soda.getSupportFragmentManager().findFragmentByTag(OAuthDialogFragment.TAG));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(loginPage + "?"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
    }

    static View row(SodaActivity soda, AuthSource source) {
        Fragment f = soda.getSupportFragmentManager().findFragmentByTag("SettingsConnectFragment_" + source.name());
        return f == null ? null : f.getView();
    }

    @Test
    public void j26_settingsConnectsFacebookThenDisconnectsIt() throws Exception {
        waitUntil(() -> Auth.getFacebookConfig() != null);
        SodaActivity soda = openRewards();
        ListView nav = (ListView) soda.findViewById(KR.get("id/solberen_soda_navList"));
        nav.performItemClick(nav.getChildAt(2), 2, 2);
        waitUntil(() -> row(soda, AuthSource.FACEBOOK) != null);
        assertEquals("Connect with Facebook", text(row(soda, AuthSource.FACEBOOK), "solberen_soda_settings_connect_button"));
        assertEquals("Connect with Google", text(row(soda, AuthSource.GOOGLEPLUS), "solberen_soda_settings_connect_button"));

        row(soda, AuthSource.FACEBOOK).findViewById(KR.get("id/solberen_soda_settings_connect_button")).performClick();
        providerRedirects(soda, "https://www.facebook.com/dialog/oauth",
                Auth.FACEBOOK_REDIRECT_URL + "#access_token=fb-token-26&expires_in=5183999");
        waitUntil(() -> row(soda, AuthSource.FACEBOOK) != null
                && row(soda, AuthSource.FACEBOOK).findViewById(KR.get("id/solberen_soda_settings_connect_button")) == null);
        assertEquals("Disconnect Facebook", text(row(soda, AuthSource.FACEBOOK), "solberen_soda_settings_disconnect_link"));
        assertEquals("[\"facebook\"]", serverGet("loyalty").get("authenticatedNetworks").toString());

        row(soda, AuthSource.FACEBOOK).findViewById(KR.get("id/solberen_soda_settings_disconnect_link")).performClick();
        waitUntil(() -> row(soda, AuthSource.FACEBOOK) != null
                && row(soda, AuthSource.FACEBOOK).findViewById(KR.get("id/solberen_soda_settings_connect_button")) != null);
        assertEquals("[]", serverGet("loyalty").get("authenticatedNetworks").toString());
        assertFalse(SolberenSession.getAuthenticatedNetworks().contains(AuthSource.FACEBOOK));
    }

    /** Redeem, meet error 1006, and press a button of the login dialog that opens. */
    static void loginFromRedeem(SodaActivity soda, String button) throws Exception {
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
        waitUntil(() -> heard.heard.contains("reward:gems_small"));
        assertEquals(300, serverGet("loyalty").get("points").asInt());
        assertTrue(SolberenSession.getAuthenticatedNetworks().contains(AuthSource.FACEBOOK));
        assertFalse(Auth.isAuthenticating());
    }

    @Test
    public void providerErrorShowsTheLoginErrorDialog() throws Exception {
        waitUntil(() -> Auth.getGooglePlusConfig() != null);
        // Google's token address does not answer here; every connection but the stand-in's is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector original = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            SodaActivity soda = openRewards();
            loginFromRedeem(soda, "solberen_soda_redeem_authbutton_google");
            providerRedirects(soda, "https://accounts.google.com/o/oauth2/auth", Auth.GOOGLE_REDIRECT_URL + "?code=4/local-code");
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog()
                    .findViewById(KR.get("id/solberen_soda_dialog_failuretitle")) != null);
            View error = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            assertEquals("Something went wrong", text(error, "solberen_soda_dialog_failuretitle"));
            assertTrue(text(error, "solberen_soda_dialog_failuremessage"),
                    text(error, "solberen_soda_dialog_failuremessage").startsWith("Could Not Authenticate User."));
            assertFalse(heard.heardStartingWith("reward"));
            assertFalse(Auth.isAuthenticating());
        } finally {
            ProxySelector.setDefault(original);
        }
    }
}
