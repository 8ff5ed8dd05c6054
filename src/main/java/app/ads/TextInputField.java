/*
 * Implements an on-screen text field for the engine. The constructor sets input type, size, font,
 * length limit and an editor-action listener, and it registers itself as the active field.
 * finishEditing captures the text and optionally sends it to AMTRoot through queueOnRenderThread.
 * It then hides the keyboard, removes the view and clears activeField. Done, Next or Enter finish
 * with the text reported. Back and dismissActive finish without reporting, and dismissActive
 * zeroes the callback id first so nothing is sent at all.
 */
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import android.widget.EditText;

public class TextInputField extends EditText
{
    public long textCallbackId;

    /**
     * The most recently constructed field, cleared by finishEditing only if it is still this one.
     */
    public static TextInputField activeField = null;

    public TextInputField(Context context, Typeface fieldFont, int textSize, int maxChars, String text, int color, long callbackId, int style, boolean centerText, boolean multiLine, boolean allCaps)
    {
        super(context);

        activeField = this;

        this.setText(text);
        this.textCallbackId = callbackId;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = AMTActivity.getInstance().getWindowManager();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        float textSizeScale = 1.0f;
        // Scales by the inverse of the density relative to medium. For example, at XHIGH a
        // textSize of 20 becomes 10 sp. Densities not listed keep a scale of 1.
        switch (displayMetrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                textSizeScale = 1f/0.75f;
                break;
            
            case DisplayMetrics.DENSITY_MEDIUM:
                textSizeScale = 1.0f;
                break;

            case DisplayMetrics.DENSITY_HIGH:
                textSizeScale = 1f/1.5f;
                break;
            
            case DisplayMetrics.DENSITY_XHIGH:
                textSizeScale = 1f/2f;
                break;
            
            case DisplayMetrics.DENSITY_XXHIGH:
                textSizeScale = 1f/3.0f;
                break;
            
            case DisplayMetrics.DENSITY_XXXHIGH:
                textSizeScale = 1f/4.0f;
                break;
        }

		this.setTextColor(color);

        this.setTextSize(textSizeScale*textSize);

        // Styles 0 to 4 map to text, number, email, password and URI. Any other value keeps
        // EditText's default input type.
        if (style == 0)
            this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        else if (style == 1)
            this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        else if (style == 2)
            this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        else if (style == 3)
            this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else if (style == 4)
            this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (centerText)
        {
            this.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        if (allCaps)
        {
            // ORs into the type chosen above, so it must come after the style branch, or the style
            // would overwrite it.
            this.setInputType(this.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        if (maxChars > 0)
        {
            // A value of 0 or less means no length limit.
            this.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChars)});
        }

        if (fieldFont != null)
        {
            this.setTypeface(fieldFont);
        }

        this.setFocusable(true);
        this.setBackgroundColor(Color.TRANSPARENT);

        this.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    finishEditing(true);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Returns whether a field was open. The zeroed id stops finishEditing from queueing any text.
     */
    public static boolean dismissActive()
    {
        if (activeField != null)
        {
            activeField.textCallbackId = 0;
            activeField.finishEditing(false);
            return true;
        }

        return false;
    }

    public void finishEditing(boolean reportText)
    {
        // The text is read before the view is removed below.
        final String value = this.getText().toString();

        if (textCallbackId != 0)
        {
            AMTActivity.getInstance().queueOnRenderThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The callback id is read when the runnable runs, not when it is queued.
                    AMTRoot.onTextEntered(value, textCallbackId, reportText);
                }
            });
        }

        // Keyboard hiding and view removal are guarded separately, so a failure in one does not
        // skip the other. activeField is cleared either way, unless a newer field took its place.
        try
        {
            AMTActivity activity = AMTActivity.getInstance();
            if (activity != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && activity.getWindow() != null)
                {
                    View currentView = activity.getWindow().getCurrentFocus();

                    if (currentView != null)
                        imm.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        catch (Exception ex)
        {
            AMTActivity.logDebug("MyTextField", "Exception was occured while hide keyboard: " + ex.getLocalizedMessage());
        }

        // On a repeat call the view has no parent, so this block throws and only logs.
        try
        {
            this.setFocusable(false);
            this.setOnEditorActionListener(null);
            this.setVisibility(View.INVISIBLE);

            ((ViewGroup)(this.getParent())).removeView(this);
        }
        catch (Exception ex)
        {
            AMTActivity.logDebug("MyTextField", "Exception was occured while finish editing: " + ex.getLocalizedMessage());
        }

        if (activeField == this)
            activeField = null;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Back is handled on key release. Returning false lets the key continue to its default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            finishEditing(false);
            return false;
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
