package com.solberen.soda.models;

/**
 * One row of the navigation drawer: a title and an icon resource.
 */
public class NavDrawerItem {
	private final String title;
	/**
	 * A drawable resource id. It is fixed, like the title, once built.
	 */
	private final int iconId;

	public NavDrawerItem(String title, int iconId) {
		this.title = title;
		this.iconId = iconId;
	}

	public String getTitle() {
		return title;
	}

	public int getIconId() {
		return iconId;
	}
}
