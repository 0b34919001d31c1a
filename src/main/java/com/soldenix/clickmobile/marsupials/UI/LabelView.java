/*
 * A text view that fills the IPropertyView role of a read-only label. It always reports a valid,
 * non-empty value, ignores mandatory flags and data loading, and reads and writes its value as its
 * displayed text. Each of the three constructors ends by calling init, which sets full width, a
 * fixed title height, the propertyText style and side padding. It also installs a long-press
 * handler that copies the text to the clipboard.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.soldenix.clickmobile.marsupials.R;

/**
 * as in windows the label is a special control:
 * - it may be empty, never returning null
 */
public class LabelView extends AppCompatTextView implements IPropertyView<String> {

	public LabelView(Context context) {
		super(context);
		init();
	}
	
	public LabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LabelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Running from every constructor means the same sizing and styling apply whether the view is
	 * created in code or inflated from XML.
	 */
	private void init(){
		int heightSize = (int) getResources().getDimension(R.dimen.form_property_title_height);
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				heightSize
		));

		setTextAppearance(R.style.propertyText);

		int defaultMargin = (int) getResources().getDimension(R.dimen.default_margin);
		setPaddingRelative(defaultMargin,0,defaultMargin,0);

		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The toast is shown before the copy itself happens.
				Toast.makeText(getContext(), R.string.copy_text_from_disabled, Toast.LENGTH_LONG).show();
				final ClipboardManager clipboardManager =
						(ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// The current text serves as both the clip's label and its content.
				final ClipData copiedData = ClipData.newPlainText(getValue(), getValue());
				clipboardManager.setPrimaryClip(copiedData);
				// Returning true consumes the long press, so no further long-click handling runs.
				return true;
			}
		});
	}

	@Override
	public String getValue() {
		// TextView text is never null, so getValue never returns null, as the class comment
		// states.
		return (String) getText().toString();
	}

	@Override
	public void setValue(String value) {
		setText(value);
	}

	@Override
	public boolean hasValidValue() {
		// Always valid, so a label never blocks form validation.
		return true;
	}
	
	@Override
	public void loadData() {
		// unneeded
	}

	/**
	 * Reports non-empty even when the text has no characters, so mandatory-field checks never flag
	 * it.
	 */
	@Override
	public boolean isEmpty() {
		// label is never empty
		return false;
	}

	/**
	 * Label may not be marked as mandatory by definition,
	 * so this function is a dummy function
	 */
	@Override
	public void setMandatory(boolean value) {
	}

	/**
	 * No-op, like setMandatory, since a label cannot be mandatory.
	 */
	@Override
	public void highlightMandatory(boolean value) {
	}
}
