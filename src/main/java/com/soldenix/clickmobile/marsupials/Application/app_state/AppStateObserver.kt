/*
 * Reacts to ON_START and ON_STOP lifecycle events by logging the move, recording foreground or
 * background on the application's shared state instance, and then notifying each lifecycle task in
 * turn. The same sequence runs for both directions: log, update state, run tasks.
 */
package com.soldenix.clickmobile.marsupials.Application.app_state

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.soldenix.clickmobile.marsupials.Application.app_state.tasks.IAppLifecycleTask
import com.soldenix.clickmobile.marsupials.Application.app_state.tasks.SendAnalytics
import com.soldenix.clickmobile.marsupials.Application.app_state.tasks.ServicesSwitcher
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Logs.LogManager

private const val TAG = "AppStateObserver"

/**
 * Observe the app status.
 */
class AppStateObserver: LifecycleObserver {

    /**
     * Event triggered when the app moves to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun foreground() {

        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "App moved to foreground")

        // State is updated before the tasks run, so any task that reads it sees the new foreground
        // value.
        ClickMobileApplication.getStateInstance().setInForeground()

        for (task in tasks())
            task.onForeground()
    }

    /**
     * Event triggered when the app moves to the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun background() {

        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.info,
            "App moved to background")

        ClickMobileApplication.getStateInstance().setInBackground()

        for (task in tasks())
            task.onBackground()
    }

    /**
     * A new list is built on every call, so each event gets fresh SendAnalytics and
     * ServicesSwitcher instances, run in that order.
     */
    private fun tasks(): MutableList<IAppLifecycleTask> {

        val tasks = mutableListOf<IAppLifecycleTask>()

        tasks.add(SendAnalytics())
        tasks.add(ServicesSwitcher())

        return tasks
    }
}
