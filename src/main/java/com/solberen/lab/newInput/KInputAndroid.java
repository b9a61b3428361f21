/*
 * Routes text-input commands to one KInputView through Android messages: updateInput posts code 1
 * with the parameters, closeInput posts code 2, and handleMessage applies them on the handler's
 * thread.
 */
package com.solberen.lab.newInput;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.solberen.lab.core.UnityTool;

public class KInputAndroid extends Handler{
	
	private static KInputAndroid _instance = null;
	
	public static KInputAndroid getInstance(){
		if(_instance==null)
			_instance = new KInputAndroid();
		return _instance;		
	}
	
	protected KInputView inputView;
	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so the first
	 * getInstance call must run on a thread that has one.
	 */
	protected KInputAndroid(){
		Activity activity = UnityTool.getActivity();
		inputView = new KInputView(activity);
	}
	
	public void updateInput(String inputJson){
		KInputParameter input = KInputParameter.parameterFromJSON(inputJson);
		updateInput(input);
	}
	
	public void updateInput(KInputParameter input){
		// A null input, as returned for JSON that failed to parse, posts nothing.
		if(input!=null){
			Message m = obtainMessage();
			m.what = 1;
			m.obj = input;
			m.sendToTarget();
		}
	}
	
	public void closeInput(){
		Message m = obtainMessage();
		m.what = 2;
		m.sendToTarget();
	}
	
	public void handleMessage(Message m){
		switch(m.what){
		case 1:
			inputView.updateInput((KInputParameter)m.obj);
			break;
		case 2:
			inputView.closeInput();
		}
	}
	
	public String getInputText(){
		return "";
	}
}
