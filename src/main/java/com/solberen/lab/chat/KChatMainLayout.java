/*
 * A RelativeLayout that behaves like its parent, except that requestLayout and invalidate each
 * write a log line under the tag "CHAT" after the normal work has run.
 */
package com.solberen.lab.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.solberen.lab.Utils;

class KChatMainLayout extends RelativeLayout
{

	public KChatMainLayout(Context context) {
		super(context);
		
	}
	public KChatMainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public KChatMainLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override  
    public void requestLayout() {
    	
    	// The parent's work runs first, so the log line marks a request that has already been
    	// made.
    	super.requestLayout();
    	Utils.LogI("CHAT", "requestLayout");
    }

    public void invalidate() {
    	super.invalidate();
    	Utils.LogI("CHAT", "invalidate");
    }

}
