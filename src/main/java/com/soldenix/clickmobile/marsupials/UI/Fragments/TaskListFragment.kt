/*
 * Shows the task list, filtered to one day when the collection's schema has assignment start and
 * finish properties. In that case the toolbar gets a calendar whose chosen date is kept in the
 * fragment arguments under ARG_DATE. getDataFilters turns that date into a DayFilter on every
 * load. Dispatch settings, a pair of past and future horizons in seconds, limit the calendar's
 * selectable range and are re-read when settings change. Between onStart and onStop the fragment
 * listens for distance-based location updates and forwards each fix to both list adapters and the
 * map provider.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.util.Pair
import android.view.View

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter
import com.soldenix.clickmobile.marsupials.DataGateway.DayFilter
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Events.SettingsChangedEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.Adapters.SingleCollectiomRecyclerAdapter
import com.soldenix.clickmobile.marsupials.UI.Adapters.TasksRecyclerAdapter
import com.soldenix.clickmobile.marsupials.UI.NoResultsView
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarCalendarExtensionListener
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarExpandableCalendarExtension
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.analytics.Metrics
import com.soldenix.clickmobile.marsupials.location.ILocationChangeListener
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import com.soldenix.clickmobile.marsupials.location.Locations

import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

class TaskListFragment : SingleCollectionFragment(), ILocationChangeListener {

    private val locationProvider = Locations.api
    private val deviceInfo = DeviceInfo()

    private var calendarExt: ToolBarExpandableCalendarExtension? = null
    private var dispatchHistoryHorizon: Pair<Long, Long>? = null
    // Resolved lazily from the schema: true when it has both assignment start and finish properties
    private var mHasTimeFilterProps : Boolean? = null
        get() {
            if(field == null) {
                field = false
                val scheme = Cache.getInstance().getScheme(objectName)
                if(scheme?.GetSchemePropertiesList() != null){
                    val propsKeys = scheme.GetSchemePropertiesList()?.keys
                    if ( propsKeys?.contains("AssignmentStart") == true && propsKeys.contains("AssignmentFinish")) {
                        field = true
                        mTimeFilterStartProp = "AssignmentStart"
                        mTimeFilterEndProp = "AssignmentFinish"
                    }
                }
            }
            return field
        }
    private var mTimeFilterStartProp : String? = null
    private var mTimeFilterEndProp : String? = null
    private var searchTasksMinDate : Long = 0
    private var searchTasksMaxDate : Long = 0

    /**
     * Passes the visible row range so adapters can limit their refresh to those rows; both
     * positions are -1 when there is no layout manager yet.
     */
    override fun onLocationChange(location: LocationUnit) {
        val firstVisiblePos = mRecyclerLayoutManager?.findFirstVisibleItemPosition() ?: -1
        val lastVisiblePos = mRecyclerLayoutManager?.findLastVisibleItemPosition() ?: -1
        searchAdapter?.setCurrentLocation(location, firstVisiblePos, lastVisiblePos)
        mRecyclerAdapter?.setCurrentLocation(location, firstVisiblePos, lastVisiblePos)
        mapProvider?.setCurrentLocation(location)
    }

    /**
     * Builds the adapter on first use and at once feeds it the last known location, so distances
     * can show before any update arrives.
     */
    override fun getAdapter(): SingleCollectiomRecyclerAdapter {
        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = TasksRecyclerAdapter(context!!, activity!!.supportFragmentManager, objectName, adapterListener)
            setCurrentLocation()
        }
        return mRecyclerAdapter!!
    }

    override fun getmSearchAdapter(): SingleCollectiomRecyclerAdapter {
        if (searchAdapter == null) {
            searchAdapter = TasksRecyclerAdapter(context!!, activity!!.supportFragmentManager, objectName, adapterListener, true )
            setCurrentLocation()
        }
        return searchAdapter!!
    }

    /**
     * Does nothing when no location is known yet.
     */
    private fun setCurrentLocation() {
        Locations.api.lastLocation?.let { onLocationChange(it) }
    }

    override fun getContentView(): View {
        val res = super.getContentView()
        // Switches the empty-state view to its task wording; views of any other type are left
        // alone.
        if (mNoResultsView is NoResultsView) (mNoResultsView as? NoResultsView)?.state = NoResultsView.State.TASK

        // The calendar and dispatch limits are set up only for collections with both assignment
        // time properties.
        if (hasTimeFilterProps()) {
            calendarExt = addCalendarView(getTime(), object:ToolBarCalendarExtensionListener{ override fun onDateSet(time: Long) { setTime(time) } })
            BusinessSettings.getInstance().getTaskDispatchSettings(object: ICallback<Pair<Long,Long>?>{
                override fun onSuccess(result: Pair<Long, Long>?) {
                    applyDispatchSettings(result)
                }
                override fun onError(error: Exception) { }
            })
        }
        return res
    }

    /**
     * Converts the horizons from seconds to whole days, truncating, then applies them around the
     * current time in milliseconds. For example, (604800, 172800) becomes 7 and 2 days, so min =
     * now − 7 × 86400000 and max = now + 2 × 86400000. The pair is kept in dispatchHistoryHorizon
     * so onSettingsChanged can compare against it.
     */
    private fun applyDispatchSettings(result: Pair<Long, Long>?) {
        dispatchHistoryHorizon = result
        val pastLimit = TimeUnit.SECONDS.toDays(result!!.first)
        val futureLimit = TimeUnit.SECONDS.toDays(result!!.second)
        val cal = Calendar.getInstance()
        cal.timeInMillis = TimeUtils.getCurrentTime()
        val min = cal.timeInMillis - pastLimit * 24 * 60 * 60 * 1000
        val max = cal.timeInMillis + futureLimit * 24 * 60 * 60 * 1000
        calendarExt?.setMinMax(min, max)
        searchTasksMinDate = min
        searchTasksMaxDate = max
    }

    /**
     * An open event carries a numeric bundle with the day distance between the shown date and
     * today, plus the object count. A close event carries only the object name.
     */
    override fun sendAnalyticsEvent(openForm: Boolean, noOfObject: Double) {
        val options = Bundle()
        val strings = Bundle()
        strings.putString("Object Name", objectName)
        options.putBundle("Strings", strings)
        if (openForm) {
            val numeric = Bundle()
            val timeDiff = TimeUtils.getDaysDiff(getTime(), System.currentTimeMillis()).toDouble()
            numeric.putDouble("Change Date", timeDiff)
            numeric.putDouble("Number of Objects", noOfObject)
            options.putBundle("Numeric", numeric)
        }
        Analytics.send(
            if (openForm) "Open View" else "Close View", "", Bundle(), options,
            Bundle(),
            Bundle()
        )
    }

    /**
     * Calling the getters here creates both adapters if needed, so multi-selection is switched off
     * on each. The top container shows only when settings exist and include map settings.
     */
    override fun setSettings(settings: Settings?, result: SettingsTaskStatus) {
        super.setSettings(settings, result)
        getAdapter().isMultiSelectionEnabled = false
        getmSearchAdapter().isMultiSelectionEnabled = false
        mSwipeRefreshLayout?.mShouldShowTopContainer = (settings != null && settings.hasMapSettings())
    }

    /**
     * The cast holds because the getter sets the field to false before any check and so never
     * returns null.
     */
    private fun hasTimeFilterProps(): Boolean {
        return mHasTimeFilterProps as Boolean
    }

    /**
     * Hides the empty-state view and stores the new date in arguments before reloading, so
     * getDataFilters builds its DayFilter from the new date.
     */
    private fun setTime(time: Long){
        setNoResultsView(false)
        arguments?.putLong(ARG_DATE, time)
        getData()
    }

    /**
     * Falls back to the current time when arguments exist but hold no date, and to 0 when the
     * fragment has no arguments at all.
     */
    private fun getTime(): Long
    {
        if (arguments != null) {
            return arguments!!.getLong(ARG_DATE, TimeUtils.getCurrentTime())
        }
        return 0
    }

    override fun onStart() {
        super.onStart()
        // Without location permission, no provider is activated and no updates are registered.
        if(deviceInfo.hasLocationAccess()) {
            locationProvider.activate(true, object: ICallback<Boolean> {
                override fun onError(error: java.lang.Exception?) { }
                override fun onSuccess(result: Boolean?) {
                    // Pushes the last known fix right away, before the first distance update
                    // arrives.
                    locationProvider.lastLocation?.let { onLocationChange(it) }
                    val minDistance = MIN_DISTANCE_UPDATE

                    locationProvider.registerDistanceUpdates(this@TaskListFragment, minDistance)
                }
            })
        }
    }

    override fun onGetLocationError(exception: Exception) { }

    override fun onSettingsChanged(settingsChangedEvent: SettingsChangedEvent) {
        super.onSettingsChanged(settingsChangedEvent)
        // Runs only if dispatch settings were received earlier, which happens only on the calendar
        // path.
        if (dispatchHistoryHorizon != null) {
            BusinessSettings.getInstance().getTaskDispatchSettings(object: ICallback<Pair<Long,Long>?>{
                override fun onSuccess(result: Pair<Long, Long>?) {
                    // Clearing the cached flag makes the next hasTimeFilterProps call re-read the
                    // schema and property names.
                    mHasTimeFilterProps = null
                    mTimeFilterEndProp = null
                    mTimeFilterStartProp = null
                    // android.util.Pair compares both members, so the range is re-applied only
                    // when either horizon changed.
                    if(dispatchHistoryHorizon != result)
                        applyDispatchSettings(result)
                }
                override fun onError(error: Exception) { }
            })
        }
    }

    override fun createOpenListMetric(): Int {
        return Metrics.getInstance().start("Views", "Open Task List")
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart, so updates stop while the fragment is not
        // started.
        locationProvider.unregisterUpdates(this@TaskListFragment)
    }

    override fun isAddButtonEnabled(): Boolean {
        return false
    }

    override fun getDataFilters(): ArrayList<DataFilter> {
        val dataFilters = super.getDataFilters()

        if (hasTimeFilterProps()) {
            // The property names are non-null here because hasTimeFilterProps returning true means
            // the getter assigned them.
            val filter = DayFilter(mTimeFilterStartProp!!, mTimeFilterEndProp!!, TimeUtils.convertToDAOObjectDateString(getTime()))
            dataFilters.add(filter)
        }

        return dataFilters
    }

    companion object {
        private const val ARG_DATE = "Date"
        /**
         * Passed as the minimum distance for location updates in onStart.
         */
        private const val MIN_DISTANCE_UPDATE = 500
    }
}
