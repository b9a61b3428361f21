/*
 * Jackson-mapped config section holding a single optional integer read from the httpRequestTimeout
 * key; the value is boxed, so a missing key leaves it null instead of zero.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SodaConfig {

  @JsonProperty("httpRequestTimeout")
  private Integer httpRequestTimeout = null;

  public Integer getHttpRequestTimeout() {
    return httpRequestTimeout;
  }

  public void setHttpRequestTimeout(Integer httpRequestTimeout) {
    this.httpRequestTimeout = httpRequestTimeout;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SodaConfig {\n");
    sb.append("  httpRequestTimeout: ").append(httpRequestTimeout).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
