/*
 * Maps one element of the paged list that getLoyaltyRedeemables returns. Fields are filled by
 * JsonProperty key, and any key absent from the reply stays null.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One catalogue item; canRedeem tells whether the player can afford it.
 */
public class LoyaltyRedeemableResource {

  /**
   * Uses the same JSON key as productId in LoyaltyRedemptionInput and LoyaltyRedemptionReceipt.
   */
  @JsonProperty("productId")
  private String productId = null;

  @JsonProperty("description")
  private String description = null;

  /**
   * A boxed Integer, so an item without a price reads as null rather than 0.
   */
  @JsonProperty("price")
  private Integer price = null;

  /**
   * Kept as plain text with no URL parsing or checking here.
   */
  @JsonProperty("iconUrl")
  private String iconUrl = null;

  /**
   * Has three states: true, false, or null when absent. A plain if (getCanRedeem()) throws
   * NullPointerException in the null case.
   */
  @JsonProperty("canRedeem")
  private Boolean canRedeem = null;

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getPrice() {
    return price;
  }

  public void setPrice(Integer price) {
    this.price = price;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public Boolean getCanRedeem() {
    return canRedeem;
  }

  public void setCanRedeem(Boolean canRedeem) {
    this.canRedeem = canRedeem;
  }

  /**
   * Prints all five fields in declaration order.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoyaltyRedeemableResource {\n");
    sb.append("  productId: ").append(productId).append("\n");
    sb.append("  description: ").append(description).append("\n");
    sb.append("  price: ").append(price).append("\n");
    sb.append("  iconUrl: ").append(iconUrl).append("\n");
    sb.append("  canRedeem: ").append(canRedeem).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
