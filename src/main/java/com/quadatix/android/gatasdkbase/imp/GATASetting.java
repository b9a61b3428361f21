package com.quadatix.android.gatasdkbase.imp;

/**
 * 设置上传
 */
public interface GATASetting {
	
	/**
	 * 设置上传时间模式
	 * @param type 上传模式
	 */
	void setUpType(int type);
	
	/**
	 * 设置上传周期时间
	 * @param cycleTime 上传周期
	 */
	void setTime(long cycleTime);
}
