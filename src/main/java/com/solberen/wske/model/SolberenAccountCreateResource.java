/*
 * Request body that createAccount posts. It carries email, password, email opt choice, birth year
 * and player id under their JsonProperty keys.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body for creating a Solberen account; birthYear is null when not collected.
 */
public class SolberenAccountCreateResource {

  @JsonProperty("email")
  private String email = null;

  /**
   * The password is sent in the JSON body, but toString leaves it out.
   */
  @JsonProperty("password")
  private String password = null;

  @JsonProperty("emailOpt")
  private String emailOpt = null;

  /**
   * Held as a string, not a number. When it is left null it is still written in the body, as far
   * as the shared mapper includes nulls.
   */
  @JsonProperty("birthYear")
  private String birthYear = null;

  /**
   * Sent in the body in addition to the clientId that createAccount puts in the path.
   */
  @JsonProperty("playerId")
  private String playerId = null;

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getEmailOpt() {
    return emailOpt;
  }

  public void setEmailOpt(String emailOpt) {
    this.emailOpt = emailOpt;
  }

  public String getBirthYear() {
    return birthYear;
  }

  public void setBirthYear(String birthYear) {
    this.birthYear = birthYear;
  }

  public String getPlayerId() {
    return playerId;
  }

  public void setPlayerId(String playerId) {
    this.playerId = playerId;
  }

  /**
   * Prints four of the five fields. password is skipped, so printing the object does not expose
   * it.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SolberenAccountCreateResource {\n");
    sb.append("  email: ").append(email).append("\n");
    sb.append("  emailOpt: ").append(emailOpt).append("\n");
    sb.append("  birthYear: ").append(birthYear).append("\n");
    sb.append("  playerId: ").append(playerId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
