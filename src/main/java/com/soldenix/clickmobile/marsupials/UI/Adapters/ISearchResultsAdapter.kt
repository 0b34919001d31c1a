package com.soldenix.clickmobile.marsupials.UI.Adapters

import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.DAO.DAOArray

/**
 * Implemented by adapters that support search results.
 */
interface ISearchResultsAdapter {

    /**
     * Render new search results that arrived.
     */
    fun onSearchResultsArrived(daoArray: DAOArray)

    /**
     * Clear search results and go back to original data set.
     */
    fun onSearchClear()

    /**
     *Returns this object as the current adapter for the recycler view
     */
    fun onAttachToRecyclerView(): androidx.recyclerview.widget.RecyclerView.Adapter<*>
}
