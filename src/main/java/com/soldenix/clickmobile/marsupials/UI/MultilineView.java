/*
 * Form field for free text over several lines: it inflates a layout holding title, icon, error
 * text, text field and an optional length counter, and forwards value, mandatory and enabled calls
 * to those children. Disabling grays the text and lays a transparent overlay on top that copies
 * the text on long press. setMaxLength shows the counter and feeds it by acting as the field's
 * TextWatcher until the view is detached.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.R;

/**
 * Implementation of <code>IPropertyView</code> interface using <code>TextField</code> view that allows to have text with multiple lines
 */

public class MultilineView extends FrameLayout implements IPropertyView<String>, TextWatcher {
    /**
     * Marks the copy overlay so setEnabled can find it and never adds a second one.
     */
    public static final String COPY_TEXT_VIEW = "copyTextView";
    PropertyTitle mTitle;
    ErrorTextView mErrorTextView;
    TextField mTextField;
    AppCompatImageView mIcon;
    LengthLimitIndicator mLengthLimitIndicator;

    public MultilineView(Context context) {
        super(context);
        init();
    }

    public MultilineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultilineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated without a parent, so its layout params are set explicitly before it is added to
        // this frame.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.multi_line_layout, null);
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(vlp);

        mIcon = (AppCompatImageView) v.findViewById(R.id.icon);

        mLengthLimitIndicator = v.findViewById(R.id.lengthLimitIndicator);
        // Hidden until setMaxLength is called.
        mLengthLimitIndicator.setVisibility(GONE);

        mErrorTextView = (ErrorTextView) v.findViewById(R.id.errorTextView);
        mTitle = (PropertyTitle) v.findViewById(R.id.propertyTitle);

        mTextField = (TextField) v.findViewById(R.id.textField);
        // Set before setEnabled, which then overrides the appearance's text color with the state
        // color.
        mTextField.setTextAppearance(R.style.propertyText);

        setEnabled(true);

        addView(v);
    }

    public void setIcon(int resId) {
        // Zero or a negative value hides the icon rather than loading an image.
        if (resId > 0) {
            mIcon.setVisibility(VISIBLE);
            mIcon.setImageResource(resId);
        } else {
            mIcon.setVisibility(GONE);
        }
    }

    public void setIconColor(int color) {
        mIcon.setColorFilter(color);
    }

    public void setName(String name) {
        mTitle.setName(name);
    }


    @Override
    public void setValue(String text) {
        mTextField.setText(text);
    }

    @Override
    public void setMandatory(boolean value) {
        mTitle.setMandatory(value);
    }

    @Override
    public boolean isEmpty() {
        // Only zero-length text counts as empty; a field holding just spaces is filled.
        return mTextField.getText().toString().isEmpty();
    }

    @Override
    public void highlightMandatory(boolean value) {
        // The message is built from the current title text; false hides the error whatever the
        // field holds.
        if (value)
            mErrorTextView.showMandatoryMessage(mTitle.getNameText());
        else
            mErrorTextView.hide();
    }

    @Override
    public boolean hasValidValue() {
        return true;
    }

    protected int getTextColor(boolean enabled) {
        return ContextCompat.getColor(getContext(), enabled ? R.color.colorPrimary : R.color.gray_dark);
    }

    public
    @Override
    String getValue() {
        return mTextField.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mTextField.setEnabled(enabled);

        // Disabling adds one overlay, which enabling removes.
        if (!enabled && findViewWithTag(COPY_TEXT_VIEW) == null) {
            View copyTextView = new View(getContext());
            copyTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            copyTextView.setTag(COPY_TEXT_VIEW);
            copyTextView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press copies the field's full text to the clipboard, using it as both
                    // clip label and content, and tells the user with a toast.
                    Toast.makeText(getContext(), R.string.copy_text_from_disabled, Toast.LENGTH_LONG).show();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(mTextField.getText(), mTextField.getText());
                    clipboard.setPrimaryClip(clip);
                    return true;
                }
            });

            addView(copyTextView);
            // Brought to the front so it lies over the inflated layout and receives touches first.
            copyTextView.bringToFront();
        } else if (enabled) {
            View copyTextView = findViewWithTag(COPY_TEXT_VIEW);
            if (copyTextView != null)
                removeView(copyTextView);
        }
        // These are the same two colors PropertyView.getTextColor picks, so both kinds of field
        // look alike in each state.
        int textColor = ContextCompat.getColor(getContext(), enabled ? R.color.property_text_color : R.color.disable);
        mTextField.setTextColor(textColor);

        setIconColor(PropertyView.getIconColor(getContext(), enabled));
    }

    @Override
    public void loadData() {

    }

    /**
     * A value of 1 or less also switches the field to single line mode, so it no longer wraps. The
     * mode is set first, as leaving single line mode lifts the line limit.
     */
    public void setMaxLines(int lines) {
        mTextField.setSingleLine(lines <= 1);
        // Values below 1 are clamped, so 0 or -3 both end in single line mode with a one-line
        // limit.
        mTextField.setMaxLines(Math.max(lines, 1));
    }

    public void setFilters(InputFilter[] filters) {
        mTextField.setFilters(filters);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // The listener goes to the inner text field, so it fires when that field gains or loses
        // focus.
        mTextField.setOnFocusChangeListener(listener);
    }

    @Override
    public void setTag(Object tag) {
        // The tag is stored on the inner text field rather than on this layout.
        mTextField.setTag(tag);
    }

    public TextField getTextField() {
        return mTextField;
    }

    public void setMaxLength(int maxLength) {
        mLengthLimitIndicator.setMaxLength(maxLength);
        mLengthLimitIndicator.setVisibility(VISIBLE);

        // Registering this view lets every edit update the counter through afterTextChanged; the
        // direct call that follows fills it in for text already present, so a 12-char value shows
        // 12 at once.
        mTextField.addTextChangedListener(this);

        //force update length
        afterTextChanged(mTextField.getText());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The count is the editable's length in UTF-16 chars, so abc shows 3.
        mLengthLimitIndicator.setCount(s.length());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After reattaching, the counter no longer follows edits until setMaxLength is called
        // again.
        mTextField.removeTextChangedListener(this);
    }
}
