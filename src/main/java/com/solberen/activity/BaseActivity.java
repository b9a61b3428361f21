/*
 * Hosts a Unity player inside a plain Android activity and passes each lifecycle, result,
 * permission and configuration callback to KBaseMgr.notifyMgr with a matching BaseConst command.
 * onCreate runs a fixed sequence: preInit, then initUnity to build the player and its view, then
 * showUnityView to install that view, then postInit to open the payment connection, load the SSL
 * certificates from assets and create the helper singletons. mUnityPlayer and mPlayerView are
 * shared by the lifecycle, focus and key handlers, which forward to the player, so those handlers
 * depend on initUnity having run. Subclasses adjust startup through the protected hooks.
 */
package com.solberen.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solberen.lab.Utils;
import com.solberen.lab.ads.KADS;
import com.solberen.lab.chat.KChatMgr;
import com.solberen.lab.core.BaseConst;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.KFlags;
import com.solberen.lab.core.UnityTool;
import com.solberen.lab.facebook.Facebook;
import com.solberen.lab.gata.GATA;
import com.solberen.lab.gcm.KOLAdapter;
import com.solberen.lab.googleservice.KBGoogleService;
import com.solberen.lab.manager.KBNotificationMgr;
import com.solberen.lab.manager.KSysMgr;
import com.solberen.lab.net.SSLConnection;
import com.solberen.lab.newInput.KInputAndroid;
import com.solberen.lab.pay.KPayment;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class BaseActivity extends Activity {
	/**
	 * Request code shared by the READ_PHONE_STATE request in onCreate and the matching case in
	 * onRequestPermissionsResult; both must keep the same value.
	 */
	private static final int REQUEST_READ_PHONE_STATE = 100;
	// Immersive mode hook; currently does nothing
	void SetImmersiveMode() {
	}
	
	/**
	 * Created in initUnity and null before that, so every override that calls it depends on
	 * onCreate having reached initUnity.
	 */
	protected UnityPlayer mUnityPlayer;


	// Hook for subclasses, called before Unity is initialized
	protected void preInit() {}
	/**
	 * Builds the player and applies its settings, then leaves the view in mPlayerView for
	 * showUnityView; it does not attach the view itself.
	 */
	protected void initUnity() {
		
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGB_565);

		mUnityPlayer = new UnityPlayer(this);
        // Fullscreen is the default; only an explicit false for hide_status_bar in the player
        // settings keeps the status bar.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        // A missing gles_mode setting falls back to 1, which is passed straight to init.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);

        mPlayerView = mUnityPlayer.getView();
        // Sticky immersive flags hide the status and navigation bars; a swipe shows them briefly
        // and they hide again without app code.
        mPlayerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // With ADJUST_PAN the soft keyboard pans the window instead of resizing the player view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	protected void showUnityView(){
		setContentView(mPlayerView);
		
		mPlayerView.requestFocus();
	}
	
	protected void postInit() {
		KPayment.startConnection(this);
		try {
		AssetManager assetManager = getAssets();
		// If either certificate asset cannot be opened, the IOException is only printed,
		// InitSSLContext is not called, and startup continues.
		SSLConnection sslConnect = SSLConnection.getInstance();
		sslConnect.InitSSLContext(assetManager.open("hoc-cert.der"),assetManager.open("hoc-cert-expire.der"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// These getInstance calls create the singletons eagerly during startup; their results are
		// not kept.
		KChatMgr.getInstance();
		KADS.getInstance();
		KInputAndroid.getInstance();
		KSysMgr.getInstance();
		KBNotificationMgr.getInstance().init(this);
		KOLAdapter.getInstance();
		GATA.getInstance().init(this);

		Facebook.getInstance();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and before any content view is set, or Android rejects
		// the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		SetImmersiveMode();

		// Order matters: showUnityView reads mPlayerView, which initUnity assigns.
		preInit();
		initUnity();
		
		showUnityView();

		postInit();

		UnityTool.setActivityWithoutUnity(this);
		KBGoogleService.getInstance().onInit();
		// The saved state, null on a fresh start, is passed through unchanged.
		KBaseMgr.notifyMgr(BaseConst.CMD_onCreate, savedInstanceState);

		// request permission onCreate
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The answer arrives later in onRequestPermissionsResult under
			// REQUEST_READ_PHONE_STATE; nothing here waits for it.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_PHONE_STATE},
					REQUEST_READ_PHONE_STATE);
		}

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
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The unbind happens only when the payment connection is set.
		if (KPayment.mServiceConn != null) {
            unbindService(KPayment.mServiceConn);
        }
		KBaseMgr.notifyMgr(BaseConst.CMD_onDestroy);
		// Listeners are notified before the player is shut down.
		mUnityPlayer.quit();
	}
	@Override
	public void onBackPressed()
	{
		Utils.LogI("BaseActivity", "onBackPressed");
		KBaseMgr.notifyMgr(BaseConst.CMD_onBackPressed);
		// After listeners see the back press, any non-null value under "onBackPressed" suppresses
		// the default back handling; only null lets super handle it as usual.
		Object resVal = KFlags.popV("onBackPressed");
		if (null == resVal) {
			super.onBackPressed();
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replace the stored intent so later getIntent() calls see the newest one
		setIntent(intent);
		KBaseMgr.notifyMgr(BaseConst.CMD_onNewIntent, intent);
	}
	@Override protected void onPause()
	{
		super.onPause();
		// The player pauses before listeners are told.
		mUnityPlayer.pause();
		KBaseMgr.notifyMgr(BaseConst.CMD_onPause);
	}
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
		KBaseMgr.notifyMgr(BaseConst.CMD_onResume);

		// Every resume also clears notifications through KBNotificationMgr.
		KBNotificationMgr.getInstance().clearAllNotification();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes are passed as strings, e.g. 1001 and -1 become "1001" and "-1", before the
		// Facebook callback manager and the purchase handling below run.
		KBaseMgr.notifyMgr(BaseConst.CMD_onActivityResult, String.valueOf(requestCode), String.valueOf(resultCode),data);
		if (Facebook.getInstance().getCallbackManager() != null) {
			Facebook.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
		}
		// Results for request code 1001 are handled as purchases; a missing RESPONSE_CODE extra
		// defaults to 0 and counts as success, so only a nonzero code such as 1 sends
		// productPurchaseFailed with the purchase JSON tagged "error".
		if (requestCode == 1001) {
			if (data == null) {
				UnityPlayer.UnitySendMessage("lab.KPayment", "productPurchaseFailedError", "null data")       ;
			}
			else {
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				if (responseCode==0) {
					KPayment.finishTransaction(data.getStringExtra("INAPP_PURCHASE_DATA"),data.getStringExtra("INAPP_DATA_SIGNATURE")) ;
				}
				else {
					UnityPlayer.UnitySendMessage("lab.KPayment", "productPurchaseFailed", KPayment.jsonStringTransaction(data.getStringExtra("INAPP_PURCHASE_DATA"),data.getStringExtra("INAPP_DATA_SIGNATURE"),"error"))       ;
				}
				
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Listeners get the raw arrays; only the request code is turned into a string.
		KBaseMgr.notifyMgr(BaseConst.CMD_onRequestPermissionsResult, String.valueOf(requestCode), permissions, grantResults);

		switch (requestCode) {
			case REQUEST_READ_PHONE_STATE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					// permission denied
				}
				return;
			}
		}
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The player is told of the change before listeners.
		mUnityPlayer.configurationChanged(newConfig);
		KBaseMgr.notifyMgr(BaseConst.CMD_onConfigurationChanged, newConfig);
	}
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is reapplied only when focus is gained.
		if (hasFocus) {
			SetImmersiveMode();
		}
		mUnityPlayer.windowFocusChanged(hasFocus);
        KBaseMgr.notifyMgr(BaseConst.CMD_onWindowFocusChanged, String.valueOf(hasFocus));
	}
	
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go straight to the player and skip normal dispatch; all others
		// take the default path, which leads to onKeyDown or onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Both key handlers inject the raw event into the player and return its result, so the
	 * activity's default key handling does not run.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	
	/**
	 * Assigned from mUnityPlayer.getView() in initUnity and installed as the content view by
	 * showUnityView.
	 */
	protected View mPlayerView;
}
