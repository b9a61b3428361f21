package com.quadatix.android.gatasdkbase;

import android.app.Activity;
import android.content.Context;

/**
 * Analytics agent: the static calls the game and the push handlers make.
 */
public class GATAAgent {
    public static void setCollectDeviceInfo(boolean collect) {}
    public static void initGATA(Activity activity) {}
    public static void initApplication(Context context) {}
    public static void onStart() {}
    public static void onResume() {}
    public static void onPause() {}
    public static void onStop() {}
    public static void onDestroy() {}
    public static void registDeviceToken(String deviceToken) {}
    public static void gaeaLogin(String accountId) {}
    public static void roleCreate(String accountId, String zoneId) {}
    public static void roleLogin(String accountId, String zoneId, int level) {}
    public static void roleLogout() {}
    public static void setLevel(int level) {}
    public static void receivePushMessage(String gaealog) {}
    public static void openPushMessage(String gaealog) {}
}
