/*
 * Adds deep-link delivery, a quit dialog and a delayed exit on top of BaseActivity. After the base
 * handling, it forwards creation, resume, pause, stop and activity results to
 * SolberenSODAActivityHelper. The static methods act through _instance and reach Unity with
 * UnityPlayer.UnitySendMessage.
 */
package com.solberen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.solberen.lab.Utils;
import com.solberen.lab.gcm.KCommonUtilities;
import com.solberen.soda.unity.SolberenSODAActivityHelper;
import com.unity3d.player.UnityPlayer;

/**
 * Main game activity; keeps its latest instance statically, until it is destroyed, so the static
 * calls below can reach it.
 */
public class SODABaseActivity extends BaseActivity {
	/**
	 * Name of the Unity object that receives the receiveDeepLink message.
	 */
	public static final String UNITY_OBJ ="DeepLinkReceiver";
	private static SODABaseActivity _instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.LogI("SODA BaseActivity on Create");
		// Set only after super.onCreate returns, so during base startup _instance still holds an
		// earlier instance or null.
		_instance = this;

		KCommonUtilities.NOTIFICATION_CLASS=SODABaseActivity.class;
		SolberenSODAActivityHelper.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Utils.LogI("soda onResume");
        SolberenSODAActivityHelper.onResume(this);
    }

	public static void SendDeepLink(String url) {
		Utils.LogD("myLog","SODA Send deep link = " + url);
		// With no live instance or player, the URL is only logged and no message is sent.
		if (_instance != null && _instance.mUnityPlayer != null) 
		{
			UnityPlayer.UnitySendMessage(UNITY_OBJ, "receiveDeepLink", url);
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		Utils.LogI("soda onPause");
        SolberenSODAActivityHelper.onPause(this);
    }
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		Utils.LogI("soda onStop");
        SolberenSODAActivityHelper.onStop(this);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        SolberenSODAActivityHelper.onActivityResult(this, requestCode, resultCode, data);
     }

	@Override 
	protected void onDestroy()
	{
		super.onDestroy();
        Utils.LogI("soda onDestroy");
        // Clears the field only if it still points here; if a newer instance already replaced it,
        // that one stays.
        if (_instance == this) _instance = null;
	}
	static public void QuitGame(final String _message, final String _yesStr, final String _noStr)
	{
		Utils.LogI("Quit Game");
    	// The dialog is built on the UI thread, since callers may run on another thread.
    	_instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_instance);
    	    dialogBuilder.setMessage(_message).setCancelable(true)
 	        .setPositiveButton(_yesStr, new DialogInterface.OnClickListener() {
 	           public void onClick(DialogInterface dialog, int id) {
 	        	   // Yes sends "Push" with an empty message to the EscapeResponse object; No only
 	        	   // cancels the dialog, and setCancelable(true) lets the back key dismiss it too.
 	        	   UnityPlayer.UnitySendMessage("EscapeResponse", "Push", "");
 	           }
 	       })
 	   .setNegativeButton(_noStr, new DialogInterface.OnClickListener() {
 	       public void onClick(DialogInterface dialog, int id) {
 	           dialog.cancel();
 	          
 	       }
 	   });
    	    AlertDialog alert = dialogBuilder.create();
    	    alert.show();
			}
		});
	}
	static void delayQuitGame()
	{
		Runnable runnable = new Runnable() {
			public void run() {
				_instance.finish();
				System.exit(0);
			}
		};

		// The Handler binds to the calling thread's Looper, so the caller needs one; after 50 ms
		// the activity finishes and System.exit(0) ends the process.
		Handler handler = new Handler();
		handler.postDelayed(runnable, 50);
	}
}
