package com.solberen.soda.auth;

/**
 * The networks a player can connect.
 */
public enum AuthSource {
	/**
	 * Upper-cased server names are matched to these, and lower-cased names are sent, so a rename
	 * changes the wire values.
	 */
	FACEBOOK,
	GOOGLEPLUS
}
