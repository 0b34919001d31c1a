package com.soldenix.clickmobile.marsupials.Notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Base for an in-app banner with collapsed and expanded views. The performer is set by onCreate
 * and the host when the host adds the banner; both are cleared on detach, so they are null
 * outside that window.
 */
abstract class InAppNotification {
    internal var host: InAppNotificationHost? = null
    var performer: LocalPushPerformer? = null

    abstract fun createCollapsedView(layoutInflater: LayoutInflater, parent: ViewGroup): View
    abstract fun createExpandedView(layoutInflater: LayoutInflater, parent: ViewGroup): View

    fun onCreate(performer: LocalPushPerformer) {
        this.performer = performer
    }

    open fun onDetached() {
        host = null
        performer = null
    }

    /**
     * Does nothing while host is null, which is the case after onDetached.
     */
    fun removeSelf() {
        this.host?.removeNotification(this)
    }
}
