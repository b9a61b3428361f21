package com.solberen.soda.wske;

import com.solberen.soda.auth.AuthSource;

/**
 * A player's token for one auth network, as SendTokenAsyncTask sends it.
 */
public class SendTokenData {
	private final String playerId;
	private final AuthSource authSource;
	/**
	 * Left out of toString, so logging this object never shows the token.
	 */
	private final String token;

	/**
	 * All fields are final, so nothing changes between construction and the send.
	 */
	public SendTokenData(String playerId, AuthSource authSource, String token) {
		this.playerId = playerId;
		this.authSource = authSource;
		this.token = token;
	}

	public String getPlayerId() {
		return playerId;
	}

	public AuthSource getAuthSource() {
		return authSource;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		// The token itself is left out of the log.
		return "SendTokenData{playerId=" + playerId + ", source=" + authSource + "}";
	}
}
