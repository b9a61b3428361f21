/*
 * Jackson-mapped holder for a config server response that pairs two nested sections, each bound to
 * its JSON key by @JsonProperty and left null when absent from the payload; toString prints both
 * sections through their own toString methods.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigServerResponseResource {

  @JsonProperty("solberenConfig")
  private SolberenAccountsConfig solberenConfig = null;

  @JsonProperty("sodaConfig")
  private SodaConfig sodaConfig = null;

  public SolberenAccountsConfig getSolberenConfig() {
    return solberenConfig;
  }

  public void setSolberenConfig(SolberenAccountsConfig solberenConfig) {
    this.solberenConfig = solberenConfig;
  }

  public SodaConfig getSodaConfig() {
    return sodaConfig;
  }

  public void setSodaConfig(SodaConfig sodaConfig) {
    this.sodaConfig = sodaConfig;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigServerResponseResource {\n");
    // A null section prints as the text null, since StringBuilder.append writes it that way.
    sb.append("  solberenConfig: ").append(solberenConfig).append("\n");
    sb.append("  sodaConfig: ").append(sodaConfig).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
