/*
 * Declares push hooks for registering a device token and for receiving or opening a push message.
 */
package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

public interface IDeviceToken {

	void registDeviceToken(Context context,String deviceToken);
	
	void receivePushMessage(Context context,String message);
	
	void openPushMessage(Context context,String message);
}
