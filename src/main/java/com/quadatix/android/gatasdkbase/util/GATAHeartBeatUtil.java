/*
 * Runs one shared timer that periodically stores a heartbeat event for the logged-in user in the
 * local event database. startCreateHeartBeat creates the timer once, firing at once and then every
 * ConfigBean upload interval. Further calls do nothing while it exists, and stopCreateHeartBeat
 * cancels it. Each tick writes a data-type 19 record with user, device, open-id, time and IP
 * fields.
 */
package com.quadatix.android.gatasdkbase.util;

import android.content.Context;

import com.quadatix.android.gatasdkbase.bean.ConfigBean;
import com.quadatix.android.gatasdkbase.bean.GATAEventBean;
import com.quadatix.android.gatasdkbase.bean.GATAUserBean;
import com.quadatix.android.gatasdkbase.db.DBEventDao;
import com.quadatix.android.gatasdkbase.db.DaoUtil;

import java.util.Timer;
import java.util.TimerTask;

public class GATAHeartBeatUtil {

	private static GATAHeartBeatUtil instance;

	public static synchronized GATAHeartBeatUtil getInstance() {
		if (instance == null) {
			instance = new GATAHeartBeatUtil();
		}
		return instance;
	}

	private Timer timer;

	public void startCreateHeartBeat(final Context con) {
		GATALogUtil.d("GATASDK", "Start create heart beat");
		// The interval is read only when the timer is created, so a changed upload interval takes
		// effect only after a stop and a fresh start.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					addCycleTypeData(con);
				}
			}, 0, ConfigBean.getInstance().getUploadInterval() );
		}
	}

	public void stopCreateHeartBeat() {
		GATALogUtil.d("GATASDK", "Stop create heart beat");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void addCycleTypeData(Context con) {
		
		GATALogUtil.d("GATASDK", "create base data");
		GATAUserBean user = GATAUserUtil.getUserInstall().getUserBean();
		// Ticks before an account id is set store nothing.
		if (user != null && !GATAStrUtil.isEmpty(user.getAccountId())) {

			DBEventDao db = DBEventDao.getinstall(con);

			// 游戏循环数据
			GATAEventBean data = new GATAEventBean();
			data.setDataType(19);
			data = DaoUtil.initUserBean(con, data);
			data = DaoUtil.initDeviceBean(con, data);
			data = DaoUtil.initOpenId(con, data);
			data.setBeginTime(System.currentTimeMillis());
			data.setIp(GATADeviceUtil.getIp(con));
			db.add(data);
		}
	}
}
