/*
 * A form property that edits a double in a decimal number field, and getValue parses the field's
 * text. setMinMax attaches a range validator and registers this view as the field's text watcher.
 * After that, every edit runs afterTextChanged, which shows or hides the min/max error under the
 * field. The watcher is removed when the view leaves the window.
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

import com.soldenix.clickmobile.marsupials.validations.FloatMinMaxValidator;

public class DoubleView extends PropertyView<Double> implements TextWatcher {
	EditText mTextField;
	FloatMinMaxValidator mFloatMinMaxValidator;
    double min, max;
	
	public DoubleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public DoubleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DoubleView(Context context) {
		super(context);
	}

	@Override
	View createValueView() {
		mTextField = new EditText(getContext());
		mTextField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Decimal but unsigned by default; addFlagSigned adds the sign flag on top of whatever
		// input type is already set.
		mTextField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		return mTextField;
	}

	@Override
	public Double getValue() {
		double ret = 0;
		try{
			// Empty or unparseable text, such as "1.2.3", leaves ret at 0.
			ret = Double.parseDouble(mTextField.getText().toString());
		}
		catch (Exception e){ }
		return ret;
	}

	@Override
	public void setValue(Double newValue) {
		setValue(String.valueOf(newValue));
	}
	
	@Override
	public boolean isEmpty() {
		return mTextField.getText().toString().isEmpty();
	}

	@Override
	public boolean hasValidValue() {
		// With no validator set or an empty field, any value counts as valid; otherwise the text
		// is parsed again, so "abc" is checked as "0.0".
		if (!isEmpty() && mFloatMinMaxValidator != null)
			if (!mFloatMinMaxValidator.validate(String.valueOf(getValue())))
				return false;
		return true;
	}

	public void setValue(String newValue) {
		mTextField.setText(newValue);
	}
	
	public void addFlagSigned() {
		mTextField.setInputType(mTextField.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

    public void setMinMax(float min, float max) {
        this.min = min;
        this.max = max;
        mFloatMinMaxValidator = new FloatMinMaxValidator(min, max);
        mTextField.addTextChangedListener(this);
        // Checks text that is already present, since the watcher only fires on later edits.
        if (!mTextField.getText().toString().isEmpty())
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
        // Only reached once setMinMax has set the validator, because that is where the watcher is
        // added.
        if (mFloatMinMaxValidator.validate(s.toString()))
            getErrorTextView().hide();
        else
            getErrorTextView().showMinMaxError((float)min, (float)max);
    }
}
