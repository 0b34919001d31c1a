/*
 * Base fragment for collection screens. It inflates a shared layout that holds a collapsing app
 * bar with an optional map, a top container for filters or custom views, a swipe-refresh area and
 * no-results and loading views, then adds the subclass's own content view. While building the view
 * it creates broadcast receivers that turn Events and LocalBroadcastManager intents into abstract
 * callbacks, and it asks Sync to refresh listened collections that were not synced recently. Map
 * markers pass through MapUtilityHelper to the map provider, or wait in mPendingDaoListMarkers
 * while no map is ready. MapState carries the camera, zoom and route flag across view teardown and
 * saved state. onCreate must run first, because it builds mapState and the handlers; onDestroyView
 * unregisters receivers and stores map and filter state, and onDestroy stops the worker thread.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DataGateway.Sync
import com.soldenix.clickmobile.marsupials.Device.KeyboardControl
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.EventsActions
import com.soldenix.clickmobile.marsupials.Events.LocalUpdateEvent
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent
import com.soldenix.clickmobile.marsupials.Events.SettingsChangedEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Notifications.InAppHostEvent
import com.soldenix.clickmobile.marsupials.Notifications.InAppHostOperation
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.ListLoadingView
import com.soldenix.clickmobile.marsupials.UI.NoResultsView
import com.soldenix.clickmobile.marsupials.UI.filters.Filter
import com.soldenix.clickmobile.marsupials.UI.filters.HorizontalFiltersView
import com.soldenix.clickmobile.marsupials.UI.filters.IFilterController
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.SupportToolBarExtensions
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarCalendarExtensionListener
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarExpandableCalendarExtension
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarExtension
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import com.soldenix.clickmobile.marsupials.maps.GoogleMapFragment
import com.soldenix.clickmobile.marsupials.maps.IMapAPIsProvider
import com.soldenix.clickmobile.marsupials.maps.IMapCallBack
import com.soldenix.clickmobile.marsupials.maps.MapMarker
import com.soldenix.clickmobile.marsupials.maps.MapUtilityHelper
import com.soldenix.clickmobile.marsupials.time_zone.ITimeZoneChangedListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

import java.text.SimpleDateFormat

abstract class BaseCollectionFragment : SearchableFragment(), ITimeZoneChangedListener {

    /**
     * Holds the map's last center, zoom, route flag and full-screen flag. A null bundle gives the
     * empty defaults, and a bundle without these keys gives Bundle's own 0 and false, which are
     * the same values.
     */
    class MapState(bundle: Bundle?) {

        companion object {
            /**
             * A coordinate of 0.0 means no saved location, so hasLastLocation treats a center with
             * a zero latitude or longitude as absent.
             */
            private const val EMPTY_LAT_LON = 0.0
            const val EMPTY_ZOOM = 0f

            private const val STATE_MAP_LAT = "lat"
            private const val STATE_MAP_LON = "lon"
            private const val STATE_MAP_ZOOM = "zoom"
            private const val STATE_MAP_IS_ROUTE_ACTIVE = "isRouteActive"
            private const val STATE_MAP_FULL_SCREEN = "isMapFullScreen"
        }

        var isMapFullScreen = bundle?.getBoolean(STATE_MAP_FULL_SCREEN) ?: false
        var lastCenteredLat = bundle?.getDouble(STATE_MAP_LAT) ?: EMPTY_LAT_LON
        var lastCenteredLon = bundle?.getDouble(STATE_MAP_LON) ?: EMPTY_LAT_LON
        var isRouteActive = bundle?.getBoolean(STATE_MAP_IS_ROUTE_ACTIVE) ?: false
        var zoom = bundle?.getFloat(STATE_MAP_ZOOM) ?: EMPTY_ZOOM

        /**
         * Each null argument resets its field to the empty value, so saveLocation(null, 12f, null)
         * leaves lat and lon at 0.0, zoom at 12f and the route flag false; isMapFullScreen is not
         * touched.
         */
        fun saveLocation(location: LocationUnit?, zoom: Float?, isRouteActive: Boolean?) {
            lastCenteredLat = location?.latitude ?: EMPTY_LAT_LON
            lastCenteredLon = location?.longitude ?: EMPTY_LAT_LON
            this.zoom = zoom ?: EMPTY_ZOOM
            this.isRouteActive = isRouteActive ?: false
        }

        /**
         * Both coordinates must be nonzero; a center at lat 0.0, lon 34.8 reports false.
         */
        fun hasLastLocation() = lastCenteredLat != EMPTY_LAT_LON && lastCenteredLon != EMPTY_LAT_LON

        fun hasZoom() = zoom != EMPTY_ZOOM

        /**
         * Writes all five fields under the keys the constructor reads back; a null bundle makes
         * this a no-op.
         */
        fun addToBundle(bundle: Bundle?) {
            bundle?.putBoolean(STATE_MAP_FULL_SCREEN,isMapFullScreen)
            bundle?.putDouble(STATE_MAP_LAT, lastCenteredLat)
            bundle?.putDouble(STATE_MAP_LON, lastCenteredLon)
            bundle?.putFloat(STATE_MAP_ZOOM, zoom)
            bundle?.putBoolean(STATE_MAP_IS_ROUTE_ACTIVE, isRouteActive)
        }

        /**
         * Unlike saveLocation, this also resets isMapFullScreen.
         */
        fun clearLocation() {
            zoom = EMPTY_ZOOM
            lastCenteredLat = EMPTY_LAT_LON
            lastCenteredLon = EMPTY_LAT_LON
            isRouteActive = false
            isMapFullScreen = false
        }
    }

    /**
     * Filled from the fragment arguments in onCreateContentView and applied when
     * addFiltersController builds a controller; onDestroyView writes the current selection into
     * those arguments.
     */
    private var restoredSelectedFilters: Array<Filter>? = null

    internal open val logManager = LogManager.getLogManager()
    internal open val TAG = BaseCollectionFragment::class.java.simpleName

    /**
     * The cast depends on the default DateFormat instance being a SimpleDateFormat; onCreate gives
     * it the day-of-month pattern.
     */
    val automationFormatter = SimpleDateFormat.getInstance() as SimpleDateFormat

    private var mapUtilityHelper : MapUtilityHelper? = null
    /**
     * Started in onCreate and quit in onDestroy; workerHandler posts work onto its looper.
     */
    private var workerThread : HandlerThread? = null
    internal var workerHandler : Handler? = null
    internal var mainHandler: Handler? = null
    /**
     * Markers that arrive while the map is missing or not ready; clear() empties this list.
     */
    internal val mPendingDaoListMarkers = DAOArray()
    private var mInAppHostReceiver: BroadcastReceiver? = null
    internal var mapProvider: IMapAPIsProvider? = null
    private var mSettingsChangedReceiver: BroadcastReceiver? = null
    private var mCollectionSyncedReceiver: BroadcastReceiver? = null
    private var mLocalUpdateReceiver: BroadcastReceiver? = null
    private var mKeyReplacedReceiver: BroadcastReceiver? = null
    private var mShowOnMapReceiver: BroadcastReceiver? = null
    private var mShowMapRouteReceiver: BroadcastReceiver? = null
    private var mOnRefreshListener: SwipeRefreshLayout.OnRefreshListener? = null
    /**
     * Set in onCreateContentView; reading it before then throws.
     */
    lateinit var mInflatedView: ViewGroup

    protected var instanceStateSaved = false
    internal var mSwipeRefreshLayout: ListFragmentSwipeRefreshLayout? = null
    internal lateinit var mCoordinatorLayout: CoordinatorLayout
    protected var mNoResultsView: View? = null
    protected var mListLoadingView: ListLoadingView? = null
    private var mAddButton: MenuItem? = null
    var mapState: MapState? = null

    /**
     * Last known app bar expansion. It is read from saved state in onCreate, kept up to date by
     * the offset listeners and used by restoreAppBarState.
     */
    private var savedStateIsAppBarExpand : Boolean = APP_BAR_IS_EXPANDED_DEFAULT

    private var calendarExt: ToolBarExpandableCalendarExtension? = null

    protected var filtersController: IFilterController? = null
    private var topContainer: ViewGroup? = null
    private var topContainerBottomDiv: View? = null

    internal var mapDefaultHeight:Int

    /**
     * Uses the application context, because a freshly constructed fragment has no attached context
     * for its own resources; createAndAddMap reads the value again.
     */
    init {
        val appContext  = ClickMobileApplication.getAppContext()
        val resources  = appContext.resources
        mapDefaultHeight =resources.getDimension(R.dimen.map_height).toInt()
    }

    /**
     * An offset of 0 means the app bar is fully expanded, and any scroll gives a negative offset,
     * which counts as collapsed. createAndAddMap removes this instance before adding it, so
     * repeated calls leave a single registration.
     */
    val offsetListenerTest: AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout> =
        object : AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout> {
            override fun onOffsetChanged(layout: AppBarLayout?, offset: Int) {
                val expand = offset == 0
                mSwipeRefreshLayout?.isExpanded = expand
                savedStateIsAppBarExpand = expand
            }
        }

     /**
      * These three are assigned in onCreateContentView and createEssentialViews and throw if used
      * before.
      */
     internal lateinit var mapContainer:FrameLayout
     internal lateinit var collapsingToolBar:CollapsingToolbarLayout
     internal lateinit var mAppBar:AppBarLayout

    /**
     * Called right after getContentView's view is added to the coordinator layout.
     */
    open fun onContentViewAttached() {}
    abstract fun onSettingsChanged(settingsChangedEvent: SettingsChangedEvent)
    abstract fun onCollectionSynced(objectSyncedEvent: CollectionSyncedEvent)
    abstract fun onLocalUpdate(localUpdateEvent: LocalUpdateEvent)
    abstract fun onObjectKeyReplaced(objectKeyReplacedEvent: ObjectKeyReplacedEvent)
    /**
     * Bound as the swipe layout's getFirstVisible in createEssentialViews.
     */
    abstract fun findFirstVisibleItemPosition() : Int

    abstract fun getContentView(): View
    abstract fun showOnMap()
    /**
     * Read by registerBroadcast to build one local-update action per collection, and by
     * onCreateContentView to choose which collections to sync.
     */
    abstract fun getCollectionsForListening() : Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pattern "d" formats only the day of the month, so the 7th gives "7".
        automationFormatter.applyPattern("d")

        mapState = MapState(savedInstanceState)

        savedStateIsAppBarExpand = savedInstanceState?.getBoolean(APP_BAR_IS_EXPANDED, APP_BAR_IS_EXPANDED_DEFAULT) ?: APP_BAR_IS_EXPANDED_DEFAULT

        // The thread must be started before its looper is read: getLooper returns null for a
        // thread that is not alive, and the !! below would then throw.
        workerThread = HandlerThread(TAG).also {
            it.start()
        }
        workerHandler = Handler(workerThread!!.looper)

        // Posts to the main looper; pending messages are dropped in onDestroy.
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Builds with mInflatedView's context, which is also the ctx that createViews passes in.
     */
    protected open fun getNoResultView(ctx : Context) : View{
        return NoResultsView(mInflatedView.context)
    }

     /**
      * Animates the map container from its measured height down to mapDefaultHeight over
      * MAP_FULL_SCREEN_ANIM_DURATION, re-laying out the container and the app bar on each frame.
      * afterAnimation runs from the update listener on any frame whose height equals
      * mapDefaultHeight, at the latest on the final frame; if the container already has the
      * default height, it runs on the first frame.
      */
     internal fun collapseMapFromFullScreen(afterAnimation : ()-> Unit){

        val appBarLP = mAppBar?.layoutParams as CoordinatorLayout.LayoutParams
        val mapContainerLP = mapContainer.layoutParams
        val fullSizeAnim = ValueAnimator.ofInt(mapContainer.measuredHeight,mapDefaultHeight)
        fullSizeAnim.duration = MAP_FULL_SCREEN_ANIM_DURATION
        fullSizeAnim.addUpdateListener {
            mapContainerLP.height= it.animatedValue as Int
            mapContainer!!.requestLayout()
            mAppBar.requestLayout()

            if (mapContainerLP.height == mapDefaultHeight ){
                afterAnimation()
            }
        }

        fullSizeAnim.start()
    }

    /**
     * Returns null and changes nothing when the fragment has no context. Otherwise it makes the
     * toolbar scrollable and expanded, replaces the marker helper, shows the map container and
     * puts a new GoogleMapFragment into it as a child fragment, wired to a MapCallback.
     */
    fun createAndAddMap(settings: Settings, taskColorSettings:SettingsTaskStatus) : IMapAPIsProvider?{
        context?.let {
            mAppBar.removeOnOffsetChangedListener(offsetListenerTest)
            mAppBar.addOnOffsetChangedListener(offsetListenerTest)
            enableToolBarScroll(true)

            //make toolbar to expand
            mAppBar.setExpanded(true, false)

            // The old helper is cleared before it is replaced, so each new map gets a fresh helper
            // built from the current settings.
            mapUtilityHelper?.clear()
            mapUtilityHelper = MapUtilityHelper(settings.propertyStatusProperty,
                mapSettings = settings.mapSettings, statusColorSettings = taskColorSettings)

            mapContainer.visibility = View.VISIBLE
            // Read again from the fragment's resources now that it is attached, replacing the
            // value taken from the application context at construction.
            mapDefaultHeight =resources.getDimension(R.dimen.map_height).toInt()
            mapProvider = GoogleMapFragment().also {
                it.init(MapCallback(this, settings, taskColorSettings))
            }

            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.collapsingContainer,
                    mapProvider as Fragment
                )
            // commitAllowingStateLoss does not throw after onSaveInstanceState, but the map
            // transaction may be lost if the state is restored.
            transaction.commitAllowingStateLoss()

            // First expanded without animation, now animated again once the map fragment is in
            // place.
            mAppBar?.setExpanded(true, true)
            return mapProvider!!
        }
        return null
    }

    /**
     * With scroll and snap the collapsing toolbar scrolls away and settles fully open or closed.
     * Without SCROLL_FLAG_SCROLL, AppBarLayout does not scroll this child, so the collapsed-only
     * flag leaves it in place.
     */
    internal fun enableToolBarScroll(enable: Boolean) {
        val appBarParams = collapsingToolBar.layoutParams as AppBarLayout.LayoutParams
        appBarParams.scrollFlags = if (enable) AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL else AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED
    }

    /**
     * Passes every calendar callback to toolbarListener through delegation; only onDateSet is
     * overridden, to forward the date and then send a "View Action" analytics event naming the
     * concrete fragment class and the action "Calendar".
     */
    private class CalendarListener(private val base: BaseCollectionFragment, private val toolbarListener: ToolBarCalendarExtensionListener, private val supportedToolBarExtensions: SupportToolBarExtensions) : ToolBarCalendarExtensionListener by toolbarListener {

        override fun onDateSet(date: Long) {
            toolbarListener.onDateSet(date)

            val b = Bundle()
            val analyticsParams = Bundle()
            analyticsParams.putString(BaseCollectionFragment.ANALYTICS_PROPERTY_OBJECT_NAME, base.javaClass.simpleName)
            analyticsParams.putString(BaseCollectionFragment.ANALYTICS_PROPERTY_ACTION_TYPE, "Calendar")
            // The parameters are nested under the "Strings" key, the same shape that
            // sendActionPerformedEvent sends.
            b.putBundle("Strings", analyticsParams)

            Analytics.send(BaseCollectionFragment.ANALYTICS_EVENT_VIEW_ACTION,
                    "", Bundle(), b, Bundle(), Bundle())
        }
    }

    /**
     * Works only when the hosting activity implements SupportToolBarExtensions, and returns null
     * otherwise. The caller's listener is wrapped in a CalendarToolBarListener and then in a
     * CalendarListener, so date picks also send analytics. context!! throws if the fragment is
     * detached. onDestroyView detaches the extension.
     */
    fun addCalendarView(date:Long , listener: ToolBarCalendarExtensionListener): ToolBarExpandableCalendarExtension?{
        if(activity is SupportToolBarExtensions){
            val extension = activity as SupportToolBarExtensions
            calendarExt = ToolBarExpandableCalendarExtension(context!!, this.let {CalendarListener(this, CalendarToolBarListener(this, listener, extension), extension) })
            extension.attachExtension(calendarExt as ToolBarExtension)
            // The date is set after the extension is attached to the toolbar.
            calendarExt?.date = date
            return calendarExt
        }
        return null
    }

    /**
     * Each call with a context makes a new HorizontalFiltersView and adds it to the top container.
     * When there is no context it returns the existing controller, which may be null.
     */
    fun addFiltersController(): IFilterController? {
        context?.let{ ctx ->
            filtersController = HorizontalFiltersView(ctx).also{
                topContainer?.addView(it as View, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                updateTopContainerDivider()
            }

            // Present only if an earlier onDestroyView stored a selection in the arguments.
            restoredSelectedFilters?.let{
                filtersController?.setSelected(it.toSet())
            }

            return filtersController
        }

        return filtersController
    }

    fun addTopCustomView(view:View){
        context?.let{
            topContainer?.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    fun removeTopCustomView(view:View){
            topContainer?.removeView(view)
    }

    /**
     * indexOfChild gives -1 for a view that is not a child, and a missing topContainer is also
     * mapped to -1, so both cases return false.
     */
    fun isTopCustomViewAdded(view: View):Boolean = topContainer?.indexOfChild(view)?:-1 > -1

    /**
     * Removes every child of the top container, including views added through addTopCustomView,
     * and only when a filters controller exists.
     */
    fun removeFiltersController() {
        filtersController?.let {

            topContainer?.removeAllViews()
            updateTopContainerDivider()
            filtersController = null
        }
    }

    /**
     * Null or empty input does nothing. With a ready map, markers are parsed asynchronously and
     * either replace the current set (withComparision) or are added to it. If mapUtilityHelper is
     * null, this branch does nothing. Without a ready map, the objects are queued instead.
     */
    fun addMarkersToMap(daoObjects: DAOArray?, withComparision : Boolean) {
        if (daoObjects != null && daoObjects.size > 0) {
            val mapProv = mapProvider
            if (mapProv != null && mapProv.isReady()) {
                mapUtilityHelper?.parseMarkers(daoObjects,object: ICallback<List<MapMarker>>{
                    override fun onSuccess(result: List<MapMarker>) {
                        if (withComparision) {
                            mapProvider?.setMarkers(result)
                        } else {
                            mapProvider?.addMarkers(result)
                        }
                        // Moves the camera back to the saved center and zoom, with zoom 0f as
                        // fallback, and reopens the route if one was active.
                        if (mapState?.hasLastLocation() == true) {
                            mapProvider?.center(LocationUnit(mapState?.lastCenteredLat,
                                    mapState?.lastCenteredLon), mapState?.zoom ?: 0f, false)

                            if (mapState?.isRouteActive == true) {
                                mapProvider?.showRoute()
                            }
                            // Clearing means only the first batch after a restore moves the
                            // camera; later batches leave it where the user put it.
                            mapState?.clearLocation()
                        }
                    }

                    override fun onError(e: Exception?) {
                        // Parse errors are only logged; the objects are not queued again.
                        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error on parse markers callback: ${e?.message}")
                    }
                })
            } else {
                // A replacing batch discards earlier queued objects, so the queue holds only the
                // latest full set plus any appends after it.
                if (withComparision){
                    mPendingDaoListMarkers.clear()
                }
                mPendingDaoListMarkers.addAll(daoObjects)
            }
        }
    }

    /**
     * The add click is forwarded, but super's result is returned, so this method does not itself
     * mark the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_bv -> onAddButtonClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    open fun onAddButtonClicked() {}

    open fun isAddButtonEnabled(): Boolean {
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The item is added each time the menu is created, shown always as a white plus icon; its
        // visibility comes from isAddButtonEnabled, which is false by default.
        mAddButton = menu.add(0, R.id.add_bv, 0, "").apply {
            title = "mAddButton"
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setIcon(R.drawable.plus)
            icon?.setTint(Color.WHITE)
        }
        setAddButtonVisible(isAddButtonEnabled())
    }

    /**
     * Does nothing before onCreateOptionsMenu has created the item.
     */
    protected fun setAddButtonVisible(visible: Boolean) {
        mAddButton?.setVisible(visible)
    }

    open fun setNoResultsView(visible: Boolean) {
        if (visible) {
            mNoResultsView?.visibility = View.VISIBLE
        } else {
            mNoResultsView?.visibility = View.GONE
        }
    }

    fun setListLoadingView(visible: Boolean) {
        if (visible) {
            mListLoadingView?.visibility = View.VISIBLE
        } else {
            mListLoadingView?.visibility = View.GONE
        }
    }

    fun hasMap(): Boolean {
        return mapProvider != null
    }

    fun getContentViewContainer(): ViewGroup = mCoordinatorLayout

    /**
     * Order matters here: filters restored from the arguments, layout inflated, views looked up,
     * essential views before createViews (which uses the swipe layout and app bar), content
     * attached, receivers created and registered, stale collections synced, and the map-request
     * broadcasts registered.
     */
    override fun onCreateContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.getParcelableArray(STATE_FILTER_CONTROLLER_SELECTED_FILTERS)?.let {
            restoredSelectedFilters = it.map { f -> f as Filter }.toTypedArray()
        }
        // A null inflater makes this cast throw.
        mInflatedView = inflater?.inflate(R.layout.base_collection_fragment_layout, container, false) as ViewGroup

        topContainer = mInflatedView.findViewById(R.id.topContainer)
        topContainerBottomDiv = mInflatedView.findViewById(R.id.topContainer_bottom_div)
        collapsingToolBar = mInflatedView.findViewById(R.id.collapsing_toolbar)
        mapContainer = mInflatedView.findViewById(R.id.collapsingContainer)
        mCoordinatorLayout = mInflatedView.findViewById(R.id.coordinatorLayout)
        mListLoadingView = mInflatedView.findViewById(R.id.listLoadingView)
        createEssentialViews()
        createViews()
        // The subclass's content view is added straight into the coordinator layout.
        mCoordinatorLayout.addView(getContentView())
        onContentViewAttached()

        mCollectionSyncedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                onCollectionSynced(CollectionSyncedEvent(intent))
            }
        }
        mLocalUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                onLocalUpdate(LocalUpdateEvent(intent))
            }
        }
        mKeyReplacedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                onObjectKeyReplaced(ObjectKeyReplacedEvent().apply { fromIntent(intent) })
            }
        }
        mSettingsChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                onSettingsChanged(SettingsChangedEvent(intent))
            }
        }
        mInAppHostReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // A notification being added collapses the app bar and one being removed expands
                // it, both animated; other operations are ignored.
                val ev = InAppHostEvent(intent).operation
                when(ev){
                    InAppHostOperation.NOTIFICATION_ADDED -> mAppBar?.setExpanded(false)
                    InAppHostOperation.NOTIFICATION_REMOVED -> mAppBar?.setExpanded(true)
                    else -> {}
                }
            }
        }
        // Registered outside registerBroadcast, so the unregisterBroadcast call inside it does not
        // remove this receiver; onDestroyView removes it.
        Events.getInstance().register(mInAppHostReceiver, "inAppHostEvent")

        registerBroadcast()

        // sync every listened collection whose last sync is older than the minimum interval
        val listToSync = ArrayList<String>(getCollectionsForListening().size)
        for (col in getCollectionsForListening()) {
            // Milliseconds since this collection's last sync; it must be strictly greater than
            // Sync.SYNC_MIN_LIST_TIME, so an elapsed time equal to the limit skips the collection.
            val lastTimeSinceSync = System.currentTimeMillis() - Sync.getInstance().getLastCollectionSyncTime(col)
            if (lastTimeSinceSync > Sync.SYNC_MIN_LIST_TIME) listToSync.add(col)

        }

        if (listToSync.isNotEmpty()) {
            logManager.WriteLog(TAG, LogManager.LogLevel.info, "Sync object from list called.")
            // A single syncData call covers all stale collections; the callbacks do nothing with
            // the result or the error.
            Sync.getInstance().syncData(listToSync, object : ICallback<Any?> {
                override fun onSuccess(result: Any?) {}

                override fun onError(error: Exception?) {}
            })
        } else logManager.WriteLog(TAG, LogManager.LogLevel.info, "Sync was not called, less then 1 min since last Sync")


        // Both local broadcasts expand the app bar and call showOnMap. They are registered with
        // the application context's LocalBroadcastManager on each view creation and unregistered
        // in onDestroyView.
        val intentFilteronRoute = IntentFilter("showOnMapClicked")
        LocalBroadcastManager.getInstance(ClickMobileApplication.getAppContext()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(p0: Context?, p1: Intent?) {
                mAppBar.setExpanded(true)
                showOnMap()
            }
        }.also { mShowOnMapReceiver = it }, intentFilteronRoute)

        val intentForMapRoute = IntentFilter("showMapRouteClicked")
        LocalBroadcastManager.getInstance(ClickMobileApplication.getAppContext()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(p0: Context?, p1: Intent?) {
                mAppBar.setExpanded(true)
                showOnMap()
            }
        }.also { mShowMapRouteReceiver = it }, intentForMapRoute)
        return mInflatedView
    }

    /**
     * Must run before createViews, which reads mSwipeRefreshLayout and mAppBar. The app bar starts
     * collapsed without animation.
     */
    private fun createEssentialViews() {
        mSwipeRefreshLayout = mInflatedView.findViewById(R.id.swipeRefreshLayout)
        mSwipeRefreshLayout?.setColorSchemeColors(Color.BLACK, Color.BLUE, Color.GREEN, Color.YELLOW)
        mSwipeRefreshLayout?.getFirstVisible = ::findFirstVisibleItemPosition
        mAppBar = mInflatedView.findViewById(R.id.appbar)
        mAppBar.setExpanded(false,false);
    }

    /**
     * When the swipe layout is missing or reports no top container, the app bar is collapsed and
     * removeMap hides the map container. Otherwise an offset listener keeps the expansion state
     * that onDestroyView and onSaveInstanceState record.
     */
    open fun createViews() {
        mOnRefreshListener = PullToRefreshListener(this)
        mSwipeRefreshLayout?.setOnRefreshListener(mOnRefreshListener)
        // Posted to the view's queue, so the keyboard is hidden after the hierarchy is attached.
        mSwipeRefreshLayout?.post {
            KeyboardControl.hide(mSwipeRefreshLayout)
        }

        mNoResultsView = getNoResultView(mInflatedView.context)

        mNoResultsView?.visibility = View.GONE
        // The empty-state view starts hidden; setNoResultsView toggles it.
        mInflatedView.findViewById<ViewGroup>(R.id.no_result_container)?.addView(mNoResultsView)

        if(mSwipeRefreshLayout==null || !mSwipeRefreshLayout!!.mShouldShowTopContainer) {
            mAppBar.setExpanded(false, false)
            removeMap()
        }
        else {
            val offsetListener = object : AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout> {
                override fun onOffsetChanged(layout: AppBarLayout, offset: Int) {
                    val expand = offset == 0
                    mSwipeRefreshLayout?.isExpanded = expand
                    savedStateIsAppBarExpand = expand
                }
            }
            mAppBar.addOnOffsetChangedListener(offsetListener)
        }
    }

    /**
     * Unregisters first so repeated calls do not register twice. The synced receiver listens to
     * one local-update action per listened collection, so ["A","B"] give two actions. Each
     * registration is skipped while the fragment is not added.
     */
    private fun registerBroadcast() {
        unregisterBroadcast()
        val localUpdates = getCollectionsForListening()
        val actions = Array(localUpdates.size) { EventsActions.localDbUpdate(localUpdates[it]) }

        if (isAdded && mCollectionSyncedReceiver != null) {
            Events.getInstance().register(mCollectionSyncedReceiver, *actions)
        }
        if (isAdded && mLocalUpdateReceiver != null) {
            Events.getInstance().register(mLocalUpdateReceiver, "localUpdate")
        }
        if (isAdded && mKeyReplacedReceiver != null) {
            Events.getInstance().register(mKeyReplacedReceiver, "objKeyChanged")
        }
        if (isAdded && mSettingsChangedReceiver != null) {
            Events.getInstance().register(mSettingsChangedReceiver, "settings_changed")
        }
    }

    /**
     * Covers only the four receivers that registerBroadcast registers; the in-app host receiver
     * and the local broadcasts are removed in onDestroyView.
     */
    private fun unregisterBroadcast() {
        if (mCollectionSyncedReceiver != null) {
            Events.getInstance().unregister(mCollectionSyncedReceiver)
        }
        if (mLocalUpdateReceiver != null) {
            Events.getInstance().unregister(mLocalUpdateReceiver)
        }
        if (mKeyReplacedReceiver != null) {
            Events.getInstance().unregister(mKeyReplacedReceiver)
        }
        if (mSettingsChangedReceiver != null) {
            Events.getInstance().unregister(mSettingsChangedReceiver)
        }
    }

    /**
     * With a map present, its camera, zoom and route flag are saved into mapState, or the state is
     * cleared when clearState is true, and the map fragment is removed. Scroll is re-enabled, the
     * bar collapsed and the container hidden even when no map exists.
     */
    fun removeMap(clearState:Boolean = false){
        mapProvider?.let {
            if(clearState)
                mapState?.clearLocation()
            else mapState?.saveLocation(it.getCenteredLocation(),it.getCurrentZoom(), it.isRouteActive())
            // The map is this fragment's child (createAndAddMap).
            UI.getInstance().remove(childFragmentManager, it as Fragment)
            mapProvider = null
        }
        enableToolBarScroll(true)
        mAppBar.setExpanded(false, false)
        mapContainer.visibility = View.GONE
    }

    /**
     * The expansion state is recorded before mSwipeRefreshLayout is nulled further down. Receivers
     * are removed, the map state is saved before removeMap drops the provider, and the filter
     * selection goes into the arguments, which outlive this view.
     */
    override fun onDestroyView() {
        savedStateIsAppBarExpand = mSwipeRefreshLayout?.isExpanded ?: APP_BAR_IS_EXPANDED_DEFAULT

        calendarExt?.let{
            // calendarExt is set only by addCalendarView after it found a SupportToolBarExtensions
            // activity.
            var ctx = activity as SupportToolBarExtensions
            ctx?.detachExtension(it)
        }

        // Map dialogs are closed while the provider still exists.
        mapProvider?.closeAllDialogs()

        unregisterBroadcast()

        Events.getInstance().unregister(mSettingsChangedReceiver)
        Events.getInstance().unregister(mCollectionSyncedReceiver)
        Events.getInstance().unregister(mKeyReplacedReceiver)
        // The in-app host receiver is unregistered only here.
        Events.getInstance().unregister(mInAppHostReceiver)
        mShowOnMapReceiver?.let { LocalBroadcastManager.getInstance(ClickMobileApplication.getAppContext()).unregisterReceiver(it) }
        mShowMapRouteReceiver?.let { LocalBroadcastManager.getInstance(ClickMobileApplication.getAppContext()).unregisterReceiver(it) }
        mShowOnMapReceiver = null
        mShowMapRouteReceiver = null

        // Drops the child views and the refresh listener before the reference is released.
        mSwipeRefreshLayout?.removeAllViews()
        mSwipeRefreshLayout?.setOnRefreshListener(null)
        mOnRefreshListener = null
        mSwipeRefreshLayout = null

        //save last map state (camera location and zoom)
        mapProvider?.run {
            mapState?.saveLocation(getCenteredLocation(),getCurrentZoom(), isRouteActive())
        } ?: mapState?.clearLocation()
        removeMap()

        filtersController?.let {
            // Skipped when the fragment has no arguments bundle, and then the selection is not
            // restored.
            arguments?.putParcelableArray(STATE_FILTER_CONTROLLER_SELECTED_FILTERS, it.getSelected().toTypedArray())
        }

        super.onDestroyView()
    }

    /**
     * Pending work on both handlers is dropped before the thread quits; quitSafely still finishes
     * messages already due. Three receiver references are released.
     */
    override fun onDestroy() {
        workerHandler?.removeCallbacksAndMessages(null)
        mainHandler?.removeCallbacksAndMessages(null)
        workerThread?.quitSafely()
        mapUtilityHelper?.clear()
        mKeyReplacedReceiver = null
        mCollectionSyncedReceiver = null
        mSettingsChangedReceiver = null
        super.onDestroy()
    }

    /**
     * instanceStateSaved records that state was written. MapState goes into the bundle only when a
     * map exists; without one, the next onCreate gets empty map defaults.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        instanceStateSaved = true
        outState.putBoolean(APP_BAR_IS_EXPANDED, mSwipeRefreshLayout?.isExpanded ?: APP_BAR_IS_EXPANDED_DEFAULT)
        mapProvider?.let{
            mapState?.saveLocation(it.getCenteredLocation(), it.getCurrentZoom(), it.isRouteActive())
            mapState?.addToBundle(outState)
        }
    }

    open fun clear() {
        mapProvider?.clearMarkers()
        mPendingDaoListMarkers.clear()
    }

    /**
     * Only collapses: a saved expanded state leaves the bar as it is.
     */
    fun restoreAppBarState(){
        if(!savedStateIsAppBarExpand)
            mAppBar.setExpanded(false, false)
    }

    /**
     * The calendar extension is hidden while search is open and shown again in onSearchCollapsed;
     * a "Search" action is reported to analytics.
     */
    override fun onSearchExpanded(){
        super.onSearchExpanded()
        activity?.run {
            calendarExt?.let {
                if(this is SupportToolBarExtensions)
                    this.setExtensionVisibility(it, false /* isShow */)
            }
        }
        sendActionPerformedEvent("Search")
    }

    /**
     * Sends the same "View Action" event shape as CalendarListener, but without an object name.
     */
    open fun sendActionPerformedEvent(action:String) {
        val b = Bundle()
        val analyticsParams = Bundle()
        analyticsParams.putString(ANALYTICS_PROPERTY_ACTION_TYPE, action)
        b.putBundle("Strings", analyticsParams)

        Analytics.send(BaseCollectionFragment.ANALYTICS_EVENT_VIEW_ACTION,
                "", Bundle(), b, Bundle(), Bundle())
    }

    override fun onSearchCollapsed(isSearchExecuted:Boolean){
        super.onSearchCollapsed(isSearchExecuted)
        activity?.run {
            calendarExt?.let {
                if(this is SupportToolBarExtensions)
                    this.setExtensionVisibility(it, true /* isShow */)
            }
        }
    }

    private fun updateTopContainerDivider() {
    }

    /**
     * The analytics keys are public; the state keys name entries in this class's saved-state
     * bundle and arguments.
     */
    companion object {
        const val ANALYTICS_PROPERTY_OBJECT_NAME = "Object Name"
        const val ANALYTICS_PROPERTY_OBJECT_NOS = "Number of Objects"
        const val ANALYTICS_PROPERTY_ACTION_TYPE = "Action Type"
        const val ANALYTICS_PROPERTY_CHANGE_DATE = "Change Date"
        const val ANALYTICS_EVENT_OPEN_VIEW = "Open View"
        const val ANALYTICS_EVENT_CLOSE_VIEW = "Close View"
        const val ANALYTICS_EVENT_VIEW_ACTION = "View Action"
        private const val STATE_FILTER_CONTROLLER_SELECTED_FILTERS = "filterControllerSelectedFilters"
        private const val APP_BAR_IS_EXPANDED = "appBarExpanded"
        private const val APP_BAR_IS_EXPANDED_DEFAULT = true

        /**
         * Duration in milliseconds used by collapseMapFromFullScreen.
         */
        private  val MAP_FULL_SCREEN_ANIM_DURATION = 250L

    }
}
