/*
 * Runs an OAuth2 authorization-code login for one user id, using an AuthorizationCodeFlow built
 * once per instance from an OAuthConfig. authorize first tries a stored credential. If there is
 * none, it builds the authorization URL and hands it to the callback. The callback answers through
 * AuthorizationCodeCallback with the value read from the redirect. That answer wraps a GetToken
 * task and passes it to callback.execute. GetToken turns the value into a Credential, stores it
 * under the user id and reports the outcome back through the same callback.
 */
package com.solberen.oauth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OAuth {
    /**
     * Shared by every OAuth instance.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();
    private AuthorizationCodeFlow flow;
    private OAuthConfig config;

    public OAuth(OAuthConfig config) {
        this.config = config;
        // The client id serves both for client authentication, together with the secret, and as
        // the flow's own client id.
        flow = new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod(), HTTP_TRANSPORT, JSON_FACTORY,
                new GenericUrl(config.getTokenUrl()), new ClientParametersAuthentication(config.getClientId(), config.getClientSecret()),
                config.getClientId(), config.getAuthorizationUrl())
                .setScopes(config.getScopes()).build();
    }

    private void authorize(String userId) {
        authorize(userId, new DefaultOAuthCallback());
    }

    public void authorize( final String userId, final OAuthCallback callback) {
        // A null callback is replaced through the private overload. That overload calls back here
        // with a non-null DefaultOAuthCallback, so the recursion stops after one step.
        if (null == callback) {
            authorize(userId);
            return;
        }

        try {
            Credential credential = flow.loadCredential(userId);
            if (null != credential) {
                callback.onSuccess(credential);
            } else {
                // The URL carries the client id, the redirect URI and a single response type from
                // config. The callback must open it and report the redirect parameter named by
                // config.
                callback.getAuthCode(
                        flow.newAuthorizationUrl()
                                .setClientId(config.getClientId())
                                .setRedirectUri(config.getRedirectUrl())
                                .setResponseTypes(Arrays.asList(config.getResponseType()))
                                .build(), config.getRedirectUrl(), config.getAuthCodeParameterName(),
                        new AuthorizationCodeCallback() {

                            @Override
                            public void setAuthorizationCode(String authorizationCode) {
                                // Each value delivered starts a new exchange. callback.execute
                                // must run doPreExecute, run and doPostExecute in that order,
                                // since doPostExecute reads what run leaves behind.
                                callback.execute(new GetToken(config, flow, callback, userId, authorizationCode));
                            }
                        });
            }

        } catch (IOException e) {
            // IOException from loading the credential ends the attempt here, before any code is
            // requested.
            callback.onError(e);
        }

    }


    /**
     * run leaves either credential or e set. doPostExecute turns that into one callback call.
     */
    private class GetToken implements Task {
        private OAuthConfig config;
        private AuthorizationCodeFlow flow;
        private Credential credential;
        private OAuthCallback callback;
        private String authorizationCode;
        private Exception e;
        private String userId;

        public GetToken(OAuthConfig config, AuthorizationCodeFlow flow, OAuthCallback callback, String userId, String authorizationCode) {
            this.config = config;
            this.flow = flow;
            this.callback = callback;
            this.userId = userId;
            this.authorizationCode = authorizationCode;
        }

        @Override
        public void doPreExecute() {

        }

        @Override
        public void run() {
            try {
                // No network call is made here. For a received value "abc", both the access and
                // refresh tokens become "abc".
                if (config instanceof FacebookOAuthConfig) {
                    TokenResponse tokenResponse = new TokenResponse();
                    tokenResponse.setAccessToken(authorizationCode);
                    tokenResponse.setRefreshToken(authorizationCode);
                    credential = flow.createAndStoreCredential(tokenResponse, userId);
                } else if (config.isUnparsed()) {
                    TokenRequest tokenRequest = flow.newTokenRequest(authorizationCode).setRedirectUri(config.getRedirectUrl()).setScopes(config.getScopes());
                    HttpResponse tokenResponse = tokenRequest.executeUnparsed();
                    String unparsedToken = tokenResponse.parseAsString();
                    try {
                        String[] unparsedTokenStringSplit = unparsedToken.split("&");
                        Map<String, String> tokens = new HashMap<>();
                        for (String s : unparsedTokenStringSplit) {
                            String[] keyValue = s.split("=");
                            // Pairs with no "=" or an empty value, such as "scope=", split into a
                            // single part and are skipped.
                            if (keyValue.length > 1) {
                                tokens.put(keyValue[0], keyValue[1]);
                            }

                        }
                        TokenResponse parsedTokenResponse = new TokenResponse();

                        if (tokens.containsKey("access_token")) {
                            parsedTokenResponse.setAccessToken(tokens.get("access_token"));
                            parsedTokenResponse.setRefreshToken(tokens.get("access_token"));
                            if (tokens.containsKey("expires")) {
                                // A non-numeric expires value throws NumberFormatException, which
                                // the catch below records as the error.
                                parsedTokenResponse.setExpiresInSeconds(Long.parseLong(tokens.get("expires")));
                            }
                            // Without access_token no credential is stored, and the reply counts
                            // as a failure.
                            credential = flow.createAndStoreCredential(parsedTokenResponse, userId);
                        }
                    } catch (Exception e) {
                        this.e = e;
                    }

                } else {
                    // The library parses the JSON token reply and throws IOException on an error
                    // reply.
                    TokenRequest tokenRequest = flow.newTokenRequest(authorizationCode).setRedirectUri(config.getRedirectUrl()).setScopes(config.getScopes());
                    TokenResponse tokenResponse = tokenRequest.execute();
                    credential = flow.createAndStoreCredential(tokenResponse, userId);
                }

            } catch (IOException e) {
                this.e = e;
            }
        }

        @Override
        public void doPostExecute() {
            // An error wins over a credential. If neither is set, a generic "Couldn't retrieve
            // auth token." error is reported, as in the unparsed case without access_token.
            if (null != callback) {
                if (null != e) {
                    callback.onError(e);
                } else if (null != credential) {
                    callback.onSuccess(credential);
                } else {
                    callback.onError(new Exception("Couldn't retrieve auth token."));
                }

            } else {
                if (null != e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
