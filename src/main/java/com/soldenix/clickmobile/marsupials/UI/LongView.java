/*
 * A PropertyView for a whole number typed into a TextField. getValue parses the text and records a
 * failed parse in parseValueFailed. hasValidValue accepts empty text or a missing range; otherwise
 * it needs a parsed value inside the IntMinMaxValidator range. setMinMax installs the range and
 * registers this view as a TextWatcher, so each edit shows or hides the range error. It needs
 * createValueView to have created mTextField first.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.soldenix.clickmobile.marsupials.validations.IntMinMaxValidator;

public class LongView extends PropertyView<Long> implements TextWatcher {
    EditText mTextField;
    boolean parseValueFailed;
    IntMinMaxValidator mIntMinMaxValidator;
    int min, max;

    public LongView(Context context) {
        super(context);
    }

    public LongView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    View createValueView() {
        mTextField = new TextField(getContext());
        mTextField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mTextField.setInputType(InputType.TYPE_CLASS_NUMBER);
        return mTextField;
    }

    @Override
    public Long getValue() {

        // Text that doesn't parse as a long, such as "", "12a" or a number past the long range,
        // returns 0 and sets parseValueFailed.
        long val = 0;
        parseValueFailed = false;
        try{
            val = Long.parseLong(mTextField.getText().toString());
        }catch(Exception e){
            parseValueFailed = true;
        }
        return val;
    }

    @Override
    public void setValue(Long value) {
        setValue(String.valueOf(value));
    }

    @Override
    public boolean isEmpty() {
        return mTextField.getText().toString().isEmpty();
    }

    @Override
    public boolean hasValidValue() {
        if(isEmpty() || mIntMinMaxValidator == null) {
            return true;
        }
        else{
            // getValue runs before the flag is read, so the flag reflects this text: "abc" is
            // validated as "0" but still fails through parseValueFailed.
            return mIntMinMaxValidator.validate(String.valueOf(getValue())) && !parseValueFailed;
        }
    }

    public void setValue(String value) {
        mTextField.setText(value);
    }

    public void addFlagSigned() {
        // ORs one more flag into the input type, so the number class set in createValueView is
        // kept.
        mTextField.setInputType(mTextField.getInputType() | 0x00001000);
    }

    public void setMinMax(int min, int max) {
        this.min = min;
        this.max = max;
        this.mIntMinMaxValidator = new IntMinMaxValidator(min, max);
        this.mTextField.addTextChangedListener(this);

        // Existing text is checked at once, so its error state matches the new range.
        if(!mTextField.getText().toString().isEmpty()){
           afterTextChanged(mTextField.getText());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (!mIntMinMaxValidator.validate(editable.toString())) {
            getErrorTextView().showMinMaxError(min, max);
        } else {
            getErrorTextView().hide();
        }
    }
}
