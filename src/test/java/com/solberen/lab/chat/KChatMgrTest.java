package com.solberen.lab.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.solberen.lab.core.Printed;
import com.solberen.lab.core.UnityTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KChatMgrTest {

    @Rule public final Printed printed = new Printed();

    /** What Unity got since the last call, one "code:text" per line. */
    private String unity() {
        StringBuilder sb = new StringBuilder();
        // Keeps only the chat callback lines, stripped to "code:text".
        for (String line : printed.get().split("\n"))
            if (line.startsWith("UnitySendMessage: ChatObj OnChat "))
                sb.append(line.substring("UnitySendMessage: ChatObj OnChat ".length())).append('\n');
        return sb.toString();
    }

    @Test
    public void chatBarRunsUnityCommandsAndAnswersWithCodes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
        KChatMgr mgr = KChatMgr.getInstance();
        mgr.setUnityParams("ChatObj", "OnChat");
        // Calls before the bar is made wait for it, or read it empty.
        mgr.setAutoClear(true);
        assertEquals("", mgr.getInputText());
        // The bar is made on the main looper; commands before that are refused.
        assertEquals("", unity());

        // Open with the keyboard: keyboard shown once, then the opening tween ends open.
        mgr.callAction(1, new Object[] {"true"});
        // Code 7 reports the keyboard with empty text, then 10 reports the tween ended with
        // "true".
        assertEquals("7:\n10:true\n", unity());
        Dialog bar = ShadowDialog.getLatestDialog();
        assertTrue(bar.isShowing());
        View root = bar.getWindow().getDecorView();
        EditText input = (EditText) root.findViewWithTag("kTagInputText");
        Button send = (Button) root.findViewWithTag("kTagSendButton");

        mgr.callAction(10, new Object[] {"Type here"});
        mgr.callAction(6, new Object[] {"Go"});
        // Sets the length limit to 5.
        mgr.callAction(4, new Object[] {5});
        // Text past the limit is cut, and the caret goes before the last character kept.
        mgr.callAction(5, new Object[] {"too long"});
        // Text is set on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("too l", input.getText().toString());
        assertEquals(4, input.getSelectionStart());
        mgr.callAction(5, new Object[] {"hell"});
        assertEquals("", unity());
        assertEquals("Type here", input.getHint().toString());
        // text and hint stand out from the bar's dark background
        assertEquals(0xFFFFFFFF, input.getCurrentTextColor());
        assertEquals(0xFFA0A0A0, input.getCurrentHintTextColor());
        assertEquals("Go", send.getText().toString());
        // "hell" is 4 characters, so the caret sits at 3, before the last one.
        assertEquals(3, input.getSelectionStart());
        input.getText().append("o world");
        // Typing is capped too: "hell" plus "o world" keeps 5 characters, "hello".
        assertEquals("hello", input.getText().toString());
        // Send is enabled only while there is text; after sending the text is cleared and it is
        // disabled again.
        assertTrue(send.isEnabled());

        send.performClick();
        assertEquals("1:hello\n", unity());
        assertEquals("", input.getText().toString());
        assertFalse(send.isEnabled());

        mgr.callAction(5, new Object[] {"hi"});
        // Drops the report from setting the text.
        unity();
        input.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back before the IME hides the keyboard (8) and reports the text with code 2.
        assertEquals("8:\n2:hi\n", unity());
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("3:hi\n", unity());
        // A back press on the bar reports 3 with the text but leaves the bar open.
        assertTrue(bar.isShowing());

        // The IME send key reports 4 and the text is cleared a moment later through code 5.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("4:hi\n", unity());
        // The clear comes later, after send, so the test waits for it before reading the field.
        Thread.sleep(200);
        // Drops the code 5 report of the clear.
        unity();
        assertEquals("", input.getText().toString());

        mgr.callAction(7, new Object[] {"400", "120", "false"});
        mgr.callAction(9, new Object[] {"kTagToggleButton", View.GONE});
        // Size and visibility changes report nothing to Unity.
        assertEquals("", unity());
        assertEquals(400, bar.getWindow().getAttributes().width);
        assertEquals(120, bar.getWindow().getAttributes().height);
        assertEquals(View.GONE, root.findViewWithTag("kTagToggleButton").getVisibility());

        // Once cancelable, a touch outside dismisses the bar.
        mgr.callAction(21, new Object[] {true});
        unity();
        // ACTION_OUTSIDE is the touch a dialog gets outside its window.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertEquals("11:\n", unity());
        assertFalse(bar.isShowing());

        // A layout may leave out the toggle container: toggles then only report the button.
        KChatBar chat = (KChatBar) bar;
        ViewGroup container = chat.kToggleContainer;
        chat.kToggleContainer = null;
        // With no container these toggle codes must not throw.
        mgr.callAction(11, new Object[] {"true", "0.1", "0.87"});
        mgr.callAction(13, new Object[] {"0.1"});
        mgr.callAction(14, new Object[] {"false", "0.1"});
        root.findViewWithTag("kTagToggleButton").performClick();
        assertEquals("5:kTagToggleButton\n", unity());
        // Puts the container back so the bar is left as it was made.
        chat.kToggleContainer = container;
    }
}
