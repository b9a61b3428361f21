/*
 * Works as a trampoline activity: on resume it retargets its launch intent at SODABaseActivity,
 * starts it, passes on the link host when one is present, and then finishes itself. The intent
 * stays in a static field, so a later SendDeepLink call resends the same host.
 */
package com.solberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solberen.lab.Utils;

public class DeepLinkBaseActivity extends Activity {
	static Intent intent=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		Utils.LogI("DeepLink BaseActivity OnResume");
		super.onResume();
		
		intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri urlData = intent.getData();
			Utils.LogD("myLog", "Deep Link Url  = " + urlData);
			Utils.LogD("myLog", "Deep Link Url host = " + urlData.getHost());
		}
		
		// Reusing the same intent carries its data and extras over to SODABaseActivity.
		intent.setClass  (this,SODABaseActivity.class);
		startActivity(intent);
		if (intent.getData() != null && intent.getData().getHost() != null && !intent.getData().getHost().isEmpty())
		{
			SendDeepLink();
		}
		finish();
	}
	
	public static void SendDeepLink()
	{
		// Only a non-empty host is sent; for a link whose host is "shop", "shop" is passed on.
		if(intent != null && intent.getData() != null && intent.getData().getHost() != null && !intent.getData().getHost().isEmpty()){
			SODABaseActivity.SendDeepLink(intent.getData().getHost());
		}
	}
}
