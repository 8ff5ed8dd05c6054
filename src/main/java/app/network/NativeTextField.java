/*
 * Builds a one-shot text input view for the engine and keeps the currently open one in the static
 * activeField. The constructor registers the field, scales the font for screen density and maps
 * the type code to an input type. finishEditing ends the session: it posts the text and callbackId
 * to AMTRoot.onTextEntered on the render thread, hides the soft keyboard, detaches the view and
 * clears activeField. Next, Done or Enter finish it as completed; the back key or cancelActive
 * finish it as not completed.
 */
package app.network;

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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evriren.AMTRoot;
import com.evriren.AMTActivity;

import android.widget.EditText;

public class NativeTextField extends EditText {

	public NativeTextField(	Context context, Typeface typeface,
			int textSize, int maxLength, String text, int color,
			long callbackId, int type, boolean isCentred, boolean multiLine,
            boolean isAllCaps) {
		super(context);
		// Set before anything else so that cancelActive can reach this field; a newer field
		// replaces the reference to an older one.
		activeField = this;
        
		setText(text);

        this.callbackId = callbackId;

		// ----Begin font Scaling------
		DisplayMetrics dm = new DisplayMetrics();

		// getInstance is used here without a null check, so an activity instance must exist when a
		// field is created.
		AMTActivity.getInstance().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int density = dm.densityDpi;
		float textSizeScale = 1.0f;

		// Densities not listed keep a scale of 1.0; textSize 30 at 320 dpi gives a size of 15.
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			textSizeScale = 1.3333334f; // 120 / 90
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			textSizeScale = 1.0f; // 120 / 120
			break;
		case DisplayMetrics.DENSITY_HIGH:
			textSizeScale = 2.0f / 3.0f; // 120 / 180
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			textSizeScale = 1.0f / 2.0f; // 120 / 240
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			textSizeScale = 1.0f / 3.0f; // 120 / 360
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			textSizeScale = 1.0f / 4.0f; // 120 / 480
			break;
		}

		setTextColor(color);
		setTextSize(textSize * textSizeScale);
		// Type codes are 0 plain text, 1 number, 2 email, 3 password and 4 URI; any other code
		// keeps the default input type. Every type except password turns suggestions off.
		if (type == 0)
			setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		else if (type == 1)
			setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		else if (type == 2)
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		else if (type == 3)
			setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else if (type == 4)
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		if (isCentred)
			setGravity(Gravity.CENTER_HORIZONTAL);

        // Runs after the type switch, so the caps flag is ORed into whichever input type was
        // chosen.
        if (isAllCaps)
            setInputType( getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS );
		// A maxLength of 0 or less means no length limit.
		if (maxLength > 0)
			setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					maxLength) });

		if (typeface != null)
			setTypeface(typeface);
		// --End font Scaling--------
		
		setFocusable(true);
		
		setBackgroundColor(Color.TRANSPARENT);

		setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					finishEditing(true);
					return true;
				}
				return false;
			}
		});
	}


    /**
     * Zeroing callbackId first makes finishEditing skip the engine callback, so a cancelled field
     * reports nothing. Returns false when no field is open.
     */
    static public boolean cancelActive() {
        if (activeField != null) {
            activeField.callbackId = 0;
            activeField.finishEditing( false );
            return true;
        }

        return false;
    }


	public void finishEditing(boolean isCompleted){
		
		// close keyboard
		
		// clean up
		
		final String currentText= getText().toString();
		
		// The text is read before the view is removed and is captured by the runnable, because
		// onTextEntered runs later on the render thread. A callbackId of 0 suppresses the call.
		if (callbackId != 0)
		{
			AMTActivity.getInstance().queueOnRenderThread(new Runnable(){
				public void run() {
					AMTRoot.onTextEntered(currentText, callbackId, isCompleted);
				}
			});
		}

		// Failures while hiding the keyboard are only logged, so the cleanup below still runs.
		try {
			AMTActivity activity = AMTActivity.getInstance();
			if (activity != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null && activity.getWindow() != null) {
					View focusedView = activity.getWindow().getCurrentFocus();
					if (focusedView != null)
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		} catch(Exception e){
			AMTActivity.logDebug("MyTextField", "Exception was occured while hide keyboard: " + e.getLocalizedMessage() );
		}

		// Detaching is also guarded: if there is no parent, the error is logged and activeField is
		// still cleared.
		try {
			setFocusable(false); // make sure myTextField isn't focusable
			setOnEditorActionListener(null);
			setVisibility(View.INVISIBLE);
			((ViewGroup) getParent()).removeView(this);
		} catch (Exception e){
			AMTActivity.logDebug("MyTextField", "Exception was occured while finish editing: " + e.getLocalizedMessage() );
		}

		activeField = null;
	}
	
	// get hardware keyboard events
	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event )
	{
		// Only the release of the back key ends editing, as not completed. Returning false lets
		// the key continue on to other handlers.
		if( keyCode==KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
			finishEditing(false);
			return false;
		} else
			return super.dispatchKeyEvent(event);
	}

	public long callbackId = 0;
	public static NativeTextField activeField = null;
}
