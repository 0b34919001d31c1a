package com.soldenix.clickmobile.marsupials.UI

import org.json.JSONException

/**
 * Common contract for property editor views that hold a typed value of type T.
 */
interface IPropertyView<T> {
    /**
     * Set or get the value for this view.  For example, for an EditText, it could be a String,
     * for a NumericPropertyEditView, it could be an Int.  Every implementation of the IPropertyView
     * interface should have a type it stores.
     */
    fun getValue(): T

    @Throws(JSONException::class)
    fun setValue(value: T)

    /**
     * Load any kind of data that is needed by the view, from database, network, etc.  This method
     * should be called from somewhere to ensure the correct data has been loaded for this view.
     */
    fun loadData()

    /**
     * Return true if a valid value is currently set for the view.
     */
    fun hasValidValue(): Boolean

    /**
     * Set the view to show its value as mandatory or not.  For example, show an asterisk when the
     * value is mandatory.
     */
    fun setMandatory(isMandatory: Boolean)

    /**
     * Determine if the control has a value. Can be used together with hasValidValue for various levels of validation.
     */
    fun isEmpty(): Boolean

    /**
     * Change the UI to highlight a mandatory field as empty (for example, by some color/outline/etc).
     */
    fun highlightMandatory(highlight: Boolean)
}
