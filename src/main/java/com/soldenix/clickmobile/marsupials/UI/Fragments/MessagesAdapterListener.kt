/*
 * Receives the message behind a tapped MessagesAdapter row.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.Notifications.LocalMessageState

interface MessagesAdapterListener {
    fun onMessageClicked(messageState: LocalMessageState)
}
