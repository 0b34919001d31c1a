/*
 * Wraps one JSON record, tagged with its type under @objectType. Writes are checked against a
 * schema that the constructor fetches from Cache by that type. Reads go through GetPropertyValue,
 * and writes go through SetPropertyValue, which runs ValidatePropertyValue first and sets the
 * modified flag only on success. The multi-value helpers edit arrays of {Key: n} items. New
 * records come from create or clone, which take negative temp keys from DAOBase and mark the
 * object new. compare, updateFromDirty and fill diff or copy properties between two objects, and
 * the Parcelable members carry only the JSON text.
 */
package com.soldenix.clickmobile.marsupials.DAO;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAOObject extends DAOBase implements Parcelable {
    public static final String OBJECT_TYPE = "@objectType";
    public static final String KEY = "Key";
    public static final String REVISION = "Revision";
    public static final String STAMP = "Stamp";
    public static final String MV_DISPLAY_STRING = "@DisplayString";
    public static final String NAME = "Name";
    private static final String TAG = "DAOObject";
    public static final HashSet<String> notInSchemaSet = new HashSet<String>();

    static {
        notInSchemaSet.add(OBJECT_TYPE);
    }

    /**
     * Set by every successful write through SetPropertyValue or the multi-value helpers, and by
     * SetObjectModifited. It is never cleared in this class.
     */
    private boolean mModified = false;
    private JSONObject mJsonData;
    /**
     * Filled only in the constructor, and only when the input JSON already holds a non-null Key.
     */
    private int objectKey = 0;
    private LogManager logManager = LogManager.getLogManager();
    private boolean hasSoKey;
    private boolean SOKeyUpdated;
    /**
     * Kept apart from the REVISION property, and only touched through its own accessors.
     */
    private int revisionInSO;
    private boolean isViewed = true;
    private boolean isIndirect = false;
    private boolean isNewObject = false;//if true it means this is a new object

    public DAOObject(JSONObject inputData) throws Exception
    {
        super(inputData);

        mJsonData = (JSONObject) GetJsonData();

        if (!inputData.getString(OBJECT_TYPE).isEmpty())
        {
            // The schema has to be in place before any SetPropertyValue call, because validation
            // reads it. create and clone call SetPropertyValue right after construction.
            SetDAOScheme(Cache.getInstance().getScheme(GetCollectionName()));
            // isNull is true for both a missing and an explicit null Key, so only a real value
            // marks the object as holding a server key.
            if (!mJsonData.isNull(KEY))
            {
                objectKey = (int) GetPropertyValue(KEY);
                SetHasSoKey(true);
            }
        } else
        {
            throw new Exception("The object is not valid");
        }
    }

    /**
     * Gives the named property a fresh GUID. The write goes through validation, so it fails if the
     * schema rejects that property.
     */
    public DAOObject(JSONObject inputData, String globalPropName) throws Exception
    {
        this(inputData);
        this.SetPropertyValue(globalPropName, GetGuid());
    }

    /**
     * Same as the three-argument create, but the key is the next negative temp key, e.g. -3 on the
     * first call.
     */
    public static DAOObject create(final String objType, String globalPropName) throws Exception
    {
        return create(objType, generateTempKey(), globalPropName);
    }

    /**
     * Copies the JSON through a string round trip, so edits never reach this object. It then swaps
     * in a new temp key and GUID, resets REVISION to 0, keeps isIndirect and marks the copy as
     * new.
     */
    public DAOObject clone(String globalPropName) throws Exception
    {
        JSONObject clonedJson = new JSONObject(this.GetJsonData().toString());
        DAOObject clonedObject = new DAOObject(clonedJson);
        clonedObject.SetPropertyValue(KEY, generateTempKey());
        clonedObject.SetPropertyValue(globalPropName, GetGuid());
        clonedObject.SetPropertyValue(REVISION, 0);
        clonedObject.setIndirect(this.isIndirect);
        clonedObject.isNewObject = true;
        return clonedObject;
    }

    /**
     * Key is written after construction, so the constructor sees no Key and hasSoKey stays false
     * and objectKey stays 0. Each of the three writes is validated against the schema for objType.
     */
    public static DAOObject create(final String objType, int key, String globalPropName) throws Exception
    {

        JSONObject jsonData = new JSONObject();
        jsonData.put(OBJECT_TYPE, objType);
        DAOObject daoObject = new DAOObject(jsonData);
        daoObject.SetPropertyValue(KEY, key);
        daoObject.SetPropertyValue(REVISION, 0);
        daoObject.SetPropertyValue(globalPropName, daoObject.GetGuid());
        daoObject.isNewObject = true;
        return daoObject;
    }

    /**
     * Only the JSON is copied. Flags such as isNewObject, isIndirect and the modified flag start
     * again at their defaults, and Key and the GUID are kept.
     */
    public DAOObject duplicate() throws Exception {
        // Wraps a copy of the JSONObject, so edits to the duplicate leave this object unchanged.
        return new DAOObject(new JSONObject(this.mJsonData.toString()));
    }

    /**
     * When Name is absent, the error is logged and an empty string is returned instead of an
     * exception.
     */
    public String getName() {
        try {
            return GetJsonData().getString(NAME);
        } catch (JSONException e) {
            e.printStackTrace();
            logManager.WriteLog(TAG, LogManager.LogLevel.error, e.getMessage(), e.getStackTrace(), e);
            return "";
        }
    }

    /**
     * Returns -1 when Key is absent or not numeric. hasTempKey and equals both depend on this
     * value.
     */
    public int getKey() {
        try {
            return GetJsonData().getInt(KEY);
        } catch (JSONException e) {
            e.printStackTrace();
            logManager.WriteLog(TAG, LogManager.LogLevel.error, e.getMessage(), e.getStackTrace(), e);
            return -1;
        }
    }

    private void SetHasSoKey(boolean hasKey)
    {
        this.hasSoKey = hasKey;
    }

    public boolean HasSOKey()
    {
        return hasSoKey;
    }

    public boolean isSOKeyUpdated()
    {
        return SOKeyUpdated;
    }

    public void setSOKeyUpdated(boolean SOKeyUpdated)
    {
        this.SOKeyUpdated = SOKeyUpdated;
    }

    public JSONObject GetJsonData()
    {
        return (JSONObject) super.GetJsonData();
    }

    /**
     * The cast to T is unchecked, so a wrong target type fails at the caller. A missing property
     * gives null, while an explicit JSON null gives JSONObject.NULL.
     */
    public <T> T GetPropertyValue(String propName)
    {
        Object value;
        try
        {
            value = mJsonData.get(propName);
        } catch (JSONException jex)
        {
            logManager.WriteLog(TAG, LogManager.LogLevel.info, ClickMobileApplication.getAppContext().getString(R.string.Info_DAOObject_GetPropertyValue) + ": " + propName);
            value = null;
        }
        return (T) value;
    }

    public String GetCollectionName()
    {
        return (String) GetPropertyValue(OBJECT_TYPE);
    }

    /**
     * An invalid value is logged and gives false without a throw, and the data stays unchanged. An
     * exception from validation or from put is logged and thrown again.
     */
    public boolean SetPropertyValue(String propName, Object inputValue) throws Exception
    {
        boolean bSet = false;

        try
        {
            if (ValidatePropertyValue(propName, inputValue))
            {
                mJsonData.put(propName, inputValue);
                bSet = true;
                mModified = true;
            } else
            {
                Exception ex = new Exception("property value not valid, propName = " + propName + ", value = " + inputValue);
                logManager.WriteLog(TAG, LogManager.LogLevel.error, ex);
            }
        } catch (Exception e)
        {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.Error_DAOObject_SetPropertyValue) , e.getStackTrace(), e);
            e.printStackTrace();
            throw e;
        }
        return bSet;
    }

    /**
     * Lets callers flag the object as changed without writing any property.
     */
    public void SetObjectModifited()
    {
        mModified = true;
    }

    public boolean GetObjectModifited()
    {
        return mModified;
    }

    /**
     * Appends {Key: localKey}. The property must already hold an array, otherwise the
     * JSONException is logged and thrown again. The write skips schema validation.
     */
    public void AddItemToMultiValue(String propName, int localKey) throws Exception
    {
        try
        {
            JSONObject mv = new JSONObject();
            mv.put(KEY, localKey);

            JSONArray multiValue = mJsonData.getJSONArray(propName);
            multiValue.put(mv);
            // Stores the same array instance back, so the property keeps pointing to the updated
            // list.
            mJsonData.put(propName, multiValue);

            mModified = true;
        } catch (JSONException jerr)
        {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.Error_DAOObject_AddItemToMultiValue), jerr.getStackTrace(), jerr);
            throw jerr;
        }
    }

    /**
     * Replaces the Key of the item at index. An index out of range, or an item that is not an
     * object, ends in a logged and rethrown JSONException.
     */
    public void UpdateItemToMultiValue(String propName, int index, int localKey) throws Exception
    {
        try
        {
            JSONArray multiValue = mJsonData.getJSONArray(propName);
            JSONObject updatedItem = multiValue.getJSONObject(index);
            updatedItem.put(KEY, localKey);
            multiValue.put(index, updatedItem);
            mJsonData.put(propName, multiValue);

            mModified = true;
        } catch (JSONException jerr)
        {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.Error_DAOObject_UpdateItemToMultiValue), jerr.getStackTrace(), jerr);
            throw jerr;
        }
    }

    /**
     * Replaces the whole property without validation, keeping the order of keys. For example, {4,
     * 7} becomes [{"Key":4},{"Key":7}], and an empty array gives [].
     */
    public void setItemsToMultiValue(String propertyName, int[] keys) throws Exception {
        try {
            JSONArray jsonArray = new JSONArray();
            for(int i : keys) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put(DAOObject.KEY, i);
                jsonArray.put(jsonItem);
            }
            mJsonData.put(propertyName, jsonArray);
            mModified = true;
        } catch (Exception e) {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, "Error while set items to multi value", e.getStackTrace(), e);
            throw e;
        }
    }

    /**
     * Drops the item at index, so every later item moves down one place.
     */
    public void RemoveItemToMultiValue(String propName, int index) throws Exception
    {
        try
        {
            JSONArray multiValue = mJsonData.getJSONArray(propName);
            multiValue.remove(index);
            mJsonData.put(propName, multiValue);

            mModified = true;
        } catch (JSONException jerr)
        {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.Error_DAOObject_RemoveItemToMultiValue), jerr.getStackTrace(), jerr);
            throw jerr;
        }
    }

    /**
     * Returns false for an over-long string, a non-array MultiValue, a bad Key value or an unknown
     * type. Values that fail to parse throw instead of returning false.
     */
    public boolean ValidatePropertyValue(String propName, Object inputValue) throws Exception {
        boolean result = true;

        try
        {
            // If the schema has no type for propName, switching on a null String throws
            // NullPointerException, which is then logged and thrown again.
            switch (GetDAOScheme().GetPropertyType(propName))
            {
                case "String":
                    // For example, with a length of 5, "abcde" passes and "abcdef" gives false.
                    int schemeLength = GetDAOScheme().GetPropertyLength(propName);
                    //if the schemeLength = 0 it means no constrains for this object
                    if (schemeLength == 0 || inputValue.toString().length() <= schemeLength)
                    {
                        result = true;
                    } else
                    {
                        result = false;
                    }
                    break;

                case "Relative time":
                case "Duration":
                case "Long":
                    // The value has to parse as an int, e.g. "12" passes and "1.5" throws
                    // NumberFormatException.
                    Integer.valueOf(Integer.parseInt(String.valueOf(inputValue)));
                    break;

                case "Double":
                    Double.valueOf(Double.parseDouble(String.valueOf(inputValue)));
                    break;

                case "Boolean":
                    // parseBoolean never throws, so this case accepts any value.
                    Boolean.valueOf(Boolean.parseBoolean(String.valueOf(inputValue)));
                    break;

                case "Date":
                    // The pattern comes from a string resource. Text that does not match makes
                    // parse throw ParseException.
                    SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
                    format.applyPattern(ClickMobileApplication.getAppContext().getString(R.string.DateFormat_SO));
                    format.parse(String.valueOf(inputValue));
                    break;

                case "MultiValue":
                    // An empty array passes. A non-empty array has to start with an object that
                    // holds an int Key, otherwise it throws.
                    if (!(inputValue instanceof JSONArray))
                    {
                        result = false;
                    } else
                    {
                        JSONArray arrVal = (JSONArray) inputValue;

                        if (arrVal.length() > 0)
                        {
                            JSONObject obj = arrVal.getJSONObject(0);
                            int key = obj.getInt(DAOObject.KEY);
                        }
                    }
                    break;

                case "Key":
                    if (!(inputValue instanceof JSONObject))
                    {
                        // A bare Integer or Long passes. A JSONObject has to hold an int Key,
                        // otherwise getInt throws.
                        result = (inputValue instanceof Integer || inputValue instanceof Long);
                    } else
                    {
                        JSONObject obj = (JSONObject) inputValue;
                        int key = obj.getInt(DAOObject.KEY);
                    }
                    break;

                default:
                    // A type not listed above is always rejected.
                    result = false;
                    break;
            }

        } catch (Exception ex)
        {
            logManager.WriteLog(TAG, LogManager.LogLevel.error, ClickMobileApplication.getAppContext().getString(R.string.Error_DAOObject_ValidatePropertyValue) + propName + "with value: " + inputValue, ex.getStackTrace(), ex);
            throw ex;
        }

        return result;
    }

    /**
     * Only the JSON text is written, so a restored object rebuilds its schema and key flags in the
     * constructor and starts with every other flag at its default.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJsonData.toString());
    }

    public static final Parcelable.Creator<DAOObject> CREATOR = new Parcelable.Creator<DAOObject>() {
        public DAOObject createFromParcel(Parcel in) {
            try {
                return new DAOObject(new JSONObject(in.readString()));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public DAOObject[] newArray(int size) {
            return new DAOObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void setIsViewed(boolean isViewed) {
        this.isViewed = isViewed;
    }

    public boolean isViewed() {
        return isViewed;
    }

    /**
     * @return true if the DAO Object is indirect
     */
    public boolean isIndirect() {
        return isIndirect;
    }

    public void setIndirect(boolean indirect) {
        isIndirect = indirect;
    }

    /**
     * Compares every property named in this object's schema. Any failure reading the schema gives
     * an empty set.
     */
    public HashSet<String> compare(DAOObject object) {
        try {
            return compare(object, GetDAOScheme().GetSchemePropertiesList().keySet());
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<>(0);
        }
    }

    /**
     * Returns names of properties whose types or values differ. A property whose comparison throws
     * is counted as differing, and the remaining properties are still compared.
     */
    public HashSet<String> compare(DAOObject object, Set<String> propertiesNameSet) {
        HashSet<String> dirties = new HashSet<>();
        for (String propName : propertiesNameSet) {
            try {
                // String.valueOf turns a missing type into "null" on both sides, so two schemas
                // that both lack the property do not count as different.
                if (
                        !String.valueOf(this.GetDAOScheme().GetPropertyType(propName))
                                .equals(
                                        String.valueOf(object.GetDAOScheme().GetPropertyType(propName))
                                )
                        ) {
                    dirties.add(propName);
                    continue;
                }

                switch (this.GetDAOScheme().GetPropertyType(propName)) {
                    case "String":
                    case "Relative time":
                    case "Duration":
                    case "Long":
                    case "Double":
                    case "Boolean":
                    case "Date":
                        // Absent values and JSON nulls both become "", so a missing property
                        // equals an empty string. The text comparison is case-sensitive.
                        String strVal1 = String.valueOf((Object) this.GetPropertyValue(propName));
                        if (strVal1.equalsIgnoreCase("null")) {
                            strVal1 = "";
                        }
                        String strVal2 = String.valueOf((Object) object.GetPropertyValue(propName));
                        if (strVal2.equalsIgnoreCase("null")) {
                            strVal2 = "";
                        }
                        if (!(strVal1.equals(strVal2))) {
                            dirties.add(propName);
                        }

                        break;
                    // A missing or JSON-null array is treated as empty, so it equals an actual
                    // empty array.
                    case "MultiValue":
                        JSONArray arrVal1, arrVal2;
                        {
                            Object objTest1 = this.GetPropertyValue(propName);
                            if (objTest1 != null && objTest1 != JSONObject.NULL) {
                                arrVal1 = (JSONArray) objTest1;
                            } else {
                                arrVal1 = new JSONArray();
                            }
                            Object objTest2 = object.GetPropertyValue(propName);
                            if (objTest2 != null && objTest2 != JSONObject.NULL) {
                                arrVal2 = (JSONArray) objTest2;
                            } else {
                                arrVal2 = new JSONArray();
                            }
                        }
                        // Arrays of equal length are compared by the sum of their Key values, with
                        // a keyless item counting as 0. For example, [1, 2] and [2, 1] both sum to
                        // 3, so they are not marked dirty.
                        if (arrVal1.length() == arrVal2.length()) {
                            int valueHash1 = 0;
                            int valueHash2 = 0;
                            for (int i = 0, j = arrVal1.length(); i < j; i++) {
                                valueHash1 += arrVal1.getJSONObject(i).has(KEY) ? arrVal1.getJSONObject(i).getInt(KEY) : 0;
                                valueHash2 += arrVal2.getJSONObject(i).has(KEY) ? arrVal2.getJSONObject(i).getInt(KEY) : 0;
                            }
                            if (valueHash1 != valueHash2) {
                                dirties.add(propName);
                            }
                        } else {
                            dirties.add(propName);
                        }
                        break;
                    case "Key":
                        // A key that is missing or of any other shape stays -1, so two such values
                        // count as equal.
                        int key1 = -1, key2 = -1;
                        {
                            Object objTest = this.GetPropertyValue(propName);
                            if (objTest != null) {
                                if (objTest instanceof Integer || objTest instanceof Long) {
                                    key1 = (int) objTest;
                                } else if ((objTest instanceof JSONObject) && ((JSONObject) objTest).has(KEY)) {
                                    key1 = ((JSONObject) objTest).getInt(KEY);
                                }
                            }
                            objTest = object.GetPropertyValue(propName);
                            if (objTest != null) {
                                if (objTest instanceof Integer || objTest instanceof Long) {
                                    key2 = (int) objTest;
                                } else if ((objTest instanceof JSONObject) && ((JSONObject) objTest).has(KEY)) {
                                    key2 = ((JSONObject) objTest).getInt(KEY);
                                }
                            }
                        }
                        if (key1 != key2) {
                            dirties.add(propName);
                        }
                        break;
                    // Types not listed above are never reported as dirty.
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                dirties.add(propName);
            }
        }

        return dirties;
    }

    public void updateFromDirty(DAOObject dirtyObject) throws Exception {
        Iterator<String> iterator = dirtyObject.GetJsonData().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = dirtyObject.GetPropertyValue(key);
            if (!value.equals(this.GetPropertyValue(key))) { //if the current prop value (this, original), is the same as the param object prop value, no need to set
                this.SetPropertyValue(key, value);
            }
        }
    }

    /**
     * Gives the raw JSON text, or "{}" when there is no data.
     */
    @Override
    public String toString() {
        if (GetJsonData() != null)
            return this.GetJsonData().toString();
        else
            return "{}";
    }

    public void setRevisionInSO(int revision) {
        this.revisionInSO = revision;
    }

    public int getRevisionInSO() {
        return this.revisionInSO;
    }

    /**
     * Temp keys from generateTempKey are negative. A missing Key also reads as -1 here, so it also
     * counts as temporary.
     */
    public boolean hasTempKey() {
        return getKey() < 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DAOObject)) {
            return false;
        }

        return ((DAOObject) o).getKey() == this.getKey();
    }

    @SuppressWarnings("unused")
    public void fill(DAOObject changes) {
        Iterator<String> iterator = changes.GetJsonData().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                if(!notInSchemaSet.contains(key)) {
                    this.SetPropertyValue(key, changes.GetPropertyValue(key));
                }
            } catch (Exception e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "fill failed, error: " + e + ", changes: " + changes);
            }
        }
    }

    /**
     * Copies only the listed properties. A property missing in sourceObject is passed on as null,
     * and any failure is logged and the loop goes on.
     */
    public void fill(DAOObject sourceObject, List<String> propNameSet) {
        for(String prop : propNameSet) {
            try {
                if(!notInSchemaSet.contains(prop)) {
                    SetPropertyValue(prop, sourceObject.GetPropertyValue(prop));
                }
            } catch (Exception e) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "fill failed, error: " + e + ", prop: " + prop);
            }
        }
    }

    /**
     * True for objects built by create or clone. duplicate and the JSON constructors leave it
     * false.
     */
    public boolean isNewObject() {
        return isNewObject;
    }

    public void setNewObject(boolean newObject) {
        this.isNewObject = newObject;
    }
}
