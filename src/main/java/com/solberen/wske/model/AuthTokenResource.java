/*
 * Holds a single token string, sent as the JSON body {"authToken": ...} by sendToken and
 * removeToken in AccountsApi.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body carrying a third-party auth token.
 */
public class AuthTokenResource {

  @JsonProperty("authToken")
  private String authToken = null;

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  /**
   * Prints the token value in full.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AuthTokenResource {\n");
    sb.append("  authToken: ").append(authToken).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
