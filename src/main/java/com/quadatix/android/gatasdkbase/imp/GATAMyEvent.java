package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

/**
 * 自定义事件
 */
public interface GATAMyEvent {
	
	/**
	 * 设置自定义事件
	 * @param context 
	 * @param eventId 自定义事件的ID
	 */
	void event(Context context, String eventId);
}
