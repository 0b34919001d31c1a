/*
 * Holds the data for one map marker, with the source DAO object, and treats two markers as equal
 * when all fields except that object match.
 */
package com.soldenix.clickmobile.marsupials.maps

import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.google.android.gms.maps.model.LatLng

class MapMarker(val id: Int, val title: String, val description: String,
				val bgColor: Int?, val latLon:LatLng, val isInRoute:Boolean, val daoObject: DAOObject) {

	override fun equals(other: Any?): Boolean {
		if(other != null && other is MapMarker) {
			// daoObject is not compared, so markers built from different DAO instances with equal
			// fields count as equal.
			if (other.id == id && other.title == title && other.description == description && other.latLon == latLon && other.isInRoute == isInRoute && other.bgColor == bgColor) {
				return true
			}
		}
		return false
	}
}
