/*
 * Finishes setting up the map once it has loaded. It turns off gestures, attaches the camera,
 * click and marker listeners, and gives the fragment the map and a cluster manager. It then shows
 * the controls and registers broadcast receivers, and tells iMapCallback last. Each listener is
 * built with this object and reaches the fragment through readyCallback.runnable.fragment. The
 * chain from MapAsyncRunnable through MapReadyCallback to here is how they all share the
 * fragment's state.
 */
package com.soldenix.clickmobile.marsupials.maps

import com.soldenix.clickmobile.marsupials.Events.Events
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterManager

class MapLoadedCallback(val readyCallback: MapReadyCallback, val map: GoogleMap) : GoogleMap.OnMapLoadedCallback {
    override fun onMapLoaded() {
        // All setup is skipped when the fragment is not added or has no context. In that case no
        // listeners or receivers are registered and iMapCallback is not called.
        if (readyCallback.runnable.fragment.isAdded && readyCallback.runnable.fragment.context != null) {
            val settings = map.uiSettings
            // Scroll, zoom and rotate gestures are turned off when the map loads.
            settings.isScrollGesturesEnabled = false
            settings.isMapToolbarEnabled = false
            settings.isMyLocationButtonEnabled = false
            settings.isZoomGesturesEnabled = false
            settings.isRotateGesturesEnabled = false
            map.setOnMapClickListener(MapClickListener(this))
            map.setOnCameraIdleListener(CameraIdleListener(this))
            map.setOnCameraMoveStartedListener(CameraMoveListener(this))
            readyCallback.runnable.fragment.googleMap = map
            // An existing cluster manager is reused, but its renderer is replaced with a new
            // MyItemRenderer on every load.
            if (readyCallback.runnable.fragment.mClusterManager == null) {
                readyCallback.runnable.fragment.mClusterManager = ClusterManager(readyCallback.runnable.fragment.context,
                        readyCallback.runnable.fragment.googleMap)
            }
            readyCallback.runnable.fragment.mClusterManager?.renderer = readyCallback.runnable.fragment.MyItemRenderer()
            readyCallback.runnable.fragment.googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

            readyCallback.runnable.fragment.showButton(readyCallback.runnable.fragment.mapQuickActionBtn)
            if (readyCallback.runnable.fragment.mapAdjustScreenBtn != null) {
                readyCallback.runnable.fragment.showButton(readyCallback.runnable.fragment.mapAdjustScreenBtn!!)
            }
            readyCallback.runnable.fragment.showButton(readyCallback.runnable.fragment.currentLocationBtn)
            readyCallback.runnable.fragment.bottomLayout.animate().alpha(1.0f).start()
            // Pending operations run only after googleMap and the cluster manager have been
            // assigned above.
            readyCallback.runnable.fragment.executePendingOperations()
            readyCallback.runnable.fragment.updateGpsDisabledVisibility()

            Events.getInstance().register(readyCallback.runnable.fragment.gpsChangeReceiver, "gpsProviderChanged")
            readyCallback.runnable.fragment.showOnMapReceiver = MapActionReceiver(this)
            Events.getInstance().register(readyCallback.runnable.fragment.showOnMapReceiver, "showOnMapClicked",
                    "showMapRouteClicked")
            map.setOnMarkerClickListener(MarkerClickListener(this))

            // Cluster item taps are routed here, while raw marker taps go through
            // MarkerClickListener.
            readyCallback.runnable.fragment.mClusterManager?.setOnClusterItemClickListener(ClusterItemClickListener(this))
            readyCallback.runnable.fragment.iMapCallback?.onReady(readyCallback.runnable.fragment)
        }
    }
}
