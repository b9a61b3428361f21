/*
 * Shows a floating edit box as a dialog and reports what the user does to Unity. KInputAndroid
 * calls updateInput to place and configure the field and raise the keyboard, and closeInput to
 * hide it. The editor action, outside touches and the edit text's handler callback all feed into
 * these two paths. Results go out through sendResultAction as JSON to
 * KInputMgr.handleNativeResult. inputParameter is non-null only while an input is open, and
 * several paths check it before acting.
 */
package com.solberen.lab.newInput;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.solberen.lab.core.IActionHandler;
import com.solberen.lab.core.KBEditText;
import com.solberen.lab.core.UnityTool;

import java.util.Timer;
import java.util.TimerTask;

public class KInputView extends Dialog implements IActionHandler,TextView.OnEditorActionListener{

	final static String UNITY_OBJ = "KInputMgr";
	final static String UNITY_FUNC = "handleNativeResult";
	
	protected Window win;
	protected boolean onCreated = false;
	protected KInputParameter inputParameter = null;	
	protected KBEditText kbEditText;
	protected boolean keyboardShowed = false;
	private Timer kClearTimer;

	public KInputView(Context context) {
		super(context);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs on the first show, so kbEditText stays null until updateInput has shown
        // the dialog once.
        super.onCreate(savedInstanceState);
        setCancelable(true);
        win = getWindow();
        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		win.setGravity(Gravity.LEFT | Gravity.TOP);
        // requestFeature must come before setContentView, or the window throws.
        win.requestFeature(Window.FEATURE_NO_TITLE);
		win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		win.setBackgroundDrawableResource(android.R.color.transparent);
		// Not being touch-modal lets touches outside the dialog reach the window below, while
		// watch-outside-touch still delivers them here as ACTION_OUTSIDE for dispatchTouchEvent.
		win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		win.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		int input_layout_id = UnityTool.getResId("R.layout.kinput_new");
        setContentView(input_layout_id);
        int edit_text_id = UnityTool.getResId("R.id.kNewInputText");
        kbEditText = (KBEditText) findViewById(edit_text_id);   
        kbEditText.setOnEditorActionListener(this);
        // Lets the edit text call handleAction on this view.
        kbEditText.handler = this;
        onCreated = true;
    }
	
