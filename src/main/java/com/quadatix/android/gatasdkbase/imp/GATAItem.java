package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

/**
 * 道具
 */
public interface GATAItem {

	/** 获得道具
	 * @param context 上下文环境
	 * @param accountId 获得道具的账号
	 * @param source 道具获得渠道
	 * @param cointype 金币种类
	 * @param num 金币获得数量
	 * @param name 获得道具的名称
	 * */
	void get(Context context, String accountId, String source, int cointype,
			String name, int num);

	/** 消耗道具
	 * @param context 上下文环境
	 * @param accountId 消耗道具的账号
	 * @param source 道具消耗渠道
	 * @param cointype 金币种类
	 * @param num 金币消耗数量
	 * @param name 消耗道具的名称
	 * */
	void consume(Context context, String accountId, String source,
			int cointype, String name, int num);

	/** 道具购买
	 * @param context 上下文环境
	 * @param accountId 购买道具的账号
	 * @param source 道具购买渠道
	 * @param cointype 金币种类
	 * @param money 购买道具花费金钱数量
	 * @param unit 购买道具花费金钱的单位
	 * @param name 购买的道具的名称
	 * @param num 购买道具的数量
	 * */
	void purchase(Context context, String accountId, String source,
			int cointype, long money, String unit, String name, int num);
}
