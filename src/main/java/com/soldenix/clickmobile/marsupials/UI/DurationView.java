/*
 * A form property that shows a duration as formatted text and lets the user edit it through a
 * duration dialog opened on tap. The chosen duration becomes the stored value and is passed on to
 * an optional listener. That listener is dropped when the view leaves the window.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.soldenix.clickmobile.marsupials.Device.TimeUtils;
import com.soldenix.clickmobile.marsupials.UI.dialogs.DialogDuration;

public class DurationView extends PropertyView<Integer> implements View.OnClickListener {
	/**
	 * Zero means no duration and makes isEmpty true.
	 */
	int value;
	TextView mTextView;
	OnDurationSetListener mOnDurationSetListener;
	
	public interface OnDurationSetListener {
		void onDurationSet(DurationView propertyView, int minutes);
	}
	
	public void setOnDurationSetListener(OnDurationSetListener mOnDurationSetListener) {
		this.mOnDurationSetListener = mOnDurationSetListener;
	}

	public DurationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DurationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DurationView(Context context) {
		super(context);
	}

	@Override
	View createValueView() {
		mTextView = new TextView(getContext());
		mTextView.setOnClickListener(this);
		return mTextView;
	}

	@Override
	public Integer getValue() {
		return this.value;
	}

	@Override
	public void setValue(Integer newValue) {
		this.value = newValue;
		// The int value is what getValue returns; the text is only its formatted display.
		mTextView.setText(TimeUtils.toDurationFormat(newValue));
	}

	@Override
	public boolean isEmpty() {
		return value == 0;
	}

	@Override
	public void onClick(View v) {
		DialogDuration.DialogDurationListener mDialogDurationListener = new DialogDuration.DialogDurationListener() {
			@Override
			public void onDurationSet(int duration, int days, int hours, int minutes) {
				// Only the total duration is kept; the separate days, hours and minutes are not
				// used.
				setValue(duration);

				if (mOnDurationSetListener != null)
					mOnDurationSetListener.onDurationSet(DurationView.this, getValue());
			}
		};
		// The dialog gets the field name and starts from the current value.
		DialogDuration timeDialog = new DialogDuration(getContext(), getName(), value, mDialogDurationListener);
		timeDialog.show();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mOnDurationSetListener = null;
	}
}
