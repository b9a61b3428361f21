package com.solberen.lab.core;

/**
 * Receives numbered actions from a view or a watcher thread, e.g. 1 for the IME back key from
 * KBEditText and 9 for a position change from the chat NotifyThread.
 */
public interface IActionHandler
{
    /**
     * The params depend on the action; KBEditText passes itself and null.
     */
    void handleAction(int action, Object param1, Object param2);
}
