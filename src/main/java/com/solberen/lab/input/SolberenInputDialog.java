/*
 * Borderless, non-modal dialog holding an edit field and an optional action button, placed over
 * the Unity view to take text input. Callers position it with openKeyBoard and configure text,
 * type, colours and IME options. show() raises the soft keyboard and starts a NotifyThread that
 * reports position changes, while hide() stops that thread and reports the final text. Every
 * result reaches Unity as an "action:actionId:text" string sent to nativeCallback on
 * solberenInputMgr. Input can end through the IME action, the button, the back key or KBEditText's
 * handleAction.
 */
package com.solberen.lab.input;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberen.lab.Utils;
import com.solberen.lab.core.IActionHandler;
import com.solberen.lab.core.KBEditText;
import com.solberen.lab.core.KLinearLayout;
import com.solberen.lab.core.UnityTool;

public class SolberenInputDialog extends Dialog implements TextView.OnEditorActionListener, View.OnClickListener, IActionHandler {

	protected KLinearLayout inputCon;
	protected EditText inputText;
	protected Button actionButton;

	protected int keyboardHeight = 0;
	protected String cacheStr =  "";
	/**
	 * Set by setInputType only when the edit field is null.
	 */
	protected int inputType = -1;

	protected IMMResult immResult = new IMMResult();
	protected NotifyThread notifyThread = null;

	/**
	 * Action codes form the first field of every message sent to Unity: AC_ENTER carries the final
	 * text, AC_HEIGHT_CHANGE comes from NotifyThread, and AC_USER_ENTER marks the button or the
	 * configured IME action.
	 */
	public static final int AC_ENTER = 1;
	public static final int AC_HEIGHT_CHANGE = 2;
	public static final int AC_TEXT_CHANGE = 3;
	public static final int AC_USER_ENTER = 4;

	public static final String UNITY_OBJECT_NAME = "solberenInputMgr";
	public static final String UNITY_FUNC_NAME = "nativeCallback";


	public SolberenInputDialog(Context context) {
		super(context);

		inputCon = new KLinearLayout(context);
		inputCon.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		inputText = new KBEditText(context);
		((KBEditText) inputText).handler = this;
		inputText.setPadding(0, 0, 0, 0);
		inputCon.addView(inputText);

		inputText.setOnEditorActionListener(this);

		actionButton = new Button(context);
		// The button starts attached; showActionButton checks getParent before adding or removing
		// it, because adding a view that already has a parent throws.
		inputCon.addView(actionButton);

		actionButton.setOnClickListener(this);
	}

	/**
	 * Logs window attributes, container and edit field geometry, on-screen and in-window
	 * positions, IME state and the last IMM result; onClick also runs it.
	 */
	public void onTest(){
		int[] rect = new int[2];
		WindowManager.LayoutParams attributes = this.getWindow().getAttributes();

		Utils.LogI("KK", "WIN :" + attributes.x + ", " + attributes.y + " size:"
					+attributes.width + " * " + attributes.height + " Layout:" + attributes.toString());

		Utils.LogI("KKK", "inputCon Rect:" + inputCon.getWidth() + "*" + inputCon.getHeight() + " Padding:" + inputCon.getPaddingLeft() +"," + inputCon.getPaddingTop() + " LeftAndTop:" + inputCon.getLeft()+"," + inputCon.getTop());

		inputText.getLocationOnScreen( rect );
		Utils.LogI("KK", "input onSreen:" + rect[0] + " , " + rect[1]);
		inputText.getLocationInWindow(rect);
		Utils.LogI("KK", "input onWindow:" + rect[0] + " , " + rect[1]);

		logView( inputText, "inputText" );


		InputMethodManager imm = (InputMethodManager)UnityTool.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen=imm.isAcceptingText();
		if(isOpen) Utils.LogI("K", "Software Keyboard was shown");
		else Utils.LogI("K", "Software Keyboard was not shown");

		Utils.LogI("KKKK", "IMMRESULT:" + immResult.getResult());
	}

