/*
 * Polls a view's on-screen position every 500 ms on a background thread and, whenever its vertical
 * coordinate changes, sends an AC_HEIGHT_CHANGE message to Unity. The loop runs until cancel
 * clears the volatile running flag, which is checked once per pass.
 */
package com.solberen.lab.input;

import android.view.View;

import com.solberen.lab.Utils;
import com.solberen.lab.core.UnityTool;

class NotifyThread extends Thread
{
    protected volatile boolean running;
    protected View view;
    protected int[] pos;
    /**
     * Starts at -1 so the first poll normally differs from it and gets reported.
     */
    protected int pY = -1;

    public NotifyThread(View aview)
    {
        this.running = true;
        this.view = aview;

        pos = new int[2];
    }

    public void run()
    {
        while (this.running)
         {
            try
            {
                Thread.sleep(500L);
                this.view.getLocationOnScreen(pos);

                //if has change notify
                int newY = pos[1];
                if ( newY != pY ){
                	pY = newY;
            		// Message is "2:<y>: ", e.g. a Y of 840 sends "2:840: ".
            		UnityTool.UnitySendMessage(SolberenInputDialog.UNITY_OBJECT_NAME, SolberenInputDialog.UNITY_FUNC_NAME, SolberenInputDialog.AC_HEIGHT_CHANGE+":" + pY + ": ");
            		Utils.LogI("KK", "inputText Screen Y:" + pY);
				}

            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

        }
    }

    public void cancel()
    {
        // The loop sees this only after its current sleep ends, so the thread can live up to 500
        // ms longer.
        this.running = false;
    }

}
