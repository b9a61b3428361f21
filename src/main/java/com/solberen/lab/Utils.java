/*
 * Wraps Android logging so that each message is written under the fixed TAG, and only when
 * UnityTool.isLabDev() is true. The caller's tag appears only inside the message text, formatted
 * by GetMsg. The class also checks a runtime permission against the activity held by UnityTool.
 */
package com.solberen.lab;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.solberen.lab.core.UnityTool;

public class Utils
{
    public static String TAG = "SolberenLab";

    public static void LogI(String inMessage)
    {
        LogI(TAG, inMessage);
    }

    /**
     * Logs under TAG rather than inTag, so all output can be filtered by one logcat tag while the
     * inner tag still shows which part of the code sent it.
     */
    public static void LogI(String inTag, String inMessage)
    {
        if(UnityTool.isLabDev()){
            Log.i(TAG, GetMsg(inTag, inMessage));
        }
    }

    public static String GetMsg(String inTag, String inMessage)
    {
        // Example: GetMsg("SolberenLab.ADS", "x") gives "[SolberenLab.ADS]:x".
        return String.format("[%s]:%s", inTag, inMessage);
    }

    public static void LogErr(String inMessage)
    {
        LogErr(TAG, inMessage);
    }
    public static void LogErr(String inTag, String inMessage)
    {
        if(UnityTool.isLabDev()){
            Log.e(TAG, GetMsg(inTag, inMessage));
        }
    }
    public static void LogD(String inMessage)
    {
        LogD(TAG, inMessage);
    }
    public static void LogD(String inTag, String inMessage)
    {
        if(UnityTool.isLabDev()){
            Log.d(TAG, GetMsg(inTag, inMessage));
        }
    }
    /**
     * Get permission check
     **/
    public static boolean IsPermissionDenied(String permission)
    {
        // Returns true only for PERMISSION_DENIED, so any other status counts as not denied; it
        // needs UnityTool.getActivity() to return a live activity.
        return (ContextCompat.checkSelfPermission(UnityTool.getActivity(),permission) == PackageManager.PERMISSION_DENIED);
    }
}
