/*
 * Holds one tab of a form: its position, its title, the fields it contains, and visible and
 * enabled flags read from two ConditionExpressions in the tab's Properties JSON. As with field
 * properties, a condition without a formula fixes the plain flag; otherwise the flag stays true. A
 * caller-supplied BroadcastReceiver can be registered for the property-value-changed events of
 * each property name a condition reads, so setmPropertyChangedReceiver should come before
 * registration. compare checks position, name and each field in turn.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.BroadcastReceiver;

import com.soldenix.clickmobile.marsupials.ConditionExpression;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.EventsActions;
import com.soldenix.clickmobile.marsupials.Settings.IComparator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormTab implements IComparator<FormTab> {
    public int position;
    public String name;
    public List<FormField> fields;
    private boolean visible;
    private boolean enabled;
    public ConditionExpression conditionExpressionVisible = null;
    public ConditionExpression conditionExpressionEnable = null;
    private BroadcastReceiver mPropertyChangedReceiver;


    public FormTab() {
        this.visible = true;
        this.enabled = true;
        fields = new ArrayList<>();
    }

    /**
     * Properties must contain Text, Visibility and EnabledTab, or JSONException is thrown.
     */
    public FormTab(int position, JSONObject jsonObject, List<FormField> mFields) throws JSONException {
        JSONObject obj = jsonObject.getJSONObject("Properties");
        this.visible = true;
        this.enabled = true;
        this.position = position;
        this.name = obj.getString("Text");
        // A title whose text is "null", in any letter case, becomes an empty string.
        if (this.name.equalsIgnoreCase("null"))
            this.name = "";
        // The caller's list is stored as given, so later changes to it also change this tab.
        this.fields = mFields;
        conditionExpressionVisible = new ConditionExpression(obj.getJSONObject("Visibility"));
        // With no formula, the condition's boolean fixes visible; with one, visible stays true.
        // The enabled block below works the same way.
        if (conditionExpressionVisible != null && !conditionExpressionVisible.hasExpression() && conditionExpressionVisible.getPropertyBoolean() == true) {
            this.visible = true;
        } else if (conditionExpressionVisible != null && !conditionExpressionVisible.hasExpression() && conditionExpressionVisible.getPropertyBoolean() == false) {
            this.visible = false;
        }

        conditionExpressionEnable = new ConditionExpression(obj.getJSONObject("EnabledTab"));
        if (conditionExpressionEnable != null && !conditionExpressionEnable.hasExpression() && conditionExpressionEnable.getPropertyBoolean() == true) {
            this.enabled = true;
        } else if (conditionExpressionEnable != null && !conditionExpressionEnable.hasExpression() && conditionExpressionEnable.getPropertyBoolean() == false) {
            this.enabled = false;
        }
    }

    @Override
    public boolean compare(FormTab obj2) {

        // Visibility, enabled state and the conditions play no part in the comparison. Fields are
        // matched by index, checking from the last field back, and the sizes are compared first so
        // that get(i) stays in range.
        if (position != obj2.position) {
            return false;
        }
        if (!name.equals(obj2.name)) {
            return false;
        }

        if (fields.size() != obj2.fields.size()) {
            return false;
        }
        for (int i = fields.size() - 1; i >= 0; i--) {
            FormField f1 = fields.get(i);
            FormField f2 = obj2.fields.get(i);
            if (!f1.compare(f2)) {
                return false;
            }
        }
        return true;
    }

    public void registerToPropertyChangedEvent(ConditionExpression conditionExpression)
    {
        // These are the property names the expression reads; when there are none, nothing is
        // registered.
        ArrayList<String>names = conditionExpression.getExpressionProprtiesNames();

        if (names == null || names.size() <= 0) {
            return;
        }

        for (String name : names) {
            // The same receiver is registered once for each name, with the action built by
            // EventsActions.propertyValueChanged.
            Events.getInstance().register(mPropertyChangedReceiver, EventsActions.propertyValueChanged(name));
        }

    }

    public void unregisterPropertyChangedEvents() {

        // Unregisters the same receiver that registerToPropertyChangedEvent registered.
        Events.getInstance().unregister(mPropertyChangedReceiver);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BroadcastReceiver getmPropertyChangedReceiver() {
        return mPropertyChangedReceiver;
    }

    public void setmPropertyChangedReceiver(BroadcastReceiver mPropertyChangedReceiver) {
        this.mPropertyChangedReceiver = mPropertyChangedReceiver;
    }

    public ConditionExpression getConditionExpressionVisible() {
        return conditionExpressionVisible;
    }

    public ConditionExpression getConditionExpressionEnable() {
        return conditionExpressionEnable;
    }

    /**
     * Unlike FormFieldProperties, there is no null check here, so a tab made by the no-argument
     * constructor throws NullPointerException.
     */
    public void restoreExpressionsDefaults() {

        conditionExpressionVisible.restore();
        conditionExpressionEnable.restore();
    }
}
