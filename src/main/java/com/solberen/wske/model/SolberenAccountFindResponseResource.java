/*
 * Maps the reply of getMe, the account matched to the bearer token sent in that call. Each field
 * stays null if absent.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response describing the account an auth token belongs to.
 */
public class SolberenAccountFindResponseResource {

  /**
   * The field annotation sets the JSON key to "kId" exactly, whatever name Jackson would derive
   * from the getter.
   */
  @JsonProperty("kId")
  private String kId = null;

  @JsonProperty("email")
  private String email = null;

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

  /**
   * Prints both fields, the email address included.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SolberenAccountFindResponseResource {\n");
    sb.append("  kId: ").append(kId).append("\n");
    sb.append("  email: ").append(email).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
