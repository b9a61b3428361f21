/*
 * Measures how well game servers can be reached and records the timings as events. startPingServer
 * runs a timer every NetPingInterval, and it acts only once a user with an account id and a server
 * id exists. It then either fetches that server's IP list or, if a list is already held, probes
 * it. getIpList parses the JSON reply into the shared ips field and probes at once. initSocket
 * queues a probe job on GATATaskServerUtil, which times three socket requests per IP and stores
 * the joined result through initBaseData as a data-type 20 event.
 */
package com.quadatix.android.gatasdkbase.util;

import android.content.Context;

import com.quadatix.android.gatasdkbase.GATAConstant;
import com.quadatix.android.gatasdkbase.bean.ConfigBean;
import com.quadatix.android.gatasdkbase.bean.GATAEventBean;
import com.quadatix.android.gatasdkbase.bean.GATAUserBean;
import com.quadatix.android.gatasdkbase.db.DBEventDao;
import com.quadatix.android.gatasdkbase.db.DaoUtil;
import com.quadatix.android.gson.Gson;
import com.quadatix.android.gson.reflect.TypeToken;
import com.quadatix.android.http.HCKHttpClient;
import com.quadatix.android.http.HCKHttpResponseHandler;
import com.quadatix.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GATANetWorkUtil{

	private static HCKHttpClient client;

	private static GATANetWorkUtil netWorkUtil;

	public static GATANetWorkUtil getInstall() {
		if( netWorkUtil == null ){
			netWorkUtil = new GATANetWorkUtil();
			client = new HCKHttpClient();
		}
		return netWorkUtil;
	}

	public void get(String url, RequestParams par,
			HCKHttpResponseHandler handler) {
		client.get(url, par, handler);
	}
	
	private boolean isRunning = false;
	private Timer timer;

	// 开启ping服务端线程
	public void startPingServer(final Context con) {
		GATALogUtil.d("GATASDK", "start ping server ");
		// A NetPingInterval of -1 turns pinging off, so no timer is started here and getIpList
		// sends no request.
		if (ConfigBean.getInstance().getNetPingInterval() != -1) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {

					GATAUserBean user = GATAUserUtil.getUserInstall().getUserBean();
					if (user != null
							&& !GATAStrUtil.isEmpty(user.getAccountId())
							&& !GATAStrUtil.isEmpty(user.getServerId())) {

						// The list is fetched only while it is null or empty, and later ticks
						// probe the cached list directly.
						if (ips == null || ips.size() == 0) {
							getIpList(con, user.getServerId());
						} else {
							// 创建socket
							initSocket(con, ips);
						}
					}
				}
			}, 0, ConfigBean.getInstance().getNetPingInterval());
		}
	}

	/**
	 * 暂停Ping服务端
	 */
	public void PausePingServer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private ArrayList<String> ips;

	/**
	 * 获得ip列表
	 */
	public void getIpList(final Context con, String serverId) {
		RequestParams par = new RequestParams();
		par.put("appId", GATAGameUtil.getAppId(con));
		// A null server id is sent as an empty string.
		par.put("serverId", serverId == null ? "" : serverId);
		if (ConfigBean.getInstance().getNetPingInterval() != -1) {
			get(GATAConstant.GETIPLIST, par, new HCKHttpResponseHandler() {
				@Override
				public void onFinish(String str) {
					super.onFinish(str);
					GATALogUtil.d("GATASDK", "ipList onFinish");
				}

				@Override
				public void onFailure(Throwable error, String content) {
					GATALogUtil.d("GATASDK", "getIpList failed!");
					super.onFailure(error, content);
				}

				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					if (statusCode == 200) {
						GATALogUtil.d("GATASDK", "getIpList onFinish:\n" + content);
						// 解析服务端返回数据
						try {
							JSONObject jobject = new JSONObject(content);
							// Only code 0 replaces the list. On another code or a JSON error, ips
							// keeps its earlier value, and that list is still probed below if it
							// is non-empty.
							if (jobject.getInt("code") == 0) {
								JSONArray jarray = jobject.getJSONArray("data");
								ips = new ArrayList<String>();
								Gson gson = new Gson();
								ips = gson.fromJson(jarray.toString(),
										new TypeToken<ArrayList<String>>() {
										}.getType());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (ips != null && ips.size() > 0) {
							// 创建socket
							initSocket(con, ips);
						}
					}
				}
			});
		}
	}


	/**
	 * 创建socket
	 */
	public void initSocket(final Context con, final ArrayList<String> ips) {

		Runnable run = new Runnable() {

			@Override
			public void run() {
				GATALogUtil.d("GATASDK", "ping server start");
				isRunning = true;
				StringBuffer sb = new StringBuffer();
				GATALogUtil.d("GATASDK", "ip list size:" + ips.size());
				// Each IP yields an entry such as "a:12,-1,15;" with three times in milliseconds,
				// or -1 for a failed attempt. Two IPs give "a:12,-1,15;b:-1,-1,-1;", and the final
				// semicolon is removed before saving.
				for (int i = 0; i < ips.size(); i++) {
					String value = "";
					String ip = ips.get(i);
					StringBuffer val = new StringBuffer(ip + ":");
					int j = 0;
					// 每个ip测三次响应时间，失败记为-1
					while (j < 3) {
						// The timer starts after connect succeeds, so a measured time covers only
						// writing the request and waiting for the first reply byte. Connect and
						// read both give up after NetPingTimeout.
						try (Socket socket = new Socket()) {
							socket.connect(new InetSocketAddress(ip, 80),
									ConfigBean.getInstance().getNetPingTimeout());
							socket.setSoTimeout(ConfigBean.getInstance().getNetPingTimeout());
							long start = System.currentTimeMillis();
							OutputStream out = socket.getOutputStream();
							out.write("GET / HTTP/1.1\nHost:192.168.0.0:80\n\n"
									.getBytes("gbk"));
							out.flush();

							BufferedReader reader = new BufferedReader(
									new InputStreamReader(
											socket.getInputStream()));
							// A first byte counts as a response; end of stream or no byte within the
							// ping timeout is recorded as -1.
							if (reader.read() > 0) {
								long end = System.currentTimeMillis();
								val.append((end - start) + ",");
							} else {
								val.append("-1,");
							}
							socket.close();
						} catch (Exception e) {
							val.append("-1,");
							e.printStackTrace();
						}
						j++;
					}
					// Drops the trailing comma and ends this IP's entry with a semicolon.
					value = val.substring(0, val.length() - 1);
					value += ";";
					sb.append(value);
				}
				// With an empty IP list sb stays empty and nothing is saved.
				if (sb.length() > 1) {
					// 保存网络状态数据
					initBaseData(con, sb.substring(0, sb.length() - 1)
							.toString());
				}
				isRunning = false;
			}
		};
		// While a probe is running, this call queues nothing. The flag is cleared only when run
		// finishes.
		if (!isRunning) {
			GATATaskServerUtil.getTaskServerInstall().task(run);

		}
	}

	private void initBaseData(Context con, String str) {
		GATAUserBean user = GATAUserUtil.getUserInstall().getUserBean();
		// Results are discarded if no account id is set at the moment of saving.
		if (user != null && !GATAStrUtil.isEmpty(user.getAccountId())) {

			DBEventDao db = DBEventDao.getinstall(con);
			// 基础数据
			GATAEventBean data = new GATAEventBean();
			data.setDataType(20);
			data = DaoUtil.initUserBean(con, data);
			data = DaoUtil.initDeviceBean(con, data);
			data = DaoUtil.initOpenId(con, data);
			data.setBeginTime(System.currentTimeMillis());
			data.setNetStatus(str);
			db.add(data);
		}
	}
}
