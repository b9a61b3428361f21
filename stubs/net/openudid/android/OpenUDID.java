package net.openudid.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the OpenUDID library (not served): a random id made once and kept in the app's
 * preferences, so every later read on the device gives the same value.
 */
public class OpenUDID {
    private static final String PREFS = "openudid_prefs";
    private static final String KEY = "openudid";
    private static String _openUdid;

    public static void syncContext(Context context) {
        if (_openUdid != null)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, id).apply();
        }
        _openUdid = id;
    }

    public static String getOpenUDIDInContext() {
        return _openUdid;
    }
}
