/*
 * RecyclerView that asks a listener for the next page on downward scrolls near the end of the
 * list. It uses the same 80% threshold and pageSize arithmetic as the ListView variant. It records
 * whether scrolling can continue and overrides canScrollVertically so a partly scrolled first
 * child still counts as room to scroll up.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.Device.Units

class PagingRecyclerView(context: Context, attr: AttributeSet) : RecyclerView(context, attr) {

    val TAG = "PagingListView"
    val pageSize = 80

    private var _page = 1
    var page: Int
        get() = _page
        set(value) {
            _page = if (value <= 0) 1 else value
        }

    var footerView = RelativeLayout(context)
    var onPageChangedListener: OnPageChangedListener? = null
    val isLoading = false

    interface OnPageChangedListener {
        fun onPageChanged(page: Int)
    }

    init {

        val topToUp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
            topMargin = Units.pxToDp(16)
            bottomMargin = topMargin
        }

        val progBar=ProgressBar(context).apply {
            layoutParams = topToUp
        }
        // Lets the list take part in nested scrolling with a parent that supports it.
        setNestedScrollingEnabled(true)
        footerView.addView(progBar)
    }


    fun setLoading(value: Boolean) {
    }
    var visibleItemCount=0
    var pastVisiblesItems=0
    var canScrollup=false
    override fun onScrolled(dx: Int, dy: Int) {
        // Throws if no LinearLayoutManager is set.
        val manager = layoutManager as LinearLayoutManager
        if (dy > 0) //check for scroll down
        {
            visibleItemCount = manager.childCount
            pastVisiblesItems = manager.findFirstVisibleItemPosition()
            // childCount is the number of attached children; with 100 items, first visible 72 and
            // 9 children, 81 ≥ 80 triggers.
            if (visibleItemCount + pastVisiblesItems >= manager.itemCount*0.80f) {
                // With 160 items: 160/80+1 = 3; if page was below 3 it becomes 3 and the listener
                // receives 4.
                val newPage: Int =  (manager.itemCount / pageSize + 1)

                if (_page < newPage) {
                    page = newPage
                    onPageChangedListener?.onPageChanged(page+1)
                }
            }
        }
        // Records whether the view can keep moving in the direction of this dy, using the override
        // below; a dy of 0 takes the upward branch.
        canScrollup=canScrollVertically(dy)
    }

    val pageStart: Int
        get() = layoutManager?.getItemCount()?:0

    override fun onDetachedFromWindow() {
        onPageChangedListener = null
        super.onDetachedFromWindow()

    }
    override fun canScrollVertically(direction: Int): Boolean {
        // check if scrolling up
        if (direction < 1) {
            val original = super.canScrollVertically(direction)
            // Reports upward room when the first attached child sits partly above the top: a child
            // top of -12 gives true even if the base check says false.
            return if (!original && getChildAt(0) != null) {
                getChildAt(0).top < 0
            } else original
        }
        return super.canScrollVertically(direction)
    }
}
