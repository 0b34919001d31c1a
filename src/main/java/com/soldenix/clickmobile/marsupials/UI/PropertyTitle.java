/*
 * Title row for property fields: it inflates a layout with the name text and a mandatory marker
 * icon, and colors the name by enabled state. setName also sets content descriptions on the row
 * and on the icon, so a name of Status gives title:Status and title:mandatory:Status.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.R;

/**
 * Property title view used by <code>PropertyView</code> controls. Supports two color states enabled and disabled, shows mandatory icon.
 */

public class PropertyTitle extends LinearLayout {

    /**
     * These hold color resource ids, resolved to actual colors only when setEnabled runs.
     */
    final static private int ENABLED_TITLE_COLOR = R.color.property_title_color;
    final static private int DISABLED_TITLE_COLOR = R.color.disable;

    private TextView mName;
    private AppCompatImageView mMandatoryIcon;
    private ConstraintLayout propertyTitle;

    public PropertyTitle(Context context) {
        super(context);
        init(context);
    }

    public PropertyTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PropertyTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        getResources().getDimension(R.dimen.property_title_padding);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against this view so the layout's root params are kept, but not attached, so it
        // is added explicitly below.
        propertyTitle = (ConstraintLayout) inflater.inflate(R.layout.property_title_layout, this, false);

        mName = propertyTitle.findViewById(R.id.mName);

        mMandatoryIcon = (AppCompatImageView) propertyTitle.findViewById(R.id.mMandatoryIcon);
        addView(propertyTitle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mName.setEnabled(enabled);
        // This color replaces any set through setNameColor until setNameColor is called again.
        mName.setTextColor(ContextCompat.getColor(getContext(), enabled ? ENABLED_TITLE_COLOR : DISABLED_TITLE_COLOR));
    }

    public void setName(String name) {
        mName.setText(name);
        propertyTitle.setContentDescription("title:" + name);
        mMandatoryIcon.setContentDescription("title:mandatory:" + name);
    }

    public void setNameColor(int color) {
        mName.setTextColor(color);
    }

    public void setMandatory(boolean value) {
        // GONE rather than INVISIBLE, so a title that is not mandatory takes no room for the icon.
        mMandatoryIcon.setVisibility(value ? VISIBLE : GONE);
    }

    public String getNameText() {
        return mName.getText().toString();
    }
}
