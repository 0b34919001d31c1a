/*
 * Shows how many characters are still allowed, as the difference between a stored maximum and the
 * current count, in small 10sp text in the lengthIndicator colour. setMaxLength only stores the
 * limit; the text changes only when setCount or update runs.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.R;

/**
 * Format: (<maxlength> - <currentlength>)
 */

public class LengthLimitIndicator extends AppCompatTextView {

	public LengthLimitIndicator(Context context) {
		super(context);
		init();
	}
	
	public LengthLimitIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LengthLimitIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Both fields start at 0, so until they are set update displays "0".
	 */
	private int maxLength;
	private int count;
	
	private void init(){
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setTextColor(ContextCompat.getColor(getContext(), R.color.lengthIndicator));
	}
	
	public void setMaxLength(int max){
		maxLength = max;
	}
	
	public void setCount(int count){
		this.count = count;
		update();
	}
	
	public void update(){
		// For example, maxLength 64 and count 10 display "54". A count above the maximum gives a
		// negative number.
		setText(String.valueOf(maxLength - count));
	}
}
