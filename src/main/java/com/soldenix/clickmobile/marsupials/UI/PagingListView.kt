/*
 * ListView that watches its own scrolling and asks a listener for the next page once the user
 * nears the end. The page number comes from the row count divided by pageSize, and the listener
 * receives that page plus one. setLoading adds or removes a footer holding a spinner. Detaching
 * drops both the scroll hook and the listener.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.Context
import android.widget.AbsListView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.soldenix.clickmobile.marsupials.Device.Units

class PagingListView(context: Context) : ListView(context), AbsListView.OnScrollListener {

    val TAG = "PagingListView"
    val pageSize = 80
    private var _page = 1
    var page: Int
        get() = _page
        set(value) {
            // Values of zero or below are clamped to 1.
            _page = if (value <= 0) 1 else value
        }

    /**
     * Footer row with a centered ProgressBar and equal top and bottom margins.
     */
    var footerView = RelativeLayout(context)
    var onPageChangedListener: OnPageChangedListener? = null
    val isLoading = false

    interface OnPageChangedListener {
        fun onPageChanged(page: Int)
    }

    init {
        setOnScrollListener(this)
        footerView.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT)
        val topToUp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
            topMargin = Units.pxToDp(16)
            bottomMargin = topMargin
        }
        footerView.addView(ProgressBar(context).apply {
            layoutParams = topToUp
        })
    }

    fun setLoading(value: Boolean) {
        if (value) {
            // The footer is added only when no footer exists at all, so repeated true calls never
            // stack spinners; any other footer also blocks it.
            if (footerViewsCount == 0) {
                addFooterView(footerView)
            }
        } else {
            removeFooterView(footerView)
        }
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

        val lastItem = firstVisibleItem + visibleItemCount
        // Fires at 80% of the rows: with 100 rows, first visible 75 and 6 visible, 81 ≥ 80.
        if (lastItem >= totalItemCount * 0.80f) {
            val x = count
            // count includes footer rows; with 80 rows, 80/80+1 = 2, so page goes from 1 to 2 and
            // the listener receives 3.
            val newPage: Int = (x / pageSize + 1)

            // Requiring growth stops repeated scroll events at the same count from firing again.
            if (_page < newPage) {
                page = newPage
                onPageChangedListener?.onPageChanged(page+1)
            }

        }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

    }

    /**
     * The row count without footers.
     */
    val pageStart: Int
        get() = count - footerViewsCount

    override fun onDetachedFromWindow() {
        setOnScrollListener(null)
        onPageChangedListener = null
        super.onDetachedFromWindow()
    }
}
