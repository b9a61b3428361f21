/*
 * Jackson-mapped response carrying four values read from same-named JSON keys: an expiry as a
 * Long, an identifier, a token string and a status string. All start null and stay null for keys
 * absent from the payload. toString lists every field, so the token text appears in its output.
 */
package com.solberen.wske.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SolberenAccountValidationResponseResource {

  @JsonProperty("expires")
  private Long expires = null;

  /**
   * The explicit key keeps the JSON name kId regardless of how Jackson would derive a name from
   * the getKId accessor.
   */
  @JsonProperty("kId")
  private String kId = null;

  @JsonProperty("authToken")
  private String authToken = null;

  @JsonProperty("relationshipStatus")
  private String relationshipStatus = null;

  public Long getExpires() {
    return expires;
  }

  public void setExpires(Long expires) {
    this.expires = expires;
  }

  public String getKId() {
    return kId;
  }

  public void setKId(String kId) {
    this.kId = kId;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getRelationshipStatus() {
    return relationshipStatus;
  }

  public void setRelationshipStatus(String relationshipStatus) {
    this.relationshipStatus = relationshipStatus;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SolberenAccountValidationResponseResource {\n");
    sb.append("  expires: ").append(expires).append("\n");
    sb.append("  kId: ").append(kId).append("\n");
    sb.append("  authToken: ").append(authToken).append("\n");
    sb.append("  relationshipStatus: ").append(relationshipStatus).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
