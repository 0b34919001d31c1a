/*
 * Turns the JSON description of one form field into typed settings. These cover the label, the
 * layout slots (index, cell, span), behaviour flags, numeric limits, date and time display,
 * signature size, a drawable icon and file-attachment limits. Each conditional flag is kept twice:
 * as a ConditionExpression, and as a plain boolean. The boolean is set from the expression's
 * boolean only when the expression holds no formula to evaluate. Parent dictionary data is read
 * later by loadParentDictionaryData, from the kept JSON and the cached schema, so that call must
 * follow the JSON constructor. compare checks the plain values; it does not check cell, span,
 * innerSettings or any condition object.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.util.Size;

import com.soldenix.clickmobile.marsupials.ClickMobileApplication;
import com.soldenix.clickmobile.marsupials.ConditionExpression;
import com.soldenix.clickmobile.marsupials.DataGateway.Cache;
import com.soldenix.clickmobile.marsupials.Logs.LogManager;
import com.soldenix.clickmobile.marsupials.Settings.IComparator;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Form field properties.
 */
public class FormFieldProperties implements IComparator<FormFieldProperties> {

    /**
     * Log tag for the errors that the constructor catches and writes through logManager.
     */
    private final static String TAG = "FormField.Properties";
    /**
     * Kept so loadParentDictionaryData can read ParentDictionary keys after construction; it stays
     * null for objects made by the no-argument constructor.
     */
    private JSONObject mJSONObject;
    private String text;
    private int index;
    private boolean multiline = false;
    private int numberOfRows = 1;
    private boolean mandatory = false;
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * The int and float limits default to wide bounds, so a field with no Maximum or Minimum key
     * gets no practical limit: the full int range, or plus or minus 1e15 for floats.
     */
    private int int_maximum = Integer.MAX_VALUE;
    private int int_minimum = Integer.MIN_VALUE;
    private float float_maximum = 1000000000000000f;
    private float float_minimum = -1000000000000000f;
    private boolean showDate = true;
    private boolean showTime = true;
    /**
     * Null unless the JSON has a SignatureSize object.
     */
    private Size mSignatureSize;

    /**
     * Holds the raw "Link" string, or null when the key is absent or cannot be read as a string.
     */
    private String innerSettings = null;

    /**
     * Stays -1 until loadParentDictionaryData finds a ParentDictionaryID key.
     */
    private int parentDictionaryID = -1;
    private String parentDictionary = null;
    private String parentDictionaryTableName = null;
    private int span;
    private int cell;
    private LogManager logManager = LogManager.getLogManager();

    /**
     * The JSON constructor assigns every one of these condition fields on every path. The
     * no-argument constructor leaves them null, which is why restoreExpressionsDefaults checks for
     * null.
     */
    private ConditionExpression multiLineCondition;
    private ConditionExpression mandatoryCondition;
    private ConditionExpression visibilityCondition;
    private ConditionExpression enabledCondition;
    private ConditionExpression newVisibleCondition;
    private ConditionExpression enableUploadCondition;
    private ConditionExpression downloadVisibleCondition;
    private ConditionExpression removeVisibleCondition;
    private ConditionExpression updateVisibleCondition;
    private ConditionExpression addVisibleCondition;

    /**
     * -1 means the icon was never resolved, either because the key is absent or because the lookup
     * threw. Android's getIdentifier returns 0 for a name it does not know.
     */
    private int icon = -1;
    private boolean newVisible = true;
    private boolean enableUpload = true;
    private int fileCountLimit = 1000;
    private boolean enableDownload = true;
    private boolean enableDelete = true;
    /**
     * The default of 100 * 1024 KB is 102400 KB, which is 100 MB.
     */
    private long fileSizeLimitInKB = 100 * 1024;
    /**
     * An empty array, not null, when the JSON lists no types, so callers can iterate without a
     * null check.
     */
    private String[] supportedFileTypes = new String[0];

    /**
     * Instantiates a new Form field properties.
     */
    public FormFieldProperties() {

    }

