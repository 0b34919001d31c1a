/*
 * A small red text line that stays hidden until a show method fills it with a message, and goes
 * back to GONE through hide. Messages come from string resources filled in with a field name or a
 * min/max range.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.Device.Units;
import com.soldenix.clickmobile.marsupials.R;

public class ErrorTextView extends AppCompatTextView {

    public ErrorTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ErrorTextView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
    	setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
    	setTextColor(ContextCompat.getColor(getContext(), R.color.red));
    	
    	// Left visible in the layout editor preview so it can be seen there; at runtime it starts
    	// hidden and takes no space.
    	if (!isInEditMode())
    		setVisibility(View.GONE);
    	
    	int padding = Units.dpToPx(4);
    	setPadding(0, padding, 0, padding);
    }
    
    public void show(String msg) {
    	setText(msg);
    	show();
    }
    
    public void showMandatoryMessage(String fieldName) {
    	setText(String.format(getResources().getString(R.string.s_is_required), fieldName));
    	show();
    }
    
    public void showMinMaxError(int min, int max) {
    	// Ints print as they are, so a range of 0 to 10 gives "0" and "10".
    	setText(String.format(getResources().getString(R.string.value_must_be_between_s_to_s), String.valueOf(min), String.valueOf(max)));
    	show();
    }

    public void showMinMaxError(float min, float max) {
        // Float.toString adds a fraction, so a range of 0 to 10 shows as "0.0" and "10.0".
        setText(String.format(getResources().getString(R.string.value_must_be_between_s_to_s), Float.toString(min), Float.toString(max)));
        show();
    }
    
    private void show() {
    	// Visibility only changes when the view is not already VISIBLE, so repeated calls just
    	// replace the text set by the caller.
    	if (getVisibility() != VISIBLE) {
    		Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) { }
            };

            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (getVisibility() == VISIBLE) {
        	setVisibility(GONE);
        }
    }
}
