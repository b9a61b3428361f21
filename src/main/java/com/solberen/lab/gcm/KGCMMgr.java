/*
 * Deprecated singleton that registers the app with GCM and passes push data to Unity.
 * initInAndroid runs on the main thread: it stores the tid of the launch intent, overwrites the
 * shared server URL and sender id when given, and runs _init. _init works only once: it registers
 * the display-message receiver, then asks GCM for a registration id or sends the existing one to
 * Unity. A launch tid waits for getIntents; a tid from a later intent is sent to Unity at once,
 * and only after _init.
 */
package com.solberen.lab.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.solberen.lab.Utils;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.UnityTool;

/**
 * Solberen Lab - GCM Sub Module
 * 
 * method:
 * 
 * 1. initInAndroid 2. initInUnty 3. handleNewIntent 4. getIntents
 * 
 * 
 */

@Deprecated
public class KGCMMgr extends KBaseMgr {
	protected Context context;
	private static KGCMMgr instance;
	final int INIT = 1;

	public static void setNotificationClass(Class<?> cls) {
		KCommonUtilities.NOTIFICATION_CLASS = cls;
	}

	public static KGCMMgr getInstance() {
		if (instance == null) {
			instance = new KGCMMgr();
		}

		return instance;
	}

	/**
	 * Every exception, including the wrong-thread one from _initInAndroid, is only printed, so the
	 * caller sees no failure.
	 */
	public void initInAndroid(Context context, Intent intent, final String url, final String sender) {
		try {
			handleIntent(intent);
			_initInAndroid(context, url, sender);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void willInitInUnity(Intent intent) {
		handleIntent(intent);
	}

	/**
	 * 
	 * @param url
	 *            push server url
	 * @param sender
	 *            GCM sender id
	 */
	public void initInUity(final String url, final String sender) throws Exception {
		// Must run off the main thread. It performs no registration itself; calling
		// UnityTool.getActivity makes sure the UnityTool singleton exists.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new Exception("You can't call it in mainThread");
		}

		UnityTool.getActivity();
		if (instance == null) {
			throw new Exception("You'd call KGCMMgr.willInitInUnity() first on Activity.onCreate..");
		}
	}

	protected String tid = null;

	/**
	 * Hands out the stored launch tid once: with tid "42" the first call returns "42" and clears
	 * it, and later calls return "".
	 */
	public String getIntents() {
		String str = tid;
		if (str != null)
			tid = null;
		else
			str = "";
		return str;
	}

	protected void _initInAndroid(Context ctx, String url, String sender) throws Exception {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

		} else {
			throw new Exception("You should call it in main Thread.");
		}
		getInstance().init(ctx, url, sender);
	}

	protected void init(Context c) {
		preInit(c, null, null);
	}

	protected void init(Context c, String url, String sender) {
		preInit(c, url, sender);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == INIT) {
			_init();
		}
	}

	protected void preInit(Context c, String url, String sender) {
		context = c;
		// A null url or sender keeps the current value in KCommonUtilities.
		if (url != null)
			KCommonUtilities.SERVER_URL = url;
		if (sender != null)
			KCommonUtilities.SENDER_ID = sender;
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			_init();
		else {
			Looper.prepare();
			_init();
		}
	}

	protected void _init() {

		// Keeps the receiver and GCM registration from being set up twice. mInited is set before
		// any step that can throw, so a failing check is not retried.
		if (mInited)
			return;

		mInited = true;
		checkNotNull(KCommonUtilities.SENDER_ID, "SENDER_ID");
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);

		context.registerReceiver(mHandleMessageReceiver, new IntentFilter(KCommonUtilities.DISPLAY_MESSAGE_ACTION));
		
		// 获取设备的registrationId(唯一的且用于发送消息的id)
		final String regId = GCMRegistrar.getRegistrationId(context);
		// 如果这个id为空，就用sender（在上面调用过）发送请求。
		// sernder是我们的project的id.
		// 服务注册了会回调onRegistered方法
		if (regId.equals("")) {
			// The result arrives asynchronously in KGCMIntentService.onRegistered, which hands it
			// to KOLAdapter rather than to Unity.
			GCMRegistrar.register(context, KCommonUtilities.SENDER_ID);
		} else {
			// An id already stored is sent to Unity at once under code 1.
			callUnity(1, regId);
		}
	}

	/**
	 * 发送点击push的通知tid.
	 * Sends the tid of a clicked push to Unity.
	 * 
	 * @param tid
	 *            标识ID. Identify ID
	 * @return true if the tid was sent
	 */
	protected boolean handleTid(String tid) {
		// Before _init a tid is neither sent nor stored.
		if (mInited && tid != null) {
			callUnity(3, tid);
			return true;
		}
		return false;
	}

	protected void handleIntent(Intent intent, boolean sendNow) {
		if (intent == null)
			return;
		String t = intent.getStringExtra(KCommonUtilities.TID_KEY);
		// Any non-null intent clears the stored tid first, so a later intent without tid discards
		// one still waiting for getIntents.
		tid = null;
		if (t != null) {
			Utils.LogI("KKK", "Intent  tid :" + t);
			if (sendNow)
				handleTid(t);
			else
				tid = t;
		}
	}

	protected void handleIntent(Intent intent) {
		handleIntent(intent, false);
	}

	public void handleNewIntent(Intent intent) {
		handleIntent(intent, true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleNewIntent(intent);
	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException("value null:" + name);

		}
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString(KCommonUtilities.EXTRA_MESSAGE);
			Utils.LogI("GCM", newMessage);
		}
	};

	private KGCMMgr() {
	}
}