    /**
     * Instantiates a new Form field properties.
     *
     * @param json      the json
     * @param fieldType the field type
     * @throws JSONException the json exception
     */
    public FormFieldProperties(JSONObject json, int fieldType) throws JSONException {


        // Kept for the later parent dictionary lookup.
        mJSONObject = json;
        // Text, Index, Cell and Span are required: getString and getInt throw JSONException when a
        // key is missing, and that aborts construction.
        text = json.getString("Text");
        index = json.getInt("Index");
        cell = json.getInt("Cell");
        span = json.getInt("Span");
        // When the condition has no formula, its boolean becomes the static multiline value. When
        // it has one, multiline keeps its default of false. The mandatory, visibility, enabled,
        // new-visible, upload, download and remove blocks below follow the same pattern.
        if (json.has("Multiline")) {
            JSONObject condition = json.getJSONObject("Multiline");
            multiLineCondition = new ConditionExpression(condition);
            if (!multiLineCondition.hasExpression() && multiLineCondition.getPropertyBoolean() == true) {
                multiline = true;
            } else if (!multiLineCondition.hasExpression() && multiLineCondition.getPropertyBoolean() == false) {
                multiline = false;
            }
        } else {
            // With the key absent, the condition wraps the current default, so
            // getMultiLineCondition and hasMultiLineCondition always have an object to use.
            multiLineCondition = new ConditionExpression(multiline);
        }
        if (json.has("Mandatory")) {
            JSONObject condition = json.getJSONObject("Mandatory");
            mandatoryCondition = new ConditionExpression(condition);
            if (!mandatoryCondition.hasExpression() && mandatoryCondition.getPropertyBoolean() == true) {
                mandatory = true;
            } else if (!mandatoryCondition.hasExpression() && mandatoryCondition.getPropertyBoolean() == false) {
                mandatory = false;
            }
        } else {
            mandatoryCondition = new ConditionExpression(mandatory);
        }
        if (json.has("Visibility")) {
            JSONObject condition = json.getJSONObject("Visibility");
            visibilityCondition = new ConditionExpression(condition);
            if (!visibilityCondition.hasExpression() && visibilityCondition.getPropertyBoolean() == true) {
                visible = true;
            } else if (!visibilityCondition.hasExpression() && visibilityCondition.getPropertyBoolean() == false) {
                visible = false;
            }
        } else {
            visibilityCondition = new ConditionExpression(visible);
        }
        // Read as an int; numberOfRows stays 1 when the key is absent.
        if (json.has("NumberOfRows")) {
            numberOfRows = json.getInt("NumberOfRows");
        }
        if (json.has("EnabledControl")) {
            JSONObject condition = json.getJSONObject("EnabledControl");
            enabledCondition = new ConditionExpression(condition);
            if (!enabledCondition.hasExpression() && enabledCondition.getPropertyBoolean() == true) {
                enabled = true;
            } else if (!enabledCondition.hasExpression() && enabledCondition.getPropertyBoolean() == false) {
                enabled = false;
            }
        } else {
            enabledCondition = new ConditionExpression(enabled);
        }
        // field type 5 takes floating point limits, other types take integer limits
        if (json.has("Maximum")) {
            // Using String.valueOf(json.get(...)) accepts both a JSON number and a numeric string.
            // For example, 10 becomes "10" and then the int 10, and "2.5" with fieldType 5 becomes
            // 2.5f. For other field types, a value such as 2.5 makes Integer.parseInt throw
            // NumberFormatException, which is not caught here.
            String tmp = String.valueOf(json.get("Maximum"));
            if (fieldType == 5) {
                float_maximum = Float.parseFloat(tmp);
            } else {
                int_maximum = Integer.parseInt(tmp);
            }
        }
        if (json.has("Minimum")) {
            String tmp = String.valueOf(json.get("Minimum"));
            if (fieldType == 5) {
                float_minimum = Float.parseFloat(tmp);
            } else {
                int_minimum = Integer.parseInt(tmp);
            }
        }
        if (json.has("ShowDate")) {
            // Only the exact text "true" turns the flag on. Any other string, including "True",
            // turns it off.
            showDate = json.getString("ShowDate").equals("true");
        }
        if (json.has("ShowTime")) {
            showTime = json.getString("ShowTime").equals("true");
        }
        if (json.has("SignatureSize")) {
            JSONObject signatureSize = json.getJSONObject("SignatureSize");
            // Width and Height are both required inside SignatureSize; either one missing throws
            // JSONException.
            mSignatureSize = new Size(signatureSize.getInt("Width"), signatureSize.getInt("Height"));
        }
        if (json.has("Icon")) {
            try {
                // The icon name is lowercased and looked up as a drawable in the app's own
                // package. Any exception is logged, and icon then keeps -1.
                icon = ClickMobileApplication.getAppContext().getResources()
                        .getIdentifier(json.getString("Icon").toLowerCase(), "drawable", ClickMobileApplication.getAppContext().getPackageName());
            } catch (Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, e);
            }
        }
        if (json.has("NewVisible")) {
            JSONObject condition = json.getJSONObject("NewVisible");
            newVisibleCondition = new ConditionExpression(condition);
            if (!newVisibleCondition.hasExpression() && newVisibleCondition.getPropertyBoolean() == true) {
                newVisible = true;
            } else if (!newVisibleCondition.hasExpression() && newVisibleCondition.getPropertyBoolean() == false) {
                newVisible = false;
            }
        } else {
            newVisibleCondition = new ConditionExpression(newVisible);
        }
        // UpdateVisible and AddVisible keep only a condition, with no matching boolean. When the
        // key is absent they default to a true condition. They also have no has*Condition method,
        // and restoreExpressionsDefaults does not restore them.
        if (json.has("UpdateVisible")) {
            JSONObject condition = json.getJSONObject("UpdateVisible");
            updateVisibleCondition = new ConditionExpression(condition);
        } else {

            updateVisibleCondition = new ConditionExpression(true);
        }
        if (json.has("AddVisible")) {
            JSONObject condition = json.getJSONObject("AddVisible");
            addVisibleCondition = new ConditionExpression(condition);
        } else {
            addVisibleCondition = new ConditionExpression(true);
        }

