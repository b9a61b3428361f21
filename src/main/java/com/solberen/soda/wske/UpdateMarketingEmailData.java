/*
 * An immutable holder of a player id, an email and an opt value. WSKE.updateMarketingEmail hands
 * it to UpdateMarketingEmailAsyncTask.
 */
package com.solberen.soda.wske;

/**
 * A player's marketing email and opt choice, as UpdateMarketingEmailAsyncTask sends them.
 */
public class UpdateMarketingEmailData {
	private final String playerId;
	private final String email;
	private final String opt;

	public UpdateMarketingEmailData(String playerId, String email, String opt) {
		this.playerId = playerId;
		this.email = email;
		this.opt = opt;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getEmail() {
		return email;
	}

	public String getOpt() {
		return opt;
	}

	@Override
	public String toString() {
		// Prints the email in full, unlike SendTokenData's toString, which leaves its token out.
		return "UpdateMarketingEmailData{playerId=" + playerId + ", email=" + email + ", opt=" + opt + "}";
	}
}
