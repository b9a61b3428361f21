/*
 * Builds and posts the game's notifications. Push payloads from KGCMIntentService go through
 * generateNotification. It picks the sound from the payload and attaches the payload as extras to
 * an intent that reopens NOTIFICATION_CLASS. It numbers each notification with the shared nid
 * counter. JSON payloads from Unity become a Bundle handed to KBNotificationMgr. SERVER_URL and
 * SENDER_ID are shared settings that KGCMMgr overwrites and GCM registration reads.
 */
package com.solberen.lab.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solberen.activity.SODABaseActivity;
import com.solberen.lab.R;
import com.solberen.lab.Utils;
import com.solberen.lab.manager.KBNotificationMgr;

import java.util.Iterator;

import org.json.JSONObject;

public final class KCommonUtilities {
	static final String TAG = "KGCM";

    static final String DISPLAY_MESSAGE_ACTION =
            "com.solberen.lab.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";
    
    /**
     * Activity a tapped notification opens; KGCMMgr.setNotificationClass replaces it.
     */
    public static Class<?> NOTIFICATION_CLASS = SODABaseActivity.class;
    /**
     * Extra key under which KGCMMgr reads the tid of a tapped push.
     */
    public static String TID_KEY = "tid";
    static final String NOTIFICATION_CHANNEL = "game";

    /**
     * The channel every notification of the game is posted on, made when missing: from Android 8
     * the system drops a notification that names no channel.
     */
    public static String notificationChannel(Context context) {
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(
                NOTIFICATION_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.app_name)).build());
        return NOTIFICATION_CHANNEL;
    }

    
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // The broadcast reaches the receiver KGCMMgr registers in _init, which only logs the
        // message.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

	/**
	 * KGCMMgr.preInit overwrites these when it gets a non-null url or sender. SENDER_ID is also
	 * passed by KGCMIntentService's constructor and used for GCM registration.
	 */
	static public String SERVER_URL = "http://push-server.example/";
    static public String SENDER_ID = "YOUR_SENDER_ID"; // Place here your Google project id
    public static void generateNotification(Context context, String message) {
    	generateNotification(context, message, null);
    }
    public static void generateNotification(Context context, String message, Bundle bundle) {
    	generateNotification(context, message, 0, bundle);
    }
    
    /**
     * Bumped before each notification and used as both notification id and PendingIntent request
     * code. Each call therefore posts a separate notification with its own intent instead of
     * replacing the last; the first id is 1.
     */
    protected static int nid = 0;
    public static void generateNotification(Context context, String message, int delaySeconds, Bundle pushBundle) {
    	Utils.LogD(TAG,"generateNotification : " + delaySeconds);
    	nid++;
        int icon = R.drawable.icon;
        // The delay only moves the timestamp shown on the notification, which is posted at once
        // below. The product is an int: 30 gives now + 30000 ms, and delays above 2147483 seconds
        // overflow.
        long when = System.currentTimeMillis() + delaySeconds*1000;

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getResources().getString(R.string.app_name);
        
        Intent notificationIntent = new Intent(context, NOTIFICATION_CLASS);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(notificationChannel(context));
        if (pushBundle != null) {
        	// put the push data in the intent
        	notificationIntent.putExtras(pushBundle);
        	String musicName = pushBundle.getString("sound");
        	if(musicName != null) {	
        		if(musicName.toUpperCase().equals("DEFAULT")) {
        			builder.setDefaults(Notification.DEFAULT_SOUND);
        		}
        		else {
        			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + musicName));
        		}
        	}
        	else {
        		builder.setDefaults(Notification.DEFAULT_SOUND);
        	}
        } else {
        	// set the default notification bit
        	builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = null;
        // From Android 12 every PendingIntent must state its mutability, so those versions pass
        // FLAG_IMMUTABLE; older ones pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, nid, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, nid, notificationIntent,
                    0);
        }

        builder.setWhen(when);
        
        builder.setContentTitle(title)
		        .setContentText(message)
		        .setContentIntent(contentIntent)
		        .setSmallIcon(icon);
        
        Notification notification = builder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        notificationManager.notify(nid, notification);
    }
    
    
    
    /**
     * Turns a flat JSON object into a Bundle of strings, e.g. {"tid":42} gives tid="42". A null or
     * empty bundleStr, or JSON that fails to parse, leaves the bundle null. Delivery goes to
     * KBNotificationMgr, not generateNotification.
     */
    public static void localPushFromUnity(String msgStr, int interval, String bundleStr) {
    	Utils.LogD(TAG,"localPushFromUnity : " + interval + " : " + msgStr);
    	Bundle pushBundle = null;
    	if (bundleStr != null && bundleStr.length() > 0) {
    		try {
    			JSONObject json = new JSONObject(bundleStr);
    			pushBundle = new Bundle();
    			Iterator<String> iter = json.keys();
    			String key = "";
    			while (iter.hasNext()) {
    				key = iter.next();
    				pushBundle.putString(key, json.get(key).toString());
    			} 
    		} catch (Exception e) {
    			// invalid JSON: notify with whatever was parsed
    		}
        }
    	KBNotificationMgr.getInstance().notify(msgStr, interval, pushBundle);
    }

    public static void Notify(String title, int id, String content, int delay) {
    	KBNotificationMgr.getInstance().notify(title, id, content, delay);
    }
    
    public static void CancelNotification(String uid, int id) {
    	KBNotificationMgr.getInstance().cancelNotification(uid, id);
    }
    
    public static void CancelAllNotification(){
		KBNotificationMgr.getInstance().clearAllNotification();
	}
}