	protected void logView(View view, String name)
	{
		Utils.LogI("KKK", name + "Rect:" + view.getWidth() + "*" + view.getHeight() + " Padding:" + view.getPaddingLeft() +"," + view.getPaddingTop() + " LeftAndTop:" + view.getLeft()+"," + view.getTop());
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		this.setCancelable(true);

		Window win = this.getWindow();
		win.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // requestFeature must run before setContentView below, or the platform throws.
        win.requestFeature(Window.FEATURE_NO_TITLE);

        // No dimming and a transparent background leave only the edit row visible over the game.
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        // Lets touches outside the dialog pass through to the window behind it.
        win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        inputText.setGravity(Gravity.CENTER_VERTICAL);
        inputText.setSingleLine();

        setContentView(inputCon); 

        // show() also calls showKeyboard(true) directly, so the keyboard request happens twice on
        // each show.
        this.setOnShowListener( new OnShowListener(){

			@Override
			public void onShow(DialogInterface dialog) {
				SolberenInputDialog.this.showKeyboard(true);
			}
        	
        });

        this.setOnDismissListener( new OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				SolberenInputDialog.this.showKeyboard(false);
			} 
		});

	}

	protected void showKeyboard(boolean show)
	{
    	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.isActive();

        if (show) {
            inputText.requestFocus();
	        // The immResult receiver records the IME's answer, which onTest logs.
	        imm.showSoftInput(inputText, 0, immResult);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	    }
	    else {
            imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0, immResult );
            inputText.clearFocus();
	    }
	}

	/**
	 * Back goes through closeKeyBoard and hide, so the text is sent as AC_ENTER instead of the
	 * dialog just being cancelled.
	 */
	public void onBackPressed() {
		closeKeyBoard();
	}
	
	/**
	 * The action button enters the text as the IME's configured action does.
	 */
	@Override
	public void onClick(View view) {
		onTest();
		sendToUnity(AC_USER_ENTER, inputText.getImeOptions());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Matches the whole imeOptions value, flags included: with options IME_ACTION_SEARCH (3)
		// and actionId 3 this sends "4:3:<text>". If options carry extra flags the match fails and
		// the switch below handles the action.
		if (actionId != EditorInfo.IME_NULL && actionId == inputText.getImeOptions()) {
			sendToUnity(AC_USER_ENTER, actionId );
			return true;
		}

		// Standard actions finish input with AC_ENTER; any other action returns false so the view
		// applies its default handling.
		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
			case EditorInfo.IME_ACTION_GO:
			case EditorInfo.IME_ACTION_NEXT:
			case EditorInfo.IME_ACTION_SEARCH:
			case EditorInfo.IME_ACTION_SEND:
				inputDone( actionId );

				return true;
		}

		return false;
	}

	public void unitySendMessage( String msg ){
		unitySendMessage( UNITY_OBJECT_NAME, UNITY_FUNC_NAME, msg );
	}
	
	public void unitySendMessage( String name, String method, String msg ){
		UnityTool.UnitySendMessage( name, method, msg);
	}

	/**
	 * Only positive sizes are applied; 0 or a negative value keeps the current layout width or
	 * height.
	 */
	protected void setViewSize(View view, int width, int height)
	{
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		if ( width > 0 ) layoutParams.width = width;
		if ( height > 0 ) layoutParams.height = height;

		view.setLayoutParams(layoutParams);
	}

	/**
	 * With gravity LEFT|TOP, x and y become offsets from the screen's top-left corner. The window
	 * itself stays WRAP_CONTENT and takes its size from the resized edit field.
	 */
	protected void setRect(int pX, int pY, int w, int h){
		if ( inputCon == null ) return;

		setViewSize(inputText, w, h);

		Window window = getWindow();
		
		WindowManager.LayoutParams param = window.getAttributes();
		param.x = pX;
		param.y = pY;
		param.gravity = Gravity.LEFT | Gravity.TOP;
		window.setAttributes(param);
	}

	public void showActionButton(boolean bShow, String text, int width, int height)
	{
		if ( bShow )
		{
			if ( actionButton.getParent() == null )
				inputCon.addView(actionButton);
			actionButton.setText(text);
			setViewSize( actionButton, width, height );
		}
		else
		{
			if ( actionButton.getParent() != null )
				inputCon.removeView(actionButton);
		}
	}

	/**
	 * show() runs first so the window exists before setRect changes it. A positive gravity is used
	 * as given; otherwise single-line input centres vertically and multi-line input uses LEFT,
	 * e.g. gravity 0 with singleLine false gives LEFT.
	 */
	public void openKeyBoard(int px, int py, int w, int h, boolean singleLine, int gravity){
		this.show();
        this.setRect(px, py, w, h);

		inputText.setSingleLine(singleLine);

        int gravityDefault = Gravity.CENTER_VERTICAL;
        if ( !singleLine ) gravityDefault = Gravity.LEFT;
		if ( gravity > 0 ) inputText.setGravity(gravity);
		else inputText.setGravity(gravityDefault);
	}
	
	public void closeKeyBoard(){
		this.hide();
	}


	public void setInputType(int type)
	{
		if ( type < 0) return;

		if ( inputText != null )
			inputText.setInputType( type );
		else
			inputType = type;
	}
	/**
	 * Non-empty text replaces the content and moves the cursor to its end; null or empty text
	 * clears the field and shows the hint instead.
	 */
	public void setKeyBoardString(String str, String hintString ){

		if ( inputText != null )
		{
			if ( str != null && str.length() > 0 )
			{
				inputText.setText( str );
				inputText.setSelection( str.length() );
			}
			else
			{
				inputText.setHint( hintString );
				inputText.setText("");
			}
		}
		else
			this.cacheStr = str;

	}

	public void setColorAndSize( int bgColor, int fontColor, int fontSize)
	{
		inputText.setBackgroundColor( bgColor );
		inputText.setTextColor( fontColor );
		// A size of 0 or less keeps the current size; setTextSize(float) takes scaled pixels.
		if ( fontSize > 0)
			inputText.setTextSize( fontSize );
	}

	public void setImeOptions( int imeOption )
	{
		inputText.setImeOptions( imeOption );
	}
	
	public int getKeyBoardHeight()
	{
		return keyboardHeight;
	}
	
	public String getKeyBoardString(){
		return inputText.getText().toString();
	}

	/**
	 * The first super.show() also runs onCreate, which builds the window before the keyboard and
	 * polling thread start.
	 */
	@Override
	public void show() {
		super.show();

		showKeyboard( true );
		startNotify();
	}

	/**
	 * notifyThread is non-null only between show and hide, so calling this twice (back key, then
	 * close) sends a single final "1:0:<text>" message.
	 */
	public void hide()
	{
		if ( notifyThread != null )
		{
			super.hide();
			showKeyboard( false );

			endNotify();
			inputDone(0);
		}
	}

	/**
	 * Only AC_ENTER closes the keyboard; all other actions are ignored.
	 */
	public void handleAction(int action, Object view, Object par) {
		if ( action == AC_ENTER )
         	closeKeyBoard();
	}

	protected void startNotify()
	{
		// Guard keeps at most one polling thread per show.
		if ( notifyThread == null) {
			notifyThread = new NotifyThread(inputText);
            notifyThread.start();
		}
	}

	protected void endNotify()
	{
		if ( notifyThread != null) {
			notifyThread.cancel();
			notifyThread = null;
		}
	}

	protected void inputDone( int actionID )
	{
		sendToUnity(AC_ENTER, actionID, getKeyBoardString() );
	}
	protected void sendToUnity(int ac, int actionID )
	{
		sendToUnity( ac, actionID, getKeyBoardString() );
	}
	/**
	 * E.g. ac 1, actionID 0 and text "abc" produce "1:0:abc".
	 */
	protected void sendToUnity(int ac, int actionID, String str)
	{
		//AC:ActionID:String
		String msg = ac+":"+actionID + ":"+ str;
		unitySendMessage( msg );
	}

}
