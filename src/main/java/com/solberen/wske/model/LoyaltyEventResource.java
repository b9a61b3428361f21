/*
 * Maps one element of the list that getLoyaltyEvents returns. Jackson fills each field from the
 * JsonProperty key, and any key the reply leaves out keeps its field null.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a player's points history; created is "EEE, dd MMM yyyy HH:mm:ss" in UTC.
 */
public class LoyaltyEventResource {

  /**
   * Kept as the raw text the server sends. No date parsing happens here, so callers must parse it
   * themselves.
   */
  @JsonProperty("created")
  private String created = null;

  @JsonProperty("message")
  private String message = null;

  @JsonProperty("game")
  private String game = null;

  /**
   * Integer rather than int, so a missing points value stays null instead of 0. Unboxing a null
   * here throws NullPointerException.
   */
  @JsonProperty("points")
  private Integer points = null;

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getGame() {
    return game;
  }

  public void setGame(String game) {
    this.game = game;
  }

  public Integer getPoints() {
    return points;
  }

  public void setPoints(Integer points) {
    this.points = points;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoyaltyEventResource {\n");
    sb.append("  created: ").append(created).append("\n");
    sb.append("  message: ").append(message).append("\n");
    sb.append("  game: ").append(game).append("\n");
    sb.append("  points: ").append(points).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
