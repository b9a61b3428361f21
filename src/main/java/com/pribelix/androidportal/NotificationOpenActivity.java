/*
 * Handles a tap on a local notification: forwards the "ol_p" and "json" extras through
 * Util.sendMessage, then starts the activity named in preferences and closes itself, reporting any
 * "gaealog" extra to GATAAgent.
 */
package com.pribelix.androidportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quadatix.android.gatasdkbase.GATAAgent;
import com.solberen.lab.Utils;

public class NotificationOpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routing the launch intent through onNewIntent lets a first start and a reuse of a
        // running instance share the same handling.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        try {
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Only "ol_p" values longer than 5 characters are forwarded; a missing one is
                    // skipped, so the loop goes on to "json".
                    if(key.compareToIgnoreCase("ol_p") == 0 && extras.getString(key) != null && extras.getString(key).length() > 5) {
                        Util.sendMessage("pMessage", extras.getString(key));
                    }
                    if(key.equals("json"))
                    {
                        Util.sendMessage("OnMessage", extras.getString(key));
                    }
                    Utils.LogD("OLANDROIDUNITY", String.format("Message: %s=%s", key, extras.getString(key)));
                }
            }
        } catch (NullPointerException e) {}

        SharedPreferences settings = getSharedPreferences(
                "OL_Preferences", Context.MODE_PRIVATE);
        // The preference holds a fully qualified class name; when it is unset, the Unity player
        // activity class name is used.
        String launch_activity = settings.getString("OL_Main_Launch_Activity", "com.unity3d.player.UnityPlayerNativeActivity");

        try {
            // If the class cannot be loaded, the stack trace is printed and neither finish nor the
            // GATAAgent call runs, so this activity stays open.
            Class cls = Class.forName(launch_activity);
            Intent intentLaunch = new Intent(getApplicationContext(), cls);
            startActivity(intentLaunch);
            finish();

            if (extras != null) {
                String gaealog = extras.getString("gaealog");
                GATAAgent.openPushMessage(gaealog);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

}
