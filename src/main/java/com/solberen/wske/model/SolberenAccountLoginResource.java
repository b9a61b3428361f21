/*
 * Request body that login posts, holding email, password and player id under their JsonProperty
 * keys.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body for logging in to a Solberen account.
 */
public class SolberenAccountLoginResource {

  @JsonProperty("email")
  private String email = null;

  /**
   * Sent as plain text inside the JSON body. toString omits it.
   */
  @JsonProperty("password")
  private String password = null;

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

  public String getPlayerId() {
    return playerId;
  }

  public void setPlayerId(String playerId) {
    this.playerId = playerId;
  }

  /**
   * Prints email and playerId only, so the password never appears in this output.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SolberenAccountLoginResource {\n");
    sb.append("  email: ").append(email).append("\n");
    sb.append("  playerId: ").append(playerId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
