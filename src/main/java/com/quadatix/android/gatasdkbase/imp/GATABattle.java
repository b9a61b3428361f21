package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

import com.quadatix.android.gatasdkbase.GATAConstant;

/**
 * 战斗
 */
public interface GATABattle {

	/**
	 * @param context 上下文环境
	 * @param matchId 场次iD
	 * @param matchName 比赛级别
	 * */
	void onContestBegin(Context context, String matchId,
			String matchName);

    /**
     * @param context 上下文环境
	 * @param matchId 场次iD
	 * @param matchName 比赛级别
	 * @param matchResult 比赛成绩
	 * */
	void onContestComplete(Context context, String matchId,
			String matchName, GATAConstant.GATAMobaResult matchResult);
}
