package com.solberen.lab.input;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Keeps the last result code the input method manager sent for a show or hide request
 * (InputMethodManager.RESULT_*). -1 means none has arrived yet.
 */
public class IMMResult extends ResultReceiver
{
    protected int result = -1;

    public IMMResult()
    {
        // With no handler, onReceiveResult runs on the thread that delivers the result.
        super(null);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        result = resultCode;
    }

    public int getResult()
    {
        return result;
    }
}
