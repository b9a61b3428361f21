/*
 * Presets OAuthConfig with Google's OAuth2 token and authorization URLs, plus "code" as both
 * redirect parameter and response type.
 */
package com.solberen.oauth;

public class GoogleOAuthConfig extends OAuthConfig {
    public static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
    public static final String AUTHORIZATION_URL = "https://accounts.google.com/o/oauth2/auth";
    public static final String AUTH_CODE_PARAMETER_NAME = "code";
    public static final String RESPONSE_TYPE = "code";

    public GoogleOAuthConfig() {
        // The response type is not set by this constructor. OAuth exchanges the received value at
        // the token URL.
        super();
        tokenUrl = TOKEN_URL;
        authorizationUrl = AUTHORIZATION_URL;
        authCodeParameterName = AUTH_CODE_PARAMETER_NAME;
    }

    public GoogleOAuthConfig(String clientId, String clientSecret, String redirectUrl, String... scopes) {
        // Passes false in the position where FacebookOAuthConfig passes true.
        super(clientId, clientSecret, TOKEN_URL, AUTHORIZATION_URL, redirectUrl, AUTH_CODE_PARAMETER_NAME, false, RESPONSE_TYPE, scopes);
    }
}
