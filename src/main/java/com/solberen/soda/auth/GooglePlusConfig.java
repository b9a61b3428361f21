package com.solberen.soda.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Configuration information for Google+ apps.
 */
public class GooglePlusConfig {

	/**
	 * Redirect URI for Google provider that is accepted when the user 
	 * is successfully authenticated.
	 */
	public static final String DEFAULT_CALLBACK = "https://www.gamestudio.example/oauth2callback";
	
	/**
	 * Redirect URI for Google provider that is accepted when the user
	 * cancels authentication.
	 */
	public static final String DEFAULT_CANCEL = "https://www.gamestudio.example/auth-cancel-google";

	/**
	 * Default OAuth scopes, delimited by space characters.
	 */
	public static final String DEFAULT_PERMISSIONS = "https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";
	
	private List<String> permissions;
	private String callback;
	private String cancel;
	private String key;
	private String secret;
	
	public GooglePlusConfig(String key, String secret) {
		setKey(key);
		setSecret(secret);
		// The default string goes through the single-argument split, giving two scopes.
		setPermissions(DEFAULT_PERMISSIONS);
		setCallback(DEFAULT_CALLBACK);
		setCancel(DEFAULT_CANCEL);
	}

	public GooglePlusConfig(String key, String secret, String ... permissions) {
		setKey(key);
		setSecret(secret);
		setPermissions(permissions);
		setCallback(DEFAULT_CALLBACK);
		setCancel(DEFAULT_CANCEL);
	}

	public GooglePlusConfig(String key, String secret, List<String> permissions) {
		setKey(key);
		setSecret(secret);
		setPermissions(permissions);
		setCallback(DEFAULT_CALLBACK);
		setCancel(DEFAULT_CANCEL);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/**
	 * Returns all the permissions in a single string delimited by space characters.
	 */
	public String getPermissionString() {
		StringBuilder b = new StringBuilder();
		for (String permission : permissions) {
			b.append(permission).append(" ");
		}
		// The trim drops the trailing space added after the last scope; an empty list gives "".
		return b.toString().trim();
	}

	public void setPermissions(List<String> permissions) {
		// The list is stored as passed, not copied, so later changes by the caller show through
		// here.
		this.permissions = permissions;
	}

	public void setPermissions(String ... permissions) {
		// No arguments gives an immutable empty list; adding to the result of getPermissions would
		// then throw.
		if (permissions.length == 0) {
			this.permissions = Collections.emptyList();
		}
		else if (permissions.length == 1) {
			// A single argument is treated as a list string and split on each comma or whitespace
			// character, so "a, b" yields "a", "", "b" before blanks are removed.
			List<String> list = new ArrayList<String>(Arrays.asList(permissions[0].split("[,\\s]")));  // comma or whitespace
			// remove any blank or zero-length permissions, or permissions that contain only whitespace
			for (ListIterator<String> i = list.listIterator(); i.hasNext();) {
				String s = i.next();
				if ((s == null) || (s.trim().isEmpty())) {
					i.remove();
				}
			}
			this.permissions = list;
		}
		else {
			// Two or more arguments are copied as given, without splitting or removing blanks.
			this.permissions = new ArrayList<String>(Arrays.asList(permissions));
		}
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getCancel() {
		return cancel;
	}

	public void setCancel(String cancel) {
		this.cancel = cancel;
	}
}
