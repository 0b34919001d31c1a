/*
 * Abstract base for single-line property fields: subclasses only supply the value view through
 * createValueView, and the base places it in the inflated layout next to title, icon, error text
 * and a hidden length counter. A TextView value is restyled to one start-aligned line ending in an
 * ellipsis. setEnabled keeps title, value and icon colors in step and, for text values, adds or
 * removes a long-press copy overlay; the static color helpers are also used by MultilineView.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.R;

/**
 * Base class for <code>IPropertyView</code> implementations. In addition to <code>PropertyTitle</code> controls adds the icon and changes default value color according to enabled state.
 *
 * @param <T> - type of the property value
 */

public abstract class PropertyView<T> extends FrameLayout implements IPropertyView<T> {

    /**
     * Color resource ids, turned into colors by getTextColor.
     */
    static public final int DISABLED_TEXT_COLOR = R.color.disable;
    static public final int ENABLED_TEXT_COLOR = R.color.property_text_color;
    static public final String COPY_TEXT_VIEW = "copyTextView";

    ErrorTextView mErrorTextView;
    PropertyTitle mTitle;
    View mValueView;
    RelativeLayout mValueContainer;
    AppCompatImageView mIcon;
    LengthLimitIndicator mLengthLimitIndicator;


    public PropertyView(Context context) {
        super(context);
        init();
    }

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PropertyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // getParent() is still null inside the constructor, so nothing supplies params during
        // inflation and they are set just below.
        View v = inflater.inflate(R.layout.form_single_line_field, (ViewGroup) getParent(), false);
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(vlp);

        mLengthLimitIndicator = v.findViewById(R.id.lengthLimitIndicator);
        mLengthLimitIndicator.setVisibility(GONE);
        mIcon = (AppCompatImageView) v.findViewById(R.id.icon);

        mTitle = (PropertyTitle) v.findViewById(R.id.propertyTitle);

        mValueContainer = (RelativeLayout) v.findViewById(R.id.valueContainer);
        mErrorTextView = (ErrorTextView) v.findViewById(R.id.errorTextView);
        // Fills the container and aligns the value to its start edge.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        // Runs inside this class's constructor, before a subclass's own field initializers run, so
        // createValueView must not rely on those fields.
        mValueView = createValueView();
        mValueView.setLayoutParams(lp);
        mValueView.setBackgroundResource(android.R.color.transparent);
        if (mValueView instanceof TextView) {
            TextView textView = (TextView) mValueView;
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // One line with an end ellipsis, so a long value shows only its start followed by an
            // ellipsis.
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextAppearance(R.style.propertyText);
            textView.setPadding(0, 0, 0, 0);
        }

        mValueContainer.addView(mValueView);


        addView(v);

        // Must follow the lookups above, since setEnabled reads mTitle, mValueView and mIcon.
        setEnabled(true);            //apply enabled state
    }


    public void setIcon(int resId) {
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

    public String getName() {
        return mTitle.getNameText();
    }

    public View getValueView() {
        return mValueView;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mValueView.setEnabled(enabled);
        setIconColor(getIconColor(getContext(), enabled));

        // Only text values get the state color; other value views just receive setEnabled.
        if (mValueView instanceof TextView)
            ((TextView) mValueView).setTextColor(getTextColor(getContext(), enabled));

        // A disabled text value gets one full-size overlay brought to the front that catches touches
        // and copies the text on long press; enabling removes it.
        if (mValueView instanceof TextView) {
            if (!enabled && findViewWithTag(COPY_TEXT_VIEW) == null) {
                final TextView mTextField = (TextView) mValueView;
                View copyTextView = new View(getContext());
                copyTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                copyTextView.setTag(COPY_TEXT_VIEW);
                copyTextView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(getContext(), R.string.copy_text_from_disabled, Toast.LENGTH_LONG).show();
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Long press copies the value's text, used as both clip label and content,
                        // and announces it with a toast.
                        ClipData clip = ClipData.newPlainText(mTextField.getText(), mTextField.getText());
                        clipboard.setPrimaryClip(clip);
                        return true;
                    }
                });

                addView(copyTextView);
                // Brought to the front so it covers the inflated layout and catches touches meant
                // for the disabled value.
                copyTextView.bringToFront();
            } else if (enabled) {
                View copyTextView = findViewWithTag(COPY_TEXT_VIEW);
                if (copyTextView != null)
                    removeView(copyTextView);
            }
        }
    }

    public static int getTextColor(Context context, boolean enabled) {
        return ContextCompat.getColor(context, enabled ? ENABLED_TEXT_COLOR : DISABLED_TEXT_COLOR);
    }

    public static int getIconColor(Context context, boolean enabled) {
        // Icons turn the platform dark gray when disabled instead of keeping the title color.
        return ContextCompat.getColor(context, enabled ? R.color.property_title_color : android.R.color.darker_gray);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // The focus listener lands on the value view, not on this frame.
        getValueView().setOnFocusChangeListener(listener);
    }

    @Override
    public boolean hasValidValue() {
        return true;
    }

    @Override
    public void loadData() {
        //implement loadData if needed
    }


    @Override
    public void setTag(Object tag) {
        // The tag is kept on the value view, not on this frame.
        getValueView().setTag(tag);
    }

    @Override
    public void setMandatory(boolean value) {
        mTitle.setMandatory(value);

        // Clearing the mandatory flag also clears its error, through highlightMandatory(false).
        if (!value)
            highlightMandatory(value);
    }

    @Override
    public void highlightMandatory(boolean value) {
        if (value) {
            mErrorTextView.showMandatoryMessage(mTitle.getNameText());
        } else if (hasValidValue()) {
            mErrorTextView.hide();
        }
    }

    abstract View createValueView();

    ErrorTextView getErrorTextView() {
        return mErrorTextView;
    }

    LengthLimitIndicator getLengthLimitIndicator() {
        return mLengthLimitIndicator;
    }
}