        // A value that getInt cannot read is logged, and the default of 1000 is kept.
        if (json.has("FileCountLimit")) {
            try {
                fileCountLimit = json.getInt("FileCountLimit");
            } catch (Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, e);
            }
        }

        if (json.has("EnableUpload")) {
            JSONObject condition = json.getJSONObject("EnableUpload");
            enableUploadCondition = new ConditionExpression(condition);
            if (!enableUploadCondition.hasExpression() && enableUploadCondition.getPropertyBoolean() == true) {
                enableUpload = true;
            } else if (!enableUploadCondition.hasExpression() && enableUploadCondition.getPropertyBoolean() == false) {
                enableUpload = false;
            }
        } else {
            enableUploadCondition = new ConditionExpression(enableUpload);
        }
        // The DownloadVisible key drives enableDownload, and RemoveVisible below drives
        // enableDelete, even though the key and field names differ.
        if (json.has("DownloadVisible")) {
            JSONObject condition = json.getJSONObject("DownloadVisible");
            downloadVisibleCondition = new ConditionExpression(condition);
            if (!downloadVisibleCondition.hasExpression() && downloadVisibleCondition.getPropertyBoolean() == true) {
                enableDownload = true;
            } else if (!downloadVisibleCondition.hasExpression() && downloadVisibleCondition.getPropertyBoolean() == false) {
                enableDownload = false;
            }
        } else {
            downloadVisibleCondition = new ConditionExpression(enableDownload);
        }
        if (json.has("RemoveVisible")) {
            JSONObject condition = json.getJSONObject("RemoveVisible");
            removeVisibleCondition = new ConditionExpression(condition);
            if (!removeVisibleCondition.hasExpression() && removeVisibleCondition.getPropertyBoolean() == true) {
                enableDelete = true;
            } else if (!removeVisibleCondition.hasExpression() && removeVisibleCondition.getPropertyBoolean() == false) {
                enableDelete = false;
            }
        } else {
            removeVisibleCondition = new ConditionExpression(enableDelete);
        }

        if (json.has("FileSizeLimitInKB")) {
            try {
                // A failed read is logged, and the 102400 KB default is kept.
                fileSizeLimitInKB = json.getInt("FileSizeLimitInKB");
            } catch (Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, e);
            }
        }

        if (json.has("SupportedFileTypes")) {
            try {
                // Pattern.quote is needed because split takes a regular expression, and a bare "|"
                // there would match the empty string. For example, "pdf|jpg" gives ["pdf", "jpg"].
                supportedFileTypes = json.getString("SupportedFileTypes").split(Pattern.quote("|"));
            } catch (Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, e);
            }
        }

        if (json.has("Link")) {
            try {
                // Stored unparsed.
                innerSettings = json.getString("Link");
            } catch (Exception e) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, e);
            }
        }

    }

    /**
     * Load parentDictionaryData.
     */
    public void loadParentDictionaryData(String schemaName) throws JSONException {
        // Reads from the JSON kept by the constructor, so it needs an object built by the JSON
        // constructor.
        if (mJSONObject.has("ParentDictionaryID")) {
            parentDictionaryID = mJSONObject.getInt("ParentDictionaryID");
        }
        if (mJSONObject.has("ParentDictionary")) {
            parentDictionary = mJSONObject.getString("ParentDictionary");
            // The dictionary name is looked up in the cached schema map for schemaName, and each
            // entry is cast to JSONObject. The map must contain the name: a missing entry leaves
            // pd null, and getString then fails.
            JSONObject pd = (JSONObject) Cache.getInstance().getScheme(schemaName).GetSchemaMap().get(parentDictionary);
            // The entry's RelationTo value becomes the table name, and hasParentDictionary tests
            // that name.
            parentDictionaryTableName = pd.getString("RelationTo");
        }
    }

    /**
     * Gets text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Gets index.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Gets cell.
     *
     * @return the cell
     */
    public int getCell() {
        return cell;
    }

    /**
     * Gets span.
     *
     * @return the span
     */
    public int getSpan() {
        return span;
    }

    /**
     * Is multiline boolean.
     *
     * @return the boolean
     */
    public boolean isMultiline() {
        return multiline;
    }

    /**
     * Sets multiline.
     *
     * @param multiline the multiline
     */
    public void setMultiline(boolean multiline) {
        // Changes only the boolean; multiLineCondition is left as it is. The other boolean setters
        // behave the same way for their conditions.
        this.multiline = multiline;
    }

    /**
     * Sets enableUpload.
     *
     * @param enableUpload the enableUpload
     */
    public void setEnableUpload(boolean enableUpload) {
        this.enableUpload = enableUpload;
    }

    /**
     * Sets enableDownload.
     *
     * @param enableDownload the enableDownload
     */
    public void setEnableDownload(boolean enableDownload) {
        this.enableDownload = enableDownload;
    }

    /**
     * Sets enableDelete.
     *
     * @param enableDelete the enableDelete
     */
    public void setEnableDelete(boolean enableDelete) {
        this.enableDelete = enableDelete;
    }

    /**
     * Gets number of rows.
     *
     * @return the number of rows
     */
    public int getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * Is mandatory boolean.
     *
     * @return the boolean
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Sets mandatory.
     *
     * @param value the value
     */
    public void setMandatory(Boolean value) {
        // Takes a boxed Boolean, so a null argument throws NullPointerException when it is
        // unboxed.
        mandatory = value;
    }

    /**
     * Is visible boolean.
     *
     * @return the boolean
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets visible.
     *
     * @param visible the visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets enabled.
     *
     * @param enabled the enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Sets newVisible.
     *
     * @param newVisible the newVisible
     */
    public void setNewVisible(boolean newVisible) {
        this.newVisible = newVisible;
    }

    /**
     * Is enabled boolean.
     *
     * @return the boolean
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets int maximum.
     *
     * @return the int maximum
     */
    public int getIntMaximum() {
        return int_maximum;
    }

    /**
     * Gets int minimum.
     *
     * @return the int minimum
     */
    public int getIntMinimum() {
        return int_minimum;
    }

    /**
     * Gets float maximum.
     *
     * @return the float maximum
     */
    public float getFloatMaximum() {
        return float_maximum;
    }

    /**
     * Gets float minimum.
     *
     * @return the float minimum
     */
    public float getFloatMinimum() {
        return float_minimum;
    }

    /**
     * Is show date boolean.
     *
     * @return the boolean
     */
    public boolean isShowDate() {
        return showDate;
    }

    /**
     * Is show time boolean.
     *
     * @return the boolean
     */
    public boolean isShowTime() {
        return showTime;
    }

    /**
     * Gets parent dictionary id.
     *
     * @return the parent dictionary id
     */
    public int getParentDictionaryID() {
        return parentDictionaryID;
    }

    /**
     * Gets parent dictionary.
     *
     * @return the parent dictionary
     */
    public String getParentDictionary() {
        return parentDictionary;
    }

    /**
     * get parent Dictionary Table name
     *
     * @return the parentDictionaryTableName
     */
    public String getParentDictionaryTableName() {
        return parentDictionaryTableName;
    }

    /**
     * Gets signature size.
     *
     * @return the signature size
     */
    public Size getSignatureSize() {
        return mSignatureSize;
    }

    /**
     * toString method for printing
     */
    @Override
    public String toString() {
        // Includes only text and index, and ends with a newline.
        return "text: " + text + ", index: " + index + "\n";
    }

    /**
     * Returns true if the parent dictionary table name is not empty
     *
     * @return boolean has parent dictionary
     */
    public boolean hasParentDictionary() {
        // True only after loadParentDictionaryData has stored a non-empty RelationTo. A
        // ParentDictionaryID on its own does not count.
        return parentDictionaryTableName != null && parentDictionaryTableName.length() > 0;
    }

    /**
     * Gets icon.
     *
     * @return the icon
     */
    public int getIcon() {
        return icon;
    }

    /**
     * Is newVisible boolean.
     *
     * @return the newVisible
     */
    public boolean isNewVisible() {
        return newVisible;
    }

    /**
     * Is enableUpload boolean.
     *
     * @return the enableUpload
     */
    public boolean isEnableUpload() {
        return enableUpload;
    }

    /**
     * Gets fileCountLimit
     *
     * @return the fileCountLimit
     */
    public int getFileCountLimit() {
        return fileCountLimit;
    }

    /**
     * Is enableDownload boolean.
     *
     * @return the enableDownload
     */
    public boolean isEnableDownload() {
        return enableDownload;
    }

    /**
     * Is enableDelete boolean.
     *
     * @return the enableDelete
     */
    public boolean isEnableDelete() {
        return enableDelete;
    }

    /**
     * Gets fileSizeLimitInKB.
     *
     * @return the fileSizeLimitInKB
     */
    public long getFileSizeLimitInKB() {
        return fileSizeLimitInKB;
    }

    /**
     * Gets supportedFileTypes.
     *
     * @return the supportedFileTypes
     */
    public String[] getSupportedFileTypes() {
        // Returns the internal array itself, so changes made by a caller show up in this object
        // and in compare.
        return supportedFileTypes;
    }

    /**
     * Gets multiLine Condition.
     *
     * @return the multiLineCondition
     */
    public ConditionExpression getMultiLineCondition() {
        return multiLineCondition;
    }

    /**
     * Sets multiLineCondition.
     *
     * @param multiLineCondition the multiLineCondition
     */
    public void setMultiLineCondition(ConditionExpression multiLineCondition) {
        this.multiLineCondition = multiLineCondition;
    }

    /**
     * Gets mandatoryCondition.
     *
     * @return the mandatoryCondition
     */
    public ConditionExpression getMandatoryCondition() {
        return mandatoryCondition;
    }

    /**
     * Sets mandatoryCondition.
     *
     * @param mandatoryCondition the mandatoryCondition
     */
    public void setMandatoryCondition(ConditionExpression mandatoryCondition) {
        this.mandatoryCondition = mandatoryCondition;
    }

    /**
     * Gets visibilityCondition.
     *
     * @return the visibilityCondition
     */
    public ConditionExpression getVisibilityCondition() {
        return visibilityCondition;
    }

    /**
     * Sets visibilityCondition.
     *
     * @param visibilityCondition the visibilityCondition
     */
    public void setVisibilityCondition(ConditionExpression visibilityCondition) {
        this.visibilityCondition = visibilityCondition;
    }

    /**
     * Gets enabledCondition.
     *
     * @return the enabledCondition
     */
    public ConditionExpression getEnabledCondition() {
        return enabledCondition;
    }

    /**
     * Sets enabledCondition.
     *
     * @param enabledCondition the enabledCondition
     */
    public void setEnabledCondition(ConditionExpression enabledCondition) {
        this.enabledCondition = enabledCondition;
    }

    /**
     * Gets newVisibleCondition.
     *
     * @return the newVisibleCondition
     */
    public ConditionExpression getNewVisibleCondition() {
        return newVisibleCondition;
    }

    /**
     * Sets newVisibleCondition.
     *
     * @param newVisibleCondition the newVisibleCondition
     */
    public void setNewVisibleCondition(ConditionExpression newVisibleCondition) {
        this.newVisibleCondition = newVisibleCondition;
    }

    /**
     * Gets enableUploadCondition.
     *
     * @return the enableUploadCondition
     */
    public ConditionExpression getEnableUploadCondition() {
        return enableUploadCondition;
    }

    /**
     * Sets enableUploadCondition.
     *
     * @param enableUploadCondition the enableUploadCondition
     */
    public void setEnableUploadCondition(ConditionExpression enableUploadCondition) {
        this.enableUploadCondition = enableUploadCondition;
    }

    /**
     * Gets downloadVisibleCondition.
     *
     * @return the downloadVisibleCondition
     */
    public ConditionExpression getDownloadVisibleCondition() {
        return downloadVisibleCondition;
    }

    /**
     * Sets downloadVisibleCondition.
     *
     * @param downloadVisibleCondition the downloadVisibleCondition
     */
    public void setDownloadVisibleCondition(ConditionExpression downloadVisibleCondition) {
        this.downloadVisibleCondition = downloadVisibleCondition;
    }

    /**
     * Gets removeVisibleCondition.
     *
     * @return the removeVisibleCondition
     */
    public ConditionExpression getRemoveVisibleCondition() {
        return removeVisibleCondition;
    }

    /**
     * Sets removeVisibleCondition.
     *
     * @param removeVisibleCondition the removeVisibleCondition
     */
    public void setRemoveVisibleCondition(ConditionExpression removeVisibleCondition) {
        this.removeVisibleCondition = removeVisibleCondition;
    }

    /**
     * Reports whether the condition carries a formula. It dereferences the condition without a
     * null check, so it relies on the JSON constructor having set it. The other has*Condition
     * methods behave the same way.
     */
    public boolean hasMultiLineCondition() {

        return multiLineCondition.hasExpression();
    }

    public boolean hasMandatoryCondition() {
        return mandatoryCondition.hasExpression();
    }

    public boolean hasVisibilityCondition() {
        return visibilityCondition.hasExpression();
    }

    public boolean hasEnabledCondition() {
        return enabledCondition.hasExpression();
    }

    public boolean hasNewVisibleCondition() {
        return newVisibleCondition.hasExpression();
    }

    public boolean hasEnableUploadCondition() {
        return enableUploadCondition.hasExpression();
    }

    public boolean hasDownloadVisibleCondition() {
        return downloadVisibleCondition.hasExpression();
    }

    public boolean hasRemoveVisibleCondition() {
        return removeVisibleCondition.hasExpression();
    }

    /**
     * Never null after the JSON constructor, which falls back to a true condition.
     */
    public ConditionExpression getUpdateVisibleCondition() {
        return updateVisibleCondition;
    }

    public ConditionExpression getAddVisibleCondition() {
        return addVisibleCondition;
    }

    public String getInnerSettings() {
        return innerSettings;
    }

    /**
     * Calls restore on the eight conditions that have a matching boolean and skips any that are
     * null. updateVisibleCondition and addVisibleCondition are not included.
     */
    void restoreExpressionsDefaults() {
        if (multiLineCondition != null)
            multiLineCondition.restore();
        if (mandatoryCondition != null)
            mandatoryCondition.restore();
        if (visibilityCondition != null)
            visibilityCondition.restore();
        if (enabledCondition != null)
            enabledCondition.restore();
        if (newVisibleCondition != null)
            newVisibleCondition.restore();
        if (enableUploadCondition != null)
            enableUploadCondition.restore();
        if (downloadVisibleCondition != null)
            downloadVisibleCondition.restore();
        if (removeVisibleCondition != null)
            removeVisibleCondition.restore();
    }

    /**
     * Returns false at the first field that differs and true only when all the listed fields
     * match.
     */
    @Override
    public boolean compare(FormFieldProperties obj2) {
        if (this.enableDownload != obj2.enableDownload) {
            return false;
        }
        if (this.enableDelete != obj2.enableDelete) {
            return false;
        }
        if (this.fileSizeLimitInKB != obj2.fileSizeLimitInKB) {
            return false;
        }
        if (this.enableUpload != obj2.enableUpload) {
            return false;
        }
        if (this.fileCountLimit != obj2.fileCountLimit) {
            return false;
        }
        if (this.index != obj2.index) {
            return false;
        }
        if (this.multiline != obj2.multiline) {
            return false;
        }
        if (this.numberOfRows != obj2.numberOfRows) {
            return false;
        }
        if (this.mandatory != obj2.mandatory) {
            return false;
        }
        if (this.visible != obj2.visible) {
            return false;
        }
        if (this.enabled != obj2.enabled) {
            return false;
        }
        if (this.int_maximum != obj2.int_maximum) {
            return false;
        }
        if (this.int_minimum != obj2.int_minimum) {
            return false;
        }
        if (this.float_maximum != obj2.float_maximum) {
            return false;
        }
        if (this.float_minimum != obj2.float_minimum) {
            return false;
        }
        if (this.showDate != obj2.showDate) {
            return false;
        }
        if (this.showTime != obj2.showTime) {
            return false;
        }
        if (this.parentDictionaryID != obj2.parentDictionaryID) {
            return false;
        }
        if (this.icon != obj2.icon) {
            return false;
        }
        if (this.newVisible != obj2.newVisible) {
            return false;
        }
        // Dereferences this.text, so the object must have been built from JSON or have its text
        // set.
        if (!this.text.equals(obj2.text)) {
            return false;
        }
        // String.valueOf turns null into "null", so two null names compare equal without a null
        // check.
        if (!String.valueOf(this.parentDictionary).equals(String.valueOf(obj2.parentDictionary))) {
            return false;
        }
        if (!String.valueOf(this.parentDictionaryTableName).equals(String.valueOf(obj2.parentDictionaryTableName))) {
            return false;
        }
        // Signature sizes are compared by their string form, such as "200x100", which also treats
        // two nulls as equal.
        if (!String.valueOf(this.mSignatureSize).equals(String.valueOf(obj2.mSignatureSize))) {
            return false;
        }
        // Arrays.deepEquals compares the arrays element by element, so the order of the file types
        // matters.
        if (!Arrays.deepEquals(this.supportedFileTypes, obj2.supportedFileTypes)) {
            return false;
        }
        return true;
    }
}
