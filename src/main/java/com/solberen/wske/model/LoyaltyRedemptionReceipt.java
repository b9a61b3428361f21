/*
 * Maps one element of the list that createLoyaltyRedemption returns. It repeats the request's
 * productId, nonce and developerPayload under the same keys and adds a receipt id, cost, balance
 * and creation time. Any key absent from the reply leaves its field null.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Receipt for a redeemed item, handed to the game.
 */
public class LoyaltyRedemptionReceipt {

  @JsonProperty("receiptId")
  private String receiptId = null;

  @JsonProperty("productId")
  private String productId = null;

  /**
   * Uses the same key as LoyaltyRedemptionInput's nonce, which lets a caller pair a receipt with
   * the input that produced it.
   */
  @JsonProperty("nonce")
  private String nonce = null;

  @JsonProperty("developerPayload")
  private String developerPayload = null;

  /**
   * cost and balance are boxed Integers. Either can be null when the server omits it, so unboxing
   * needs a null check.
   */
  @JsonProperty("cost")
  private Integer cost = null;

  @JsonProperty("balance")
  private Integer balance = null;

  /**
   * Kept as the raw string sent by the server, with no date parsing in this class.
   */
  @JsonProperty("created")
  private String created = null;

  public String getReceiptId() {
    return receiptId;
  }

  public void setReceiptId(String receiptId) {
    this.receiptId = receiptId;
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public String getNonce() {
    return nonce;
  }

  public void setNonce(String nonce) {
    this.nonce = nonce;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public void setDeveloperPayload(String developerPayload) {
    this.developerPayload = developerPayload;
  }

  public Integer getCost() {
    return cost;
  }

  public void setCost(Integer cost) {
    this.cost = cost;
  }

  public Integer getBalance() {
    return balance;
  }

  public void setBalance(Integer balance) {
    this.balance = balance;
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  /**
   * Prints all seven fields in declaration order, payload included.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoyaltyRedemptionReceipt {\n");
    sb.append("  receiptId: ").append(receiptId).append("\n");
    sb.append("  productId: ").append(productId).append("\n");
    sb.append("  nonce: ").append(nonce).append("\n");
    sb.append("  developerPayload: ").append(developerPayload).append("\n");
    sb.append("  cost: ").append(cost).append("\n");
    sb.append("  balance: ").append(balance).append("\n");
    sb.append("  created: ").append(created).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
