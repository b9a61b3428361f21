package com.solberen.lab.core;

/**
 * Device profile filled by KPlatform.getDeviceInfo and written out by JSONHelper.
 */
public class DeviceInfo {
    /**
     * The field names are the JSON keys JSONHelper writes, so renaming one changes the output.
     */
    public String OpenUDID;
    public String carrierName;
    public String MNC;
    public String MCC;
    public String deviceID;
    public String mac0;
    public String mobileId;
    public String systemLanguage;
    public String osVersion;
    public String osName;
    public String model;
    public String manufactor;
    public float density;
}
