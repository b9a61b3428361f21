package com.solberen.lab.core;

import java.util.HashMap;

/**
 * One-shot flags shared by the native side and Unity: a value put under a key is read once by
 * popV, which also removes it.
 */
public class KFlags {
    /**
     * Every access goes through the synchronized methods, so both sides may call from any thread.
     */
    private static final HashMap<String, Object> _values = new HashMap<String, Object>();

    public static synchronized void pushV(String key, Object value) {
        _values.put(key, value);
    }

    public static synchronized Object popV(String key) {
        // Returns null both for a missing key and for a value stored as null.
        return _values.remove(key);
    }
}
