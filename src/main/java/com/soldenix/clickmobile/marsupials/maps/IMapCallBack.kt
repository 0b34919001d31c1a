/*
 * Receives the ready IMapAPIsProvider or an error, plus full-screen, swipe-resize and
 * pull-to-refresh lock notifications.
 */
package com.soldenix.clickmobile.marsupials.maps

interface IMapCallBack {
    fun onReady(result: IMapAPIsProvider)

    fun onError(error: Exception?)

    fun onFullScreenModeChanged(isFullScreen: Boolean)

    fun onSwipeResize(deltaY: Float)

    fun lockPullToRefresh(lock: Boolean)

}
