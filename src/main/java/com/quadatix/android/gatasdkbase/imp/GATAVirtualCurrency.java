package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

import com.quadatix.android.gatasdkbase.GATAConstant;

/**
 * 游戏充值虚拟货币
 * */
public interface GATAVirtualCurrency {

	/**
	 * 游戏充值
	 * 
	 * @param context 上下文环境
	 * */
	void onRecharge(Context context, String orderNo, String accountId,
                    String serverId, String paymentType, String currencyAmount,
                    GATAConstant.GATAOrderResult orderResult);
}
