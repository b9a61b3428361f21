/*
 * Holds one shared instance, created when the class loads and returned by getInstance. getContext
 * reads the application context from Unity's current activity, and trackLogin fills a string map
 * with the keys "devices_id" and "login_type" taken from its two arguments.
 */
package com.solberen.lab.appsflyer;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {
	/**
	 * Built eagerly in the static initializer, so every caller of getInstance gets this same
	 * object.
	 */
	private static final AppsFlyerTracker _instance = new AppsFlyerTracker();
	
	public static final AppsFlyerTracker getInstance() { return _instance; }
	
	private Context getContext() {
		// Reads the static UnityPlayer.currentActivity on each call, so it needs a current
		// activity at the time of the call.
		return UnityPlayer.currentActivity.getApplicationContext();
	}
	
	public void trackRevenue(Map<String, Object> map)
	{
	}
	
	public void trackRevenue(String productName, String categoryName, String productSKU, String price, String currencyCode)
	{
		Map<String, Object> eventValues = new HashMap<String, Object>();
	}
	
	public void trackLogin(String userID, String userType)
	{
		Map<String, String> eventValues = new HashMap<String, String>();
		eventValues.put("devices_id", userID);
		eventValues.put("login_type", userType);
	}
	
	private void trackCore(String eventKey, Map<String, Object>values)
	{
	}
}
