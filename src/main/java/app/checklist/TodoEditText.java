/*
 * An editable text field for checklist entries that sets its own layout, colours and keyboard
 * options on creation. It reports two events to an optional EditCallback. Releasing back while
 * focused calls onEditFinished(false), and a paste calls onPasted after the pasted text has been
 * reduced to plain text with the cursor at the end.
 */
package app.checklist;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.zalterex.notepad.R;

public class TodoEditText extends AppCompatEditText {
	
	public interface EditCallback {
		void onEditFinished(boolean edited);
		void onPasted();
	}

	private EditCallback editCallback;
	private boolean editing;

	public TodoEditText(Context context) {
		super(context);
		setup();
	}
	
    /**
     * The layout params carry a weight of 0.7 and only take effect inside a LinearLayout parent.
     */
    private void setup() {
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f));
        this.setGravity(Gravity.BOTTOM);
        this.setHint("ToDo item");
        this.setSingleLine(false);
        this.setFocusable(true);
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        this.setTextColor(Color.parseColor("#ffffff"));
        this.setHintTextColor(Color.parseColor("#b3ffffff"));
        
        // setTextCursorDrawable exists only from API 29, so older devices keep the default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        	this.setTextCursorDrawable(R.drawable.cursor_white);
        }
        
        // Stops the keyboard from switching to its full-screen extract editor, e.g. in landscape.
        this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.setCursorVisible(true);
    }

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    InputConnection ic = super.onCreateInputConnection(outAttrs);  
	    // keep the enter action available on the keyboard
	    outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
	    return ic;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    // Only the release of back while focused counts. The event is still passed to super, so
	    // the normal back handling, such as closing the keyboard, goes on.
	    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
	            (event.getAction() == KeyEvent.ACTION_UP) &&
	            this.hasFocus()) {
	    	editing = false;
	    	if (editCallback != null) {
	    		editCallback.onEditFinished(editing);
	    	}
	        return super.onKeyPreIme(keyCode, event);
	    }
	    return super.onKeyPreIme(keyCode, event);
	}

    @Override
    public boolean onTextContextMenuItem(int id) {
    	if (id == android.R.id.paste) {
    		// The paste runs first, so the clean-up below works on text that already holds the
    		// pasted content.
    		boolean res = super.onTextContextMenuItem(id);
    		// reset html formatting and positioning
    		try {
    			// Clearing the spans and setting the text back as a plain string drops pasted
    			// styling. Any exception is swallowed, and the paste result is returned either
    			// way.
    			this.getText().clearSpans();
    			this.setText(this.getEditableText().toString());
    			this.setSelection(this.getText().length());
   				if (editCallback != null) {
   					editCallback.onPasted();
   				}
    		} catch (Exception e) { }
    		return res;
    	} else {
    		return super.onTextContextMenuItem(id);
    	}
    }
    
    /**
     * Passing null turns off both callbacks, since each call site checks for null.
     */
    public void setEditTextHandler(EditCallback handler) {
    	this.editCallback = handler;
    }
    
}
