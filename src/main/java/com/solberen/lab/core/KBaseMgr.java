/*
 * Base for managers that are both Android Handlers and listeners for activity lifecycle events.
 * Each instance joins a static list ordered by priority when constructed; notifyMgr walks that
 * list from highest priority down, calling notifyCmd, which maps a BaseConst command to an
 * overridable hook. Separately, callAction and callAction2 package arguments into KMessageParams
 * and post them to the instance itself, to be handled by the subclass's handleMessage. callUnity
 * and sendUnityMessage send strings back to the Unity object named by setUnityParams.
 */
package com.solberen.lab.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public abstract class KBaseMgr extends Handler
{
    /**
     * Kept sorted by ascending _priority; one list shared by all managers.
     */
    private static ArrayList<KBaseMgr> _mgrs = new ArrayList<KBaseMgr>();
    protected Activity _activity;
    protected String unityObj;
    protected String unityFunc;

    protected int _priority;

    /**
     * Gate for callAction; subclasses set it once their own setup is done.
     */
    protected boolean mInited;

    /**
     * Registers with the default priority 5 here, so a later addToActivityObserver(int) call finds
     * the manager already listed and leaves its priority and position unchanged.
     */
    public KBaseMgr()
    {
        this.mInited = false;
        this._priority = 5;
        this.addToActivityObserver();
    }
    /**
     * Fetches the Unity activity on first use and caches it.
     */
    public Activity getActivity()
    {
        if (_activity == null)
            this._activity = UnityTool.getActivity();
        return this._activity;
    }

    public void onInit()
    {

    }
    public void onInit(int priority)
    {

    }

    public void callAction(int cmd, Object[] args) throws Exception
    {
        if(!this.mInited)
        {
            throw new Exception("You shoud call init() first before you use it.");
        }
        this.callAction2(cmd, args);
    }
    /**
     * No init check here; the message goes to this handler's queue and reaches handleMessage later
     * on the handler's looper thread.
     */
    protected void callAction2(int cmd, Object[] obj)
    {
        KMessageParams p = new KMessageParams(obj);
        Message msg = this.obtainMessage();
        msg.what = cmd;
        msg.obj = p;
        msg.sendToTarget();
    }
    public void setUnityParams(String unityObj, String unityFunc)
    {
        this.unityObj = unityObj;
        this.unityFunc = unityFunc;
    }
    /**
     * Example: callUnity(3, "ok") sends "3:ok".
     */
    public void callUnity(int cmd, String info)
    {
        sendUnityMessage(cmd + ":" + info);
    }

    public void sendUnityMessage(String info)
    {
        UnityTool.UnitySendMessage(unityObj, unityFunc, info);
    }

    /**
     * p is null when notifyMgr got no arguments; cases that read p then throw, and notifyMgr
     * catches and prints that.
     */
    protected void notifyCmd(int cmd, KMessageParams p) {
        switch (cmd) {
            case BaseConst.CMD_onActivityResult:
                this.onActivityResult(p.getInt(0), p.getInt(1), (Intent)p.getObject(2));
                break;
            case BaseConst.CMD_onConfigurationChanged:
                this.onConfigurationChanged((Configuration)p.getObject(0));
                break;
            case BaseConst.CMD_onCreate:
                this.onCreate((Bundle)p.getObject(0));
                break;
            case BaseConst.CMD_onDestroy:
                this.onDestroy();
                break;
            case BaseConst.CMD_onNewIntent:
                this.onNewIntent((Intent)p.getObject(0));
                break;
            case BaseConst.CMD_onPause:
                this.onPause();
                break;
            case BaseConst.CMD_onRestart:
                this.onRestart();
                break;
            case BaseConst.CMD_onResume:
                this.onResume();
                break;
            case BaseConst.CMD_onStart:
                this.onStart();
                break;
            case BaseConst.CMD_onStop:
                this.onStop();
                break;
            case BaseConst.CMD_onWindowFocusChanged:
                this.onWindowFocusChanged(p.getBoolean());
                break;
            case BaseConst.CMD_onBackPressed:
                this.onBackPressed();
				break;
			case BaseConst.CMD_onRequestPermissionsResult:
                this.onRequestPermissionsResult(p.getInt(0), (String[])p.getObject(1), (int[])p.getObject(2));
				break;
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data){}
    protected void onConfigurationChanged(Configuration newConfig){}
    protected void onCreate(Bundle savedInstanceState){}
    protected void onDestroy() {
    }
    protected void onNewIntent(Intent intent){}
    protected void onPause(){}
    protected void onRestart(){}
    protected void onResume(){}
    protected void onStart(){}
    protected void onStop(){}
    protected void onWindowFocusChanged(boolean hasFocus){}
    protected void onBackPressed(){}
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public void addToActivityObserver() {
        this.addToActivityObserver(5);
    }

    /**
     * Inserts before the first entry whose priority is at least this one. Example: priorities
     * [3,5,8] plus a new 5 gives [3,new 5,5,8], and since notifyMgr walks backward, the earlier 5
     * is notified before the new one.
     */
    public void addToActivityObserver(int priority) {
        if (!_mgrs.contains(this)) {
            this._priority = priority;
            int index = 0;
            while (index < _mgrs.size()) {
                KBaseMgr iter = _mgrs.get(index);
                if (iter._priority >= _priority)
                    break;
                index ++;
            }
            _mgrs.add(index, this);
        }
    }

    /**
     * One KMessageParams is shared by all managers, so its offset is rewound before each call.
     * After each manager, a non-null KFlags.popV for "cmd"+cmd stops the broadcast before
     * lower-priority managers see it.
     */
    public static void notifyMgr(int cmd, Object... obj)
    {
        KMessageParams p = null;
        if (obj != null && obj.length > 0)
            p = KMessageParams.Init(obj);

        for (int i = _mgrs.size() - 1; i >= 0; i --)
        {
            KBaseMgr mgr = _mgrs.get(i);

            try
            {
                if (p != null) p.resetOffset();
                mgr.notifyCmd(cmd, p);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (KFlags.popV("cmd" + cmd) != null)
                return;
        }
    }
}
