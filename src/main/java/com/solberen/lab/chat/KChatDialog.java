package com.solberen.lab.chat;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog KChatBar is built on; KChatBar sets up its window in onCreate.
 */
public class KChatDialog extends Dialog
{
    /**
     * Plain Dialog constructor; no theme or window setup happens here.
     */
    public KChatDialog(Context context)
    {
        super(context);
    }
}
