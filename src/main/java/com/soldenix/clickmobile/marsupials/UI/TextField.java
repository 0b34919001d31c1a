/*
 * Text input that checks its content with a TextValidator, either on demand or on every edit.
 * validate() passes when no validator is set. setRealTimeTextValidator installs a watcher that
 * remembers the last valid text before each change and puts it back when a change fails
 * validation. Multi-line fields also claim touch events from their parent while touched, so a
 * scrolling container does not take over scrolling inside the field.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.soldenix.clickmobile.marsupials.validations.TextValidator;

public class TextField extends AppCompatEditText implements View.OnTouchListener {
    private static final String TAG = "TextField";
    /**
     * Text restored when an edit fails; it starts empty.
     */
    private String lastValidText = "";
    /**
     * Set just before the reverting setText, so that the nested onTextChanged it triggers is
     * skipped instead of checked again.
     */
    private boolean isIgnoredText = false;
    private TextValidator mTextValidator;
    private TextWatcher mTextWatcher;

    public TextField(Context context) {
        super(context);
        init();
    }

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean validate() {
        return mTextValidator == null || mTextValidator.validate(getText().toString());
    }

    public void setTextValidator(TextValidator textValidator) {
        mTextValidator = textValidator;
    }

    /**
     * Removing before adding keeps the watcher registered only once, even when this is called
     * repeatedly.
     */
    public void setRealTimeTextValidator(TextValidator textValidator) {
        mTextValidator = textValidator;
        removeTextChangedListener(mTextWatcher);
        addTextChangedListener(mTextWatcher);
    }

    private void init() {
        // Reverts the text to the last valid value whenever an edit fails validation
        mTextWatcher = new TextWatcher() {
            // Saves the text from before the change only when it is valid, so lastValidText stays
            // the newest valid value.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mTextValidator.validate(s.toString()))
                    lastValidText = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isIgnoredText) {
                    isIgnoredText = false;
                    
                    return;
                }
                if (!mTextValidator.validate(s.toString())) {
                    isIgnoredText = true;
                    // The cursor goes back one place, before the rejected character. Typing x at
                    // the end of valid 12 gives selection end 3 and pos 2, which is not below
                    // length 2, so the cursor goes to the end.
                    int pos = getSelectionEnd() - 1;
                    setText(lastValidText);
                    
                    if (pos > -1 && pos < lastValidText.length()) {
                        setSelection(pos);
                    } else {
                        setSelection(lastValidText.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        };
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        // Only fields that allow more than one line get the touch handler.
        if (getMaxLines() > 1) {
            setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Disallow the touch request for parent scroll on touch of child view
        v.getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // Let the parent intercept touch events again once the touch ends
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Returning false lets the field still handle the touch itself.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes the listener that setMaxLines added once the view leaves the window.
        setOnTouchListener(null);
    }
}
