/*
 * Holds two account settings, a birthday-prompt flag and a lockout length in days. Jackson fills
 * them by JsonProperty key, and either stays null when absent.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Solberen account section of the config server response; absent fields stay null.
 */
public class SolberenAccountsConfig {

  /**
   * Boolean with three states: null means the key was missing, not false. Unboxing null throws
   * NullPointerException.
   */
  @JsonProperty("accountAskBirthday")
  private Boolean accountAskBirthday = null;

  /**
   * A Long copied as sent, with no range check. Treat null as absent rather than zero.
   */
  @JsonProperty("accountTooYoungLockoutDays")
  private Long accountTooYoungLockoutDays = null;

  public Boolean getAccountAskBirthday() {
    return accountAskBirthday;
  }

  public void setAccountAskBirthday(Boolean accountAskBirthday) {
    this.accountAskBirthday = accountAskBirthday;
  }

  public Long getAccountTooYoungLockoutDays() {
    return accountTooYoungLockoutDays;
  }

  public void setAccountTooYoungLockoutDays(Long accountTooYoungLockoutDays) {
    this.accountTooYoungLockoutDays = accountTooYoungLockoutDays;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SolberenAccountsConfig {\n");
    sb.append("  accountAskBirthday: ").append(accountAskBirthday).append("\n");
    sb.append("  accountTooYoungLockoutDays: ").append(accountTooYoungLockoutDays).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
