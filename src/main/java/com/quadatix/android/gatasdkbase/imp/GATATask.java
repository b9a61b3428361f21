/*
 * Declares callbacks that report a task's start, with its id and type, and its completion, with an
 * error code and result.
 */
package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

import com.quadatix.android.gatasdkbase.GATAConstant;

/**
 * 任务系统
 */
public interface GATATask {

	void onTaskBegin(Context context, String taskId,int taskType);

	void onTaskComplete(Context context, String taskId,String errorCode,GATAConstant.GATATaskResult taskResult);
}
