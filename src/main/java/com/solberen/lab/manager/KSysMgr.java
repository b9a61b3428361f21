/*
 * Reports device state to Unity through sendUnityMessage from KBaseMgr, with a numeric prefix for
 * each kind of message: "1:" carries whether the keyguard restricts input, and "2:" carries the
 * advertising id.
 */
package com.solberen.lab.manager;

import android.app.KeyguardManager;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.solberen.lab.Utils;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.UnityTool;

public class KSysMgr extends KBaseMgr{
	static KSysMgr _instance;
	private String TAG = "SolberenLab";
	
	public static KSysMgr getInstance(){
		if(_instance==null)
			_instance = new KSysMgr();
		return _instance;
	}

	private KSysMgr()
	{
		mInited = true;
	}

	public void checkLock(Context context)
	{
		KeyguardManager kmgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);  
		// True while the keyguard restricts input, so the message sent is "1:true" or "1:false".
		boolean locked = kmgr.inKeyguardRestrictedInputMode();
		sendUnityMessage("1:" + String.valueOf(locked));
	}
	
	protected void getGAId()
	{
		Utils.LogI(TAG, "getGAId called.");
		// getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on a
		// new thread. On any failure gaId stays empty and "2:" is still sent.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				String gaId = "";
				try{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityTool.getActivity().getApplicationContext());
					gaId = adInfo.getId();
					Utils.LogI(TAG, "KSysMgr, gaid: " + adInfo.getId());
				}catch(Exception e){
					Utils.LogI(TAG, "KSysMgr exception..."+e.getMessage());    
					e.printStackTrace();
				}
		        
		        KSysMgr.getInstance().sendUnityMessage("2:" + gaId);            
			}
		});
		thread.start();
	}
	
	@Override
	protected void onResume() {
		// Repeats the lock check each time the activity resumes.
		checkLock(getActivity());
	}
}
