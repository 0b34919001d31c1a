/*
 * Receives map widget events and applies them to the fragment's map container, app bar and
 * pull-to-refresh layout. Readiness hides the loading spinner, restores the full-screen mode
 * recorded in mapState and adds markers queued before the map was ready; a load failure hides the
 * map. Full-screen changes are written back into mapState so a later onReady can restore them, and
 * they switch scrolling, refresh and app-bar dragging together.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.maps.IMapAPIsProvider
import com.soldenix.clickmobile.marsupials.maps.IMapCallBack
import com.google.android.material.appbar.AppBarLayout

internal class MapCallback(
    private val fragment: BaseCollectionFragment,
    private val settings: Settings,
    private val taskColorSettings: SettingsTaskStatus

) : IMapCallBack {
    override fun onSwipeResize(dy: Float) {
        // Grows or shrinks the container by the swipe delta but never below mapDefaultHeight: with
        // 500 px measured, dy -150 and a default of 400, the height becomes 400, not 350.
        val newHeight = Math.max((fragment.mapContainer.measuredHeight + dy.toInt()), fragment.mapDefaultHeight)
        fragment.mapContainer.getLayoutParams().height = newHeight
        fragment!!.mAppBar.requestLayout()
        fragment!!.mapContainer.requestLayout()
    }

    override fun lockPullToRefresh(isLock: Boolean) {
        fragment!!.mSwipeRefreshLayout?.lockPullToRefresh = isLock
    }

    override fun onReady(result: IMapAPIsProvider) {
        val progressBar = fragment.mapContainer.findViewById(R.id.progressBar) as ProgressBar
        progressBar.bringToFront()
        // Fades the spinner out over 400 ms and sets it GONE on the frame where alpha reaches 0,
        // so it no longer takes up space.
        val va = ObjectAnimator.ofFloat(progressBar, View.ALPHA, 1f, 0f)
        va.duration = 400
        va.addUpdateListener { animation ->
            val currentValue = (animation.animatedValue as Float)
            if (currentValue == 0f) {
                progressBar.visibility = View.GONE
            }
        }
        va.start()
        if (fragment!!.mapState != null) {
            if (fragment.mapState!!.isMapFullScreen) {
                val provider = fragment.mapProvider
                provider?.setFullScreen(true)

            }
        }

        // we have markers waiting to add to the map
        if (fragment!!.mPendingDaoListMarkers!!.isNotEmpty()) {
            fragment.addMarkersToMap(fragment.mPendingDaoListMarkers!!, false)
        }
    }

    override fun onError(error: java.lang.Exception?) {
        // On a load failure, collapses the app bar and hides the map container so no empty map
        // area is left, then logs the error.
        fragment.mAppBar.setExpanded(false)
        fragment.mapContainer.visibility = View.GONE
        fragment.logManager.WriteLog(fragment.TAG, LogManager.LogLevel.error, "Error loading map widget : ${error?.message}", error?.stackTrace)
    }

    override fun onFullScreenModeChanged(isFullScreen: Boolean) {
        if (fragment.mapState != null) {
            fragment!!.mapState!!.isMapFullScreen = isFullScreen
        }
        val toolbarParam = fragment.collapsingToolBar.getLayoutParams() as AppBarLayout.LayoutParams
        val appBarLayoutParam = fragment.mAppBar.getLayoutParams() as CoordinatorLayout.LayoutParams

        val mapContainerLayoutParam = fragment.mapContainer.getLayoutParams() as ViewGroup.LayoutParams
        val behavior = AppBarLayout.Behavior()
        // While full screen, pull-to-refresh and toolbar scrolling are turned off so vertical
        // gestures stay with the map.
        fragment!!.mSwipeRefreshLayout?.setEnabled(!isFullScreen)
        fragment!!.enableToolBarScroll(!isFullScreen)
        if (isFullScreen) {
            // Animates the container height from its current size up to the coordinator layout's
            // full height over 250 ms, laying out both views again on each frame.
            val anim = ValueAnimator.ofInt(fragment.mapContainer.measuredHeight, fragment.mCoordinatorLayout.measuredHeight).setDuration(250)
            anim.addUpdateListener { valueAnimator ->
                mapContainerLayoutParam.height = valueAnimator.animatedValue as Int
                fragment.mapContainer.requestLayout()
                fragment.mAppBar.requestLayout()
            }
            anim.start()
            // Stops the user from dragging the app bar while the map fills the screen.
            behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return false
                }
            })
        } else {
            fragment.collapseMapFromFullScreen { }
        }

        // A new Behavior is installed on every change, so leaving full screen replaces the
        // non-dragging one with a behavior that has no drag callback.
        appBarLayoutParam.behavior = behavior

    }
}
