/*
 * Maps the reply of getLoyaltyInformation: a point total and a list of network names. Both fields
 * stay null when the server omits them.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A player's loyalty points and the networks the player has connected.
 */
public class LoyaltyInformationResource {

  @JsonProperty("points")
  private Integer points = null;

  /**
   * A null list means the key was absent. An empty list means the server sent [], so callers must
   * check for null before iterating.
   */
  @JsonProperty("authenticatedNetworks")
  private List<String> authenticatedNetworks = null;

  /**
   * Returns the boxed value, so code that assigns it to an int must handle null.
   */
  public Integer getPoints() {
    return points;
  }

  public void setPoints(Integer points) {
    this.points = points;
  }

  public List<String> getAuthenticatedNetworks() {
    return authenticatedNetworks;
  }

  public void setAuthenticatedNetworks(List<String> authenticatedNetworks) {
    this.authenticatedNetworks = authenticatedNetworks;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoyaltyInformationResource {\n");
    sb.append("  points: ").append(points).append("\n");
    sb.append("  authenticatedNetworks: ").append(authenticatedNetworks).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
