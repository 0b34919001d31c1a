package com.soldenix.clickmobile.marsupials.UI;

import com.soldenix.clickmobile.marsupials.DAO.DAOObject;

import java.util.List;

/**
 * Callbacks for item clicks and selection changes
 */

public interface MultipleSelectionAdapterListener {
    /**
     * Receives the full current list of selected items after any change.
     */
    void onSelectionChanged(List<DAOObject> selections);
    void onItemClicked(DAOObject item);
}
