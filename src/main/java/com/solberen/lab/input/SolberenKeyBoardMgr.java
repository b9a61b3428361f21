/*
 * Singleton that lets callers on any thread drive the input dialog. Each request is packed into a
 * Message posted to this Handler, and handleMessage replays it on the handler's looper thread by
 * calling the matching SolberenInputDialog method. The no-argument Handler constructor binds to
 * the Looper of the thread that first calls getInstance, so that call must come from a thread with
 * a Looper, normally the UI thread. The dialog is built there with the activity UnityTool
 * supplies. Getters skip the queue and read the dialog directly.
 */
package com.solberen.lab.input;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solberen.lab.core.UnityTool;

public class SolberenKeyBoardMgr extends Handler {
    //for handler message queue
    static final int OPEN = 1;
    static final int CLOSE = 2;
    static final int SET_STRING = 3;
    static final int SET_COLOR = 4;
    static final int SET_TYPE = 5;
    static final int SET_IMEOPTION = 6;
    static final int ON_TEST = 7;
    static final int SET_ACTIONBUTTON = 9;

    /**
     * Created lazily by the first getInstance call, and that caller's thread decides where every
     * queued request runs.
     */
    static SolberenKeyBoardMgr instance = null;

    protected SolberenInputDialog dialog;

    protected String sHandler = "";


    public static SolberenKeyBoardMgr getInstance() {
        if (instance == null)
            instance = new SolberenKeyBoardMgr();
        return instance;
    }

    protected SolberenKeyBoardMgr() {

        Activity activity = UnityTool.getActivity();
        dialog = new SolberenInputDialog(activity);
        dialog.setOwnerActivity(activity);
    }
    public void setCurrentHandler(String str){
        sHandler = str;
    }

    /**
     * Bundle keys here must match the keys handleMessage reads back for OPEN.
     */
    public void openKeyBoard(int x, int y, int w, int h, boolean singleLine, int gravity) {
        Message msg = obtainMessage();
        msg.what = OPEN;
        Bundle data= new Bundle();
        data.putInt("px", x);
        data.putInt("py", y);
        data.putInt("width", w);
        data.putInt("height", h);
        data.putBoolean("singleLine", singleLine);
        data.putInt("align", gravity);

        msg.setData( data );
        msg.sendToTarget();
    }

    public void closeKeyBoard() {
        Message msg = obtainMessage();
        msg.what = CLOSE;
        msg.sendToTarget();
    }

    public void setColorAndSize( int bgColor, int fontColor, int size)
    {
        Message msg = obtainMessage();
        msg.what = SET_COLOR;
        Bundle data= new Bundle();

        data.putInt("bgColor", bgColor);
        data.putInt("fontColor", fontColor);
        data.putInt("size", size);
        msg.setData( data );

        msg.sendToTarget();
    }
    public void setKeyBoardString(String str, String tips ) {

            Message msg = obtainMessage();
            msg.what = SET_STRING;
            Bundle data= new Bundle();
            data.putString("text", str);
            data.putString("hint", tips);
            msg.setData( data );

            msg.sendToTarget();
    }

    /**
     * A single int travels in arg1, so no Bundle is needed.
     */
    public void setImeOptions(int imeOption){
        Message msg = obtainMessage();
        msg.what = SET_IMEOPTION;
        msg.arg1 = imeOption;
        msg.sendToTarget();
    }
    
    public void setInputType(int type) {
        Message msg = obtainMessage();
        msg.what = SET_TYPE;
        msg.arg1 = type;
        msg.sendToTarget();
    }

    public void showActionButton(boolean show, String text, int w, int h){
        Message msg = obtainMessage();
        msg.what = SET_ACTIONBUTTON;
        Bundle data= new Bundle();
        data.putBoolean("show", show);
        data.putString("text", text);
        data.putInt("width", w);
        data.putInt("height", h);
        msg.setData( data );

        msg.sendToTarget();
    }

    public void onTest() {

        Message msg = obtainMessage();
        msg.what = ON_TEST;
        msg.sendToTarget();
    }

    /**
     * Reads the dialog at once rather than through the queue, so right after setKeyBoardString it
     * can still return the old text until SET_STRING has run.
     */
    public String getKeyBoardString() {
        return dialog.getKeyBoardString();
    }

    public int getKeyBoardHeight() {
        return dialog.getKeyBoardHeight();
    }


    @Override
    public void handleMessage(Message msg) {
        // getData returns an empty Bundle for messages sent without one, such as CLOSE, SET_TYPE
        // and SET_IMEOPTION.
        Bundle data = msg.getData();
        switch (msg.what) {
            case OPEN:
                dialog.openKeyBoard(data.getInt("px"), data.getInt("py"), data.getInt("width"), data.getInt("height"), data.getBoolean("singleLine"), data.getInt("align"));
                break;
            case CLOSE:
                dialog.closeKeyBoard();
                break;
            case SET_STRING:
                dialog.setKeyBoardString(data.getString("text"), data.getString("hint"));
                break;
            case SET_COLOR:
                dialog.setColorAndSize(data.getInt("bgColor"), data.getInt("fontColor"), data.getInt("size"));
                break;
            case SET_TYPE:
                dialog.setInputType( msg.arg1 );
                break;
            case SET_IMEOPTION:
                dialog.setImeOptions( msg.arg1 );
                break;
            case ON_TEST:
                dialog.onTest();
                break;
            case SET_ACTIONBUTTON:
                dialog.showActionButton(data.getBoolean("show"), data.getString("text"), data.getInt("width"), data.getInt("height"));
                break;
            // Unknown codes are dropped.
            default:
                break;
        }
    }
}
