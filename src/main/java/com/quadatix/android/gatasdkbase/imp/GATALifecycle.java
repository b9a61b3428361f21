package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

/**
 * activity过期时间处理
 * sdk更新上传周期处理
 */
public interface GATALifecycle {

	/** oncreate()时在Activity/BaseActivity中调用
	 * */
	void onCreate(Context context);

}
