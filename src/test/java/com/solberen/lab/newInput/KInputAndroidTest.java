/*
 * Tests KInputAndroid, which reads a JSON parameter text in updateInput, shows a dialog holding a
 * KBEditText laid out from it, and reports results to the Unity object KInputMgr as JSON lines.
 * The tests check the field and window settings and the maxChars limit on typed text. They also
 * check that a done result keeps the dialog open and that the back key gives one close result. A
 * password input must not leave its type on the next input, and JSON that fails to parse or holds
 * a wrong type must show nothing.
 */
package com.solberen.lab.newInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.solberen.lab.R;
import com.solberen.lab.core.KBEditText;
import com.solberen.lab.core.Printed;
import com.solberen.lab.core.UnityTool;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KInputAndroidTest {

    private static final String TO_UNITY = "UnitySendMessage: KInputMgr handleNativeResult ";
    @Rule public final Printed printed = new Printed();

    @Before
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityTool.setActivityWithoutUnity(activity);
    }

    /** The results Unity got since the last call, one JSON text per line. */
    private String unity() {
        StringBuilder sb = new StringBuilder();
        for (String line : printed.get().split("\n"))
            if (line.startsWith(TO_UNITY))
                sb.append(line.substring(TO_UNITY.length())).append('\n');
        return sb.toString();
    }

    @Test
    public void inputShowsTheJsonParametersAndReportsDoneAndClose() throws Exception {
        KInputAndroid input = KInputAndroid.getInstance();
        // cursorIndex -1 places the cursor at the end, 4294901760 is 0xFFFF0000 as an unsigned
        // value, and inputAction 6 is the value of IME_ACTION_DONE.
        input.updateInput("{\"x\":10,\"y\":20,\"width\":300,\"height\":80,\"text\":\"abc\",\"hintText\":\"Name\","
                + "\"cursorIndex\":-1,\"maxChars\":6,\"singleLine\":true,\"inputAction\":6,\"textAlign\":-1,"
                + "\"fontColor\":4294901760,\"backgroundColor\":0}");
        // Showing the input sends no result.
        assertEquals("", unity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        KBEditText edit = dialog.findViewById(R.id.kNewInputText);
        assertEquals("abc", edit.getText().toString());
        assertEquals("Name", edit.getHint().toString());
        // The cursor sits after the last of the three characters of abc.
        assertEquals(3, edit.getSelectionStart());
        assertEquals(0xFFFF0000, edit.getCurrentTextColor());
        // The action from the JSON is combined with the no-extract flag.
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE, edit.getImeOptions());
        WindowManager.LayoutParams win = dialog.getWindow().getAttributes();
        assertEquals(10, win.x);
        assertEquals(20, win.y);
        assertEquals(300, win.width);
        assertEquals(80, win.height);

        // Appending five characters to abc would make eight, but maxChars 6 keeps abcdef, which
        // both results below report.
        edit.getText().append("defgh");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Exactly one result line is expected, so the whole output parses as a single JSON object.
        JSONObject done = new JSONObject(unity());
        assertEquals(1, done.getInt("action"));
        assertEquals("abcdef", done.getString("text"));
        // Done reports action 1 and leaves the dialog showing.
        assertTrue(dialog.isShowing());

        // The back key closes the input, with one close result; a second close sends nothing.
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The close result is action 8 and carries the text at closing.
        JSONObject closed = new JSONObject(unity());
        assertEquals(8, closed.getInt("action"));
        assertEquals("abcdef", closed.getString("text"));
        assertFalse(dialog.isShowing());
        input.closeInput();
        assertEquals("", unity());
    }

    @Test
    public void aPasswordInputLeavesTheNextInputPlain() {
        KInputAndroid input = KInputAndroid.getInstance();
        input.updateInput("{\"width\":300,\"height\":80,\"singleLine\":true,\"isPassword\":true}");
        // The dialog is updated through the main looper, so it is idled before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        KBEditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.kNewInputText);
        // Only the variation bits are compared, since the input type holds other bits as well.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType() & InputType.TYPE_MASK_VARIATION);
        input.closeInput();
        input.updateInput("{\"width\":300,\"height\":80,\"singleLine\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        // The same field object serves the next input, and its type is back to the bare text class
        // with no variation or flags.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
    }

    @Test
    public void badJsonIsIgnored() {
        KInputAndroid input = KInputAndroid.getInstance();
        // A truncated text and a string for width are both dropped without a result or a dialog.
        input.updateInput("{\"x\":10,");
        input.updateInput("{\"width\":\"wide\"}");
        assertEquals("", unity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
