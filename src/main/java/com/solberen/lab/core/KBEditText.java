package com.solberen.lab.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells its handler, as action 1, when the back key reaches it before the IME.
 */
public class KBEditText extends EditText
{
    /**
     * May stay null, in which case the key is only passed on.
     */
    public IActionHandler handler;

    public KBEditText(Context context)
    {
        super(context);
    }

    public KBEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Reports on key up only, so one press gives one action. The key still goes on to the IME.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && handler != null)
            handler.handleAction(1, this, null);
        // Passing super's result on leaves the IME to handle back as usual, so the keyboard still
        // closes.
        return super.onKeyPreIme(keyCode, event);
    }
}
