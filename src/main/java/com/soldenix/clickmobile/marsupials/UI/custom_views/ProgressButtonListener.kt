/*
 * Callbacks a ProgressButton sends on a click and when its timer ends.
 */
package com.soldenix.clickmobile.marsupials.UI.custom_views

interface ProgressButtonListener {
    fun onClick(progressButton: ProgressButton?)
    fun onTimerFinished(progressButton: ProgressButton?)
}
