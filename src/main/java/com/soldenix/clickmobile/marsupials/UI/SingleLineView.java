/*
 * A single-line text property field whose value is the text of a TextField built in
 * createValueView. setMaxLength turns on the length indicator and registers the view as a
 * TextWatcher, so each edit updates the shown count; detaching removes that watcher. Length is
 * only counted here, and input limits come from filters passed to setFilters.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;

public class SingleLineView extends PropertyView<String> implements TextWatcher {
    TextField mTextField;
    public SingleLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleLineView(Context context) {
        super(context);

    }

    public SingleLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    View createValueView() {
        // mTextField exists only after createValueView runs; every other method relies on it.
        mTextField=new TextField(getContext());
        // Single line with a Next action, so the keyboard moves to the next field instead of
        // inserting a newline.
        mTextField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mTextField.setSingleLine();
        mTextField.setBackgroundResource(android.R.color.transparent);
        return mTextField;
    }

    @Override
    public String getValue() {
        // Returns text as typed; whitespace is kept, so isEmpty treats "  " as non-empty.
        return mTextField.getText().toString();
    }

    @Override
    public void setValue(String value) {
        mTextField.setText(value);
    }

    @Override
    public boolean isEmpty() {
        return mTextField.getText().toString().isEmpty();
    }

    public void setFilters(InputFilter[] filters) {
        // Replaces all filters on the field.
        mTextField.setFilters(filters);
    }

    /**
     * Registers this view as the text watcher, shows the counter and refreshes the count at once,
     * so existing text is counted. Each call adds the watcher again, so calling it more than once registers
     * duplicates.
     */
    public void setMaxLength(int length) {
        mTextField.addTextChangedListener(this);
        getLengthLimitIndicator().setMaxLength(length);
        getLengthLimitIndicator().setVisibility(VISIBLE);
        afterTextChanged(mTextField.getText());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTextField.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the current character count: "hello" sets it to 5.
        getLengthLimitIndicator().setCount(s.length());
    }
}
