/*
 * Host callbacks from an attachments view: a key was replaced, the add button was clicked with a
 * size cap in KB, or an item was deleted.
 */
package com.soldenix.clickmobile.marsupials.UI

import com.soldenix.clickmobile.marsupials.DAO.DAOObject

interface  AttachmentsViewListener {
    fun onKeyReplaced(propertyName: String, view: AttachmentsView)
    /**
     * Add button clicked
     */
    fun onAddClicked(propertyName: String, maxFileSizeInKB: Long)

    fun onItemDeleted(item: DAOObject, propertyName: String, attachmentsView: AttachmentsView)
}
