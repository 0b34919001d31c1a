/*
 * Opens a quick-action bottom sheet for a tapped cluster item, but only when the fragment is in
 * mFullScreen. The sheet gets the item's title and its data object as arguments. The action picked
 * in the sheet is sent back to that same sheet.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.os.Bundle
import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner
import com.soldenix.clickmobile.marsupials.UI.Fragments.BottomSheetObject
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickActionBottomSheet
import com.google.maps.android.clustering.ClusterManager

class ClusterItemClickListener(val loaded: MapLoadedCallback) : ClusterManager.OnClusterItemClickListener<MapClusterItem> {
    override fun onClusterItemClick(item: MapClusterItem): Boolean {
        if (loaded.readyCallback.runnable.fragment.mFullScreen) {
            // Any open popup is closed before the fragment's reference is replaced, so the old
            // sheet is not left showing without a reference.
            loaded.readyCallback.runnable.fragment.closeQuickActionPopup()
            loaded.readyCallback.runnable.fragment.quickActionPopUp = QuickActionBottomSheet()
            val arguments = Bundle()
            arguments.putString("title", item.getmTitle())
            arguments.putParcelable("daoobject", item.getmDaoObject())
            arguments.putBoolean("isFromMapMarker", true)
            // Tells the sheet whether the route shown now belongs to this item's object.
            arguments.putBoolean("isRouteDisplayed",
                    loaded.readyCallback.runnable.fragment.isRouteActiveOnSameTask(item.getmDaoObject()))
            arguments.putBoolean("isMapFeaturesEnabled", true)
            loaded.readyCallback.runnable.fragment.quickActionPopUp?.arguments = arguments
            loaded.readyCallback.runnable.fragment.quickActionPopUp?.show(
                loaded.readyCallback.runnable.fragment.childFragmentManager, object : BottomSheetListner {
                override fun onItemClick(value: BottomSheetObject?) {
                    // The sheet is hidden only if it is still visible. The action then runs with
                    // the item's object, and context!! throws if the fragment has lost its
                    // context.
                    if (loaded.readyCallback.runnable.fragment.quickActionPopUp != null &&
                            loaded.readyCallback.runnable.fragment.quickActionPopUp!!.isVisible)
                        loaded.readyCallback.runnable.fragment.quickActionPopUp?.onHide()
                    loaded.readyCallback.runnable.fragment.quickActionPopUp?.onQuickActionClick(
                        value?.name, loaded.readyCallback.runnable.fragment.context!!, item.getmDaoObject())
                }
            })
        }
        // The tap is reported as handled even outside full screen, where nothing opens.
        return true
    }
}
