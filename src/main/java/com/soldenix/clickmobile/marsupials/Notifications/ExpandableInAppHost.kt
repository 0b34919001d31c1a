/*
 * Shows at most one in-app notification at a time inside a frame inflated from its own layout.
 * Adding a notification removes the current view with a transition, asks the notification for its
 * expanded view and places it in the container. The swipe-dismiss behaviour is attached when the
 * view uses coordinator layout params. A swipe dismissal, an explicit removal and detaching from
 * the window all end in removeNotification. That method clears the container, calls the
 * notification's onDetached and forgets it.
 */
package com.soldenix.clickmobile.marsupials.Notifications

import android.content.Context
import android.content.res.Resources
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R
import com.google.android.material.behavior.SwipeDismissBehavior
import androidx.coordinatorlayout.widget.CoordinatorLayout

class ExpandableInAppHost(context: Context, attrs: AttributeSet)
    : FrameLayout(context, attrs), InAppNotificationHost, SwipeDismissBehavior.OnDismissListener {

    companion object {
        const val ANIM_HEIGHT_DUR: Long = 400
    }

    private val layoutInflater: LayoutInflater
    private val layout: ViewGroup
    private val swipeDismissBehavior = SwipeDismissBehavior<View>()
    private val container: ViewGroup

    private var currentNotification: InAppNotification? = null

    init {
        layoutInflater = LayoutInflater.from(context)
        // attachToRoot is false, so the layout is added by hand and can be cast to ViewGroup.
        layout = layoutInflater.inflate(R.layout.expandable_in_app_host, this, false) as ViewGroup
        addView(layout)

        // Consume touches so they don't reach the views below the notification
        layout.findViewById<ViewGroup>(R.id.content).setOnTouchListener { v, event -> true }

        container = findViewById<ViewGroup>(R.id.container)
    }

    override fun onNotificationAdded(inAppNotification: InAppNotification) {
        super.onNotificationAdded(inAppNotification)
    }

    override fun onNotificationRemoved(inAppNotification: InAppNotification) {
        super.onNotificationRemoved(inAppNotification)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is set only while attached and cleared on detach, so a detached host gets
        // no dismiss callbacks.
        swipeDismissBehavior.setListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        swipeDismissBehavior.setListener(null)

        removeCurrent()
    }

    private fun removeCurrentView() {
        if (currentNotification != null) {
            // onDetached runs only if a view was shown, so a notification whose view was never
            // added is not notified.
            if (container.childCount > 0) {
                TransitionManager.beginDelayedTransition(this)
                container.removeAllViews()

                currentNotification?.onDetached()
            }
        }
    }

    private fun addNotificationView(view: View) {
        TransitionManager.beginDelayedTransition(this)
        container.addView(view)
        (view.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = swipeDismissBehavior
    }

    private fun resources(): Resources {
        return ClickMobileApplication.getAppContext().resources
    }

    override fun onDragStateChanged(state: Int) {
    }

    override fun onDismiss(view: View?) {
        // The swiped view gets full opacity back 400 ms later, after it has already been removed
        // from the container.
        view?.postDelayed({ view.alpha = 1.0f }, 400)
        currentNotification?.let { removeNotification(it) }
    }

    override fun addNotification(inAppNotification: InAppNotification) {
        super.addNotification(inAppNotification)

        removeCurrentView()

        currentNotification = inAppNotification

        var nView = inAppNotification.createExpandedView(layoutInflater, container)
        // If no view comes back, the notification is removed at once, which also resets
        // currentNotification to null.
        if (nView != null) {
            addNotificationView(nView)
        } else {
            currentNotification?.let { removeNotification(it) }
        }
    }

    override fun removeNotification(inAppNotification: InAppNotification) {
        super.removeNotification(inAppNotification)

        // The current view is cleared and currentNotification is reset no matter which
        // notification is passed.
        removeCurrentView()

        currentNotification = null
    }

    override fun removeCurrent() {
        currentNotification?.let { removeNotification(it) }
    }
}
