package com.solberen.soda;

import com.solberen.wske.model.LoyaltyRedemptionReceipt;

/**
 * What the game hears from the rewards component.
 */
public interface SodaCallback {

	/**
	 * The reasons that onSolberenAccountError can report.
	 */
	public static enum AccountError {
		TOO_YOUNG,
		INVALID_AUTH_TOKEN,
		AUTH_TOKEN_NOT_VALIDATED,
		CANCELED
	}

	/**
	 * Whether the game should offer the rewards menu.
	 */
	void onVisibilityChange(boolean visible);

	void onSolberenLogin(String authToken);

	void onSolberenAccountError(AccountError error);

	/**
	 * A redeemed item for the game to grant.
	 */
	void onReward(LoyaltyRedemptionReceipt receipt);

	/**
	 * The player earned points since the last check.
	 */
	void onNewRewards(int pointsGained);
}
