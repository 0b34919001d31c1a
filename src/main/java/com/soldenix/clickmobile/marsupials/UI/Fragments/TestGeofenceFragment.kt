/*
 * Test screen for geofencing. Its Set radius button parses a number from a text field and passes
 * it to GeoFencingController, ignoring input that is not a valid float. A background HandlerThread
 * and a main-thread Handler are set up for work on this screen. Pending callbacks on both are
 * dropped when the view is destroyed, and the thread is quit when the fragment is destroyed.
 * createObjectFromUi reads the key and collection fields into a GeofenceObject.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.location.GeoFencingController
import com.soldenix.clickmobile.marsupials.location.GeofenceObject

class TestGeofenceFragment : Fragment()  {

    companion object {
        const val TAG = "TestGeofenceFragment"
    }

    private var tableContentContainer : LinearLayout? = null
    /**
     * Opens the user database through DAL.
     */
    private val dal = DAL(DAL.DBType.USER)
    /**
     * The worker thread is started as soon as the fragment is created, so worker can use its
     * looper right away, and quit when the fragment is destroyed.
     */
    private val handlerThread = HandlerThread("TestGeofenceFragment").apply { start() }
    private val worker = Handler(handlerThread.looper)
    /**
     * Posts results back to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.test_geofence_fragment, container, false)
        tableContentContainer = view.findViewById(R.id.geofence_table_content_container) as LinearLayout

        view.findViewById<View>(R.id.save).setOnClickListener { }
        view.findViewById<View>(R.id.setRadiuse).setOnClickListener {
            val geofenceRadiuse = view.findViewById<EditText>(R.id.radius)
            // Empty or non-numeric text makes the click a no-op instead of changing the radius.
            val radiuse = geofenceRadiuse.text.toString().toFloatOrNull() ?: return@setOnClickListener
            GeoFencingController.setRadius(radiuse)
        }

        refreshList()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops queued work on both handlers so nothing runs against the destroyed view hierarchy.
        worker.removeCallbacksAndMessages(null)
        main.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets messages that are already due finish before the looper stops.
        handlerThread.quitSafely()
    }

    private fun refreshList() {
    }

    private fun getTextById(id: Int):String? {
        // Returns null when the view is gone or has no field with this id.
        return view?.findViewById<EditText>(id)?.text?.toString()
    }

    private fun createObjectFromUi(): GeofenceObject{
        // A missing field view gives "" for a collection name and -1 for a key or id. The latitude
        // and longitude are always 0.0.
        val currentCollection = getTextById(R.id.current_collection) ?: ""
        val currentKey = getTextById(R.id.current_key)?.toLong() ?: -1L

        val nextCollection = getTextById(R.id.next_collection) ?: ""
        val nextKey = getTextById(R.id.next_key)?.toLong() ?: -1L

        val geofenceId = getTextById(R.id.geofencId)?.toInt() ?: -1

        return GeofenceObject(currentCollection, currentKey, nextCollection, nextKey, 0.0, 0.0, geofenceId, true, true, true)
    }
}
