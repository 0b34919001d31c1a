/*
 * Builds the form model for one table from JSON field definitions. Each addFields call turns one
 * JSON array into the fields of one tab and adds that tab. It may also add a matching tab of
 * fields that can become mandatory. It records which fields depend on a parent dictionary, keyed
 * by the parent's property name. setStatusPropertyName must be called before addFields for status
 * fields to be flagged, and compare checks the form text, status property, tabs and validators for
 * equality.
 */
package com.soldenix.clickmobile.marsupials.Settings;

import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.UI.FormField;
import com.soldenix.clickmobile.marsupials.UI.FormTab;
import com.soldenix.clickmobile.marsupials.property.PropertyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsForm implements IComparator<SettingsForm> {

    private static final String TAG = SettingsForm.class.getSimpleName();

    /**
     * Maps a parent property name to the names of the fields whose dictionary depends on it; the
     * set keeps each child name once.
     */
    private Map<String, Set<String>> parentChildMap = new HashMap<>();
    private String tableName;
    private List<FormTab> tabs = new ArrayList<>(0);
    /**
     * Holds one extra tab per addFields call, listing the fields that may need a value, with the
     * source tab's conditions.
     */
    private ArrayList<FormTab> mandatoryTabs;
    private String formText;
    /**
     * Starts empty rather than null, so the name check in addFields works before a status property
     * is set.
     */
    private String statusPropertyName = "";
    private String mobileKeyProperty;
    private ArrayList<FormValidator> formValidators;
    private boolean isReadOnly;

    public SettingsForm(String tableName, boolean isReadOnly, ArrayList<FormValidator> formValidators) {
        this.tableName = tableName;
        this.isReadOnly = isReadOnly;
        this.mandatoryTabs = new ArrayList<>();
        this.formValidators = formValidators;
    }

    public void addFields(JSONArray jsonObjectsList, FormTab tab) throws JSONException {
        FormField fieldTemp;
        FormTab mandatoryTempTab = null;
        for (int i = 0; i < jsonObjectsList.length(); i++) {
            JSONObject jsonObject = jsonObjectsList.getJSONObject(i);
            // Objects without a PropertyType, or with a type PropertyType does not support, are
            // skipped entirely.
            if (jsonObject.has("PropertyType")
                    && PropertyType.isSupported(jsonObject.getInt("PropertyType"))) {
                fieldTemp = new FormField(jsonObject, tableName);
                // Hidden fields are still built, so they can count toward the mandatory tab and
                // the parent map without being shown.
                if (fieldTemp.getProperties().isVisible()) {
                    fieldTemp.setStatusProperty(statusPropertyName.equals(fieldTemp.getPropertyName()));
                    fieldTemp.setFormTab(tab);
                    tab.fields.add(fieldTemp);
                }
                // A field qualifies when visibility, enablement and mandatoriness are each either
                // driven by a condition expression or statically true. A field with no conditions
                // that is visible and enabled but not mandatory does not qualify.
                if (((fieldTemp.getProperties().hasVisibilityCondition())
                        || (!fieldTemp.getProperties().hasVisibilityCondition() && fieldTemp.getProperties().isVisible()))
                        && ((fieldTemp.getProperties().hasEnabledCondition())
                        || (!fieldTemp.getProperties().hasEnabledCondition() && fieldTemp.getProperties().isEnabled()))
                        && ((fieldTemp.getProperties().hasMandatoryCondition())
                        || (!fieldTemp.getProperties().hasMandatoryCondition() && fieldTemp.getProperties().isMandatory()))
                        ) {
                    if (mandatoryTempTab == null) {
                        // The mandatory tab is created at the first qualifying field, and only if
                        // the source tab passes the same visible and enabled test. If the tab
                        // fails, each later field repeats this check and also fails, so no
                        // mandatory tab is added.
                        if (((tab.conditionExpressionVisible.hasExpression()) || (!tab.conditionExpressionVisible.hasExpression() && tab.conditionExpressionVisible.getPropertyBoolean()))
                                && ((tab.conditionExpressionEnable.hasExpression()) || (!tab.conditionExpressionEnable.hasExpression() && tab.conditionExpressionEnable.getPropertyBoolean()))){
                            mandatoryTempTab = new FormTab();
                            // The expression objects are shared with the source tab, not copied.
                            mandatoryTempTab.conditionExpressionVisible = tab.conditionExpressionVisible;
                            mandatoryTempTab.conditionExpressionEnable = tab.conditionExpressionEnable;
                            mandatoryTempTab.fields.add(fieldTemp);
                        }
                    } else
                        mandatoryTempTab.fields.add(fieldTemp);
                }
                if (fieldTemp.getProperties().hasParentDictionary()) {
                    // Resolves the parent dictionary's table to a property name in this table's
                    // scheme; a null or empty result adds nothing.
                    String parentTableName = Cache.getInstance().getScheme(tableName)
                            .getPropertyNameByTable(fieldTemp.getProperties().getParentDictionaryTableName());

                    if (parentTableName != null && !parentTableName.isEmpty()) {
                        Set<String> set = parentChildMap.get(parentTableName);
                        if (set == null) {
                            set = new HashSet<>(1);
                        }
                        set.add(fieldTemp.getPropertyName());
                        parentChildMap.put(parentTableName, set);
                    }
                }
            }
        }
        // Added only when at least one field qualified.
        if (mandatoryTempTab != null) {
            mandatoryTabs.add(mandatoryTempTab);
        }
        // Fields are laid out by ascending index; indexes 1, 3, 2 become 1, 2, 3.
        Collections.sort(tab.fields, new Comparator<FormField>() {
            @Override
            public int compare(FormField tab1, FormField tab2) {
                Integer in1 = tab1.getProperties().getIndex();
                Integer in2 = tab2.getProperties().getIndex();
                return in1.compareTo(in2);
            }
        });

        // The tab is added even when none of its fields was visible.
        this.tabs.add(tab);
    }

    public Map<String, Set<String>> getParentChildMap() {
        return parentChildMap;
    }

    public String getTableName() {
        return tableName;
    }

    public List<FormTab> getTabs() {
        return this.tabs;
    }

    public void setFormText(String name) {
        this.formText = name;
    }

    public String getFormText() {
        return formText;
    }

    public void setStatusPropertyName(String name) {
        this.statusPropertyName = name;
    }

    public String getStatusPropertyName() {
        return this.statusPropertyName;
    }

    public String getMobileKeyProperty() {
        return mobileKeyProperty;
    }

    public void setMobileKeyProperty(String mobileKeyProperty) {
        this.mobileKeyProperty = mobileKeyProperty;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public ArrayList<FormTab> getMandatoryTabs() {
        return mandatoryTabs;
    }

    public void setMandatoryTabs(ArrayList<FormTab> mandatoryTabs) {
        this.mandatoryTabs = mandatoryTabs;
    }

    public ArrayList<FormValidator> getFormValidators() {
        return formValidators;
    }

    public void restoreExpressionsDefaults() {
        // Resets the expressions on every tab and on each field laid out in it; tabs in
        // mandatoryTabs are not visited.
        for (FormTab tab : tabs) {
            tab.restoreExpressionsDefaults();
            for (FormField field: tab.fields) {
                field.restoreExpressionsDefaults();
            }
        }
    }

    @Override
    public boolean compare(SettingsForm obj) {

        // Table name, read-only flag, mobile key property, mandatory tabs and the parent map are
        // not compared.
        if (!this.formText.equals(obj.formText))
            return false;

        if (!this.statusPropertyName.equals(obj.statusPropertyName))
            return false;

        // Sizes are checked before the loops so get never runs past the end of the other list.
        // Tabs and validators must match position by position, so the same items in another order
        // compare unequal.
        if (tabs.size() != obj.tabs.size())
            return false;
        for (int i = this.tabs.size() - 1; i >= 0; i--) {
            if (!this.tabs.get(i).compare(obj.tabs.get(i)))
                return false;
        }
        if (formValidators.size() != obj.getFormValidators().size()) {
            return false;
        }
        for (int i = this.formValidators.size() - 1; i >= 0; i--) {
            if (!this.formValidators.get(i).compare(obj.formValidators.get(i)))
                return false;
        }

        return true;
    }


}
