/*
 * A serializable bean for one redeemable product, holding its id, title, icon, point cost and
 * whether it can be redeemed.
 */
package com.solberen.soda.models;

import java.io.Serializable;

/**
 * One row of the redeem list.
 */
public class RedeemItem implements Serializable {
	/**
	 * Fixed, so stored forms stay readable after compatible field changes; raise it when a change
	 * breaks the old form.
	 */
	private static final long serialVersionUID = 1L;

	private String productId;
	private String title;
	private String icon;
	private int cost;
	/**
	 * Defaults to false until setCanRedeem is called.
	 */
	private boolean canRedeem;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public boolean getCanRedeem() {
		return canRedeem;
	}

	public void setCanRedeem(boolean canRedeem) {
		this.canRedeem = canRedeem;
	}
}
