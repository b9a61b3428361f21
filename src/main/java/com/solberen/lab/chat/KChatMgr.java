/*
 * Drives a single chat input bar from Unity-facing calls by turning each call into a Handler
 * message that handleMessage later applies to the KChatBar. setUnityParams must come first: it
 * stores the Unity callback target and queues INIT_CHATBAR, which builds the bar on the handler's
 * thread unless initWithChatBar already supplied one. Until then mInited stays false, so
 * callAction throws; once it is set, commands are accepted. A few reads and writes of the input
 * text go straight to the bar instead of through the queue.
 */
package com.solberen.lab.chat;

import android.app.Activity;
import android.os.Message;

import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.KMessageParams;
import com.solberen.lab.core.UnityTool;

public class KChatMgr extends KBaseMgr
{
    /**
     * Created lazily by getInstance; the base constructor also registers it for lifecycle
     * notifications.
     */
    private static KChatMgr instance;
    /**
     * Message codes carried in msg.what; each must be distinct within this class. They form their
     * own space apart from BaseConst, so INIT_CHATBAR sharing 1001 with CMD_onNewIntent causes no
     * clash.
     */
    final int OPEN_CHATBAR = 1;
    final int CLOSE_CHATBAR = 2;
    final int SHOW_KEYBOARD = 3;
    final int SET_MAXCHAR = 4;
    final int SET_TEXT = 5;
    final int SET_BTN_TEXT = 6;
    final int SET_SIZE = 7;
    final int SET_PLUS_BTN_TEXT = 8;
    final int SET_PLUS_BTN_VISIBILITY = 9;
    final int SET_BUTTON_ENABLE = 90;
    final int SET_HINT = 10;
    final int SET_CANCELABLE = 21;
    final int SET_HIDETOUCHOUT = 22;
    final int SET_INPUT_ENABLE = 23;

    final int SET_TOGGLE_PARAMS = 11;
    final int TWEEN_TOGGLE_CONTAINER = 12;
    final int TWEEN_TOGGLE_AUTO = 13;
    final int TWEEN_TOGGLE_STATUS = 14;

    /**
     * Codes this class sends itself, from reLayout, setUnityParams and onTest.
     */
    final int CALL_RELAYOUT = 1000;
    final int INIT_CHATBAR = 1001;

    final int CALL_ONTEST = 2000;

    /**
     * Null until initWithChatBar or initWithCreator runs; handleMessage calls it without a null
     * check.
     */
    private KChatBar chatBar;
    private KChatMgr()
    {
    }
    public static KChatMgr getInstance()
    {
        if(instance == null)
        {
            instance = new KChatMgr();
        }
        return instance;
    }
    /**
     * Lets a caller supply a ready bar; because mInited becomes true, the INIT_CHATBAR step later
     * skips creating another.
     */
    protected void initWithChatBar(KChatBar chatBar)
    {
        this.mInited = true;
        this.chatBar = chatBar;
    }

    /**
     * Builds a new bar on the Unity activity; reached through initChatBar, so it runs on the
     * handler's thread.
     */
    protected void initWithCreator()
    {
        this.mInited = true;
        Activity activity = UnityTool.getActivity();
        this.chatBar = new KChatBar(activity);
    }

    /**
     * The two settings are posted, so they reach the bar that the INIT_CHATBAR queued by
     * setUnityParams creates. Before that bar exists the text reads empty and a set text is
     * dropped, as the bar itself does before its views exist.
     */
    public void setAutoClear(final boolean value)
    {
        post(new Runnable() { public void run() { chatBar.kSetAutoClear(value); } });
    }

    public void setIMEAutoHideWithSend(final boolean value) {
        post(new Runnable() { public void run() { chatBar.kSetIMEAutoHideWithSend(value); } });
    }

    /**
     * Reads the bar directly on the caller's thread rather than through the message queue; returns
     * an empty string while no bar exists.
     */
    public String getInputText()
    {
        return chatBar != null ? chatBar.kGetInputText() : "";
    }

    /**
     * Also bypasses the queue; with no bar yet, the text is dropped.
     */
    public void setInputText(String text)
    {
        if (chatBar != null)
            chatBar.kSetInputText(text);
    }

