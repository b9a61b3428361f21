/*
 * Holds one provider's OAuth settings as a mutable bean: the full constructor fills every field,
 * while the no-argument one leaves strings null, unparsed false and scopes empty, and subclasses
 * may set the protected fields.
 */
package com.solberen.oauth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * One provider's OAuth settings: client, token and authorization addresses, the redirect the
 * login page ends on, the redirect parameter that carries the code, whether the token reply is
 * form-encoded (unparsed) rather than JSON, the response type and the scopes.
 */
public class OAuthConfig {
    protected String clientId;
    protected String clientSecret;
    protected String tokenUrl;
    protected String authorizationUrl;
    protected String redirectUrl;
    protected String authCodeParameterName;
    protected boolean unparsed;
    protected String responseType;
    /**
     * Initialised here so getScopes returns an empty list, not null, after the no-argument
     * constructor.
     */
    protected Collection<String> scopes = new ArrayList<String>();

    public OAuthConfig() {
    }

    public OAuthConfig(String clientId, String clientSecret, String tokenUrl, String authorizationUrl, String redirectUrl,
                       String authCodeParameterName, boolean unparsed, String responseType, String... scopes) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenUrl = tokenUrl;
        this.authorizationUrl = authorizationUrl;
        this.redirectUrl = redirectUrl;
        this.authCodeParameterName = authCodeParameterName;
        this.unparsed = unparsed;
        this.responseType = responseType;
        // Copies the scopes into a new modifiable list, so later changes to the passed array have
        // no effect; no scopes gives an empty list.
        this.scopes = new ArrayList<String>(Arrays.asList(scopes));
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    /**
     * The only setter in this class.
     */
    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getAuthCodeParameterName() {
        return authCodeParameterName;
    }

    public boolean isUnparsed() {
        return unparsed;
    }

    public String getResponseType() {
        return responseType;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes scopes changes this config.
     */
    public Collection<String> getScopes() {
        return scopes;
    }
}
