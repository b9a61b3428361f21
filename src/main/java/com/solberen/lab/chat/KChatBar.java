/*
 * Builds a chat input bar along the bottom-left of the screen from the layout named by
 * barResString, and reports user actions to Unity as "code:text" strings through
 * UnityTool.UnitySendMessage, using the object and function set by kSetUnityParams. onCreate sets
 * up the window and then calls initComponents, which finds the views by tag, before uiCreated,
 * which wires listeners onto those views. Keyboard state lives in keyboardShowed, and
 * keyBoardWillShow and keyBoardWillHide both update it and report it. show and hide start and stop
 * a NotifyThread whose position changes come back through handleAction. An optional toggle
 * container slides sideways by TranslateAnimation, and the animation callbacks resize the window
 * and switch the input controls' visibility.
 */
package com.solberen.lab.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.lab.Utils;
import com.solberen.lab.core.IActionHandler;
import com.solberen.lab.core.KBEditText;
import com.solberen.lab.core.UnityTool;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class KChatBar extends KChatDialog implements android.view.View.OnClickListener, IActionHandler ,TextView.OnEditorActionListener , View.OnTouchListener ,Animation.AnimationListener
{

	/**
	 * Static and read by initComponents as "R.layout." plus this value, so it must be set before
	 * onCreate, and a change affects every bar created afterwards.
	 */
	public static  String barResString= "chatbar";
	// EditText 如果不设置这个属性，软键盘则会把输入框盖住
	public static final int DEF_INPUT_MODE=WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
	/**
	 * Starts at -1 so that the first onTest call normally logs, and later calls log only when the
	 * hit rect's vertical center moves.
	 */
	static int lastHitRectCenterY = -1;
	static final String TAG = "KCHAT";
	
	protected ViewGroup kMainContainer;
	protected Button kSendButton;
	protected KBEditText kInputText;
	protected Button kToggleButton;
	protected ViewGroup kToggleContainer;
	/**
	 * Static, so it holds the toggle container found by the most recent initComponents of any
	 * instance.
	 */
	public static View sToggleContainer;
	
	protected boolean bHideWithSend = false;
	protected boolean bAutoClear = true;
	protected boolean bHideTouchOut = false;
	
	/**
	 * When false, startNotify only cancels an existing thread and starts none.
	 */
	public boolean useNotifyThread = true; 
	protected NotifyThread notifyThread = null;
	/**
	 * Shared scratch rectangle that onTest reuses on each call.
	 */
	static  Rect tRect = new Rect();
	protected String UnityObj;
	protected String UnityFunc;
	
	/**
	 * Applied to the window in onCreate and replaced by kShow on each show.
	 */
	protected int softInputMode = DEF_INPUT_MODE;
	protected boolean keyboardShowed = false;
	protected Window win;
	
	/**
	 * Each code becomes the prefix of a "code:text" message to Unity, so the Unity receiver
	 * depends on these exact values.
	 */
	final int AC_BTN_SEND = 1;
	final int AC_IME_SEND = 4;
	final int AC_IME_BACK_PRESS = 2;
	final int AC_CHATBAR_BACK_PRESS = 3;
	final int AC_PLUSBTN = 5;
	final int AC_POS_CHANGED = 6;
	final int AC_KEYBOARD_SHOWED = 7;
	final int AC_KEYBOARD_HIDDEN = 8;
	final int AC_ON_RESUME = 9;
	final int AC_TOGGLE_TWEEN_END = 10;
	final int AC_DISMISS = 11;
    
	/**
	 * Set at the end of initComponents; kShow(false) and onResume do nothing while it is false.
	 */
	protected boolean inited = false;
	protected boolean autoToggle = true;
	/**
	 * toggleTime is in seconds, and togglePercent is the fraction of the container width pushed
	 * off the left edge when it is closed.
	 */
	protected float toggleTime = 0.2f;
	protected float togglePercent = 0.87f;
	/**
	 * A negative id stops onAnimationEnd from sending the tween-end message.
	 */
	protected int curTweenId = 0;
	/**
	 * True when the tween target leaves the container open, meaning its left offset is at or to
	 * the right of minus half its width.
	 */
	protected boolean willOut = false;
	protected boolean isTween = false;
	
	/**
	 * Same object as the toggle container's layout params; the target margins are written here and
	 * then applied in onAnimationEnd.
	 */
	protected RelativeLayout.LayoutParams tweenLayoutParams;
	/**
	 * Keyed by each button's tag string; a later button with the same tag replaces the earlier
	 * entry.
	 */
	protected HashMap<String, Button> buttonDictionary = new HashMap<String, Button>();
	
	/**
	 * Created on first use by kIMEClear, reused after that, and cancelled and dropped in dismiss.
	 */
	private Timer kClearTimer;
	
	public KChatBar(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    setCancelable(true);
	    
	    win = getWindow();
        // Full width and wrapped height, anchored to the bottom-left by the gravity set on the
        // next line.
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setGravity(Gravity.BOTTOM|Gravity.LEFT);
	    
        //去掉Dialog的标题，需要在setContentView()之前，否则会报错
        win.requestFeature(Window.FEATURE_NO_TITLE);
        
        // No dimming and a transparent background, so only the bar's own views are drawn over the
        // window behind.
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setBackgroundDrawableResource(android.R.color.transparent);
        win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); //窗口外的触摸事件传给后面的窗口
        win.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH); //可以监听TOUCH外事件
        win.setSoftInputMode(softInputMode);

		
		// uiCreated dereferences kInputText and kMainContainer, so initComponents has to run
		// first.
		initComponents();
		uiCreated();
		
		
		// MATCH_PARENT is negative, so kSetSize takes the display-width branch, and a height of 0
		// keeps the current window height.
		kSetSize(ViewGroup.LayoutParams.MATCH_PARENT,0);
		
        // A 0.01 s tween to the current left margin runs the animation callbacks once, which set
        // control visibility and window width to match the starting position; id 0 also sends the
        // tween-end message.
        if(kToggleContainer!=null)
        {
        	tweenLayoutParams = (RelativeLayout.LayoutParams) kToggleContainer.getLayoutParams();
        	int curWidth = tweenLayoutParams.leftMargin;
        	kTweenToggleContainer(0, curWidth, 0.01f) ;
        }
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)  
	void SetImmersiveMode()
	{  
        View decorView = getWindow().getDecorView();
        // Hide the status bar and the navigation bar in sticky immersive mode.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	} 
	
	protected void initComponents()
	{
       setContentView(UnityTool.getResId("R.layout."+barResString));  
       ViewGroup root = (ViewGroup)win.getDecorView();
       // Takes the decor view's first child as the main container that every tag lookup searches.
       kMainContainer = (ViewGroup)root.getChildAt(0);
       // The send button and input field are cast without null checks and used unguarded later, so
       // the layout must contain both tags; the toggle button and container are optional.
       kSendButton =  (Button)kMainContainer.findViewWithTag("kTagSendButton");
       kInputText = (KBEditText)kMainContainer.findViewWithTag("kTagInputText");
       
       View view = kMainContainer.findViewWithTag("kTagToggleButton");
       if(view!=null){
    	   kToggleButton = (Button)view;
       }
       
       view = kMainContainer.findViewWithTag("kTagToggleContainer");
       if(view!=null){
    	   kToggleContainer = (ViewGroup) view;
    	   sToggleContainer = kToggleContainer;
       }
       
       // Lets onTouch report the keyboard as shown when the field is tapped.
       kInputText.setOnTouchListener(this);
       inited = true;
       
	}
	
	protected void uiCreated()
	{
		   // onEditorAction checks incoming action ids against these option bits.
		   kInputText.setImeOptions(EditorInfo.IME_ACTION_SEND|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		   // Lets the edit text send actions back through handleAction.
		   kInputText.handler = this;
		   kInputText.setOnEditorActionListener(this);
		   kInputText.addTextChangedListener(new TextWatcher()
		   {
			   public void onTextChanged(CharSequence s, int start,int before, int count){}
			   public void beforeTextChanged(CharSequence s, int start,int count, int after){}
			   public void afterTextChanged(Editable s){kOnTextChanged();}
			   
		   });
		   // Registers this as the click listener of every Button in the tree, the send button
		   // included.
		   iterViewGroup(kMainContainer);
	}
	
	protected void kOnTextChanged()
	{
	    String str = this.kGetInputText();
	    kSendButton.setEnabled(str!=null && str.length()>0);
	}
	
	/**
	 * Recursive depth-first walk; every Button reached must have a tag, because
	 * getTag().toString() is called on it.
	 */
	protected void iterViewGroup(ViewGroup group)
	{
		if(group==null)return;
		int count = group.getChildCount();
		for(int i = 0; i < count; i++) {
	         View child = group.getChildAt(i);
	         if(child instanceof Button){
	        	 Button btn = (Button)child;
	        	 String key = btn.getTag().toString();
	        	 buttonDictionary.put(key, btn);
	        	 btn.setOnClickListener(this);
	        	 Utils.LogI(TAG, "Button add Listener:" + key);
	         }else if(child instanceof ViewGroup){
	        	iterViewGroup((ViewGroup)child);
	         }
	    }
	}
	
	public void SetHint(String text)
	{
		if(kInputText!=null)
		{
			kInputText.setHint(text);
		}
	}
	
	public void kSetMaxChars(int maxLength)
	{
		if(kInputText!=null)
		{
			// Replaces every existing input filter with this single length limit.
			InputFilter.LengthFilter fixLenFilter = new InputFilter.LengthFilter(maxLength);
			InputFilter filters [] = new InputFilter[]{fixLenFilter};
			kInputText.setFilters(filters);
		}
	}
	
	@Override
	public void onClick(View view) 
	{
		if(view == kSendButton)
		{
			// The message carries the current text, so it must be sent before kClear empties the
			// field.
			callUnity(AC_BTN_SEND);
		    kClear();
		    if(bHideWithSend)
		    {
		    	kShowKeyBoard(false);
		    }
		}
		else
		{
			// The toggle button slides the container only when autoToggle is on, but its tag is
			// still reported below either way.
			if( view == kToggleButton && autoToggle)
			{
				onToggle();
			}
			
			// Every button except send reports its tag, for example tag "kTagToggleButton" sends
			// "5:kTagToggleButton".
			callUnity(""+AC_PLUSBTN+":"+view.getTag().toString());
		}
	}
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// IME_NULL is skipped; any other id passes when it shares a bit with the options, as
		// IME_ACTION_SEND does.
		if(actionId != EditorInfo.IME_NULL)
		{
			if( (kInputText.getImeOptions() & actionId) > 0)
			{
				String str = this.kGetInputText();
		    	if(str!=null && str.length()>0)
		    	{
		    		this.callUnity(AC_IME_SEND);
		    		// The text was already sent above, so clearing is deferred through kIMEClear.
		    		this.kIMEClear();
		    	}
			}
		}
		
		// Returns true, meaning handled, unless bHideWithSend is set, in which case the default
		// editor action still runs.
		return !bHideWithSend;
	}
	
	@Override
	public void handleAction(int action, Object param1, Object param2)
	{
		// 1: back pressed in the input box, 9: position changed
		if(action == 1)
		{
			this.imeBackPressed();
		}
		else if(action == NotifyThread.POS_CHANGED)
		{
	        // Forwarded as "6:" followed by param1.
	        callUnity(AC_POS_CHANGED+":"+param1);
		}
	}
	
	public void onBackPressed()
	{
		// super is not called, so the back key only notifies Unity and leaves the window open.
		callUnity(AC_CHATBAR_BACK_PRESS);
	}
	
	public boolean onTouch(View v, MotionEvent e) 
	{
		if(v == kInputText)
		{
			if(e.getAction() == MotionEvent.ACTION_DOWN)
			{
				inputTextTouched();
			}
		}
		
	    // Returning false leaves the touch to the edit text for focus and caret handling.
	    return false;
	}
	
	public void kSetIMEAutoHideWithSend(boolean bHide)
	{
		bHideWithSend = bHide;
	}
	
	public void kShowKeyBoard(boolean bShow)
	{
		// Showing marks keyboardShowed through keyBoardWillShow. Hiding sends the hidden message
		// only if keyboardShowed was still true, which is why the field is assigned only at the
		// end.
		InputMethodManager inputMgr = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		Utils.LogI("CHATBAR", "show keyboard:"+bShow);
		
		if(bShow)
		{
			kInputText.requestFocus();
			inputMgr.showSoftInput(kInputText, InputMethodManager.SHOW_FORCED);
			inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			keyBoardWillShow();
		}
		else
		{
			inputMgr.hideSoftInputFromWindow(kInputText.getWindowToken(), 0);
			kInputText.clearFocus();
			keyBoardWillHide();
		}
		
		keyboardShowed = bShow;
	}
	
	public void kSetHideTouchOut(boolean bTouch)
	{
		bHideTouchOut = bTouch;
	}
	
	/**
	 * true makes outside touches cancel the window and stop passing to the window behind; false
	 * restores pass-through and turns off cancelling.
	 */
	public void kCancelOutTouch(boolean canceled) 
	{
		if(canceled) 
		{
			this.setCanceledOnTouchOutside(true);
			this.setCancelable(true);
			win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		} else 
		{
			win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			this.setCancelable(false);
			this.setCanceledOnTouchOutside(false);
		}
	}
	
	/**
	 * The field regains focus after it is emptied, so typing can continue.
	 */
	public void kClear(boolean bClearText)
	{
		if(bClearText)
		{
			this.kSetText("");
	        kInputText.requestFocus();
		}
	}
	
	public void kClear()
	{
		kClear(bAutoClear);
	}
	
	/**
	 * The reset runs on the Timer's own thread 10 ms later through KChatMgr; exceptions are
	 * printed and swallowed.
	 */
	private void kIMEClear()
	{
		if(bAutoClear)
		{
			if(kClearTimer==null)
			{
				kClearTimer = new Timer();
			}
			TimerTask task = new TimerTask()
			{
				@Override
				public void run()
				{ 
					try
					{
						// 5: set the input text
						KChatMgr.getInstance().callAction(5, new String[]{""});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				} 
			};
			kClearTimer.schedule(task, 10);
		}
	}
	
	/**
	 * A non-positive sx or sy keeps that dimension, the window is resized to the resulting
	 * container size, and the toggle container gets the same size.
	 */
	public void kSetContentSize(int sx,int sy, boolean isAnim)
	{
		FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)kMainContainer.getLayoutParams());
		if(sx>0)params.width = sx;
		if(sy>0)params.height = sy;
		this.kSetSize(params.width, params.height);
		kMainContainer.setLayoutParams(params);
		
		if(kToggleContainer!=null)
		{
			if(sx>0)tweenLayoutParams.width = sx;
			if(sy>0)tweenLayoutParams.height = sy;
			kToggleContainer.setLayoutParams(tweenLayoutParams);
		}
		
		if(isAnim)
		{
			// Tween id -1 suppresses the tween-end message to Unity. Duration 0 snaps the
			// container to the closed offset of its width at once. Example: width 400 gives -348.
			kTweenToggleContainer(-1, false, 0.0f);
		}
	}
	
	/**
	 * w>0 is exact, w<0 uses the display width, w==0 uses the main container's current width, and
	 * h<=0 keeps the height.
	 */
	public void kSetSize(int w, int h)
	{
	    Window window = getWindow();
	    WindowManager.LayoutParams params = window.getAttributes();
	    if(w>0)
	    {
	    	params.width = w;
	    }
	    else if(w<0)
	    {
    		DisplayMetrics metrics = new DisplayMetrics();
    		
    		window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		params.width = metrics.widthPixels;
	    }
	    else
	    {
	    	params.width = kMainContainer.getWidth();
	    }
	    
	    if(h>0)
	    {
	    	params.height = h;
	    }
	    
	    params.gravity = Gravity.BOTTOM | Gravity.LEFT;
	    window.setAttributes(params);
	}
	
	public void kSetUnityParams(String obj, String fun)
	{
		UnityObj = obj;
		UnityFunc = fun;
	}
	
	public void kSetAutoClear(boolean bAuto)
	{
		bAutoClear = bAuto;
	}
	
	public void kSetText(String str)
	{
		if(kInputText==null)
		{
			return;
		}
		
		kInputText.setText(str);
		
		if(kInputText.length()>0)
		{
	        // The caret goes before the last character kept. For "abc" the selection index is 2.
	        kInputText.setSelection(kInputText.length()-1);
		}
	}
	
	public void kSetButtonText(String str)
	{
		if(kSendButton!=null)
		{
			kSendButton.setText(str);
		}
	}
	
	/**
	 * Searches the main container by tag; views that are missing or are not Buttons are silently
	 * ignored, and the two methods below behave the same way.
	 */
	public void kSetButtonTextWithTag(String tag, String str)
	{
		View btn = kMainContainer.findViewWithTag(tag);
		if(btn!=null && btn instanceof Button)
		{
			((Button)btn).setText(str);
		}
	}
	
	public void kSetButtonVisibilityWithTag(String tag, int visibility)
	{
		View btn = kMainContainer.findViewWithTag(tag);
		if(btn!=null && btn instanceof Button)
		{
			btn.setVisibility(visibility);
		}
	}
	
	public void kSetButtonEnableWithTag(String tag, boolean enable)
	{
		View btn = kMainContainer.findViewWithTag(tag);
		if(btn!=null && btn instanceof Button)
		{
			btn.setEnabled(enable);
		}
	}
	
	protected void onToggle()
	{
		this.onToggle(toggleTime);
	}

	protected void onToggle(float tweenTime)
	{
		if(kToggleContainer==null) return;
		// Opens when less than half of the container is visible. Example: width 400 with left -348
		// is below -200, so it opens; with left 0 it closes.
		if(kToggleContainer.getLeft() < -kToggleContainer.getWidth()/2)
		{
			kTweenToggleContainer(0, true, tweenTime);
		}
		else
		{
			kTweenToggleContainer(0, false, tweenTime);
		}
	}
	
	public void kSetToggleParams(boolean autoToggle,float _toggleTime,float _togglePercent)
	{
		this.autoToggle = autoToggle;
		toggleTime = _toggleTime;
		togglePercent = _togglePercent;
	}
	

	/**
	 * The closed offset is the width times togglePercent, truncated and negated. The width comes
	 * from the params, falling back to the measured width when the params value is MATCH_PARENT or
	 * WRAP_CONTENT.
	 */
	public void kTweenToggleContainer(int tweenId,boolean open,float duration)
	{
		int moveX = 0;
		if(kToggleContainer==null) return;
		if(open)
		{
			moveX = 0;
		}
		else
		{
			int w = tweenLayoutParams.width;
			if(w<=0)
			{
				w = kToggleContainer.getWidth();
			}
			moveX = -(int)( w * togglePercent);
		}
		
		kTweenToggleContainer(tweenId, moveX, duration);
	}


	
	public void kTweenToggleContainer(int tweenId, int movex, float duration)
	{
	    
	    if(kToggleContainer!=null)
	    {
	    	// Only a negative duration falls back to toggleTime; 0 is kept and animates at once.
	    	if ( duration < -0.0001 )duration = toggleTime;
	    	curTweenId = tweenId;
	        // TranslateAnimation works relative to the current position, so the distance is the
	        // target minus the current left.
	        int dx =  movex - kToggleContainer.getLeft();
	        TranslateAnimation ta = new TranslateAnimation(0,dx,0,0);
	        ta.setDuration((long)(duration*1000));
	        ta.setAnimationListener(this);
	        ta.setFillEnabled(true);
	        ta.setFillAfter(true);
	        tweenLayoutParams = (RelativeLayout.LayoutParams)kToggleContainer.getLayoutParams();
	        // Moving both margins by the same amount keeps the width, e.g. -348 gives left -348
	        // and right 348; they are applied through setLayoutParams in onAnimationEnd.
	        tweenLayoutParams.leftMargin = movex;
	        tweenLayoutParams.rightMargin =  -movex;
	        // Example: width 400 and movex -348 gives -348 >= -200, which is false, so this tween
	        // closes the container.
	        willOut = movex >= -kToggleContainer.getWidth()/2;
	        isTween = true;
	        kToggleContainer.startAnimation(ta);
	    }
	}

	/**
	 * When opening, the controls are shown and the window is widened before the slide so there is
	 * room for it; when closing, only the keyboard is hidden here.
	 */
	public void onAnimationStart(Animation animation)
	{
		
        if(autoToggle)
        {
	        if(willOut)
	        {
	        	kInputText.setVisibility(View.VISIBLE);
	        	kSendButton.setVisibility(View.VISIBLE);
	        	int nw = tweenLayoutParams.width;
	        	if(nw<=0)
	        	{
	        		nw = kMainContainer.getWidth();
	        		tweenLayoutParams.width = nw;
	        	}
	        	kSetSize(nw,0);
	        }
	        else
	        {
	        	kShowKeyBoard(false);
	        }
        }
        
	}
	
	public void onAnimationEnd(Animation animation)
	{
		// The fill-after animation is cleared before the params are applied, so the view moves to
		// its real margins in a single step.
		kToggleContainer.clearAnimation();
		kToggleContainer.setLayoutParams(tweenLayoutParams);
		
        if(autoToggle)
        {
	        if(willOut)
			{
	            kSendButton.setVisibility(View.VISIBLE);
	            kInputText.setVisibility(View.VISIBLE);
			}
			else
			{
				kSendButton.setVisibility(View.INVISIBLE);
				kInputText.setVisibility(View.INVISIBLE);
				// Shrinks the window to the part still on screen, for example 400 + (-348) = 52
				// px.
				kSetSize(kMainContainer.getWidth()+ tweenLayoutParams.leftMargin,0);
			}
        }
        
		isTween = false;
        if(curTweenId>=0)
        {
        	// Sends "10:true" or "10:false" according to whether the container ended open.
        	callUnity(AC_TOGGLE_TWEEN_END, String.valueOf(willOut));
        }
        
        kMainContainer.invalidate();
	}

	public void onAnimationRepeat(Animation animation)
	{
		
	}
	
	public String kGetInputText()
	{
		// Returns an empty string instead of null when there is no input field.
		return kInputText!=null? kInputText.getText().toString() : "";
	}
	
	public void kSetInputEnable(boolean enable)
	{
		if(kInputText!=null)
		{
			kInputText.setEnabled(enable);
		}
	}
	
	/**
	 * Unlike kSetText, this leaves the caret where setText puts it.
	 */
	public void kSetInputText(String str)
	{
		if(kInputText!=null)
		{
			kInputText.setText(str);
		}
	}
	
	/**
	 * With a keyboard the default pan mode is used; without one the keyboard starts hidden and the
	 * window resizes. Hiding before initComponents has run does nothing.
	 */
	public void kShow(boolean bShow, boolean hasKeyboard)
	{
		if(bShow)
		{
			if(hasKeyboard)
			{
				softInputMode = DEF_INPUT_MODE;
			}
			else
			{
				softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			}
			if(win!=null)
			{
				win.setSoftInputMode(softInputMode);
			}
			this.show();
			// Set before kShowKeyBoard, which fires keyBoardWillShow once, so opening without the
			// keyboard sends no hidden message.
			keyboardShowed = hasKeyboard;
			
			kShowKeyBoard(hasKeyboard);
		    kOnTextChanged();
		}
		else
		{
			if(inited)
			{
				this.hide();
		    	kShowKeyBoard(false);
			}
		}
	}
	
	public void show()
	{
		super.show();
		reLayout();
		// Each show replaces any running NotifyThread with a new one.
		startNotify();
	}
	
	public void hide()
	{
	    super.hide();
	    endNotify();
	}
	
	public void dismiss()
	{
		super.dismiss();
		keyboardShowed = false;
		endNotify();
		if(kClearTimer!=null)
		{
			kClearTimer.cancel();
			kClearTimer = null;
		}
		// Sent last; callUnity(int) still reads the input field, which dismiss does not clear.
		callUnity(AC_DISMISS);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		Rect dialogBounds = new Rect();
		win.getDecorView().getHitRect(dialogBounds);
		
		// ACTION_OUTSIDE is delivered because onCreate set FLAG_WATCH_OUTSIDE_TOUCH, and the event
		// is always passed on to super afterwards.
		if(bHideTouchOut && ev.getAction() == MotionEvent.ACTION_OUTSIDE)
		{
			kShowKeyBoard(false);
		}
	
		return super.dispatchTouchEvent(ev);
	}
	
	public void onResume()
	{
		if(inited)
		{
			reLayout();
			
			// Sends "9:" with empty text, but only after initComponents has run.
			callUnity(AC_ON_RESUME, "");
		}
	}
	
	protected void inputTextTouched()
	{
		// Prevents repeated shown messages while the keyboard is already marked as shown.
		if(!keyboardShowed)
		{
	        keyBoardWillShow();
		}
	}
	
	protected void keyBoardWillShow()
	{
		if(notifyThread!=null)
		{
			notifyThread.keyBoardWillShowed();
		}
		// Sends the shown message on every call, even if the keyboard was already marked as shown.
		callUnity(AC_KEYBOARD_SHOWED, null);
		keyboardShowed = true;
	}
	
	protected void keyBoardWillHide()
	{
		if(notifyThread!=null)
		{
			notifyThread.keyBoardWillHide();
		}
		
		// The hidden message goes out once for each shown state, because the flag is cleared right
		// after.
		if(keyboardShowed)
			callUnity(AC_KEYBOARD_HIDDEN, null);
		keyboardShowed = false;
	}
	
	protected void imeBackPressed()
	{
		this.keyBoardWillHide();
		// The hidden state is recorded first, and then "2:" plus the current text is sent.
		callUnity(AC_IME_BACK_PRESS);
	}
	
	protected void callUnity(int type)
	{
		// Attaches the current input text, so code 1 with text "hi" becomes "1:hi".
		callUnity(type, kInputText.getText().toString());
	}
	
	protected void callUnity(int type, String text)
	{ 
		// null text becomes empty, giving for example "7:".
		callUnity(""+type+":"+(text!=null?text:""));
	}
	
	protected void callUnity(String string)
	{
	    Utils.LogI(TAG, "call Unity:"+string);
		// Until kSetUnityParams is called, UnityObj and UnityFunc are null.
		UnityTool.UnitySendMessage(UnityObj, UnityFunc, string);
	}
	
	
	protected void startNotify()
	{
		if(notifyThread!=null)
		{
			// The previous thread is cancelled first, so at most one thread per bar watches
			// kMainContainer.
			notifyThread.cancel();
		}
		if(useNotifyThread)
		{
			notifyThread = new NotifyThread(kMainContainer, this);
			notifyThread.start();
		}
	}
	
	protected void endNotify()
	{
		if(notifyThread!=null)
		{
			notifyThread.cancel();
			notifyThread=null;
		}
	}
	
	public  void onTest()
	{
		win.getDecorView().getHitRect(tRect);
		
         // Logs only when the vertical center of the decor view's hit rect has changed since the
         // last log from any instance.
         if(lastHitRectCenterY!=tRect.centerY())
         {
           lastHitRectCenterY = tRect.centerY();
           Utils.LogI(TAG, " HIT RECT:"+tRect.toString());
         }
	}
	public void reLayout()
	{
		// Requests a fresh layout pass for the main container and everything inside it.
		kMainContainer.requestLayout();
	}
}
