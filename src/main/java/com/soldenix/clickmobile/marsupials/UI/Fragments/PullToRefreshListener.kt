/*
 * Starts a sync of the collections the fragment listens to when the user pulls to refresh, and
 * stops the refresh spinner once the sync reports success or failure.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.soldenix.clickmobile.marsupials.DataGateway.Sync
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager

internal class PullToRefreshListener(private val fragment:BaseCollectionFragment):SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        fragment.logManager.WriteLog(fragment.TAG, LogManager.LogLevel.info, "Sync object from pull to refresh called.")
        val sync = Sync.getInstance()

        sync.syncData(fragment!!.getCollectionsForListening()!!.toMutableList(), object: ICallback<Any> {
            override fun onSuccess(result: Any?) {
                // The sync callback may come after the fragment is detached, so the spinner is
                // touched only while isAdded is true.
                if (fragment.isAdded) {
                    fragment.mSwipeRefreshLayout?.setRefreshing(false)
                }
            }

            override fun onError(error: Exception) {
                if (fragment.isAdded) {
                    // Errors are logged only while the fragment is still added.
                    fragment.mSwipeRefreshLayout?.setRefreshing(false)
                    fragment.logManager.WriteLog(fragment.TAG, LogManager.LogLevel.error, "pull to refresh sync error: ${error.message}", error.stackTrace)
                }
            }
        })
    }
}
