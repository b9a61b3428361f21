package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Stand-in for the GCM client library's registrar (not served): asks the push service for an id
 * with a REGISTER intent and keeps the id it hands back in the app's preferences.
 */
public final class GCMRegistrar {
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    private static final String PREFS = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The push service is played by whoever sends its intents, so any device will do. */
    public static void checkDevice(Context context) {
    }

    /** Throws when no receiver of this package takes the push service's registration intents. */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
            throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION + " in the manifest");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTER).setPackage(PUSH_SERVICE_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    /** The id the push service gave this app, or "" before it gave one. */
    public static String getRegistrationId(Context context) {
        // Unlike the real registrar, a stored id is kept after an app update instead of being
        // cleared.
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
