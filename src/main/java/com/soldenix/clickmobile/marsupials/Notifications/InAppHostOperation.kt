/*
 * Lists the operations an InAppHostEvent can carry. Their order sets the ordinals sent in intents.
 */
package com.soldenix.clickmobile.marsupials.Notifications

enum class InAppHostOperation {
    NOTIFICATION_ADDED,
    NOTIFICATION_REMOVED,
    NONE
}
