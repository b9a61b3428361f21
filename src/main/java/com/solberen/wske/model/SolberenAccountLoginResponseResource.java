/*
 * Maps the reply of both createAccount and login, since both methods ask invoke for this same
 * type.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response to an account login or creation.
 */
public class SolberenAccountLoginResponseResource {

  @JsonProperty("kId")
  private String kId = null;

  @JsonProperty("email")
  private String email = null;

  /**
   * Stays null if the reply has no "authToken" key, so check it before using it.
   */
  @JsonProperty("authToken")
  private String authToken = null;

  public String getKId() {
    return kId;
  }

  public void setKId(String kId) {
    this.kId = kId;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  /**
   * Prints all three fields, and authToken appears in full.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SolberenAccountLoginResponseResource {\n");
    sb.append("  kId: ").append(kId).append("\n");
    sb.append("  email: ").append(email).append("\n");
    sb.append("  authToken: ").append(authToken).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
