package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.Context
import android.util.AttributeSet

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Swipe refresh layout that decides whether the list is able to scroll up from its first visible position.
 */
class ListFragmentSwipeRefreshLayout(context: Context, attr: AttributeSet) : SwipeRefreshLayout(context, attr) {
    // get the first visible position from the list
    var getFirstVisible: (() -> Int)? = null

    // whether the top container is expanded
    var isExpanded = false

    // blocks pull to refresh while the top container is shown
    var lockPullToRefresh = false

    var mShouldShowTopContainer = false

    /**
     * Returning true tells SwipeRefreshLayout that the child can still scroll up, which blocks
     * pull to refresh.
     */
    override fun canChildScrollUp(): Boolean {
        var isFirstVisible = false
        if (mShouldShowTopContainer) {
            // When the top container is used, refresh works only when it is expanded and not
            // locked.
            isFirstVisible = lockPullToRefresh || !isExpanded
        } else {
            // consider first visible position > 0 and not >= 0 in order to make the refresh available
            // when the top item is partially visible
            isFirstVisible = (getFirstVisible?.invoke() ?: -1) > 0
        }

        return isFirstVisible
    }
}