    /**
     * Only this creator path forwards the Unity target to the bar; a bar handed in through
     * initWithChatBar does not get it here.
     */
    protected void initChatBar()
    {
        if(!mInited)
        {
            this.initWithCreator();
            this.chatBar.kSetUnityParams(unityObj, unityFunc);
        }
    }
    /**
     * Writes a static field on KChatBar, so it applies to the class as a whole rather than to one
     * bar.
     */
    public void setChatType(String barResString)
    {
        KChatBar.barResString = barResString;
    }

    /**
     * Throws until mInited is true, which happens once INIT_CHATBAR has been handled or
     * initWithChatBar was called.
     */
    public void callAction(int cmd, Object[] args) throws Exception
    {
        super.callAction(cmd, args);
    }
    @Override
    public void setUnityParams(String unityObj, String unityFunc)
    {
        super.setUnityParams(unityObj, unityFunc);
        // callAction2 is used because callAction would throw while mInited is still false; the
        // message is handled after this returns, and any exception is printed, not rethrown.
        try
        {
            callAction2(INIT_CHATBAR, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void reLayout() throws Exception
    {
        callAction(CALL_RELAYOUT, null);
    }
    public void onTest() throws Exception
    {
        callAction(CALL_ONTEST, null);
    }
    /**
     * Runs on the handler's thread. Single-argument commands use the sequential getters, which
     * read index 0 of a fresh KMessageParams; multi-argument ones read by index, e.g. SET_SIZE
     * with {"300","80","true"} gives kSetContentSize(300, 80, true).
     */
    public void handleMessage(Message msg)
    {
        // Never null, since callAction2 always wraps args, even a null array.
        KMessageParams p = (KMessageParams)msg.obj;
        switch (msg.what) {
            case CALL_RELAYOUT:
                chatBar.reLayout();
                break;
            case INIT_CHATBAR:
                this.initChatBar();
                break;
            case CALL_ONTEST:
                chatBar.onTest();
                break;
            case OPEN_CHATBAR:
                chatBar.kShow(true, p.getBoolean());
                break;
            case CLOSE_CHATBAR:
                chatBar.kShow(false, false);
                break;
            case SHOW_KEYBOARD:
                chatBar.kShowKeyBoard(p.getBoolean());
                break;
            case SET_MAXCHAR:
                chatBar.kSetMaxChars(p.getInt());
                break;
            case SET_TEXT:
                chatBar.kSetText(p.getString());
                break;
            case SET_BTN_TEXT:
                chatBar.kSetButtonText(p.getString());
                break;
            case SET_SIZE:
                chatBar.kSetContentSize(p.getInt(0), p.getInt(1), p.getBoolean(2));
                break;
            case SET_PLUS_BTN_TEXT:
                chatBar.kSetButtonTextWithTag(p.getString(0), p.getString(1));
                break;
            case SET_PLUS_BTN_VISIBILITY:
                chatBar.kSetButtonVisibilityWithTag(p.getString(0), p.getInt(1));
                break;
            case SET_BUTTON_ENABLE:
                chatBar.kSetButtonEnableWithTag(p.getString(0), p.getBoolean(1));
                break;
            case SET_HINT:
                chatBar.SetHint(p.getString());
                break;
            case SET_CANCELABLE:
                chatBar.kCancelOutTouch(p.getBoolean());
                break;
            case SET_HIDETOUCHOUT:
                chatBar.kSetHideTouchOut(p.getBoolean());
            break;
            case SET_INPUT_ENABLE:
                chatBar.kSetInputEnable(p.getBoolean());
            break;
            case SET_TOGGLE_PARAMS:
                chatBar.kSetToggleParams(p.getBoolean(0), p.getFloat(1), p.getFloat(2));
            break;
            case TWEEN_TOGGLE_CONTAINER:
                chatBar.kTweenToggleContainer(p.getInt(0), p.getInt(1), p.getFloat(2));
            break;
            case TWEEN_TOGGLE_AUTO:
                chatBar.onToggle(p.getFloat());
            break;
            case TWEEN_TOGGLE_STATUS:
                // Same method name as TWEEN_TOGGLE_CONTAINER, but with a fixed first argument of 0
                // and a boolean second argument.
                chatBar.kTweenToggleContainer(0, p.getBoolean(0), p.getFloat(1));
        }
    }

    @Override
    protected void onResume()
    {
        if (chatBar != null)
        {
            chatBar.onResume();
            UnityTool.getActivity().onWindowFocusChanged(true);
        }
    }

    /**
     * Left empty, so of the two only resume reaches the bar.
     */
    @Override
    protected void onPause() {

    }
}
