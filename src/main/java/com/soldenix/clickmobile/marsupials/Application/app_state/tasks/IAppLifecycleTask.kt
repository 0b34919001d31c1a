/*
 * Contract for work run when the app enters the foreground or background.
 */
package com.soldenix.clickmobile.marsupials.Application.app_state.tasks

interface IAppLifecycleTask {
    fun onForeground()
    fun onBackground()
}
