/*
 * Maps the reply of getPlayerConfig into fifteen independent settings: menu and notification
 * flags, two loyalty event retry numbers, a maintenance flag, marketing opt strings, and a key,
 * secret and permission list for each of two sign-in networks. Every field is a boxed type or list
 * with no default, so a setting the server omits stays null. Callers must choose their own
 * fallback for each one, and the class never checks one field against another.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Per-player feature config; any field the server leaves out stays null.
 */
public class PlayerConfigResource {

  /**
   * The Boolean flags have three states: true, false, or null when absent. Unboxing a null flag
   * throws NullPointerException, so read them with Boolean.TRUE.equals or an explicit null check.
   */
  @JsonProperty("moreGamesMenu")
  private Boolean moreGamesMenu = null;

  @JsonProperty("rewardsMenu")
  private Boolean rewardsMenu = null;

  @JsonProperty("rewardsFTE")
  private Boolean rewardsFTE = null;

  @JsonProperty("rewardsNotifications")
  private Boolean rewardsNotifications = null;

  /**
   * Both retry values are Long and are stored exactly as received. No unit or range is checked
   * here, and either can be null when the server leaves it out.
   */
  @JsonProperty("loyaltyEventRetryInterval")
  private Long loyaltyEventRetryInterval = null;

  @JsonProperty("loyaltyEventRetryTimeout")
  private Long loyaltyEventRetryTimeout = null;

  /**
   * Like the other flags, null here means the key was missing, not false.
   */
  @JsonProperty("maintenanceMode")
  private Boolean maintenanceMode = null;

  /**
   * The two marketing opt fields are free strings copied from the reply. Nothing in this class
   * limits them to particular values.
   */
  @JsonProperty("marketingOptDefault")
  private String marketingOptDefault = null;

  @JsonProperty("marketingOpt")
  private String marketingOpt = null;

  /**
   * The key and secret for each network are plain strings that pass straight through from the JSON
   * reply.
   */
  @JsonProperty("facebookKey")
  private String facebookKey = null;

  /**
   * toString prints this field and googleSecret along with the rest.
   */
  @JsonProperty("facebookSecret")
  private String facebookSecret = null;

  /**
   * A null list means the key was absent. An empty list means the server sent [], so check for
   * null before iterating.
   */
  @JsonProperty("facebookPermissions")
  private List<String> facebookPermissions = null;

  @JsonProperty("googleKey")
  private String googleKey = null;

  @JsonProperty("googleSecret")
  private String googleSecret = null;

  @JsonProperty("googlePermissions")
  private List<String> googlePermissions = null;

  /**
   * The getters return the stored objects as they are, so a caller holding a list can change the
   * config's contents.
   */
  public Boolean getMoreGamesMenu() {
    return moreGamesMenu;
  }

  public void setMoreGamesMenu(Boolean moreGamesMenu) {
    this.moreGamesMenu = moreGamesMenu;
  }

  public Boolean getRewardsMenu() {
    return rewardsMenu;
  }

  public void setRewardsMenu(Boolean rewardsMenu) {
    this.rewardsMenu = rewardsMenu;
  }

  public Boolean getRewardsFTE() {
    return rewardsFTE;
  }

  public void setRewardsFTE(Boolean rewardsFTE) {
    this.rewardsFTE = rewardsFTE;
  }

  public Boolean getRewardsNotifications() {
    return rewardsNotifications;
  }

  public void setRewardsNotifications(Boolean rewardsNotifications) {
    this.rewardsNotifications = rewardsNotifications;
  }

  public Long getLoyaltyEventRetryInterval() {
    return loyaltyEventRetryInterval;
  }

  public void setLoyaltyEventRetryInterval(Long loyaltyEventRetryInterval) {
    this.loyaltyEventRetryInterval = loyaltyEventRetryInterval;
  }

  public Long getLoyaltyEventRetryTimeout() {
    return loyaltyEventRetryTimeout;
  }

  public void setLoyaltyEventRetryTimeout(Long loyaltyEventRetryTimeout) {
    this.loyaltyEventRetryTimeout = loyaltyEventRetryTimeout;
  }

  public Boolean getMaintenanceMode() {
    return maintenanceMode;
  }

  public void setMaintenanceMode(Boolean maintenanceMode) {
    this.maintenanceMode = maintenanceMode;
  }

  public String getMarketingOptDefault() {
    return marketingOptDefault;
  }

  public void setMarketingOptDefault(String marketingOptDefault) {
    this.marketingOptDefault = marketingOptDefault;
  }

  public String getMarketingOpt() {
    return marketingOpt;
  }

  public void setMarketingOpt(String marketingOpt) {
    this.marketingOpt = marketingOpt;
  }

  public String getFacebookKey() {
    return facebookKey;
  }

  public void setFacebookKey(String facebookKey) {
    this.facebookKey = facebookKey;
  }

  public String getFacebookSecret() {
    return facebookSecret;
  }

  public void setFacebookSecret(String facebookSecret) {
    this.facebookSecret = facebookSecret;
  }

  public List<String> getFacebookPermissions() {
    return facebookPermissions;
  }

  public void setFacebookPermissions(List<String> facebookPermissions) {
    this.facebookPermissions = facebookPermissions;
  }

  public String getGoogleKey() {
    return googleKey;
  }

  public void setGoogleKey(String googleKey) {
    this.googleKey = googleKey;
  }

  public String getGoogleSecret() {
    return googleSecret;
  }

  public void setGoogleSecret(String googleSecret) {
    this.googleSecret = googleSecret;
  }

  public List<String> getGooglePermissions() {
    return googlePermissions;
  }

  public void setGooglePermissions(List<String> googlePermissions) {
    this.googlePermissions = googlePermissions;
  }

  /**
   * Lists all fifteen fields in declaration order, one per line, each printed through
   * StringBuilder.append, which writes null as "null".
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class PlayerConfigResource {\n");
    sb.append("  moreGamesMenu: ").append(moreGamesMenu).append("\n");
    sb.append("  rewardsMenu: ").append(rewardsMenu).append("\n");
    sb.append("  rewardsFTE: ").append(rewardsFTE).append("\n");
    sb.append("  rewardsNotifications: ").append(rewardsNotifications).append("\n");
    sb.append("  loyaltyEventRetryInterval: ").append(loyaltyEventRetryInterval).append("\n");
    sb.append("  loyaltyEventRetryTimeout: ").append(loyaltyEventRetryTimeout).append("\n");
    sb.append("  maintenanceMode: ").append(maintenanceMode).append("\n");
    sb.append("  marketingOptDefault: ").append(marketingOptDefault).append("\n");
    sb.append("  marketingOpt: ").append(marketingOpt).append("\n");
    sb.append("  facebookKey: ").append(facebookKey).append("\n");
    sb.append("  facebookSecret: ").append(facebookSecret).append("\n");
    sb.append("  facebookPermissions: ").append(facebookPermissions).append("\n");
    sb.append("  googleKey: ").append(googleKey).append("\n");
    sb.append("  googleSecret: ").append(googleSecret).append("\n");
    sb.append("  googlePermissions: ").append(googlePermissions).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
