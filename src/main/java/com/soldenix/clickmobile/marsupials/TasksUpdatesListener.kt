package com.soldenix.clickmobile.marsupials

import java.util.HashSet

/**
 * This is an interface for a listener that's used to listen for jobs changes.
 */
interface TasksUpdatesListener {
    /**
     * Callback that's triggered when the jobs are Synced.
     *
     * @param keys the jobs ids.
     * @param collection the collection name.
     */
    fun onTaskUpdate(keys: HashSet<Int>, collection: String)
}
