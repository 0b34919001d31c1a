/*
 * Holds one form field's definition parsed from a property JSON object, plus the hooks that tie it
 * to other fields' value changes and to its tab. The constructor reads the attributes and builds a
 * FormFieldProperties from the nested "Properties" object. For a foreign key, it also looks up the
 * related dictionary table in the cached schema. compare checks two definitions field by field,
 * then hands over to the properties. The property-changed receiver must be set before names from a
 * condition expression are registered, and isRegistered keeps each name from being registered
 * twice until unregister clears it.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.BroadcastReceiver;

import com.soldenix.clickmobile.marsupials.ConditionExpression;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.Events.Events;
import com.soldenix.clickmobile.marsupials.Events.EventsActions;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Settings.IComparator;
import com.soldenix.clickmobile.marsupials.property.PropertyType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FormField implements IComparator<FormField> {
    private static final String TAG = "FormField";

    private String mVItemName;

    private FormFieldProperties properties;
    private String propertyName;
    private String relationTable;
    private String displayedAttribute;
    private String[] displayedAttributeArray;

    private int propertyID;
    private int propertyType;
    private int objectType;
    private int maxLength;
    private String collectionID;

    private boolean isStatusProperty;
    private BroadcastReceiver mPropertyChangedReceiver;
    private BroadcastReceiver mTabPropertyChangedReceiver;
    /**
     * Names already registered with the property-changed receiver; the list only grows until
     * unregisterPropertyChangedEvent empties it.
     */
    private ArrayList<String> isRegistered = new ArrayList<>();

    public FormField(JSONObject propertyJSON, String marsupialsExtension) throws JSONException {
        propertyType = propertyJSON.getInt("PropertyType");

        // Label and LinkLabel carry no own attributes, only "Properties"
        if (propertyType != PropertyType.Label && propertyType != PropertyType.LinkLabel) {
            objectType = propertyJSON.getInt("ObjectType");
            // A MaxLength of 0 is read as no limit: 0 becomes Integer.MAX_VALUE, while 50 stays
            // 50.
            maxLength = propertyJSON.getInt("MaxLength") == 0 ? Integer.MAX_VALUE : propertyJSON.getInt("MaxLength");

            mVItemName = propertyJSON.getString("MVItemName");

            propertyID = propertyJSON.getInt("PropertyID");

            displayedAttribute = propertyJSON.getString("DisplayedAttribute");
            // A missing or literal "null" attribute gives an empty array; otherwise "A,B" splits
            // into "A" and "B", with no trimming of spaces.
            displayedAttributeArray = displayedAttribute == null || displayedAttribute.equalsIgnoreCase("null") ? new String[0] : displayedAttribute.split(",");
            collectionID = propertyJSON.getString("CollectionID");

            propertyName = propertyJSON.getString("PropertyName");
        }

        // Read for every property type, labels included, so a missing "Properties" object throws
        // JSONException.
        properties = new FormFieldProperties(propertyJSON.getJSONObject("Properties"), propertyType);

        // Foreign_Key is backed by a dictionary table from the schema
        if (getPropertyType() == PropertyType.Foreign_Key)
            try {
				// Any failure in this lookup is logged along with the JSON and leaves
				// relationTable null, and the field is still built.
				relationTable = ((JSONObject)Cache.getInstance().getScheme(marsupialsExtension).GetSchemaMap().get(getPropertyName())).getString("RelationTo");
                properties.loadParentDictionaryData(relationTable);
            } catch (Exception e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error,  e.getMessage() + ": " + propertyJSON.toString() , e.getStackTrace(), e);
            }
    }

    public FormField() {
        // Leaves every attribute at its default, with only an empty properties object.
        properties = new FormFieldProperties();
    }

    public int getPropertyType() {
        return propertyType;
    }

    public int getObjectType() {
        return objectType;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getmVItemName() {
        return mVItemName;
    }

    public int getPropertyID() {
        return propertyID;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public boolean hasPropertyName() {
        return getPropertyName() != null;
    }

    public String getDisplayedAttribute() {
        return displayedAttribute;
    }

    public String[] getDisplayedAttributeArray() {
        return displayedAttributeArray;
    }

    public FormFieldProperties getProperties() {
        return properties;
    }

    public String getRelationTable() {
        return relationTable;
    }

    public boolean hasMaxLength() {
        // Labels and the no-argument constructor leave maxLength at 0, so they report no max
        // length; a parsed 0 has become Integer.MAX_VALUE and reports true.
        return maxLength > 0;
    }

    public boolean isStatusProperty() {
        return isStatusProperty;
    }

    public void setStatusProperty(boolean isStatusProperty) {
        this.isStatusProperty = isStatusProperty;
    }

    public BroadcastReceiver getmPropertyChangedReceiver() {
        return mPropertyChangedReceiver;
    }

    public void setmPropertyChangedReceiver(BroadcastReceiver mPropertyChangedReceiver) {
        this.mPropertyChangedReceiver = mPropertyChangedReceiver;
    }

    public BroadcastReceiver getmTabPropertyChangedReceiver() {
        return mTabPropertyChangedReceiver;
    }

    public void setmTabPropertyChangedReceiver(BroadcastReceiver mTabPropertyChangedReceiver) {
        this.mTabPropertyChangedReceiver = mTabPropertyChangedReceiver;
    }

    public FormTab mFormTab = null;

    public void setFormTab(FormTab tab) {
        mFormTab = tab;
    }

    public boolean isFormTabVisible() {
        // False when no tab is attached.
        return mFormTab != null && mFormTab.isVisible();
    }

    @Override
    public String toString() {
        return "propertyName: " + propertyName + ", " + "properties: " + properties;
    }

    @Override
    public boolean compare(FormField obj) {
        if(propertyType != obj.propertyType)
            return false;
        if(objectType != obj.objectType)
            return false;
        if(maxLength != obj.maxLength)
            return false;
        if(propertyID != obj.propertyID)
            return false;
        if(isStatusProperty != obj.isStatusProperty)
            return false;
        // String.valueOf turns null into "null", so two null names count as equal.
        if(!String.valueOf(propertyName).equals(String.valueOf(obj.propertyName)))
            return false;
        if(!String.valueOf(collectionID).equals(String.valueOf(obj.collectionID)))
            return false;
        if(!String.valueOf(mVItemName).equals(String.valueOf(obj.mVItemName)))
            return false;
        if(!String.valueOf(relationTable).equals(String.valueOf(obj.relationTable)))
            return false;
        if(!String.valueOf(displayedAttribute).equals(String.valueOf(obj.displayedAttribute)))
            return false;

        // Every scalar field must match before the properties are compared;
        // displayedAttributeArray is derived from displayedAttribute and is not compared on its
        // own.
        return properties.compare(obj.properties);
    }

    public void registerToPropertyChangedEvent(ConditionExpression expression){
        ArrayList<String> propertyNames = expression.getExpressionProprtiesNames();
        if (propertyNames != null) {
            if (propertyNames.size() > 0) {
                for (String name : propertyNames) {
                    // Each name is registered once, so several expressions that use the same
                    // property share one registration.
                    if (!isRegistered.contains(name)) {
                        Events.getInstance().register(mPropertyChangedReceiver, EventsActions.propertyValueChanged(name));
                        isRegistered.add(name);
                    }
                }
            }
        }
    }

    public void restoreExpressionsDefaults(){
        properties.restoreExpressionsDefaults();
    }

    public void unregisterPropertyChangedEvent() {
        // Clearing the list lets a later registerToPropertyChangedEvent register the names again.
        isRegistered.clear();
        Events.getInstance().unregister(mPropertyChangedReceiver);
    }

    public void registerTabPropertyChangedEvent() {
        // Uses a fixed action name, unlike the per-property actions used for expressions.
        Events.getInstance().register(mTabPropertyChangedReceiver, "tabPropertyChanged");
    }

    public void unregisterTabPropertyChangedEvent() {
        Events.getInstance().unregister(mTabPropertyChangedReceiver);
    }
}
