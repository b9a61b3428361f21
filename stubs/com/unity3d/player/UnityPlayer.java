package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player (Unity cannot be had here). It is an empty view;
 * UnitySendMessage prints one line per message so a run shows what the game would receive.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private final Bundle mSettings = new Bundle();

    public UnityPlayer(ContextWrapper context) {
        super(context);
        if (context instanceof Activity)
            currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage: " + gameObject + " " + method + " " + message);
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public void init(int glesMode, boolean trueColor8888) {
    }

    public View getView() {
        return this;
    }

    /**
     * Empty here, unlike Unity, whose pause and resume suspend and restart the engine.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(android.view.InputEvent event) {
        return true;
    }

    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return true;
    }
}
