package com.solberen.oauth;

import com.google.api.client.auth.oauth2.Credential;

/**
 * Caller's side of an OAuth login: getAuthCode shows the provider's page and hands back the code,
 * execute runs the token task on the caller's choice of thread, and exactly one of onSuccess or
 * onError ends the login.
 */
public interface OAuthCallback {

    public void onSuccess(Credential credential);

    public void onError(Exception e);

    /**
     * Must call authorizationCodeCallback once the page reaches redirectUrl, passing the value of
     * authCodeParamName.
     */
    public void getAuthCode(String authorizationUrl, String redirectUrl, String authCodeParamName, AuthorizationCodeCallback authorizationCodeCallback);

    public void execute(Task task);
}
