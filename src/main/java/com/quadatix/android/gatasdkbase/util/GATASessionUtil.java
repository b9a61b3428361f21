/*
 * Holds the current session id and replaces it after the app has stayed in the background for 30
 * seconds. doingback starts a one-shot timer, and if onResume cancels it first, the session goes
 * on. When the timer fires, a record cached in shared preferences is moved into the event database
 * and the cache is cleared. All events are then uploaded, the login time is reset to -1, and a new
 * random UUID becomes the session.
 */
package com.quadatix.android.gatasdkbase.util;

import android.content.Context;

import com.quadatix.android.gatasdkbase.bean.GATAEventBean;
import com.quadatix.android.gatasdkbase.db.DBEventDao;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 计算session的工具
 */
public class GATASessionUtil {

	private static GATASessionUtil sessionUtil;

	public synchronized static GATASessionUtil getSessionInstall() {
		if (sessionUtil == null) {
			sessionUtil = new GATASessionUtil();
		}
		return sessionUtil;
	}

	private String session;

	public String getSession() {
		return session;
	}

	private Timer timer;

	/**
	 * Delay in milliseconds before a backgrounded app closes its session.
	 */
	private final static int taskTime = 30000;

	// 前台到后台时，延时计算session
	public void doingback(final Context context) {
		GATALogUtil.d("GATASDK", "start session timer");
		// An earlier timer is cancelled first, so only the latest can fire and onResume reaches it.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				String json = GATASharedPreferenceHelper.getRecord(context);
				if (!GATAStrUtil.isEmpty(json)) {
					GATAEventBean data = GATAEventBean.JsonToBean(json);
					DBEventDao db = DBEventDao.getinstall(context);
					db.add(data);
					GATASharedPreferenceHelper.setCache(context, null, null, null);
				}
				// 触发上传
				GATAUploadUtil.getInstall().uploadAll();

				GATAGameTimeUtil.getGameTimeInstall().setLoginTime(-1L);
				session = UUID.randomUUID().toString();
				if (timer != null) {
					timer.cancel();
				}
			}
		}, taskTime);
	}

	// 创建UUID
	public void createSession() {
		// Replaces the id directly, with no upload and no login-time reset.
		session = UUID.randomUUID().toString();
	}

	// 前台重新打开时，中断计算
	public void onResume() {
		GATALogUtil.d("GATASDK", "cancel session timer");
		if (timer != null) {
			timer.cancel();
		}
	}
}
