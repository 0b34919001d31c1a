/*
 * Builds, in code, a row with a title on the start side and a Switch at the end, and exposes the
 * switch's checked state as the view's Boolean value. Tag, value, listener and enabled calls are
 * passed to the switch. The mandatory and validation hooks are fixed, so the view is never empty
 * and always valid.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.soldenix.clickmobile.marsupials.R;

public class BooleanView extends RelativeLayout implements IPropertyView<Boolean>
{
    PropertyTitle mTitle;
    Switch aSwitch;

    public BooleanView(Context context)
    {
        super(context);
        init();
    }

    public BooleanView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BooleanView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        final int margin = (int) getResources().getDimension(R.dimen.default_margin);

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPaddingRelative(margin, 0, 0, 0);

        mTitle = new PropertyTitle(getContext());
        LayoutParams mTitleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mTitleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
        // The rule points at the switch id assigned below; RelativeLayout resolves it at layout
        // time, so the switch may be added afterwards.
        mTitleLayoutParams.addRule(RelativeLayout.START_OF, R.id.boolean_view_switch);
        mTitle.setLayoutParams(mTitleLayoutParams);
        mTitle.setMandatory(false);

        addView(mTitle);

        aSwitch = new Switch(getContext());
        aSwitch.setId(R.id.boolean_view_switch);

        LayoutParams switchLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switchLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        switchLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        aSwitch.setLayoutParams(switchLayoutParams);

        addView(aSwitch);
    }

    public Switch getSwitch()
    {
        return aSwitch;
    }

    @Override
    public void setTag(Object tag)
    {
        // The tag goes to the switch, so a checked-change listener can read it from the
        // CompoundButton it receives.
        aSwitch.setTag(tag);
    }

    @Override
    public Boolean getValue()
    {
        return aSwitch.isChecked();
    }

    @Override
    public void setValue(Boolean value)
    {
        // The value is unboxed, so null throws; a change of state also fires the checked-change
        // listener.
        aSwitch.setChecked(value);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
    {
        aSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setName(String name)
    {
        mTitle.setName(name);
    }

    @Override
    public boolean isEmpty()
    {
        // A switch always holds true or false, so it has no empty or invalid state.
        return false;
    }

    @Override
    public boolean hasValidValue()
    {
        return true;
    }

    @Override
    public void highlightMandatory(boolean highlight)
    {

    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Disabling a layout does not disable its children, so the title and the switch are
        // updated explicitly.
        super.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        aSwitch.setEnabled(enabled);
    }

    @Override
    public void loadData()
    {

    }

    @Override
    public void setMandatory(boolean isMandatory)
    {

    }
}
