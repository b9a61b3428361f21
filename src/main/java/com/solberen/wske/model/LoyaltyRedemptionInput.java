/*
 * Request body that createLoyaltyRedemption posts. Its three strings are written under their
 * JsonProperty keys.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body for redeeming one item.
 */
public class LoyaltyRedemptionInput {

  /**
   * The receipt has a nonce field under the same key, so a caller can compare the two to match a
   * receipt to its request.
   */
  @JsonProperty("nonce")
  private String nonce = null;

  @JsonProperty("productId")
  private String productId = null;

  /**
   * The receipt also carries developerPayload under the same key.
   */
  @JsonProperty("developerPayload")
  private String developerPayload = null;

  public String getNonce() {
    return nonce;
  }

  public void setNonce(String nonce) {
    this.nonce = nonce;
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public void setDeveloperPayload(String developerPayload) {
    this.developerPayload = developerPayload;
  }

  /**
   * Prints all three fields, the payload included.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoyaltyRedemptionInput {\n");
    sb.append("  nonce: ").append(nonce).append("\n");
    sb.append("  productId: ").append(productId).append("\n");
    sb.append("  developerPayload: ").append(developerPayload).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
