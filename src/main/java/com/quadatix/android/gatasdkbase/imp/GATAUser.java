package com.quadatix.android.gatasdkbase.imp;

import android.content.Context;

import com.quadatix.android.gatasdkbase.GATAConstant;

/**
 * 玩家信息
 */
public interface GATAUser{

	/**
	 * @param context
	 * @param accountId
	 * @param serverId
	 * @param openType
	 */
	void login(Context context, String accountId, String serverId,
			int openType);

	/**
	 * @param context
	 */
	void logout(Context context);
	
	/**
	 * @param context
	 * @param gameId
	 * @param gameUid
	 */
	void gaeaLogin(Context context, String gameId, String gameUid );

	/** 游戏注册
	 * 游戏中的注册功能，设置账号和游戏服务器，在StartUp之前调用
	 * */
	void regist(Context context, String accountId, String account_password);
	
	/**
	 * 设置年龄，在StartUp()前调用
	 * */
	 void setAge(Context context, int age);

	/**
	 * 设置玩家等级，在StartUp()前调用
	 * **/
	 void setLevel(Context context, int level);
	
	/**
	 * 设置性别，在StartUp()前调用
	 * */
	 void setGender(Context context, GATAConstant.GATAGender gender);

	/**
	 * 设置游戏服务器id和服务器名称，在StartUp()前调用
	 */
	 void setGameServer(Context con, String serverId, String serverName);

}
