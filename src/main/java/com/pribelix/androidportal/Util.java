package com.pribelix.androidportal;

import com.unity3d.player.UnityPlayer;

/**
 * Passes push and notification events to the game's receiving object in Unity.
 */
public class Util {
    /**
     * Must match the name of the receiving object in the Unity scene.
     */
    static final String GAME_OBJECT = "OLAndroidUnity";

    public static void sendMessage(String method, String text) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, text);
    }
}