	public void updateInput(KInputParameter input){
		inputParameter = input;
		// show comes first because onCreate, which finds kbEditText, runs only then.
		show();
		
		// Replaces the full-width, wrap-height layout set in onCreate with the caller's pixel size
		// and position.
		kSetSize(inputParameter.x, inputParameter.y, inputParameter.width, inputParameter.height);
		kbEditText.setText(inputParameter.text);
		kbEditText.setHint(inputParameter.hintText);
		
		// setSelection throws when the index lies past the text, as with cursorIndex 5 on "ab".
		// The error is printed and the cursor stays where setText left it.
		try{
			kbEditText.setSelection(inputParameter.cursorIndex);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(inputParameter.maxChars>0){
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(inputParameter.maxChars);
			kbEditText.setFilters(filterArray);
		}
		if(inputParameter.fontSize>0){
			kbEditText.setTextSize(inputParameter.fontSize);
		}
		// The cast keeps the low 32 bits, which Android reads as ARGB.
		kbEditText.setTextColor((int)inputParameter.fontColor);
		kbEditText.setBackgroundColor((int)inputParameter.backgroundColor);
		// Each input starts from the layout's plain text type, so no bits of an earlier input stay.
		kbEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		kbEditText.setSingleLine(inputParameter.singleLine);
		// setSingleLine(false) adds the multi-line flag to the input type, so reading the type
		// back keeps that flag.
		int typeFlags = kbEditText.getInputType();
		// Flags are added with OR onto that type and its single-line setting.
		kbEditText.setInputType(typeFlags | inputParameter.inputType);
        
        if(inputParameter.singleLine){
        	int action = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        	// inputAction values match EditorInfo's IME_ACTION constants (6 is IME_ACTION_DONE),
        	// so they go straight into the action bits.
        	action |= inputParameter.inputAction;
        	kbEditText.setImeOptions(action);
        } else {
        	kbEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        textAlign();
        kShowKeyBoard(true);
	}
	
	protected void textAlign(){
		kbEditText.setGravity(inputParameter.textAlign);
	}
	
	public void closeInput(){
		// Only an open input is closed, so a repeated close does nothing. hide keeps the dialog
		// and its views for the next updateInput.
		if(inputParameter != null){
			kShowKeyBoard(false);
			inputParameter = null;
	        this.hide();
		}
	}
	
	public void dismiss(){
		// The clear timer is cancelled after the dialog closes, so a pending clear cannot repost
		// an input later.
		kShowKeyBoard(false);  
        super.dismiss();
		if (kClearTimer != null) {
			kClearTimer.cancel();
			kClearTimer = null;
		}
	}
	
	public String getInputText(){
		if(kbEditText!=null){
			return kbEditText.getText().toString();
		}
		return "";
	}
	
	protected void sendResultAction(int action, String text, KExtraData data){
		// A null text means the current contents of the edit text are sent.
		if(text==null){
			text = getInputText();
		}
		KInputResult result = new KInputResult(action, text, data);
		UnityTool.UnitySendMessage(UNITY_OBJ, UNITY_FUNC, result.jsonString());
	}

	public void handleAction(int action, Object param1, Object param2) {
		if(action==1){
			imeBackPressed();
		}
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
	    // Reacts only to the key set as the IME action. For example, options
	    // IME_FLAG_NO_EXTRACT_UI | 6 mask to 6, so the Done key matches. A multi-line field has
	    // action 0 there, which equals IME_NULL and never passes. Empty text sends nothing.
	    if (actionId != EditorInfo.IME_NULL && actionId == (kbEditText.getImeOptions() & EditorInfo.IME_MASK_ACTION)) {
			String text = getInputText();
			if(text!=null && text.length()>0){
				if (inputParameter == null || !inputParameter.finishWhileClickDone) {
					sendResultAction(1, null, null);
					kIMEClear();
				}
			}
	    }
	    // Returning true marks the action as handled, so the system skips its default handling for
	    // that key.
	    boolean eventResult = false;
	    if (!inputParameter.finishWhileClickDone)
	    	eventResult = true;
	    return eventResult;
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) { 
		if (inputParameter != null && inputParameter.finishWhileTouchOut) {
			if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
				// Closing goes through the handler message rather than a direct closeInput call.
				KInputAndroid.getInstance().closeInput();
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	protected void imeBackPressed(){
		closeInput();
	}
	
	/**
	 * After a 10 ms delay on the timer thread, this empties the stored text and reposts the
	 * parameters through KInputAndroid, so the refresh runs on the handler's thread. One Timer is
	 * reused until dismiss cancels it.
	 */
	private void kIMEClear() {
		if (inputParameter != null && inputParameter.clearAfterClickDone) {
			if (kClearTimer == null) {
				kClearTimer = new Timer();
			}
			TimerTask task = new TimerTask() {
				public void run() {
					try {
						inputParameter.text = "";
						KInputAndroid.getInstance().updateInput(inputParameter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			kClearTimer.schedule(task, 10);
		}
	}

	protected void kSetSize(int x, int y, int width, int height)
	{
		Window window = getWindow();     
		// With gravity set to left and top in onCreate, x and y are offsets from the top-left
		// corner.
		WindowManager.LayoutParams wl = window.getAttributes();   
		wl.width = width;          
		wl.height = height;
		wl.x = x;
		wl.y = y;
		window.setAttributes(wl); 
	}

	protected void kShowKeyBoard(boolean isShow)
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if(isShow)
		{
			// The edit text takes focus first because the input method shows only for the focused
			// view.
			kbEditText.requestFocus();
			imm.showSoftInput(kbEditText,InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);  
			keyBoardWillShow();
		}
		else
		{
			IBinder windowToken=kbEditText.getWindowToken();
			imm.hideSoftInputFromWindow(windowToken,0);
			kbEditText.clearFocus();
			keyBoardWillHide();
		}
		keyboardShowed = isShow;
	}

	protected void keyBoardWillShow(){
	}
	
	protected void keyBoardWillHide(){
		// Hiding the keyboard sends close action 8; closeInput and dismiss report through it.
		sendResultAction(8, null, null);

	}
}
