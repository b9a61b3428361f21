/*
 * Drives the keyboard manager singleton on a Robolectric activity with no Unity attached, and
 * checks the messages it would send to Unity by reading them back from captured printed output.
 * One test runs the whole lifecycle in order. It opens and fills the dialog and checks its window
 * placement and field size. It then enters text by the IME action, by the IME option and by the
 * action button, waits for the position watcher, and closes twice. Finally it reopens the dialog
 * empty and closes it with the back key.
 */
package com.solberen.lab.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.solberen.lab.core.Printed;
import com.solberen.lab.core.UnityTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolberenKeyBoardMgrTest {

    /**
     * Every message the manager sends goes to object solberenInputMgr, method nativeCallback; only
     * the text after this prefix differs.
     */
    private static final String TO_UNITY = "UnitySendMessage: solberenInputMgr nativeCallback ";
    @Rule public final Printed printed = new Printed();

    private String unity() {
        // The bare unity() calls below rely on each call seeing only what was printed since the
        // previous one, so they discard messages the test does not check.
        StringBuilder sb = new StringBuilder();
        for (String line : printed.get().split("\n"))
            if (line.startsWith(TO_UNITY))
                sb.append(line.substring(TO_UNITY.length())).append('\n');
        return sb.toString();
    }

    @Test
    public void keyboardDialogAnswersActionIdAndText() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
        SolberenKeyBoardMgr mgr = SolberenKeyBoardMgr.getInstance();
        mgr.openKeyBoard(10, 40, 300, 60, true, 0);
        mgr.setKeyBoardString("hello", "tip");
        // Opening and filling the dialog sends nothing to Unity by itself.
        assertEquals("", unity());
        SolberenInputDialog dialog = mgr.dialog;
        assertTrue(dialog.isShowing());
        assertEquals("hello", mgr.getKeyBoardString());
        WindowManager.LayoutParams win = dialog.getWindow().getAttributes();
        // The x and y given to openKeyBoard become window offsets from the top-left corner, while
        // width and height go to the text field, not the window.
        assertEquals(10, win.x);
        assertEquals(40, win.y);
        assertEquals(Gravity.LEFT | Gravity.TOP, win.gravity);
        assertEquals(300, dialog.inputText.getLayoutParams().width);
        assertEquals(60, dialog.inputText.getLayoutParams().height);

        dialog.inputText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The middle field is the action id: IME_ACTION_DONE is 6 here and IME_ACTION_SEND is 4
        // below.
        assertEquals("1:6:hello\n", unity());
        // The action set as the IME option reports as a user enter.
        mgr.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Discards anything setImeOptions printed, so the next check sees only the send.
        unity();
        dialog.inputText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("4:4:hello\n", unity());
        // The action button Unity shows enters the text the same way.
        mgr.showActionButton(true, "Send", 80, 60);
        unity();
        dialog.actionButton.performClick();
        assertEquals("4:4:hello\n", unity());
        // The watcher reports the field's screen Y.
        Thread.sleep(700);
        assertEquals("2:40: \n", unity());

        mgr.closeKeyBoard();
        // Closing reports the current text once; the second close below finds the dialog already
        // shut and sends nothing.
        assertEquals("1:0:hello\n", unity());
        assertFalse(dialog.isShowing());
        mgr.closeKeyBoard();
        assertEquals("", unity());

        // Reopened empty with a hint; the back key in the field closes it.
        mgr.openKeyBoard(0, 0, 0, 0, false, 0);
        mgr.setKeyBoardString("", "tip");
        unity();
        assertEquals("tip", dialog.inputText.getHint().toString());
        // The back key is caught on key-up before the IME, closes the dialog and reports the empty
        // text.
        dialog.inputText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("1:0:\n", unity());
        assertFalse(dialog.isShowing());
    }
}
