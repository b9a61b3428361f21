/*
 * Forwards activity lifecycle and game events to the GATA analytics SDK, and sends purchases and
 * role logins to AppsFlyer. init must store an Activity before onCreate, which casts that context
 * and initializes GATAAgent; the other lifecycle overrides only relay to GATAAgent. Device info
 * collection is switched off before both onCreate and initApplication start the SDK.
 */
package com.solberen.lab.gata;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.quadatix.android.gatasdkbase.GATAAgent;
import com.solberen.lab.Utils;
import com.solberen.lab.appsflyer.AppsFlyerTracker;
import com.solberen.lab.core.KBaseMgr;

import java.util.HashMap;
import java.util.Map;

public class GATA extends KBaseMgr {
	private static GATA instance;
	private Context curContext = null;
	private static final String TAG = "GATA";

	public static GATA getInstance() {
		if (instance == null)
			instance = new GATA();
		return instance;
	}

	/**
	 * Must be given an Activity, otherwise the cast in onCreate throws ClassCastException.
	 */
	public void init(Context ctx) {
		curContext = ctx;
	}

	// life-cycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GATAAgent.setCollectDeviceInfo(false);
		GATAAgent.initGATA((Activity) curContext);
	}

	@Override
	protected void onStart() {
		GATAAgent.onStart();
	}

	@Override
	protected void onPause() {
		GATAAgent.onPause();
	}

	@Override
	protected void onStop() {
		GATAAgent.onStop();
	}

	@Override
	protected void onDestroy() {
		GATAAgent.onDestroy();
	}

	@Override
	public void onResume() {
		GATAAgent.onResume();

	}

	// --额外的生命周期

	public static void initApplication(Context ctx) {
		GATAAgent.setCollectDeviceInfo(false);
		GATAAgent.initApplication(ctx);

	}

	// --预留的接口名字
	public static void registDeviceToken(String deviceToken) {
		Utils.LogD(TAG, "[registDeviceToken] deviceToken:" + deviceToken);
		GATAAgent.registDeviceToken(deviceToken);
	}

	/**
	 * channelId reaches only the log; GATAAgent gets the account id alone.
	 */
	public static void gaeaLogin(String accountId, String channelId) {
		Utils.LogD(TAG, "[gaeaLogin] gaeaId:" + accountId + " logintType: " + channelId);
		GATAAgent.gaeaLogin(accountId);
	}

	public static void roleCreate(String accountId, String zoneId) {
		Utils.LogD(TAG, "[roleCreate] accountId:" + accountId + " serverId: " + zoneId);
		GATAAgent.roleCreate(accountId, zoneId);
	}

	/**
	 * Also records the login with AppsFlyer, keyed by account and zone.
	 */
	public static void roleLogin(String accountId, String zoneId, int accountLevel) {
		Utils.LogD(TAG, "[roleLogin]: accountId:" + accountId + " serverId: " + zoneId + " levelId: " + accountLevel);
		GATAAgent.roleLogin(accountId, zoneId, accountLevel);
		AppsFlyerTracker.getInstance().trackLogin(accountId, zoneId);
	}

	/**
	 * accountId is only logged, since GATAAgent.roleLogout takes no arguments.
	 */
	public static void roleLogout(String accountId) {
		Utils.LogD(TAG, "[roleLogout]: accountId:" + accountId);
		GATAAgent.roleLogout();
	}

	// 升级事件(游戏里可能同时存在两个名称,到底是"角色升级"还是"账户升级"要确认清楚)
	public static void setLevel(String accountId, int accountLevel) {
		// accountId is only logged; GATAAgent receives the level alone.
		Utils.LogD(TAG, "[setLevel]: accountId:" + accountId + " level: " + accountLevel);
		GATAAgent.setLevel(accountLevel);
	}

	/**
	 * Reports to AppsFlyer only. The map holds goods id, the fixed product type in_app, channel,
	 * order state and currency code, while transaction id and amount appear only in the debug log.
	 */
	public static void onRecharge(String transactionId, String goodsId, String currencyAmount, String currencyType, String payChannel,
								  int orderState) {
		Utils.LogD(TAG, "transactionId: " + transactionId + "goodsId: " + goodsId + "currencyAmount: " + currencyAmount
				+ "currencyType: " + currencyType + "payChannel: " + payChannel + "orderStatus: " + orderState);
		Map<String, Object> purchaseData = new HashMap<String, Object>();
		purchaseData.put("payoutId", goodsId);
		purchaseData.put("product_type", "in_app");
		purchaseData.put("pay_channel", payChannel);
		purchaseData.put("order_tatus", orderState);
		purchaseData.put("price_currency_code", currencyType);
		AppsFlyerTracker.getInstance().trackRevenue(purchaseData);
	}
}
