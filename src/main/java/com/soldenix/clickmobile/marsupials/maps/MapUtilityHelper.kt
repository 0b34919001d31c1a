/*
 * Turns DAO objects into map markers on a private worker thread, and renders marker, label and
 * route views into bitmaps. parseMarkers posts one job to the worker handler. For each object with
 * a non-zero location, that job either resolves a status name (from a cache, else a
 * business-object query) or skips that step, then builds a MapMarker under a lock and counts the
 * object down. Objects without a location are logged and still counted, and the finished list is
 * posted to the main-thread handler. The companion's four bitmap builders each inflate a layout,
 * measure it at its natural size and draw it into a transparent ARGB bitmap.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.Keywords
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.MapSettings.MapBusinessObjectSettings
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.google.android.gms.maps.model.LatLng

/**
 * statusPropertyName names the property whose related object's Name is the status. mapSettings
 * supplies the title and description templates and the coordinate property names.
 * statusColorSettings turns a status name into a marker color.
 */
open class MapUtilityHelper(private val statusPropertyName: String?, internal val mapSettings: MapBusinessObjectSettings?,
							val statusColorSettings: SettingsTaskStatus) {

	internal val TAG = "MapUtilityHelper"

    /**
     * Each parseMarkers job runs on this thread, in the order it was posted.
     */
    private val workerThread = HandlerThread(TAG)
    /**
     * Maps a related-object name followed by a key to that object's Name, or to "" when the key is
     * missing or the query failed; it is also passed to Keywords.toDisplayString for titles and
     * descriptions.
     */
    private val keysCacheMap = HashMap<String, String>()

    private val workerHandler: Handler
    /**
     * Results are posted here so that callbacks run on the main thread; clear removes any delivery
     * still pending.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())


    init {
        // The thread must be started before workerHandler is built, because HandlerThread has no
        // looper until it runs and getLooper returns null before start.
        workerThread.start()
        workerHandler = Handler(workerThread.looper)
    }

    fun parseMarkers(daoObjects:List<DAOObject>?, callback:ICallback<List<MapMarker>>) {
        workerHandler.post(object: Runnable {
            override fun run() {
                // counter counts the objects not yet handled. A null input leaves both counter and
                // list null, so handleCounter does nothing and no result is ever posted.
                var counter = daoObjects?.size
                val list = if(counter != null) ArrayList<MapMarker>(counter!!) else null

				val listener = object :ICallback<Pair<DAOObject,String>>{
					override fun onSuccess(result: Pair<DAOObject,String>) {
						// Whatever getColorOrNull returns, null included, becomes the marker's
						// bgColor unchanged.
						onStatusReceived(result.first, statusColorSettings.getColorOrNull(result.second))
						handleCounter()
					}

					override fun onError(error: Exception?) {
						LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error while getting status name to know the color: ${error?.message}", error?.stackTrace)
						handleCounter()
					}

					fun onStatusReceived(daoObject: DAOObject, color: Int?){

						// A task is in route only while its assignment finish is known and not in the past
						var isInRoute = true
						// Objects of any other collection keep isInRoute true. For a Task, a
						// finish time equal to the current time still counts as in route, because
						// the comparison is strict.
						if(daoObject.GetCollectionName() == "Task" ){
							val assignmentFinish = daoObject.GetPropertyValue<String>("AssignmentFinish")
                            if(assignmentFinish == null || TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), assignmentFinish) < TimeUtils.getCurrentTime()){
                                isInRoute = false
                            }
                        }

                        val defColor = statusColorSettings.defaultColor
						synchronized(this) {
							// The marker is added before handleCounter runs for the same object,
							// so by the time the count reaches zero every valid marker is already
							// in the list.
							list?.add(MapMarker(daoObject.getKey(), getMarkerTitle(daoObject), getMarkerDescription(daoObject), color, getLatLng(daoObject, mapSettings), isInRoute, daoObject))
						}
					}

					fun handleCounter(){
						if(counter != null) {
							// This locks on the listener, the same lock that guards the list
							// adds. The callback fires once, only when the count reaches
							// exactly zero.
							synchronized(this) {
								// Example: with 3 objects the counter goes 2, 1, 0, and only the
								// third decrement posts the list.
								counter = counter!! - 1
								// Every object decrements the counter once, valid location or not,
								// so the list is delivered after the last one is handled. An empty
								// input is delivered at once, below.
								if(counter == 0) {
									mainHandler.post(object: Runnable {
										override fun run() {
											callback.onSuccess(list)
										}
									})
								}
							}
						}
					}
				}

				// An empty list has no object to count down: its empty marker list is delivered now.
				if(counter == 0) {
					// This is posted rather than called, so an empty input is also answered on the
					// main thread.
					mainHandler.post { callback.onSuccess(list) }
				}

				//loop on all daoObjects
                val isStatusRequired = !(daoObjects == null || daoObjects.isEmpty()) && daoObjects!![0].GetCollectionName() == "Task"
                daoObjects?.forEach {
					if(hasValidLocation(it, mapSettings)){
						if(isStatusRequired) {
							// When statusPropertyName is null, getStatusName answers with an empty
							// name, so the object still counts toward completion.
							getStatusName(it, listener)
						} else{
							listener.onSuccess(Pair(it, ""))
						}
					} else {
						// Objects with no location produce no marker, but onError logs them and
						// still counts them down.
						listener.onError(Exception("There is no valid location for this specific dao"))
					}
				}
            }
        })
    }

    /**
     * The title comes from the template in mapSettings, filled from the object through DataGateway
     * and the shared cache.
     */
    fun getMarkerTitle(daoObject: DAOObject): String {
        val keywords = mapSettings?.parsedTitle
        return Keywords.toDisplayString(keywords, daoObject, keysCacheMap, DataGateway.getInstance())
    }

    fun getMarkerDescription(daoObject: DAOObject): String {
        val keywords = mapSettings?.parsedDescription
        return Keywords.toDisplayString(keywords, daoObject, keysCacheMap, DataGateway.getInstance())
    }

    /**
     * The answer always pairs the object with its status name, so the caller can match the reply
     * to its object.
     */
    fun getStatusName(daoObject: DAOObject, callback: ICallback<Pair<DAOObject, String>>){
		if(statusPropertyName != null) {
			getKeyValue(statusPropertyName, daoObject, callback)
		} else {
			callback.onSuccess(Pair(daoObject, ""))
		}
    }

    private fun getKeyValue(propName:String, daoObject: DAOObject, callback: ICallback<Pair<DAOObject, String>>) {
        // bo is the name of the object type that this collection's property points to.
        val bo = DataGateway.getInstance().getRelatedObjectName(daoObject.GetCollectionName(), propName)
        val keyID = daoObject.GetPropertyValue<Int>(propName) ?: -1
        // Example: a related name "Status" and key 7 give "Status7". A missing property gives
        // keyID -1 and the key "Status-1".
        val cacheKey = "${bo}${keyID}"
        // A cache hit answers at once, without a query.
        if(keysCacheMap.containsKey(cacheKey)) {
            callback.onSuccess(Pair(daoObject, keysCacheMap[cacheKey]?:""))
        } else {
            getKeyValueFromDB(cacheKey, propName, daoObject, callback)
        }
    }

    private fun getKeyValueFromDB(cacheKey:String, propName:String, daoObject: DAOObject, callback: ICallback<Pair<DAOObject, String>>) {
        // bo and key are found the same way as in getKeyValue, so they match the cacheKey that was
        // passed in.
        val bo = DataGateway.getInstance().getRelatedObjectName(daoObject.GetCollectionName(), propName)
        var key = daoObject.GetPropertyValue<Int>(propName) ?: -1
        // -1 means the property had no value. Caching "" means later objects with no value skip
        // this branch's checks.
        if(key == -1) {
            keysCacheMap[cacheKey] = ""
            callback.onSuccess(Pair(daoObject, ""))
        } else {
			val listFilter = java.util.ArrayList<String>()
			// Example: key 42 gives the filter "Key = 42"; the key is also set on the query object
			// itself.
			listFilter.add("Key = " + key)
            val q = QueryObject()
            try {
				q.set_ObjectType(bo)
				q.set_ObjectKey(key)
				q.set_filterList(listFilter)
                DataGateway.getInstance().getBussinessObject(q, object : ICallback<DAOObject> {
                    override fun onSuccess(result: DAOObject?) {
                        if (result != null) {
                            // Name is read as any type and turned into text; a missing Name
                            // becomes "".
                            val name = result.GetPropertyValue<Any>("Name")?.toString()?:""
                            keysCacheMap?.put(cacheKey, name)
                            callback.onSuccess(Pair(daoObject, name))
                        } else {
                            // A null result gives "" but is not cached, so the next object with
                            // the same key queries again.
                            callback.onSuccess(Pair(daoObject, ""))
                        }
                    }

                    override fun onError(error: Exception) {
                        // A failed query is cached as "" and reported as a success with an empty
                        // name, so parseMarkers' onError is never reached through this path.
                        keysCacheMap?.put(cacheKey, "")
                        callback.onSuccess(Pair(daoObject, ""))
                    }
                })
            } catch(e: Exception) {
                // An exception while building or sending the query is logged and answered with ""
                // without caching.
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error while getting status name to know the color: ${e}", e.getStackTrace())
                callback.onSuccess(Pair(daoObject, ""))
            }
        }
    }

    /**
     * This drops pending work and a pending result delivery, and quits the worker thread once a
     * parse already running is done; the helper parses nothing after it.
     */
    fun clear(){
        mainHandler.removeCallbacksAndMessages(null)
        workerHandler.removeCallbacksAndMessages(null)
        workerThread.quitSafely()
    }//clear

    companion object{

        private fun getLat(daoObject: DAOObject, mapSettings: MapBusinessObjectSettings?): Int? {
            // Falls back to "Latitude" when mapSettings or its latitudeProperty is null; the value
            // is read as an Int.
            val latPropName = mapSettings?.latitudeProperty?:"Latitude"
            return daoObject.GetPropertyValue<Int>(latPropName)
        }

        private fun getLon(daoObject: DAOObject, mapSettings: MapBusinessObjectSettings?): Int? {
            val lonPropName = mapSettings?.longitudeProperty?:"Longitude"
            return daoObject.GetPropertyValue<Int>(lonPropName)
        }

        fun hasValidLocation(daoObject: DAOObject, mapSettings: MapBusinessObjectSettings?): Boolean{
            // A missing coordinate and an exact 0 are treated the same. Example: latitude 0 with a
            // non-zero longitude still gives false.
            return !((getLat(daoObject, mapSettings)?:0) == 0 || (getLon(daoObject, mapSettings)?:0) == 0)
        }

        // Coordinates are stored as millionths of a degree
        fun getLatLng(daoObject: DAOObject, mapSettings: MapBusinessObjectSettings?): LatLng {
            // The 0 fallback is only reached for objects that fail hasValidLocation; parseMarkers
            // checks that first. Example: 40712800 and -74006000 become 40.7128 and -74.006.
            val lat = getLat(daoObject, mapSettings)?:0
            val lon = getLon(daoObject, mapSettings)?:0
            return LatLng(lat/1000000.0, lon/1000000.0)
        }

        /**
         * A null color draws the default marker; any other color draws a back image with a tinted
         * front image on top.
         */
        fun createMarkerIcon(color:Int?):Bitmap {

            //Generate Bitmap from "map_marker_layout.xml"
            val inflater = LayoutInflater.from(ClickMobileApplication.getAppContext())
            // With a null root the view has no parent, so its size comes only from the measure
            // call below.
            val v = inflater.inflate(R.layout.map_marker_layout, null, false)


            //Handle marker icon images
			if(color == null){
                v.findViewById<ImageView>(R.id.icon)?.setImageResource(R.drawable.map_small_marker_default)
			} else {
                v.findViewById<ImageView>(R.id.icon)?.setImageResource(R.drawable.map_small_marker_colored_back)
                val iconFore = v.findViewById<ImageView>(R.id.iconFore)
                iconFore.setImageResource(R.drawable.map_small_marker_colored_fore)
				// SRC_ATOP tints only the visible pixels of the front image and leaves its
				// transparent areas clear.
				iconFore.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
			}
            v.invalidate()
            // The UNSPECIFIED mode lets the view take whatever size its content asks for, on both
            // axes.
            val totalWidth = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val totalHeight = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            v.measure(totalWidth, totalHeight)
            // The view is laid out at the origin with its measured size, so its children are drawn
            // inside the bitmap.
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            v.buildDrawingCache()
            // The bitmap has exactly the measured size; a view that measures 0 wide or tall makes
            // createBitmap throw.
            val returnedBitmap = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(returnedBitmap)
            // Drawing a transparent color with SRC_IN leaves every pixel transparent before the
            // view is drawn.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
            val drawable = v.background
            if (drawable != null)
                drawable.draw(canvas)
            v.draw(canvas)
            return returnedBitmap
        }

        /**
         * Builds the marker for a route segment: a fixed oval icon with the segment number on it.
         */
        fun createRouteDataMarker(segmentNumber:Int):Bitmap {

            //Generate Bitmap from "route_data_mark_layout.xml"
            val inflater = LayoutInflater.from(ClickMobileApplication.getAppContext())
            val v = inflater.inflate(R.layout.route_data_mark_layout, null, false)


            //Handle icon image and segment number
            v.findViewById<ImageView>(R.id.icon)?.setImageResource(R.drawable.oval_3)
            val segmentTitle = v.findViewById<TextView>(R.id.segment_number)

            // The number is shown as plain decimal text; for example, 3 becomes "3".
            segmentTitle.setText("${segmentNumber}")


            v.invalidate()
            val totalWidth = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val totalHeight = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            v.measure(totalWidth, totalHeight)
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            v.buildDrawingCache()
            val returnedBitmap = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(returnedBitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
            val drawable = v.background
            if (drawable != null)
                drawable.draw(canvas)
            v.draw(canvas)
            return returnedBitmap
        }

        /**
         * The width is not limited, so a longer title or description makes a wider bitmap.
         */
        fun createMarkerText(title:String, description:String):Bitmap {

            //Generate Bitmap from "map_marker_info_layout.xml"
            val inflater = LayoutInflater.from(ClickMobileApplication.getAppContext())
            val v = inflater.inflate(R.layout.map_marker_info_layout, null, false)

            //Handle Title and Description Text
            val titleText = v.findViewById<TextView>(R.id.title)
            val descriptionText = v.findViewById<TextView>(R.id.description)

            titleText.setText(title)
            descriptionText.setText(description)

            //Generate Bitmap
            v.invalidate()
            val totalWidth = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val totalHeight = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            v.measure(totalWidth, totalHeight)
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            v.buildDrawingCache()
            val returnedBitmap = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(returnedBitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
            val drawable = v.background
            if (drawable != null)
                drawable.draw(canvas)
            v.draw(canvas)
            return returnedBitmap
        }

        /**
         * The distance and duration strings are shown exactly as given; no formatting happens
         * here.
         */
        fun createRouteDataText(distanceText:String, durationText:String):Bitmap {

            //Generate Bitmap from "route_data_marker_text.xml"
            val inflater = LayoutInflater.from(ClickMobileApplication.getAppContext())
            val v = inflater.inflate(R.layout.route_data_marker_text, null, false)

            //Handle Distance and Duration Text
            val distance = v.findViewById<TextView>(R.id.distance)
            val duration = v.findViewById<TextView>(R.id.duration)

            distance.setText(distanceText)
            duration.setText(durationText)

            //Generate Bitmap
            v.invalidate()
            val totalWidth = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val totalHeight = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            v.measure(totalWidth, totalHeight)
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            v.buildDrawingCache()
            val returnedBitmap = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(returnedBitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
            val drawable = v.background
            if (drawable != null)
                drawable.draw(canvas)
            v.draw(canvas)
            return returnedBitmap
        }
    }//companion
}
