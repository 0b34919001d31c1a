/*
 * Default host behaviour for in-app banners: adding a banner links it to this host and posts a
 * NOTIFICATION_ADDED event, and removing one detaches it and posts NOTIFICATION_REMOVED.
 * Implementers supply removeCurrent; an override of add or remove that skips the onNotification
 * callbacks leaves the banner's host link unset or uncleared.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Logs.LogManager

const val TAG = "InAppNotificationHost"

interface InAppNotificationHost {
    fun addNotification(inAppNotification: InAppNotification) {
        onNotificationAdded(inAppNotification)
    }

    fun removeCurrent()

    fun removeNotification(inAppNotification: InAppNotification) {
        onNotificationRemoved(inAppNotification)
    }

    fun onNotificationAdded(inAppNotification: InAppNotification) {
        // Setting host is what lets InAppNotification.removeSelf reach this host.
        inAppNotification.host = this
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "onNotificationAdded")
        Events.getInstance().post(InAppHostEvent(InAppHostOperation.NOTIFICATION_ADDED))
    }

    fun onNotificationRemoved(inAppNotification: InAppNotification) {
        // Clears the banner's host and performer, so a later removeSelf on it does nothing.
        inAppNotification.onDetached()
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "onNotificationRemoved")
        Events.getInstance().post(InAppHostEvent(InAppHostOperation.NOTIFICATION_REMOVED))
    }
}
