/*
 * Schedules delayed local notifications with AlarmManager. Each notify call wraps a message in a
 * broadcast intent for KBReceiver, turns it into a PendingIntent under a request code and sets an
 * RTC_WAKEUP alarm. The PendingIntents are kept in a static table keyed by that code as a string,
 * and the cancel and clear methods take them from there to pass to AlarmManager.cancel. init must
 * run before anything else, because the activity and both system managers stay null until it does.
 */
package com.solberen.lab.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Enumeration;
import java.util.Hashtable;

public class KBNotificationMgr {
	
	private static KBNotificationMgr _instance;
	private NotificationManager notificationManager;
	private AlarmManager alarmManager;
	private Activity activity;
	// Starts where clearAllNotification restarts it, so after a process restart its loop still
	// cancels the alarms an earlier process set.
	private int nid = 1000;
	
	/**
	 * Static, so entries are shared by every instance and last until the process ends; the key
	 * "1005" stands for request code 1005.
	 */
	static Hashtable<String, PendingIntent> match = new Hashtable<String, PendingIntent>();
	
	/**
	 * Creates the manager on the first call and returns that same object on every later call.
	 */
	public static KBNotificationMgr getInstance(){
		if(_instance == null){
			_instance = new KBNotificationMgr();
		}
		return _instance;
	}
	
	public void init(Activity a){
		activity = a;
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	public void notify(String msg, int delay, Bundle aBundle){
		Intent intent = new Intent(activity, KBReceiver.class);
		intent.putExtra("message", msg);
		intent.putExtra("bundle", aBundle);
		// nid is both the extra and the request code, so successive calls get 1000, 1001 and so on
		// and do not replace each other's PendingIntent.
		intent.putExtra("id", nid);
		intent.setAction("com.solberen.notification");

		PendingIntent sender = null;

		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		// From Android S a PendingIntent must state mutability, so FLAG_IMMUTABLE joins
		// FLAG_UPDATE_CURRENT; an existing intent with the same request code gets its extras updated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
			sender = PendingIntent.getBroadcast(activity, nid,
					intent, flag);
		} else {
			sender = PendingIntent.getBroadcast(activity, nid,
					intent, flag);
		}

		saveNotification(nid, sender);
        // delay is in seconds, multiplied in long arithmetic so long delays do not overflow.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000L, sender);
        // Advanced only after scheduling. For example, delay 60 on the first call sets an alarm
        // 60000 ms ahead under code 1000 and leaves nid at 1001.
        nid++;
	}
	
	/**
	 * Same scheduling, but with a caller-chosen id as the request code, no bundle extra, and sec
	 * in seconds; sec is already long, so sec * 1000 is computed in long. Reusing an id updates
	 * the earlier PendingIntent's extras and its table entry, and AlarmManager.set replaces the
	 * alarm already set for that PendingIntent.
	 */
	public void notify(String title, int id, String content, long sec)
	{
		Intent intent = new Intent(activity, KBReceiver.class);
		intent.putExtra("message", content);
		intent.putExtra("id", id);
		intent.setAction("com.solberen.notification");
		PendingIntent sender = null;
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
			sender = PendingIntent.getBroadcast(activity, id,
					intent, flag);
		} else {
			sender = PendingIntent.getBroadcast(activity, id,
					intent, flag);
		}
		
		saveNotification(id,sender);
		alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sec * 1000, sender);
	}
	
	public void saveNotification(int aid, PendingIntent pi){
		// put overwrites any entry already stored under the same id.
		match.put(aid+"", pi);		
	}
	
	public boolean haveNotification(int aid){
		return match.containsKey(aid+"");
	}
	
	/**
	 * Cancels the stored alarm and drops its entry; uid is not used.
	 */
	public void cancelNotification(String uid, int aid){
		String key = aid+"";
		if(match.containsKey(key)){
			alarmManager.cancel(match.remove(key));
		}
	}
	
	/**
	 * Cancels every stored alarm and empties the table. It then rebuilds codes 1000 to 1009 to
	 * reach alarms the table does not hold, and resets nid so the next notify uses 1000 again.
	 */
	public void clearAllNotification(){
		Enumeration<PendingIntent> it = match.elements();
		while(it.hasMoreElements()){
			PendingIntent sender = it.nextElement(); 
			alarmManager.cancel(sender);
		}
		match.clear();
	    for(int i =1000;i<1010;i++){
	       	   cancelNotification(i);
	       }	    	  
		nid = 1000;
	}
	
	/**
	 * Rebuilds an intent with the same receiver, action and request code. PendingIntent matching
	 * ignores extras, so getBroadcast yields a token equal to the one notify scheduled, and cancel
	 * removes that alarm.
	 */
	void cancelNotification(int id) {
		Intent intent = new Intent(activity, KBReceiver.class);
		intent.setAction("com.solberen.notification");
		PendingIntent sender = null;
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag = PendingIntent.FLAG_IMMUTABLE ;
			sender = PendingIntent.getBroadcast(activity, id,
					intent, flag);
		} else {
			sender = PendingIntent.getBroadcast(activity, id,
					intent, flag);
		}
		if (sender != null) {
			alarmManager.cancel(sender);
		}
	}
}
