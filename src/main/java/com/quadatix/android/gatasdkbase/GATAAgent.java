package com.quadatix.android.gatasdkbase;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.solberen.lab.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics agent: the static calls the game and the push handlers make. Each event is sent at
 * once as one record, in the form the SDK's upload code posts (form field "content" holding a JSON
 * array of records, each with its dataType), to the address in the string resource gata_host.
 */
public class GATAAgent {
    private static final String TAG = "GATASDK";

    // data types, as the SDK's upload code names them
    static final int GAME_START = 0;
    static final int LOGIN = 1;
    static final int LEVEL_UP = 6;
    static final int EVENT = 10;
    static final int GATA_LOGIN = 21;
    static final int DEVICE_TOKEN = 100;
    static final int PUSH_MESSAGE_OPEN = 101;

    // a session ends when the game stays in the background this long (ms)
    private static final long SESSION_TIMEOUT = 30000;

    private static Context context;
    private static boolean collectDeviceInfo = true;
    private static String session;
    private static long pausedAt;

    private static String gaeaId;
    private static String accountId;
    private static String serverId;
    private static Integer level;

    // one thread, so records reach the server in the order they were made
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GATA upload");
            // Daemon, so a pending upload never keeps the process alive.
            t.setDaemon(true);
            return t;
        }
    });

    public static void setCollectDeviceInfo(boolean collect) {
        collectDeviceInfo = collect;
    }

    /**
     * The session is replaced before GAME_START is built, so every start record carries a new
     * session id, even if one already exists.
     */
    public static void initGATA(Activity activity) {
        initApplication(activity);
        session = UUID.randomUUID().toString();
        send(record(GAME_START));
    }

    public static void initApplication(Context ctx) {
        // Stores the application context, so the stored context never holds on to the activity.
        context = ctx.getApplicationContext();
    }

    public static void onStart() {
        Log.d(TAG, "onStart");
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
        // The timeout is checked against pausedAt before it is cleared. Clearing it first would
        // let an expired session go on.
        session();
        pausedAt = 0;
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
        // elapsedRealtime keeps counting in deep sleep and ignores clock changes, so the time
        // spent in the background is measured correctly.
        pausedAt = SystemClock.elapsedRealtime();
    }

    public static void onStop() {
        Log.d(TAG, "onStop");
    }

    public static void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    public static void registDeviceToken(String deviceToken) {
        send(put(record(DEVICE_TOKEN), "deviceToken", deviceToken));
    }

    public static void gaeaLogin(String accountId) {
        // Set before the record is built, so the GATA_LOGIN record carries this id.
        gaeaId = accountId;
        send(record(GATA_LOGIN));
    }

    public static void roleCreate(String accountId, String zoneId) {
        JSONObject data = put(event("roleCreate"), "accountId", accountId);
        send(put(data, "serverId", zoneId));
    }

    public static void roleLogin(String accountId, String zoneId, int level) {
        // Set before the LOGIN record is built, so the record names the new role.
        GATAAgent.accountId = accountId;
        GATAAgent.serverId = zoneId;
        GATAAgent.level = level;
        send(record(LOGIN));
    }

    public static void roleLogout() {
        // Sent before the role is cleared, so the logout event still names it.
        send(event("roleLogout"));
        accountId = null;
        serverId = null;
        level = null;
    }

    public static void setLevel(int level) {
        // Set first, so the LEVEL_UP record carries the new level.
        GATAAgent.level = level;
        send(record(LEVEL_UP));
    }

    public static void receivePushMessage(String gaealog) {
        send(put(event("receivePushMessage"), "message", gaealog));
    }

    public static void openPushMessage(String gaealog) {
        send(put(record(PUSH_MESSAGE_OPEN), "message", gaealog));
    }

    // the session id, renewed once the game has been in the background for SESSION_TIMEOUT
    private static String session() {
        // pausedAt 0 means the game is not in the background. Example: paused at 100000 ms and
        // resumed at 135000 gives 35000 >= 30000, so a new session starts; resumed at 120000 gives
        // 20000, so the session is kept.
        if (session == null || (pausedAt != 0 && SystemClock.elapsedRealtime() - pausedAt >= SESSION_TIMEOUT)) {
            session = UUID.randomUUID().toString();
            pausedAt = 0;
        }
        return session;
    }

    private static JSONObject event(String eventId) {
        return put(record(EVENT), "eventId", eventId);
    }

    // a record of the given type with the session, the time and the player as it is now
    private static JSONObject record(int dataType) {
        JSONObject data = new JSONObject();
        put(data, "dataType", dataType);
        put(data, "session", session());
        put(data, "beginTime", System.currentTimeMillis());
        // A null value removes the key, so fields not yet known are left out of the record rather
        // than sent as null.
        put(data, "gaeaId", gaeaId);
        put(data, "accountId", accountId);
        put(data, "serverId", serverId);
        put(data, "level", level);
        if (collectDeviceInfo) {
            put(data, "model", Build.MODEL);
            put(data, "osVersion", Build.VERSION.RELEASE);
        }
        return data;
    }

    /**
     * A failed put is printed and the record is returned anyway, so one bad value never stops the
     * send.
     */
    private static JSONObject put(JSONObject data, String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    // posts the record on the upload thread; a failed post is logged and the record dropped
    private static void send(JSONObject data) {
        // Records made before initApplication are lost, not queued.
        if (context == null) {
            Log.d(TAG, "not initialised, record dropped : " + data);
            return;
        }
        final String host = context.getString(R.string.gata_host);
        // One record per post, wrapped in an array: [{"dataType":0,"session":...}].
        final String content = new JSONArray().put(data).toString();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(host).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // 10 s each for connecting and for the reply. On the single upload thread, a
                    // hung server delays every later record.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    // The JSON is URL-encoded as the value of form field content.
                    out.write(("content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    // getResponseCode completes the request; the response body is never read.
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    // Integer division: 204 / 100 = 2 counts as success, 302 / 100 = 3 as failure.
                    if (code / 100 != 2)
                        Log.d(TAG, "postJson err : " + code + " " + content);
                    else
                        Log.d(TAG, "postJson : " + content);
                } catch (Exception e) {
                    // Also catches a malformed host, since the URL is parsed inside this try.
                    Log.d(TAG, "postJson err : " + e + " " + content);
                }
            }
        });
    }
}
