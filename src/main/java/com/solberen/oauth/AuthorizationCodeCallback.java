package com.solberen.oauth;

/**
 * Receives the value read from the provider's redirect (the authorization code, or for Facebook
 * the access token itself).
 */
public interface AuthorizationCodeCallback {

    /**
     * Receives the value of the parameter named by authCodeParamName in getAuthCode.
     */
    public void setAuthorizationCode(String authorizationCode);
}
