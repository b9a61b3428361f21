package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

/**
 * 金钱系统
 */
public interface GATACoin {
	/** 获得金钱
	 * @param context 上下文环境
	 * @param source 获得金钱来源
	 * @param type 金钱类型
	 * @param count 金钱数量
	 * @param amount 金钱总量
	 * */
	void gain(Context context, String source, String type, long count,
			long amount);

	/** 消耗金钱
	 * @param context 上下文环境
	 * @param source 消耗金钱来源
	 * @param type 金钱类型
	 * @param count 金钱数量
	 * @param amount 金钱总量
	 * */
	void lost(Context context, String source, String type, long count,
			long amount);
}
