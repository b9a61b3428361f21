/*
 * Background poller that checks an input view's on-screen Y every 200 ms and turns keyboard
 * notices into relayouts on KChatMgr. Position changes go to the given IActionHandler as
 * POS_CHANGED with the new Y, while keyboard notices only set flags that the loop turns into a
 * short burst of reLayout calls. The loop runs until cancel is called.
 */
package com.solberen.lab.chat;

import android.view.View;

import com.solberen.lab.Utils;
import com.solberen.lab.core.IActionHandler;

class NotifyThread extends Thread
{
    static final int POS_CHANGED = 9;
    protected IActionHandler handler;
    protected volatile boolean running;
    protected int pY;
    protected View v;
    protected int[] pos;

    /**
     * Rounds counted since a keyboard flag was set.
     */
    protected int tick;
    protected boolean bFlag_kbShow;
    protected boolean bFlag_kbHide;

    static final String TAG = "KCHAT_THREAD";

    public NotifyThread(View v, IActionHandler handler)
    {
        this.running = true;
        this.pY = -1;
        this.v = v;
        this.pos = new int[2];
        this.bFlag_kbShow = false;
        this.bFlag_kbHide = false;
        this.tick = 0;
        this.handler = handler;
    }

    public void keyBoardWillShowed() {
        Utils.LogI(TAG, "keyboard will show");
        this.bFlag_kbShow = true;
    }

    public void keyBoardWillHide() {
        Utils.LogI(TAG, "keyboard will hide");
        this.bFlag_kbHide = true;
    }

    /**
     * Trace after keyBoardWillShowed: the next rounds give tick 1 (no call), 2 and 3 (reLayout),
     * then 4 (reLayout plus reset of tick and both flags), so three relayouts land roughly 0.4 to
     * 0.8 s later.
     */
    public void run()
    {
        tick = 0;
        while(running)
        {
            try {
                if (bFlag_kbShow || bFlag_kbHide) {
                    tick ++;
                }
                if (tick >= 2) {
                    Utils.LogI(TAG, "Send reLayout Message...");
                    if (tick >= 4) {
                        tick = 0;
                        bFlag_kbHide = false;
                        bFlag_kbShow = false;
                    }
                    // Throws while KChatMgr is not yet inited; the catch below prints it and the
                    // loop carries on.
                    KChatMgr.getInstance().reLayout();
                }
                v.getLocationOnScreen(pos);
                int py = pos[1];
                if (py != pY)
                {
                    pY = py;
                    // pY is updated even when not positive, but only a positive Y is reported;
                    // starting pY at -1 makes the first positive read count as a change.
                    if (handler != null && pY > 0)
                        handler.handleAction(POS_CHANGED, pY, this);
                    Utils.LogI(TAG, "inputText Screen Y:" + pY);
                }
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is volatile, so the loop sees this write and ends after its current round.
     */
    public void cancel() {
        running = false;
    }
}
