/*
 * Holds a Facebook app's key, secret and permission list, which are set once and then only read.
 */
package com.solberen.soda.auth;

import java.util.List;

/**
 * Configuration information for Facebook apps.
 */
public class FacebookConfig {

	private List<String> permissions;
	private String key;
	private String secret;

	public FacebookConfig(String key, String secret, List<String> permissions) {
		this.key = key;
		this.secret = secret;
		// The list reference itself is stored, so later changes the caller makes show through
		// getPermissions.
		this.permissions = permissions;
	}

	public String getKey() {
		return key;
	}

	public String getSecret() {
		return secret;
	}

	public List<String> getPermissions() {
		return permissions;
	}
}
