package com.solberen.lab.core;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout that holds the input row of SolberenInputDialog.
 */
public class KLinearLayout extends LinearLayout
{
    /**
     * There is no AttributeSet constructor, so this view can only be built in code, not inflated
     * from XML.
     */
    public KLinearLayout(Context context)
    {
        super(context);
    }
}
