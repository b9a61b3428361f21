/*
 * Gathers device and locale details for the Unity side and returns them as one JSON string built
 * from a DeviceInfo. Each identifier has its own lookup, several with fallbacks, and many of them
 * catch their failures so that one unavailable source leaves its field null or empty instead of
 * ending the report.
 */
package com.solberen.lab.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import net.openudid.android.OpenUDID;

public class KPlatform {

    /**
     * Uses the Unity activity throughout; OpenUDID is synced with it before its value is read.
     */
    public static String getDeviceInfo() {
        Activity a = UnityTool.getActivity();
        DeviceInfo di = new DeviceInfo();
        OpenUDID.syncContext(a);
        di.OpenUDID = OpenUDID.getOpenUDIDInContext();
        try {
            TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
            di.carrierName = tm.getNetworkOperatorName();
        } catch (Exception ex) {
            di.carrierName = null;
            ex.printStackTrace();
        }
        try {
            Resources res = a.getResources();
            Configuration conf = res.getConfiguration();
            // Prefixing "" turns the int codes into strings.
            di.MNC = "" + conf.mnc;
            di.MCC = "" + conf.mcc;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        di.deviceID = Secure.getString(a.getContentResolver(), Secure.ANDROID_ID);
        di.mac0 = GetMacAddress(a);
        di.mobileId = GetUniqueId(a);
        di.systemLanguage = GetSystemlanguage();
        di.osVersion = System.getProperty("os.version");
        di.osName = System.getProperty("os.name");
        di.model = Build.MODEL;
        di.manufactor = Build.MANUFACTURER;
        di.density = UnityTool.getActivity().getResources().getDisplayMetrics().density;
        return JSONHelper.toJSON(di);
    }

    /**
     * Tries the eth0 address file first, upper-cased and cut to the 17 characters of six
     * colon-separated pairs, which drops a trailing line end; a missing or short file throws and
     * falls back to the Wi-Fi connection info. Returns null only if that fallback also throws.
     */
    public static String GetMacAddress(Activity a) {
        String strMacString = "";
        try {
            strMacString = loadFileAsString("/sys/class/net/eth0/address")
                    .toUpperCase().substring(0, 17);
        } catch (Exception e) {
            try {
                WifiManager wifiMan = (WifiManager) a.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                strMacString = wifiInf.getMacAddress();
            } catch (Exception e2) {
                return null;
            }
        }
        return strMacString;
    }

    /**
     * Takes the first non-empty of IMEI, Android ID and the MAC without colons, e.g.
     * "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff"; returns an empty string when all three are empty
     * or fail.
     */
    public static String GetUniqueId(Activity a) {
        try {
            String str = GetIMEI(a);
            if (str != null && !str.equals("")) {
                return str;
            }
        } catch (Exception e) {
        }
        try {
            String str = GetAndroidID(a);
            if (str != null && !str.equals("")) {
                return str;
            }
        } catch (Exception e) {
        }
        try {
            String str = TrimMac(GetMacAddress(a));
            if (str != null && !str.equals("")) {
                return str;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Any failure, including a missing permission or service, yields an empty string.
     */
    public static String GetIMEI(Context a) {
        try {
            String deviceId = ((TelephonyManager) a
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (deviceId != null && deviceId.length() != 0) {
                return deviceId;
            }
        } catch (Exception e) {
        }
        return "";
    }

    private static String TrimMac(String str) {
        if (str == null) {
            return "";
        }
        return str.replace(":", "").toLowerCase();
    }

    public static String GetUDID(Activity a) {
        return Secure.getString(a.getContentResolver(),
                Secure.ANDROID_ID);
    }

    public static String GetAndroidID(Activity a) {
        return GetUDID(a);
    }

    /**
     * A TW country is reported as "tw" whatever the language; otherwise the language code, e.g.
     * "en".
     */
    public static String GetSystemlanguage() {
        if (Locale.getDefault().getCountry().equals("TW")) {
            return "tw";
        }
        return Locale.getDefault().getLanguage();
    }

    /**
     * Reads the whole file in 1024-char chunks; BUFLEN only sets the starting capacity of the
     * result buffer.
     */
    private static String loadFileAsString(String filePath)
            throws java.io.IOException {
        final int BUFLEN = 1000;
        StringBuffer fileData = new StringBuffer(BUFLEN);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }
}
