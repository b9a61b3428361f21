/*
 * A bean for one points-history row, holding when it happened, a description of the activity and
 * the points.
 */
package com.solberen.soda.models;

import java.util.Date;

/**
 * One row of the points history.
 */
public class YourPointsItem {
	/**
	 * Null until setDate is called.
	 */
	private Date date;
	private String activity;
	/**
	 * Defaults to 0 until set.
	 */
	private int points;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}
}
