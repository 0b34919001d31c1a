/*
 * Carries the outcome of a picker back to its caller: the position in the UI it came from, the
 * property and object type it belongs to, an identifier string, the selected data, whether the
 * user confirmed, and whether only one item could be chosen. Every field is set once in the
 * constructor and only exposed through getters, so an instance does not change after it is built.
 */
package com.soldenix.clickmobile.marsupials;

import com.soldenix.clickmobile.marsupials.DAO.DAOArray;

/**
 * Holds the data the user selected in a picker view,
 * and whether the selection was confirmed.
 * */
public class SelectionResult {
    private int uiPosition;
    private String propertyName;
    private String objectType;
    private String stringIdentifier;
    private DAOArray selectedData;
    private boolean confirmed;
    private boolean isSingleSelection;

    /**
     * Arguments are stored as given, with no null checks; the DAOArray is kept by reference.
     */
    public SelectionResult(int uiPosition, String propertyName, String objectType, String stringIdentifier, DAOArray selectedData, boolean confirmed, boolean isSingleSelection) {
        this.uiPosition = uiPosition;
        this.propertyName = propertyName;
        this.objectType = objectType;
        this.stringIdentifier = stringIdentifier;
        this.selectedData = selectedData;
        this.confirmed = confirmed;
        this.isSingleSelection = isSingleSelection;
    }

    public int getUiPosition() {
        return uiPosition;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getStringIdentifier() {
        return stringIdentifier;
    }

    public DAOArray getSelectedData() {
        return selectedData;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isSingleSelection() {
        return isSingleSelection;
    }
}
