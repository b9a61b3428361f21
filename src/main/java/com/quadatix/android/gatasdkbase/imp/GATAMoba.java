package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

import com.quadatix.android.gatasdkbase.GATAConstant;

/**
 * MOBA match hooks; begin and complete are paired by the same matchId and camp.
 */
public interface GATAMoba {

    /** 开始MOBA
     * @param context
     * @param matchId 开始MOBA的id
     * @param camp 开始MOBA的阵营
     * */
    void onContestBegin(Context context, String matchId, String camp);

    /** 完成MOBA
     * @param context
     * @param matchId 完成MOBA的id
     * @param camp 完成MOBA的阵营
     * @param result 完成MOBA的结果
     * */
    void onContestComplete(Context context, String matchId, String camp,
                           GATAConstant.GATAMobaResult result);

}
