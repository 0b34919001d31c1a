package com.soldenix.clickmobile.marsupials.Notifications.messages

import android.os.Bundle
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushAction
import com.soldenix.clickmobile.marsupials.R

/**
 * A cancel action, can be reused by other messages
 *
 * @see LocalPushAction
 * @param notificationId the id of the System Tray notification
 */
class CancelAction(notificationId: Int = -1) :
    LocalPushAction(R.string.cancel, Bundle.EMPTY, notificationId)
