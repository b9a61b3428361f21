/*
 * Request body that updateMarketingEmail posts, holding an email address and an opt string under
 * the keys "email" and "opt".
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body with a player's marketing email and opt choice ("in" or "out").
 */
public class PlayerMarketingEmailResource {

  @JsonProperty("email")
  private String email = null;

  /**
   * Stored as a free string. This class does not check it against any set of values.
   */
  @JsonProperty("opt")
  private String opt = null;

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getOpt() {
    return opt;
  }

  public void setOpt(String opt) {
    this.opt = opt;
  }

  /**
   * Prints both fields, the email address included.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class PlayerMarketingEmailResource {\n");
    sb.append("  email: ").append(email).append("\n");
    sb.append("  opt: ").append(opt).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
