/*
 * Hides the holder's status view, disables it and removes its click listener. A null status view
 * is skipped, and callers may suspend from any dispatcher.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SingleCollectiomRecyclerAdapter.ViewHolder.setStatusDisabled() {
    // View changes run on the main thread
    withContext(Dispatchers.Main) {
        status?.visibility = View.GONE
        status?.isEnabled = false
        status?.setOnClickListener(null)
    }
}
