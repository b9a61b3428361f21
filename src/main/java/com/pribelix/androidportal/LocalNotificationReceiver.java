/*
 * Builds and posts a notification from the extras of a broadcast intent: the "ol_text" extra
 * becomes the text, the app label becomes the title, and the other extras are packed into JSON.
 * Tapping the notification opens NotificationOpenActivity, which receives the "ol_p" value and,
 * when present, that JSON string. One time-based value serves as both the PendingIntent request
 * code and the notification id.
 */
package com.pribelix.androidportal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solberen.lab.Utils;
import com.solberen.lab.gcm.KCommonUtilities;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver  extends BroadcastReceiver
{
    private static final String TAG = "UnityGCMNotificationManager";

    public LocalNotificationReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v(TAG, "Display local notification");
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try
        {
            info = pm.getApplicationInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // If the package lookup failed, info stays null and the title falls back to "(unknown)";
        // getApplicationLabel returns a CharSequence, hence the toString.
        String name = (info != null ? pm.getApplicationLabel(info) : "(unknown)").toString();
        Utils.LogI("LocalNotificationReceiver", "onReceive");

        Bundle bundle = intent.getExtras();
        Set keys = bundle.keySet();

        // Extra payload (everything but the text, the "ol_p" value and the alarm count) is passed on as JSON
        JSONObject json = new JSONObject();
        try {
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                Log.v(TAG, key + ": " + bundle.get(key));
                if (!(key.equals("ol_p") || key.equals("ol_text") || key.equals("android.intent.extra.ALARM_COUNT"))) {
                    json.put(key, bundle.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The ticker and the body text both come from the same "ol_text" extra.
        CharSequence from = bundle.getString("ol_text");
        long when = System.currentTimeMillis();

        CharSequence message = bundle.getString("ol_text");

        PendingIntent contentIntent;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), KCommonUtilities.notificationChannel(context));
        Intent intentNotificationOpen = new Intent(context, NotificationOpenActivity.class);
        intentNotificationOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentNotificationOpen.putExtra("ol_p", bundle.getString("ol_p"));
        // An empty object means no extras remained after the filter, so no "json" extra is added
        // and the activity only gets "ol_p".
        if (!json.toString().equals("{}"))
        {
            intentNotificationOpen.putExtra("json", json.toString());
        }
        // The cast keeps only the low 32 bits of the millisecond clock, so the value can be
        // negative. It changes every millisecond, so notifications posted at different times get
        // separate PendingIntents and ids rather than replacing one another.
        int requestCode =(int) (new Date()).getTime();
        // From API 31 a PendingIntent must declare its mutability; older versions use
        // FLAG_UPDATE_CURRENT instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, requestCode, intentNotificationOpen, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            contentIntent = PendingIntent.getActivity(context, requestCode, intentNotificationOpen, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(contentIntent);
        builder.setTicker(from);

        builder.setContentText(message);
        builder.setContentTitle(name);
        builder.setWhen(when);
        builder.setAutoCancel(true);

        Resources res = context.getResources();
        // getIdentifier returns 0 when no drawable of that name exists, which selects the
        // "app_icon" fallback.
        int icon_id = res.getIdentifier("notification_icon", "drawable", context.getPackageName());
        if (icon_id != 0)
        {
            builder.setSmallIcon(icon_id);
        }
        else
        {
            builder.setSmallIcon(res.getIdentifier("app_icon", "drawable", context.getPackageName()));
        }
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        Notification notification = builder.build();
        nm.notify(requestCode, notification);
    }



}
