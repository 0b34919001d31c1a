/*
 * Compares a new marker list with the markers currently held in mOnMapMarkers. If the diff reports
 * any change, it redraws the map with the new list on the main thread. SetMarkersTask runs this
 * for a fragment it holds weakly.
 */
package com.soldenix.clickmobile.marsupials.maps

import java.lang.ref.WeakReference
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal fun GoogleMapFragment.updateMarkers(markersCopy: ArrayList<MapMarker>) {
    // runBlocking runs the diff on the calling thread, which blocks until it finishes.
    runBlocking {
        val newMarkers = ArrayList<MapMarker>()
        val removedMarkers = ArrayList<MapMarker>()
        val refreshedMarkers = ArrayList<MapMarker>()

        val list = MarkerDiffer(markersCopy, this@updateMarkers.mOnMapMarkers)
        DiffUtil.calculateDiff(list).dispatchUpdatesTo(object : ListUpdateCallback {
            override
            fun onChanged(position: Int, count: Int, payload: Any?) {
                // Only the first item of each reported range is kept; the lists serve only to tell
                // whether anything changed.
                markersCopy.getOrNull(position)?.let { refreshedMarkers.add(it) }
            }

            override
            fun onMoved(fromPosition: Int, toPosition: Int) {

            }

            override
            fun onInserted(position: Int, count: Int) {
                markersCopy.getOrNull(position)?.let { newMarkers.add(it) }
            }

            override
            fun onRemoved(position: Int, count: Int) {
                // Removal positions are read against mOnMapMarkers rather than the new list.
                removedMarkers.add(this@updateMarkers.mOnMapMarkers[position])
            }
        })

        // Redraw all markers on the main thread only when something changed
        if (newMarkers.size + removedMarkers.size + refreshedMarkers.size > 0) {
            // The whole map is cleared and markersCopy re-added, instead of applying the
            // individual changes.
            GlobalScope.launch(Dispatchers.Main) {
                clearMarkers()
                addMarkers(markersCopy)
            }
        }
    }
}

/**
 * Holds the fragment weakly, so a destroyed fragment is not kept alive while its markers are set.
 */
internal class SetMarkersTask(private val weakReference: WeakReference<GoogleMapFragment>, private val markers: ArrayList<MapMarker>) : Runnable {
    override fun run() {
        // Does nothing once the fragment has been garbage-collected.
        weakReference.get()?.updateMarkers(markers)
    }
}
