/*
 * Fallback OAuthCallback: it ignores success and prints errors. It answers a code request at once
 * with an empty string without opening the URL, and runs each Task synchronously as pre-execute,
 * run, post-execute.
 */
package com.solberen.oauth;

import com.google.api.client.auth.oauth2.Credential;

public class DefaultOAuthCallback implements OAuthCallback {
    @Override
    public void onSuccess(Credential credential) {
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void getAuthCode(String authorizationUrl, String redirectUrl, String authCodeParamName, AuthorizationCodeCallback authorizationCodeCallback) {
        authorizationCodeCallback.setAuthorizationCode("");
    }

    @Override
    public void execute(Task task) {
        task.doPreExecute();
        task.run();
        task.doPostExecute();
    }

}
