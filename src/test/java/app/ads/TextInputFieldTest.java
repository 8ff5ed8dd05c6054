/*
 * Places focused TextInputFields on the activity's main layout the way the engine does and reads
 * what they report through the recorded onTextEntered calls. Each report holds the text, the
 * field's callback id and a flag that is true for Done or Enter and false for Back or a touch
 * outside. The tests also check that a dismissed field reports nothing, that a positive maxChars
 * cuts the text, and which input type each style code gives.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import engine.EngineRecorder;

import host.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextInputFieldTest extends Engine.Running {

    /**
     * As the engine does: a field at (100, 100), 200 x 50, on the main layout, focused.
     */
    private TextInputField field(long callbackId, int maxChars, int style, boolean allCaps) {
        TextInputField field = new TextInputField(activity, null, 20, maxChars, "hi", Color.WHITE, callbackId, style,
                false, false, allCaps);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, 50);
        params.leftMargin = 100;
        params.topMargin = 100;
        activity.getMainLayout().addView(field, params);
        // Idles the main looper so the field is laid out before it takes focus.
        shadowOf(Looper.getMainLooper()).idle();
        field.requestFocus();
        // The shadow's current focus is set directly, so the activity sees this field as focused.
        shadowOf(activity).setCurrentFocus(field);
        return field;
    }

    private List<Object> entered() {
        List<Object> entered = new ArrayList<>();
        // Each call's arguments become a list so whole reports compare with equals.
        for (EngineRecorder.Call call : Engine.calls(activity, "onTextEntered"))
            entered.add(List.of(call.args));
        return entered;
    }

    @Test
    public void aFieldReportsItsTextOnDoneOrEnterAndEndsWithoutItOnBack() {
        TextInputField done = field(7, 0, 0, false);
        done.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(done.getParent());
        // Ending a field both removes it from its parent and clears activeField.
        assertNull(TextInputField.activeField);

        TextInputField enter = field(8, 0, 0, false);
        enter.setText("go");
        enter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        TextInputField back = field(9, 0, 0, false);
        // Back is not consumed, so onKeyPreIme returns false, and the field still ends and
        // reports.
        assertFalse(back.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertNull(back.getParent());

        // The callback ids come back as longs (7L), and only the Back report has false.
        assertEquals(List.of(List.of("hi", 7L, true), List.of("go", 8L, true), List.of("hi", 9L, false)), entered());
    }

    @Test
    public void aDismissedFieldSendsNothing() {
        TextInputField field = field(7, 0, 0, false);
        // dismissActive is true only while a field is active; the second call finds none and
        // returns false.
        assertTrue(TextInputField.dismissActive());
        assertNull(field.getParent());
        assertFalse(TextInputField.dismissActive());
        assertEquals(List.of(), entered());
    }

    @Test
    public void aTouchReleasedOutsideTheFieldEndsIt() {
        TextInputField field = field(7, 0, 0, false);
        // The field covers x 100 to 300 and y 100 to 150, so a release at (150, 120) is inside and
        // keeps it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 120, 0));
        assertSame(activity.getMainLayout(), field.getParent());

        // At (50, 120) the release is left of the field, which ends it with the false flag.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 120, 0));
        assertNull(field.getParent());
        assertEquals(List.of(List.of("hi", 7L, false)), entered());
    }

    @Test
    public void lengthLimitAndStyleCodesHold() {
        TextInputField limited = field(0, 5, 1, true);
        // maxChars 5 cuts "1234567" to "12345"; with maxChars 0 the password field below keeps all
        // seven characters.
        limited.setText("1234567");
        assertEquals("12345", limited.getText().toString());
        // Style 1 gives a number field without suggestions; allCaps adds the cap-characters flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, limited.getInputType());

        TextInputField password = field(0, 0, 3, false);
        password.setText("1234567");
        assertEquals("1234567", password.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // Style 2 is an email address field, 3 a password and 4 a URI, the first and last without
        // suggestions.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field(0, 0, 2, false).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                field(0, 0, 4, false).getInputType());
    }
}
