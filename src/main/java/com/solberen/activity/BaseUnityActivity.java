/*
 * Builds on Unity's UnityPlayerActivity, which supplies the player and its setup. This class adds
 * startup work in postInit after super.onCreate and forwards lifecycle, result, configuration and
 * focus callbacks to KBaseMgr.notifyMgr with the matching BaseConst command. Back presses use the
 * same flag check as BaseActivity.
 */
package com.solberen.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.solberen.lab.Utils;
import com.solberen.lab.ads.KADS;
import com.solberen.lab.chat.KChatMgr;
import com.solberen.lab.core.BaseConst;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.KFlags;
import com.solberen.lab.manager.KBNotificationMgr;
import com.solberen.lab.manager.KSysMgr;
import com.solberen.lab.newInput.KInputAndroid;
import com.solberen.lab.pay.KPayment;
import com.unity3d.player.UnityPlayerActivity;

public class BaseUnityActivity extends UnityPlayerActivity {
	
	/**
	 * Binds the connection returned by KPayment.startConnection to Google Play's in-app billing
	 * service; BIND_AUTO_CREATE starts that service if it is not running. The helper singletons
	 * are then created eagerly.
	 */
	protected void postInit() {
		ServiceConnection serviceConn = KPayment.startConnection();
		Utils.LogI("Start payment connection" + serviceConn.toString());
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the implicit intent explicit to the Play Store app, which
		// Android requires for binding to a service.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE); 
		
		KChatMgr.getInstance();
		KADS.getInstance();
		KInputAndroid.getInstance();
		KSysMgr.getInstance();
		KBNotificationMgr.getInstance().init(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate so the inherited player already exists.
		postInit();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		KBaseMgr.notifyMgr(BaseConst.CMD_onStart);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		KBaseMgr.notifyMgr(BaseConst.CMD_onRestart);
	}

	@Override
	protected void onStop() {
		super.onStop();
		KBaseMgr.notifyMgr(BaseConst.CMD_onStop);
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		KBaseMgr.notifyMgr(BaseConst.CMD_onDestroy);
	}
	@Override
	public void onBackPressed()
	{
		KBaseMgr.notifyMgr(BaseConst.CMD_onBackPressed);
		// Any non-null value under "onBackPressed" suppresses default back handling; null lets
		// super handle it.
		Object resVal = KFlags.popV("onBackPressed");
		if (null == resVal) {
			super.onBackPressed();
		}
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		KBaseMgr.notifyMgr(BaseConst.CMD_onNewIntent, intent);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		KBaseMgr.notifyMgr(BaseConst.CMD_onPause);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Resumes the inherited player after super.onResume, then notifies listeners.
		mUnityPlayer.resume();
		KBaseMgr.notifyMgr(BaseConst.CMD_onResume);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes become strings before notifying; no other handling of the result happens here.
		KBaseMgr.notifyMgr(BaseConst.CMD_onActivityResult, String.valueOf(requestCode), String.valueOf(resultCode),data);
	}
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		KBaseMgr.notifyMgr(BaseConst.CMD_onConfigurationChanged, newConfig);
	}
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
        KBaseMgr.notifyMgr(BaseConst.CMD_onWindowFocusChanged, String.valueOf(hasFocus));
	}
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Utils.LogI("");
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}
	
}
