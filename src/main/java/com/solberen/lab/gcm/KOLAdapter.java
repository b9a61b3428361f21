/*
 * Passes the host activity's lifecycle events to the OlAndroidLibrary singleton, always tagging
 * them with the app key chosen in Init. Calling getInstance constructs the adapter, and the
 * constructor runs Init. Init picks the Dev or Dis config entries based on UnityTool.isLabDev and
 * reads the lab_enabled switch. It then registers the create event and names the launch activity
 * for UnityGCMRegister. After that, each lifecycle method forwards its event only while
 * lab_enabled is true. onWindowFocusChanged uses the lostFocus and firstStart flags to turn focus
 * changes into stop, restart, start and resume events.
 */
package com.solberen.lab.gcm;

import android.content.Intent;

import com.solberen.lab.Utils;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.UnityTool;
import com.pribelix.android.library.OlAndroidLibrary;
import com.pribelix.androidportal.UnityGCMRegister;
import com.unity3d.player.UnityPlayer;

/**
 * Singleton that forwards activity lifecycle events to the PribeLix library, keyed by the app
 * key picked at Init.
 */
public class KOLAdapter extends KBaseMgr {

	private String OLAppKey;
	private String OLAuthKey;
	private String OLChannel;
	
	private static KOLAdapter _instance;
	private String regId;
	/**
	 * Init overwrites this from config during construction, so the true default never survives
	 * getInstance.
	 */
	private boolean lab_enabled = true;
    /**
     * Set when focus is lost, so that the next focus gain sends registerRestart before
     * registerStart.
     */
    private boolean lostFocus = false;
    /**
     * Cleared after the first focus gain, so registerResume is sent from here only once per
     * instance.
     */
    private boolean firstStart = true;

	protected KOLAdapter() {
		Init();
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance and Init runs once.
	 */
	public static synchronized KOLAdapter getInstance() {
		if (_instance == null) {
			_instance = new KOLAdapter();
		}

		return _instance;
	}

	protected void Init() {
		mInited = true;
		// The Dev and Dis branches read matching config names, so all three keys always come from
		// the same environment.
		if (UnityTool.isLabDev()) {
			OLAppKey = UnityTool.getCGStringR("PribeLix.Dev_appKey");
			OLAuthKey = UnityTool.getCGStringR("PribeLix.Dev_auth_key");
			OLChannel = UnityTool.getCGStringR("PribeLix.Dev_chanel");
		} else {
			OLAppKey = UnityTool.getCGStringR("PribeLix.Dis_appKey");
			OLAuthKey = UnityTool.getCGStringR("PribeLix.Dis_auth_key");
			OLChannel = UnityTool.getCGStringR("PribeLix.Dis_chanel");
		}
		
		Utils.LogI("KOLAdapter", "UnityTool.isLabDev() : " + UnityTool.isLabDev() + ", KOLAdapter OLAppKey : " + OLAppKey);

		// Read after the keys are chosen; it gates every lifecycle forward except registerCreate
		// and onNewIntent.
		lab_enabled = UnityTool.getCGBooleanR("PribeLix.lab_enabled");

        // This runs even when lab_enabled is false, because the flag is only checked in the later
        // callbacks.
        OlAndroidLibrary.getInstance().registerCreate(OLAppKey, getActivity());
        UnityGCMRegister.setupLaunchActivity("com.solberen.activity.SODABaseActivity", UnityPlayer.currentActivity);
        Utils.LogI("setupLaunchActivity", "com.solberen.activity.SODABaseActivity");
	}

	public void onStart() {
		if(lab_enabled) {
			OlAndroidLibrary.getInstance().registerStart(OLAppKey, getActivity());
		}
	}

	public void onStop() {
		if(lab_enabled) {
			OlAndroidLibrary.getInstance().registerStop(OLAppKey, getActivity());
		}
	}

	public void onDestroy() {
		if(lab_enabled) {
			OlAndroidLibrary.getInstance().registerDestroy(OLAppKey, getActivity());
        }
	}

	public void onResume() {
		if(lab_enabled) {
			OlAndroidLibrary.getInstance().registerResume(OLAppKey, getActivity());
		}
	}

	public void onPause() {
		if(lab_enabled) {
			OlAndroidLibrary.getInstance().registerPause(OLAppKey, getActivity());
		}
	}

    /**
     * Example trace: the first gain of focus sends start and resume, then clears firstStart. A
     * loss sends stop and sets lostFocus. The next gain sends restart and start, and no resume.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if(!lab_enabled)  return;
        if (!hasFocus) {
            OlAndroidLibrary.getInstance().registerStop(OLAppKey, getActivity());
            lostFocus = true;
        } else {
            if(lostFocus) {
                OlAndroidLibrary.getInstance().registerRestart(OLAppKey, getActivity());
                lostFocus = false;
            }
            OlAndroidLibrary.getInstance().registerStart(OLAppKey, getActivity());
            if(firstStart) {
                OlAndroidLibrary.getInstance().registerResume(OLAppKey, getActivity());
                firstStart = false;
            }
        }
    }

    /**
     * Forwarded whatever lab_enabled says, and without the app key.
     */
    public void onNewIntent(Intent intent) {
        OlAndroidLibrary.getInstance().registerIntent(getActivity(), intent);
    }

	public void setRegId(String newRegId) {
		regId = newRegId;
	}
}
