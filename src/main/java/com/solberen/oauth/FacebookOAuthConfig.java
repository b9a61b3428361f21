/*
 * Presets OAuthConfig with Facebook's token and dialog URLs, an "access_token" redirect parameter
 * and a "token" response type.
 */
package com.solberen.oauth;

public class FacebookOAuthConfig extends OAuthConfig {

    public static final String TOKEN_URL = "https://graph.facebook.com/oauth/access_token";
    public static final String AUTHORIZATION_URL = "https://www.facebook.com/dialog/oauth";
    public static final String AUTH_CODE_PARAMETER_NAME = "access_token";
    public static final String RESPONSE_TYPE = "token";

    public FacebookOAuthConfig() {
        // Only the URLs and parameter name are set. OAuth.GetToken then stores the received value
        // itself as the token, with no exchange.
        super();
        tokenUrl = TOKEN_URL;
        authorizationUrl = AUTHORIZATION_URL;
        authCodeParameterName = AUTH_CODE_PARAMETER_NAME;
    }

    public FacebookOAuthConfig(String clientId, String clientSecret, String redirectUrl, String... scopes) {
        super(clientId, clientSecret, TOKEN_URL, AUTHORIZATION_URL, redirectUrl, AUTH_CODE_PARAMETER_NAME, true, RESPONSE_TYPE, scopes);
    }
}
