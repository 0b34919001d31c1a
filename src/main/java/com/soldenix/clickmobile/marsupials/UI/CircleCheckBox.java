/*
 * A checkbox whose every constructor replaces the button drawable with the selector_circle_cb
 * resource, so instances inflated from XML and instances created in code look alike.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.soldenix.clickmobile.marsupials.R;

public class CircleCheckBox extends AppCompatCheckBox
{
    public CircleCheckBox(Context context)
    {
        super(context);
        init();
    }

    public CircleCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CircleCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Runs after the super constructor, so it overrides any button drawable set by XML
        // attributes or style.
        setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.selector_circle_cb));
    }
}
