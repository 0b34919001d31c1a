/*
 * Supplies a notification whose expanded and collapsed views are each a fresh, unattached copy of
 * the same layout, with no data bound to them.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.soldenix.clickmobile.marsupials.R

class ExampleInAppNotification : InAppNotification() {
    override fun createExpandedView(layoutInflater: LayoutInflater, parent: ViewGroup): View =
            layoutInflater.inflate(R.layout.in_app_notification_view, parent, false)

    override fun createCollapsedView(layoutInflater: LayoutInflater, parent: ViewGroup): View =
            layoutInflater.inflate(R.layout.in_app_notification_view, parent, false)
}
