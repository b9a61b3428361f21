/*
 * Exchanges the app's upload configuration with the server at the GETCONFIG endpoint, and each
 * request carries the app id from GATAGameUtil. initConfig reads the configuration with an HTTP
 * GET and, when the body is non-empty and the status is 200, passes it to the ConfigBean
 * singleton. setConfig sends fixed values with an HTTP PUT and passes whatever body comes back to
 * the same bean. Both requests are asynchronous, so ConfigBean keeps its earlier values until a
 * reply is applied, and the failure handlers only log.
 */
package com.quadatix.android.gatasdkbase.util;

import android.content.Context;

import com.quadatix.android.gatasdkbase.GATAConstant;
import com.quadatix.android.gatasdkbase.bean.ConfigBean;
import com.quadatix.android.http.HCKHttpResponseHandler;
import com.quadatix.android.http.RequestParams;

public class GATAConfigUtil {

	public static void initConfig(final Context con) {
		RequestParams par = new RequestParams();
		par.put("appId", GATAGameUtil.getAppId(con));
		GATAHttpUtil.get(GATAConstant.GETCONFIG, par,
				new HCKHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String data) {
						super.onSuccess(statusCode, data);
						// An empty body is ignored, and a non-empty body with another success code
						// is logged but never reaches ConfigBean.
						if (!GATAStrUtil.isEmpty(data)) {
							GATALogUtil.d("GATASDK", data);
							if (statusCode == 200) {
								ConfigBean.getInstance().initData(data);
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						GATALogUtil.d("GATASDK", "initConfig onFailure");
					}

					@Override
					public void onFinish(String str) {
						super.onFinish(str);
						GATALogUtil.d("GATASDK", "initConfig onFinish");
					}
				});
	}
	
	public static void setConfig(Context con) {
		RequestParams par = new RequestParams();
		par.put("appId", GATAGameUtil.getAppId(con));
		par.put("password", "PASSWORD_PLACEHOLDER");
		par.put("upload_interval", "2");
		par.put("upload_all_interval", "40");
		par.put("net_ping_interval", "3");
		par.put("net_ping_timeout", "2");
		par.put("msg_expire", "720");
		par.put("post_limit", "20");
		par.put("auto_update", "false");
		par.put("block_data_type", "[3]");

		GATAHttpUtil.put(GATAConstant.GETCONFIG, par, new HCKHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String data) {
				super.onSuccess(statusCode, data);
				// The reply goes to ConfigBean without the status and empty-body checks that
				// initConfig makes.
				ConfigBean.getInstance().initData(data);
				GATALogUtil.d("GATASDK", "initConfig:" + data);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				GATALogUtil.d("GATASDK", "initConfig onFailure");
			}
			
			@Override
			public void onFinish(String str) {
				super.onFinish(str);
				GATALogUtil.d("GATASDK", "initConfig onFinish");
			}
		});
	}
}
