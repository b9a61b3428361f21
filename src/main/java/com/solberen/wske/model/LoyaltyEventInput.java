/*
 * Carries one event name, sent as {"name": ...} by AccountsApi.sendEvent to the player's loyalty
 * events path.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body naming a loyalty event the player triggered.
 */
public class LoyaltyEventInput {

  @JsonProperty("name")
  private String name = null;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Output is one "name:" line inside the class header and closing brace.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoyaltyEventInput {\n");
    sb.append("  name: ").append(name).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
