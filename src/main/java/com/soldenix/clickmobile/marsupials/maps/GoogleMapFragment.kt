/*
 * Hosts a Google map inside its own layout, with floating buttons, a draggable bottom bar that
 * switches between a full-screen map and a list mode, clustered task pins with text labels, and
 * driving routes. Work that needs the map waits while googleMap is null: location updates go to
 * mPendingOperations, and markers go to mMarkersToAdd, which AddMarkers drains. onResume drains
 * the pending queue after the view posts. A route request starts the loading look, asks
 * Locations.api for a location through a callback, and draws polylines with numbered info markers
 * and distance and duration labels. Labels are shown, hidden and re-anchored by zoom level and by
 * on-screen overlap. The shared bounds builder and the selected states of the full-screen and
 * route buttons hold most of the UI state the methods agree on.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.content.BroadcastReceiver
import android.graphics.Rect
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.StateListDrawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.DiffUtil

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Settings.AppSettings
import com.soldenix.clickmobile.marsupials.Settings.GPSSettings
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept
import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner
import com.soldenix.clickmobile.marsupials.UI.Fragments.BottomSheetObject
import com.soldenix.clickmobile.marsupials.UI.Fragments.LocationPermissionDialog
import com.soldenix.clickmobile.marsupials.UI.Fragments.MapActionBottomSheet
import com.soldenix.clickmobile.marsupials.UI.Fragments.QuickActionBottomSheet
import com.soldenix.clickmobile.marsupials.UI.dialogs.MapGPSOffDialog
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.direction.Route
import com.soldenix.clickmobile.marsupials.location.GpsDisabledException
import com.soldenix.clickmobile.marsupials.location.LocationUnit
import com.soldenix.clickmobile.marsupials.location.Locations
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One onClick handles every floating button by view id. allowBackPressed consumes the back press
 * only to leave full-screen mode.
 */
class GoogleMapFragment : SupportMapFragment(), IMapAPIsProvider, View.OnClickListener, BackPressedIntercept {
    internal lateinit var bottomLayout: ViewGroup
    internal lateinit var currentLocationBtn: ImageView
    internal lateinit var mapQuickActionBtn: ImageView
    private lateinit var gpsDisabledBtn: ImageView
    /**
     * Its selected state is the full-screen flag that onSwipeFinished, onClick, allowBackPressed
     * and analyticsMapStateChanged read. It is nullable, and every use goes through a safe call.
     */
    internal var mapAdjustScreenBtn: ImageView? = null
    private lateinit var mapLayerBtn: ImageView
    private lateinit var mapStateIcon: ImageView
    private lateinit var mapStateTitle: TextView
    /**
     * Selected means a route is currently requested or shown. Every use is a safe call, so route
     * button handling is skipped when it is null.
     */
    internal var routesBtn: ImageView? = null
    private lateinit var mapStateLayout: ViewGroup
    private lateinit var routesProgress: ProgressBar

    private lateinit var viewOutlineProvider: ViewOutlineProvider
    /**
     * Runnables that need the map. They are run in FIFO order by executePendingOperations and
     * dropped by clearMarkers.
     */
    private val mPendingOperations: Queue<Runnable> = LinkedList()
    internal var googleMap: GoogleMap? = null
    internal val TAG = "GoogleMapFragment"
    private var containerId: Int = 0
    internal var iMapCallback: IMapCallBack? = null
    /**
     * Height change in pixels, from resources, that a bottom-bar drag must exceed to toggle
     * full-screen mode.
     */
    private var minSwipeDelta: Float = 0.toFloat()
    private var markersBoundPadding: Int = 0
    /**
     * Filled by addMarkers and emptied by AddMarkers. Markers from several calls made before the
     * map is ready pile up here and are drawn in one pass.
     */
    private val mMarkersToAdd: Queue<MapMarker> = LinkedList()
    /**
     * Kept index-aligned with mInfoMarkers: entry i here and text label i there come from the same
     * AddMarkers step.
     */
    internal val mOnMapMarkers: ArrayList<MapMarker> = ArrayList()
    /**
     * Only markers flagged isInRoute. processRouteAction refuses to route when this is empty.
     */
    internal val mRouteMarkers: ArrayList<MapMarker> = ArrayList()
    /**
     * Text label markers, one per added marker. A null entry is kept when addMarker returned null,
     * so the indexes stay aligned.
     */
    internal val mInfoMarkers: ArrayList<Marker?> = ArrayList()
    /**
     * Mirrors the last value passed to changeMapState.
     */
    internal var mFullScreen: Boolean = false
    internal var showOnMapReceiver: BroadcastReceiver? = null
    internal var mClusterManager: ClusterManager<MapClusterItem>? = null

    internal var quickActionPopUp: QuickActionBottomSheet? = null
    private var buttonElevation: Float = 0.toFloat()
    internal var mRouteSelected: DAOObject? = null
    internal var isShowingTraffic: Boolean = false
    private var selectedDaoObject: DAOObject? = null
    private var gpsSettings: GPSSettings? = null


    private val deviceInfo = DeviceInfo()

    /**
     * Numbered route markers. Each is tagged with its segment index as a string, which
     * showRouteInfoMarkers uses to avoid duplicates.
     */
    private var routeInfoMarkers: ArrayList<Marker> = arrayListOf()
    /**
     * Distance and duration label markers for routes, each tagged with a TextMarkerTag for overlap
     * layout.
     */
    private var routeInfoTextMarkers: ArrayList<Marker> = arrayListOf()
    private var routePolyline: ArrayList<Polyline> = arrayListOf()

    /**
     * Drag tracking for the bottom bar: y of the active pointer at the last event, within the bar.
     */
    private var mLastTouchY = 0f
    /**
     * Accumulated drag position passed to onSwipeResize. It keeps growing across pointer switches
     * instead of jumping.
     */
    private var mPointerPositionY = 0f
    /**
     * Height of the fragment view when the drag began, compared with the height when the drag
     * ends.
     */
    private var mSwipeStartedHeight = 0f
    private var mActivePointerId = MotionEvent.INVALID_POINTER_ID

    /**
     * Unregistered from Events in onDestroyView.
     */
    internal val gpsChangeReceiver: GpsChangeReceiver = GpsChangeReceiver(this)

    /**
     * Keeps the route button at the shrunken 0.7 size from onRouteLoadingStart when changeMapState
     * shows it during a route load.
     */
    private val routeScale: Float
        get() = if (isRouteLoading()) 0.7f else 1f

    /**
     * Reads pixel dimensions and starts loading the GPS settings. Until that callback arrives,
     * gpsSettings stays null, so updateGpsDisabledVisibility hides the GPS-disabled button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        minSwipeDelta = this.resources.getDimension(R.dimen.map_min_swipe_for_change)
        markersBoundPadding = this.resources.getDimension(R.dimen.markers_bound_padding).toInt()
        BusinessSettings.getInstance().getGPSSettings(object : ICallback<GPSSettings> {
            // Stored for later reads only. A failure is logged and leaves gpsSettings null.
            override fun onSuccess(result: GPSSettings) {
                gpsSettings = result
            }

            override fun onError(error: Exception?) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "error while getting gps settings: ${error?.message}")
            }
        })
    }

    /**
     * Inflates the fragment's own layout and nests the map view from SupportMapFragment inside it.
     * It also wires the bottom-bar drag and sets up all floating buttons at zero scale.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.google_map_fragment, container, false) as ViewGroup
        // Remembers the id of the container the fragment is placed in.
        container?.let {
            containerId = it.id
        }


        bottomLayout = view.findViewById(R.id.bottomLayout)
        // The bottom bar starts fully transparent.
        bottomLayout.alpha = 0f

        mapStateIcon = view.findViewById(R.id.mapStateIcon)
        mapStateTitle = view.findViewById(R.id.mapStateTitle)
        mapStateLayout = view.findViewById(R.id.mapStateLayout)

        // Turns drags on the bottom bar into resize callbacks, and into a full-screen toggle when
        // the drag is released.
        bottomLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Stops parent views from taking the gesture and locks pull-to-refresh for
                        // the whole drag. Both are released on up or cancel.
                        mapStateLayout.requestDisallowInterceptTouchEvent(true)
                        iMapCallback?.lockPullToRefresh(true)
                        val pointerIndex = event.actionIndex
                        mLastTouchY = event.getY(pointerIndex)
                        mPointerPositionY = mLastTouchY
                        // Falls back to 0 when the fragment view is gone. The drag end reads the
                        // same height to get the change.
                        mSwipeStartedHeight = this@GoogleMapFragment.view?.measuredHeight?.toFloat() ?: 0f
                        // Save the ID of this pointer
                        mActivePointerId = event.getPointerId(event.actionIndex)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Find the index of the active pointer
                        val pointerIndex = event.findPointerIndex(mActivePointerId)
                        val newY = event.getY(pointerIndex)
                        val newDelta = newY - mLastTouchY
                        mPointerPositionY += newDelta
                        mLastTouchY = newY

                        iMapCallback?.onSwipeResize(mPointerPositionY)

                    }

                    MotionEvent.ACTION_POINTER_UP -> {
                        // Extract the index of the pointer that left the touch sensor
                        val pointerIndex = event.actionIndex
                        val pointerId = event.getPointerId(pointerIndex)

                        // When the tracked finger lifts, the other finger is adopted and
                        // mLastTouchY is reset to its y. The next delta is then measured from the
                        // new finger, so there is no jump.
                        if (pointerId == mActivePointerId) {
                            // This was our active pointer going up..
                            // choose a new active pointer and adjust accordingly
                            val newPointerIndex = if (pointerIndex == 0) 1 else 0
                            mLastTouchY = event.getY(newPointerIndex)
                            mActivePointerId = event.getPointerId(newPointerIndex)


                        }
                    }

                    // On release, the absolute change in view height decides the result. Example:
                    // 600 px at the start and 900 px at the end give 300, which toggles the mode
                    // if minSwipeDelta is, say, 200.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        mActivePointerId = MotionEvent.INVALID_POINTER_ID
                        mapStateLayout.requestDisallowInterceptTouchEvent(false)
                        iMapCallback?.lockPullToRefresh(false)
                        onSwipeFinished(Math.abs((this@GoogleMapFragment.view?.measuredHeight?.toFloat()
                                ?: 0f) - mSwipeStartedHeight))

                    }
                }
                // Consuming every event, including ACTION_DOWN, is what keeps the later MOVE and
                // UP events coming to this listener.
                return true
            }
        })

        var buttonSize: Int

        buttonElevation = resources.getDimension(R.dimen.map_button_elevation)

        // The map view from the base class goes into mapContainer, so the buttons declared in the
        // layout can sit over it.
        val mapView = super.onCreateView(inflater, container, savedInstanceState)
        view.findViewById<ViewGroup>(R.id.mapContainer).addView(mapView)


        buttonSize = resources.getDimension(R.dimen.map_button_size).toInt()

        // One outline provider, built from the button size dimension, is shared by every floating
        // button.
        viewOutlineProvider = ButtonOutlineProvider(buttonSize)

        gpsDisabledBtn = view.findViewById(R.id.gps_disabled_btn)
        gpsDisabledBtn.outlineProvider = viewOutlineProvider

        mapAdjustScreenBtn = view.findViewById(R.id.maximizebutton)
        mapAdjustScreenBtn?.outlineProvider = viewOutlineProvider

        mapLayerBtn = view.findViewById(R.id.maplayers)
        mapLayerBtn.outlineProvider = viewOutlineProvider

        mapQuickActionBtn = view.findViewById(R.id.settings)
        mapQuickActionBtn.outlineProvider = viewOutlineProvider

        currentLocationBtn = view.findViewById(R.id.current_location_btn)
        // A fixed content description, so the button can be found by description.
        currentLocationBtn.contentDescription = "map:currentLocationBtn"
        currentLocationBtn.outlineProvider = viewOutlineProvider

        routesBtn = view.findViewById(R.id.routeButton)
        routesBtn?.outlineProvider = viewOutlineProvider

        routesProgress = view.findViewById(R.id.routeProgress)
        routesProgress.alpha = 0f
        // Every button starts at scale 0 and appears only when showButton animates it up.
        // isGpsDisabledState depends on this scale.
        prepareShowAnim(gpsDisabledBtn)
        prepareShowAnim(mapQuickActionBtn)
        routesBtn?.let { prepareShowAnim(it) }
        prepareShowAnim(mapLayerBtn)
        mapAdjustScreenBtn?.let { prepareShowAnim(it) }
        prepareShowAnim(currentLocationBtn)
        mapLayerBtn.setOnClickListener(this)
        mapAdjustScreenBtn?.setOnClickListener(this)
        mapQuickActionBtn.setOnClickListener(this)
        currentLocationBtn.setOnClickListener(this)
        routesBtn?.setOnClickListener(this)
        gpsDisabledBtn.setOnClickListener(this)

        return view
    }

    /**
     * A drag longer than minSwipeDelta flips the mode from the button's selected state and is
     * logged as a swipe. A shorter drag re-applies the current mode, so the callback gets the same
     * state again and can settle the layout.
     */
    private fun onSwipeFinished(deltaY: Float) {
        val fullScreen = deltaY > minSwipeDelta
        val isFullScreen = mapAdjustScreenBtn?.isSelected == true

        if (fullScreen) {
            changeMapState(!isFullScreen)
            analyticsMapStateChanged(ANALYTICS_TRIGGER_SWIPE)
        } else
            changeMapState(isFullScreen)
    }

    override fun setFullScreen(fullScreen: Boolean) {
        changeMapState(fullScreen)
    }

    /**
     * The button's selected state and animation change only when the mode really changes, so the
     * animated icon does not replay. The callback, the gesture settings and the button visibility
     * are applied on every call.
     */
    internal fun changeMapState(isFullScreen: Boolean) {
        mFullScreen = isFullScreen
        if (isFullScreen != (mapAdjustScreenBtn?.isSelected == true)) {
            mapAdjustScreenBtn?.isSelected = isFullScreen
            mapAdjustScreenBtn?.let {
                // After isSelected changes, the StateListDrawable's current drawable is the
                // animated vector for the new state, and it is started to play the transition.
                val avd = (it.drawable as StateListDrawable).current as AnimatedVectorDrawable
                avd.start()
            }

        }
        iMapCallback?.onFullScreenModeChanged(isFullScreen)
        // Map gestures work only in full-screen mode. Zoom and rotate are also set on their own to
        // the same value.
        googleMap?.uiSettings?.setAllGesturesEnabled(isFullScreen)
        googleMap?.uiSettings?.isZoomGesturesEnabled = isFullScreen
        googleMap?.uiSettings?.isRotateGesturesEnabled = isFullScreen

        if (isFullScreen) {
            mapStateTitle.setText(R.string.list)
            // The state icon turns to 90 degrees in full-screen mode and to 270 degrees in list
            // mode, animated over ANIM_BOTTOM_LAYOUT_DUR.
            mapStateIcon.animate().rotation(90f).setInterpolator(FastOutSlowInInterpolator()).setDuration(ANIM_BOTTOM_LAYOUT_DUR).start()
            showButton(mapLayerBtn)
            // Full-screen mode shows the layers and route buttons and hides the quick-action
            // button. List mode does the reverse.
            routesBtn?.let { showButton(it, routeScale) }
            hideButton(mapQuickActionBtn)
        } else {
            mapStateTitle.setText(R.string.map)
            mapStateIcon.animate().rotation(270f).setInterpolator(FastOutSlowInInterpolator()).setDuration(ANIM_BOTTOM_LAYOUT_DUR).start()
            hideButton(mapLayerBtn)
            showButton(mapQuickActionBtn)
            routesBtn?.let { hideButton(it) }
        }
    }

    /**
     * Reads the button state after the change has been applied. Example: a swipe that opens full
     * screen sends "Map - opened - swipe".
     */
    fun analyticsMapStateChanged(trigger: String) {

        val open = if (mapAdjustScreenBtn?.isSelected == true) ANALYTICS_OPERATION_OPENED else ANALYTICS_OPERATION_CLOSED
        analytics(operation = "$open - $trigger")
    }

    /**
     * The event name is the prefix and the operation joined by " - ", for example "Map - show
     * route", sent with an empty bundle.
     */
    fun analytics(prefix: String = ANALYTICS_PREFIX, operation: String) {
        Analytics.send("$prefix - $operation", "", Bundle.EMPTY)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MapAsyncRunnable is posted to the view, so it runs later on the UI thread, after
        // onViewCreated returns.
        view.post(MapAsyncRunnable(this))
    }

    /**
     * Above zoom 9.5, each label tries the gravities in enum order: right, bottom, top, left. It
     * takes the first one whose shifted rect overlaps no other label and no other label's pin, and
     * it is hidden when none is free. At 9.5 or below, every label is hidden.
     */
    internal fun handleTextVisibility(textMarkers: ArrayList<out Marker?>) {
        val zoom = googleMap?.cameraPosition?.zoom
        if (zoom != null && zoom > INFO_Z_INDEX) {
            for (marker in textMarkers) {
                val markerTags = textMarkers.filter { it != marker }
                val textMarkerTag = marker?.tag as TextMarkerTag?
                if (marker == null || textMarkerTag == null) continue
                // The label's screen rect starts at its projected point and spans its bitmap size.
                // If there is no projection, an empty Rect is used.
                val pos = googleMap?.projection?.toScreenLocation(marker.position)
                val markerRect = if (pos != null) Rect(pos.x, pos.y, pos.x + textMarkerTag.iconWidth, pos.y + textMarkerTag.iconHeight) else Rect()

                var selectedGravity: TextInfoGravity? = null
                for (gravity in TextInfoGravity.values()) {
                    val gravityRect = offsetRectWithDir(markerRect, gravity)
                    var isIntersecting = false

                    for (infoMarker in markerTags) {
                        if (infoMarker == null) continue
                        val targetTag = infoMarker.tag as TextMarkerTag?
                        val point1 = googleMap?.projection?.toScreenLocation(infoMarker.position)
                                ?: continue
                        // Each other label's rect is shifted by the gravity stored in its tag, so
                        // the check is against where that label was last placed.
                        var rect1 = Rect(point1.x, point1.y, point1.x + (targetTag?.iconWidth ?: 0),
                                point1.y + (targetTag?.iconHeight ?: 0))

                        rect1 = offsetRectWithDir(rect1, targetTag?.lastKnownBearingDir
                                ?: TEXT_INFO_GRAVITY_DEFAULT)

                        // The pin rect runs from (x - parentWidth, y - parentHeight) to (x, y).
                        // Example: a 40x50 pin at (200, 300) gives (160, 250, 200, 300).
                        val parentRect = Rect(point1.x - (targetTag?.parentWidth ?: 0),
                                point1.y - (targetTag?.parentHeight
                                        ?: 0), point1.x - (targetTag?.parentWidth ?: 0) + (targetTag?.parentWidth
                                ?: 0), point1.y - (targetTag?.parentHeight ?: 0) + (targetTag?.parentHeight ?: 0))

                        // Rect.intersect changes the rect it is called on when they overlap. Only
                        // the fresh copies rect1 and parentRect change, so gravityRect stays the
                        // same for the next check.
                        val rectIntersecting = rect1.intersect(gravityRect)
                        val parentRectIntersecting = parentRect.intersect(gravityRect)
                        if (rectIntersecting || parentRectIntersecting) {
                            isIntersecting = true
                            break
                        }
                    }

                    if (!isIntersecting) {
                        selectedGravity = gravity
                        break
                    }

                }

                if (selectedGravity != null) {
                    setTextAnchor(marker, selectedGravity)
                    marker.isVisible = true
                } else
                    marker.isVisible = false

            }
        } else {
            for (marker in textMarkers) {
                marker?.isVisible = false
            }
        }

    }

    /**
     * Numbered route markers are shown only above zoom 12.5.
     */
    internal fun handleRouteInfoMarkerVisibility() {

        val zoom = googleMap?.cameraPosition?.zoom
        if (zoom != null && zoom > ROUTE_INFO_Z_INDEX) {
            for (marker in routeInfoMarkers) {
                marker.isVisible = true
            }
        } else {
            for (marker in routeInfoMarkers) {
                marker.isVisible = false
            }
        }
    }

    /**
     * Shows the route labels above zoom 13.5 and returns that same list, not a copy. At lower zoom
     * it hides them and returns an empty list, so overlap layout can be limited to the labels that
     * are visible.
     */
    internal fun handleRouteInfoMarkerTextVisibility(): ArrayList<Marker> {
        val zoom = googleMap?.cameraPosition?.zoom
        val textMarkers: ArrayList<Marker>
        if (zoom != null && zoom > ROUTE_INFO_TEXT_Z_INDEX) {
            for (marker in routeInfoTextMarkers) {
                marker.isVisible = true
            }
            textMarkers = routeInfoTextMarkers
        } else {
            for (marker in routeInfoTextMarkers) {
                marker.isVisible = false
            }
            textMarkers = ArrayList(0)
        }
        return textMarkers
    }

    /**
     * A gravity's U and V are passed straight to setAnchor as fractions of the icon size. Values
     * such as 2 or -0.15 place the icon beyond the marker point.
     */
    private fun setTextAnchor(marker: Marker?, gravity: TextInfoGravity) {
        marker?.setAnchor(gravity.anchorU, gravity.anchorV)
    }

    /**
     * Returns a copy shifted by minus the anchor times the size, which matches where an icon with
     * that anchor is drawn. Example for a 100x40 rect: right shifts by (15, -40), bottom by (-50,
     * 0), top by (-50, -80), and left by (-100, -40). Each value is cut toward zero by toInt.
     */
    private fun offsetRectWithDir(rect: Rect, textGravity: TextInfoGravity): Rect {

        val anchorU = -textGravity.anchorU
        val anchorV = -textGravity.anchorV

        val width = anchorU * rect.width()
        val height = anchorV * rect.height()
        val outRect = Rect(rect)
        outRect.offset(width.toInt(), height.toInt())
        return outRect
    }

    /**
     * Null until the map exists.
     */
    override fun getCenteredLocation(): LocationUnit? {
        val cTarget = googleMap?.cameraPosition?.target
        return if (cTarget != null) {
            LocationUnit(cTarget)
        } else {
            null
        }
    }

    override fun getCurrentZoom(): Float? {
        return googleMap?.cameraPosition?.zoom
    }

    /**
     * The GPS-disabled button counts as shown only once its scale is exactly 1. While hidden or
     * still animating, this returns false.
     */
    internal fun isGpsDisabledState(): Boolean {
        return gpsDisabledBtn.scaleX == 1f
    }

    fun closeQuickActionPopup() {
        quickActionPopUp?.onHide()
    }

    override fun closeAllDialogs() {
        closeQuickActionPopup()
    }

    /**
     * With permission and GPS on, the location button and the my-location layer are enabled.
     * Otherwise the location button is hidden unless it is selected, and the GPS-disabled button
     * appears only when the GPS settings have loaded and report GPS on.
     */
    internal fun updateGpsDisabledVisibility() {
        if (deviceInfo.hasLocationAccess() && deviceInfo.isGpsEnabled) {
            hideButton(gpsDisabledBtn)
            showButton(currentLocationBtn)
            googleMap?.isMyLocationEnabled = true
        } else {
            if (!currentLocationBtn.isSelected)
                hideButton(currentLocationBtn)
            googleMap?.isMyLocationEnabled = false
            val gpsSettings = gpsSettings
            if (gpsSettings != null && gpsSettings.isGPSOn()) {
                showButton(gpsDisabledBtn)
            } else {
                hideButton(gpsDisabledBtn)
            }

        }
    }

    /**
     * Drains the queue in FIFO order. Runnables added while it drains are run in the same pass.
     */
    internal fun executePendingOperations() {
        var op: Runnable?
        while (mPendingOperations.peek() != null) {
            op = mPendingOperations.poll()
            op.run()
        }
    }

    /**
     * Posting lets the pending work run after the resumed view handles its queued messages, then
     * the GPS buttons are refreshed.
     */
    override fun onResume() {
        super.onResume()
        val v = view
        if (v != null) {
            v.post(object : Runnable {
                override fun run() {
                    executePendingOperations()
                    updateGpsDisabledVisibility()
                }
            })
        }
    }

    /**
     * Every use of the callback is a safe call, so events before init are silently skipped.
     */
    fun init(iMapCallback: IMapCallBack) {
        this.iMapCallback = iMapCallback
    }

    /**
     * Runs at once when the map exists. Otherwise it waits in the pending queue. Unlike
     * addMarkers, it does not require the fragment to be resumed.
     */
    override fun setCurrentLocation(currentLocation: LocationUnit) {
        val op = SetLocationRunnable(this, currentLocation)
        if (isReady()) {
            op.run()
        } else {
            mPendingOperations.add(op)
        }
    }

    override fun isReady(): Boolean {
        return googleMap != null
    }

    /**
     * The input is copied into a new list before the coroutine starts, so later changes to the
     * caller's list do not reach the task. The task gets only a weak reference, which does not
     * keep the fragment alive.
     */
    override fun setMarkers(markers: List<MapMarker>) {

        val list = ArrayList<MapMarker>(markers.size)
        list.addAll(markers)

        GlobalScope.launch {

            val refMarker = SetMarkersTask(weakReference = WeakReference(this@GoogleMapFragment), markers = list)

            refMarker.run()
        }
    }

    /**
     * The markers are held in the markers-to-add queue first. They are drawn now only if the map exists and
     * the fragment is resumed. Otherwise AddMarkers waits in the pending queue until onResume
     * drains it.
     */
    override fun addMarkers(markers: List<MapMarker>) {
        LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.debug, "Adding map markers. Size : ${markers.size}")
        // Appended, not replaced. If several AddMarkers runs are queued, the first drains
        // everything, and the later ones only recluster and recenter.
        mMarkersToAdd.addAll(markers)
        val op = AddMarkers()
        if (googleMap != null && isResumed)
            op.run()
        else
            mPendingOperations.add(op)
    }

    /**
     * Any drawn route is dropped, because it may have included the removed marker. Its cluster item
     * and its text label go too, the map reclusters, and the bounds keep the markers left.
     */
    override fun removeMarker(marker: MapMarker) {
        mMarkersToAdd.remove(marker)
        mRouteMarkers.remove(marker)
        // AddMarkers adds each marker and its text label at the same index of the two lists.
        val index = mOnMapMarkers.indexOf(marker)
        if (index >= 0) {
            mOnMapMarkers.removeAt(index)
            mInfoMarkers.removeAt(index)?.remove()
            // Rebuilt from the remaining markers, because LatLngBounds.Builder has no way to drop
            // a point.
            builder = LatLngBounds.Builder().apply { mOnMapMarkers.forEach { include(it.latLon) } }
        }
        // The cluster item is matched by equality of its DAO object, and only the first match is
        // removed.
        mClusterManager?.algorithm?.items?.firstOrNull { it.getmDaoObject() == marker.daoObject }?.let {
            mClusterManager?.removeItem(it)
            mClusterManager?.cluster()
        }
        clearRoutes()
    }

    /**
     * Dispatches button clicks by view id. Ids that are not listed do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.maplayers -> {
                val mapTypePopup = MapTypePopup(googleMap?.mapType
                        ?: GoogleMap.MAP_TYPE_NORMAL)
                // The negative y offset of the button's height makes the popup open over the
                // button, aligned to its end edge.
                mapTypePopup.showAsDropDown(v, 0, -v!!.measuredHeight, GravityCompat.END)
            }
            R.id.maximizebutton -> {
                changeMapState(!(mapAdjustScreenBtn?.isSelected == true))
                analyticsMapStateChanged(ANALYTICS_TRIGGER_BUTTON)
            }
            R.id.settings -> {
                val mapActionBottomSheet = MapActionBottomSheet()
                // The sheet is told whether a route is active. Its chosen item name is passed to
                // onMapActinClick, and then the sheet hides itself.
                routesBtn?.let { mapActionBottomSheet.init(it.isSelected) }
                mapActionBottomSheet.show(childFragmentManager, object : BottomSheetListner {
                    override fun onItemClick(value: BottomSheetObject?) {
                        value?.let { onMapActinClick(it.name) }
                        mapActionBottomSheet.onHide()
                    }
                })
            }
            R.id.current_location_btn -> {
                // Toggles the button and plays its animation. Selecting it centers on the user and
                // reverts the selection if that fails. Deselecting it fits the camera to all
                // markers.
                currentLocationBtn.isSelected = !currentLocationBtn.isSelected
                val avd = (currentLocationBtn.drawable as StateListDrawable).current as AnimatedVectorDrawable
                avd.start()
                if (currentLocationBtn.isSelected) {
                    if (!centerMyLocation()) {
                        currentLocationBtn.isSelected = !currentLocationBtn.isSelected
                    }
                } else {
                    centerMarkers()
                }
            }
            R.id.routeButton -> processRouteAction()
            R.id.gps_disabled_btn -> handleGpsDisabled()
        }

    }

    /**
     * Missing location permission takes priority and opens the permission dialog. Otherwise a
     * GPS-off dialog is shown only when GPS is disabled.
     */
    private fun handleGpsDisabled() {
        if (!deviceInfo.hasLocationAccess()) {
            activity?.supportFragmentManager?.let {
                val dialog = LocationPermissionDialog()
                dialog.show(it, "LOCATION_PERMISSION_DIALOG")
            }
        } else if (!deviceInfo.isGpsEnabled) {
            val mapGPSOffDialog = MapGPSOffDialog(this.context!!)
            mapGPSOffDialog.show()
        }
    }

    /**
     * Unlike processRouteAction, this does nothing when permission or GPS is missing, and no
     * dialog is shown.
     */
    override fun showRoute() {
        if (deviceInfo.hasLocationAccess() && deviceInfo.isGpsEnabled)
            processRouteAction()
    }

    override fun isRouteActive(): Boolean {
        return routesBtn?.isSelected ?: false
    }

    /**
     * True only when a route is active and was requested for an equal DAO object.
     */
    override fun isRouteActiveOnSameTask(daoObject: DAOObject): Boolean {
        return routesBtn?.isSelected == true && mRouteSelected?.equals(daoObject) == true
    }

    /**
     * Acts as a toggle. Drawn routes and the selected task are always cleared first. If a route
     * was active, it only deselects the button, which hides the route. Otherwise it logs the
     * request, stops with a toast when no marker is in a route, or starts loading.
     */
    private fun processRouteAction() {

        clearRoutes()
        mRouteSelected = null
        if (routesBtn?.isSelected == true) {
            routesBtn?.isSelected = false
            return
        } else
            analytics(operation = ANALYTICS_OPERATION_SHOW_ROUTE)


        if (mRouteMarkers.size == 0) {
            Toast.makeText(activity, getString(R.string.map_no_route_results_msg),
                    Toast.LENGTH_LONG).show()
            return
        }
        if (deviceInfo.hasLocationAccess() && deviceInfo.isGpsEnabled) {
            onRouteLoadingStart()
            // Every failure path still calls onRouteLoadingFinish so that the route button is
            // re-enabled.
            Locations.api.activate(true, RouteLocationCallback(this))

        } else {
            handleGpsDisabled()
        }
    }

    /**
     * Tapping the same task again while its route is active hides the route. A different task
     * replaces the current route with a route to that task's location.
     */
    internal fun processRouteToMarker(loc: LatLng, daoObject: DAOObject?) {

        clearRoutes()
        if (routesBtn?.isSelected == true && daoObject?.equals(mRouteSelected) == true) {
            routesBtn?.isSelected = false
            mRouteSelected = null
            return
        }


        if (deviceInfo.hasLocationAccess() && deviceInfo.isGpsEnabled) {
            onRouteLoadingStart()
            analytics(prefix = "QuickActionBottomSheet",
                    operation = GoogleMapFragment.ANALYTICS_OPERATION_SHOW_SINGLE_ROUTE)
            Locations.api.activate(true, RouteToMarkerCallback(this, loc, daoObject))

        } else
            handleGpsDisabled()

    }

    /**
     * Returns without drawing when the fragment is not attached. With N segments, it draws N
     * numbered polylines and then one more polyline for the destination steps, with no number.
     * Example: 3 segments give 4 polylines and 3 info markers. Without segments, one overview line
     * is drawn, numbered 1.
     */
    internal fun drawRoute(route: Route) {
        if (!isAdded || isDetached)
            return

        if (route.routeSegments.size > 0) {
            val routeSegments = route.routeSegments
            var counterForRouteInfo = 0

            for (routeSegment in routeSegments) {
                counterForRouteInfo++

                // distance and duration of every segment
                val distanceInMeter = routeSegment.distanceMeters
                val durationInSeconds = routeSegment.durationSeconds

                val steps = routeSegment.steps
                val units = ArrayList<LocationUnit>()

                // The steps' points are joined into one list, so each segment becomes a single
                // polyline.
                for (step in steps) {
                    units.addAll(step.units)
                }
                val lineOptions = googleMap?.addPolyline(convertRouteToPolyline(units))

                lineOptions!!.let {
                    showRouteInfoMarkers(it, distanceInMeter, durationInSeconds, counterForRouteInfo)


                    routePolyline.add(it)
                    stylePolyline(it)
                }


            }

            // Destination steps may be null at either level, which leaves an empty polyline.
            val units = ArrayList<LocationUnit>()

            val destination = route.destination

            if (destination != null) {
                val steps = destination.steps

                if (steps != null) {
                    for (step in steps) {
                        units.addAll(step.units)
                    }
                }

            }

            val lineOptions = googleMap?.addPolyline(convertRouteToPolyline(units))

            lineOptions!!.let {
                routePolyline.add(it)
                stylePolyline(it)
            }


        } else {
            val lineOptions = googleMap?.addPolyline(convertRouteToPolyline(route.overviewUnits))
            val distanceInMeter = route.distance
            val durationInSeconds = route.duration
            lineOptions!!.let {
                showRouteInfoMarkers(it, distanceInMeter, durationInSeconds.toLong(), 1)

                routePolyline.add(it)
                stylePolyline(it)
            }
        }

    }

    /**
     * Skips the segment if a numbered marker with the same index tag already exists. Otherwise it
     * places the number and a distance and duration label at the polyline's middle point. Example:
     * 7 points use index 3, and 2 points use index 1.
     */
    fun showRouteInfoMarkers(polyLine: Polyline, distance: Int, duration: Long, segmentIndex: Int) {

        var exists = false
        if (routeInfoMarkers.size > 0) {
            for (routeMarker in routeInfoMarkers) {
                if (routeMarker.tag != null)
                    if (routeMarker.tag?.equals(segmentIndex.toString()) == true) {
                        exists = true
                    }
            }
        }



        if (!exists) {

            val index = (polyLine.points.size) / 2
            val centerPointLatLng = polyLine.points.get(index)

            val location = LatLng(centerPointLatLng.latitude, centerPointLatLng.longitude)

            val markerToShowRouteInfo = MarkerOptions()
            markerToShowRouteInfo.position(location)
            val routInfoMarkerBitmap = MapUtilityHelper.createRouteDataMarker(segmentIndex)
            markerToShowRouteInfo.icon(BitmapDescriptorFactory.fromBitmap(routInfoMarkerBitmap))

            val routeInfoMarker = googleMap?.addMarker(markerToShowRouteInfo)

            // The number is centered on the line's middle point. Its tag is what the duplicate
            // check compares.
            routeInfoMarker?.setAnchor(0.5f, 0.5f)

            routeInfoMarker?.tag = segmentIndex.toString()

            routeInfoMarker?.let {

                routeInfoMarkers.add(it)
            }

            // Visibility is set at creation to match the current zoom, in the same way as
            // handleRouteInfoMarkerVisibility.
            val zoom = googleMap?.cameraPosition?.zoom
            zoom?.let {
                routeInfoMarker?.isVisible = it > ROUTE_INFO_Z_INDEX
            }


            // The distance in meters is converted and formatted using the app's distance unit
            // setting.
            val distanceInfo = LocationUnit().calculateDistanceInfo(distance)

            val distanceStr = AppSettings.distanceUnit.format(distanceInfo)

            val markerToShowRouteText = MarkerOptions()
            markerToShowRouteText.position(location)
            val uniqueInfoMarkerBitmap = MapUtilityHelper.createRouteDataText(distanceStr.toString(), TimeUtils.toDurationFormat(duration).toString())
            markerToShowRouteText.icon(BitmapDescriptorFactory.fromBitmap(uniqueInfoMarkerBitmap))

            val uniqueRouteInfoTextMarker = googleMap?.addMarker(markerToShowRouteText)

            setTextAnchor(uniqueRouteInfoTextMarker, TEXT_INFO_GRAVITY_DEFAULT)
            // The number marker's bitmap size is stored as the parent size, so overlap layout
            // keeps labels off the number marker.
            uniqueRouteInfoTextMarker?.tag = TextMarkerTag(uniqueInfoMarkerBitmap.width,
                    uniqueInfoMarkerBitmap.height, TEXT_INFO_GRAVITY_DEFAULT, routInfoMarkerBitmap.width,
                    routInfoMarkerBitmap.height)
            uniqueRouteInfoTextMarker?.let {

                if (!routeInfoTextMarkers.contains(it))
                    routeInfoTextMarkers.add(it)
            }
            uniqueRouteInfoTextMarker?.let {

                val zoom = googleMap?.cameraPosition?.zoom
                zoom?.let {
                    uniqueRouteInfoTextMarker?.isVisible = it > ROUTE_INFO_TEXT_Z_INDEX
                }
            }
        }

    }

    /**
     * Anchor pairs for placing a label around its point. The declaration order is the order
     * handleTextVisibility tries them.
     */
    enum class TextInfoGravity(val anchorU: Float, val anchorV: Float) {
        TEXT_INFO_GRAVITY_RIGHT(-0.15f, 1f), TEXT_INFO_GRAVITY_BOTTOM(0.5f, 0f), TEXT_INFO_GRAVITY_TOP(0.5f, 2f), TEXT_INFO_GRAVITY_LEFT(1f, 1f)
    }

    /**
     * Label bitmap size, the gravity it was placed with, and the size of the icon it belongs to.
     * Overlap layout reads all of these.
     */
    private inner class TextMarkerTag(val iconWidth: Int, val iconHeight: Int, var lastKnownBearingDir: TextInfoGravity,
                                      val parentWidth: Int, val parentHeight: Int)

    /**
     * The default color is read from resources and needs an attached context. Lines are 17 px
     * wide, with round caps and joints.
     */
    private fun stylePolyline(polyline: Polyline?, color: Int = ContextCompat.getColor(context!!, R.color.map_route_color)) {
        polyline?.color = color
        polyline?.startCap = RoundCap()
        polyline?.endCap = RoundCap()
        polyline?.width = 17f
        polyline?.jointType = JointType.ROUND
    }

    private fun convertRouteToPolyline(units: List<LocationUnit>): PolylineOptions {

        val lineOptions = PolylineOptions()
        for (unit in units) {
            val point = LatLng(unit.latitude, unit.longitude)
            lineOptions.add(point)
        }
        return lineOptions
    }

    /**
     * Collapses a view to zero size. showButton later grows it back with an animation.
     */
    private fun prepareShowAnim(b: View) {
        b.scaleX = 0f
        b.scaleY = 0f
    }

    /**
     * The progress bar's selected flag serves as the route-loading flag.
     */
    private fun isRouteLoading(): Boolean {
        return routesProgress.isSelected
    }

    /**
     * While loading, the route button shrinks to 0.7 and is disabled, and the progress bar fades
     * and grows in.
     */
    private fun onRouteLoadingStart() {
        routesProgress.isSelected = true
        routesBtn?.animate()?.scaleY(0.7f)?.scaleX(0.7f)?.setInterpolator(DecelerateInterpolator())?.setDuration(ANIM_ROUTE_SCALE_DUR)?.setStartDelay(0)?.start()
        routesBtn?.isEnabled = false
        routesProgress.animate().alpha(1f).scaleX(1f).scaleY(1f).setInterpolator(DecelerateInterpolator()).setDuration(ANIM_ROUTE_SCALE_DUR).setStartDelay(0).start()
    }

    /**
     * The button is re-enabled and the loading flag cleared. It grows back only if it is currently
     * visible (scale above 0), so a button hidden in list mode stays hidden.
     */
    internal fun onRouteLoadingFinish() {
        routesBtn?.isEnabled = true
        routesProgress.isSelected = false
        if (routesBtn?.scaleX ?: 0f > 0) {
            routesBtn?.animate()?.scaleY(1f)?.scaleX(1f)?.setInterpolator(AccelerateInterpolator())?.setDuration(ANIM_ROUTE_SCALE_DUR)?.setStartDelay(0)?.start()
        }
        routesProgress.animate().alpha(0f).scaleX(0f).scaleY(0f).setInterpolator(DecelerateInterpolator()).setDuration(ANIM_ROUTE_SCALE_DUR).setStartDelay(0).start()
    }

    /**
     * Animates to the given scale after a 200 ms delay, over 600 ms. The view is enabled at once
     * and raised above its siblings.
     */
    internal fun showButton(b: View, scale: Float = 1f) {
        b.animate().scaleX(scale).scaleY(scale).setInterpolator(FastOutSlowInInterpolator()).setDuration(ANIM_BUTTON_VISIBILITY_DUR).setStartDelay(ANIM_DELAY).start()
        b.isEnabled = true
        b.bringToFront()
    }

    /**
     * The view is disabled at once, before the shrink animation finishes.
     */
    private fun hideButton(b: View) {
        b.animate().scaleX(0f).scaleY(0f).setInterpolator(FastOutSlowInInterpolator()).setDuration(ANIM_BUTTON_VISIBILITY_DUR).setStartDelay(ANIM_DELAY).start()
        b.isEnabled = false
    }

    /**
     * Closes the quick-action sheet, clears everything drawn on the map, and unregisters both
     * receivers.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        quickActionPopUp?.onHide()
        clearMarkers()
        Events.getInstance().unregister(gpsChangeReceiver)
        Events.getInstance().unregister(showOnMapReceiver)
    }

    /**
     * googleMap.clear removes every drawn object, and then each tracking list is emptied. Queued
     * pending operations are dropped too, and the bounds start empty.
     */
    override fun clearMarkers() {
        clearRoutes()
        googleMap?.clear()
        mRouteMarkers.clear()
        mOnMapMarkers.clear()
        mInfoMarkers.clear()
        routeInfoTextMarkers.clear()
        routeInfoMarkers.clear()
        mMarkersToAdd.clear()
        routesBtn?.isSelected = false
        mClusterManager?.clearItems()
        mPendingOperations.clear()
        builder = LatLngBounds.Builder()
    }

    /**
     * Removes route markers, labels and polylines from the map and forgets them. Task markers
     * stay.
     */
    private fun clearRoutes() {
        for (marker in routeInfoTextMarkers) {
            marker.remove()
        }
        for (marker in routeInfoMarkers) {
            marker.remove()
        }
        for (polyline in routePolyline) {
            polyline.remove()
        }
        routeInfoTextMarkers.clear()
        routeInfoMarkers.clear()
        routePolyline.clear()
    }

    /**
     * Label count, which equals the number of markers added, because a label is stored for each
     * one, including null ones.
     */
    private fun getMarkersCount(): Int {
        return mInfoMarkers.size
    }

    /**
     * Returns true only when the camera moved to the last known location at zoom 18. A missing
     * location, missing permission, GPS off, or GpsDisabledException shows a toast and returns
     * false.
     */
    private fun centerMyLocation(animate: Boolean = true): Boolean {

        try {
            val loc = Locations.api.lastLocation
            if (loc != null) {
                if (deviceInfo.isGpsEnabled && deviceInfo.hasLocationAccess()) {
                    val u: CameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 18f)
                    if (animate) googleMap?.animateCamera(u) else googleMap?.moveCamera(u)
                    return true
                } else {
                    Toast.makeText(activity, getString(R.string.toast_text_gps_disabled), Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(activity, getString(R.string.last_known_location_not_available), Toast.LENGTH_LONG).show()
            }
        } catch (e: GpsDisabledException) {
            Toast.makeText(activity, getString(R.string.toast_text_gps_disabled), Toast.LENGTH_LONG).show()
        }

        return false
    }

    /**
     * Skipped when no markers were added, because the bounds builder then has no points. After
     * fitting, the location button is hidden while the GPS-disabled button is fully shown.
     */
    private fun centerMarkers(animate: Boolean = true) {
        if (getMarkersCount() == 0) return
        val u: CameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), markersBoundPadding)
        if (animate) googleMap?.animateCamera(u) else googleMap?.moveCamera(u)

        if (isGpsDisabledState()) {
            hideButton(currentLocationBtn)
        }
    }


    override fun center(location: LocationUnit, zoom: Float, animate: Boolean) {

        val u: CameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), zoom)
        if (animate) googleMap?.animateCamera(u) else googleMap?.moveCamera(u)
    }

    /**
     * Fixed zoom of 16.
     */
    internal fun centerOnMarker(latLng: LatLng, animate: Boolean = true) {
        val u: CameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16f)
        if (animate) googleMap?.animateCamera(u) else googleMap?.moveCamera(u)
    }

    /**
     * Uses a local builder, so the shared marker bounds are left alone. The view fits the user and
     * the given points with the standard padding.
     */
    internal fun centerOnMultipleMarkers(userLocation: LatLng, markers: List<LatLng>, animate: Boolean = true) {
        val builder = LatLngBounds.Builder()
        builder.include(userLocation)
        for (marker in markers) {
            builder.include(marker)
        }
        val u: CameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), markersBoundPadding)
        if (animate) googleMap?.animateCamera(u) else googleMap?.moveCamera(u)
    }

    /**
     * While in full-screen mode, back returns to list mode and is consumed (false). Otherwise back
     * goes on (true).
     */
    override fun allowBackPressed(): Boolean {
        return if (mapAdjustScreenBtn?.isSelected == true) {
            changeMapState(false)
            false
        } else {
            true
        }
    }

    /**
     * The GPS and location buttons are refreshed after any permission result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        updateGpsDisabledVisibility()
    }

    /**
     * Matches on localized strings from resources. Show and hide both call processRouteAction,
     * which toggles, so either one flips the current route state.
     */
    fun onMapActinClick(action: String) {
        when (action) {
            getString(R.string.quicK_action_map_layers) -> {
                val mapTypePopup = MapTypePopup(googleMap?.mapType
                        ?: GoogleMap.MAP_TYPE_NORMAL)
                // Here the popup is anchored to the whole fragment view, not to a button.
                view?.let { mapTypePopup.showAsDropDown(it, 0, -it.measuredHeight, GravityCompat.END) }
            }
            getString(R.string.quick_action_map_show_my_route) -> processRouteAction()
            getString(R.string.quick_action_map_hide_my_route) -> processRouteAction()
        }
    }

    /**
     * Collects every added marker position for centerMarkers. clearMarkers resets it, and
     * removeMarker builds it again from the markers left.
     */
    var builder = LatLngBounds.Builder()

    /**
     * Drop-down list of map types with a traffic switch. Its views are bound in init, and the
     * given type is applied at once through setSelected.
     */
    inner class MapTypePopup(selectedType: Int) : PopupWindow(context) {
        val fragment: GoogleMapFragment get() = this@GoogleMapFragment

        private var typeDefault: View
        private var typeDefaultTextView: TextView
        private var typeDefaultImageView: ImageView
        private var typeTerrain: View
        private var typeTerrainTextView: TextView
        private var typeTerrainImageView: ImageView
        private var typeSatellite: View
        private var typeSatelliteTextView: TextView
        private var typeSatelliteImageView: ImageView
        private var showTraffic: View
        private var showTrafficTextView: TextView
        private var showTrafficSwitch: Switch

        init {

            // The popup is focusable, so it takes input focus while shown.
            isFocusable = true
            val inflater = LayoutInflater.from(context)
            // The fragment's view serves as the parent, so the layout params of the XML root are
            // kept. The popup size is then copied from them.
            val parent = view as ViewGroup
            contentView = inflater.inflate(R.layout.popup_window_map_types, parent, false)

            width = contentView.layoutParams.width
            height = contentView.layoutParams.height

            typeDefault = contentView.findViewById(R.id.map_type_default)
            typeDefaultTextView = contentView.findViewById(R.id.map_type_default_text)
            typeDefaultImageView = contentView.findViewById(R.id.map_type_default_image)
            typeTerrain = contentView.findViewById(R.id.map_type_terrain)
            typeTerrainTextView = contentView.findViewById(R.id.map_type_terrain_text)
            typeTerrainImageView = contentView.findViewById(R.id.map_type_terrain_image)
            typeSatellite = contentView.findViewById(R.id.map_type_satellite)
            typeSatelliteTextView = contentView.findViewById(R.id.map_type_satellite_text)
            typeSatelliteImageView = contentView.findViewById(R.id.map_type_satellite_image)
            showTraffic = contentView.findViewById(R.id.map_show_traffic)
            showTrafficTextView = contentView.findViewById(R.id.map_show_traffic_text)
            showTrafficSwitch = contentView.findViewById(R.id.map_show_traffic_switch)

            typeDefault.setOnClickListener(MapTypeNormalClickListener(this))
            typeTerrain.setOnClickListener(MapTypeTerrainClickListener(this))
            typeSatellite.setOnClickListener(MapTypeSatelliteClickListener(this))

            // The switch is set before its listener is attached, so restoring the traffic state
            // does not fire the listener.
            if (isShowingTraffic) {
                showTrafficSwitch.isChecked = true
            }
            showTrafficSwitch.setOnCheckedChangeListener(MapTypePopupTrafficListener(this))

            elevation = 10f

            setBackgroundDrawable(context?.getDrawable(R.drawable.sh_map_type_bg))
            setSelected(selectedType)
        }

        // The map type is changed only when it differs. All six selection flags are cleared, and
        // then the matching pair is selected. A type not listed here leaves none selected. The
        // method ends by calling dismiss.
        internal fun setSelected(selectedType: Int) {
            if (googleMap?.mapType ?: GoogleMap.MAP_TYPE_NORMAL != selectedType) {
                googleMap?.mapType = selectedType
            }

            typeDefaultTextView.isSelected = false
            typeDefaultImageView.isSelected = false
            typeTerrainTextView.isSelected = false
            typeTerrainImageView.isSelected = false
            typeSatelliteTextView.isSelected = false
            typeSatelliteImageView.isSelected = false

            when (selectedType) {
                GoogleMap.MAP_TYPE_NORMAL -> {
                    typeDefaultTextView.isSelected = true
                    typeDefaultImageView.isSelected = true
                }
                GoogleMap.MAP_TYPE_SATELLITE -> {
                    typeSatelliteTextView.isSelected = true
                    typeSatelliteImageView.isSelected = true
                }
                GoogleMap.MAP_TYPE_TERRAIN -> {
                    typeTerrainTextView.isSelected = true
                    typeTerrainImageView.isSelected = true
                }
            }
            dismiss()
        }

    }

    companion object {

        /**
         * Zoom thresholds: task labels appear above 9.5, route numbers above 12.5, and route
         * labels above 13.5. Pins use z 5 so they stay above labels at z 0.
         */
        const val INFO_Z_INDEX = 9.5f
        const val MARKERS_Z = 5f
        const val MARKERS_INFO_Z = 0f
        const val ROUTE_INFO_Z_INDEX = 12.5f
        const val ROUTE_INFO_TEXT_Z_INDEX = 13.5f

        const val ANALYTICS_PREFIX = "Map"
        const val ANALYTICS_TRIGGER_BUTTON = "button"
        const val ANALYTICS_TRIGGER_SWIPE = "swipe"
        const val ANALYTICS_TRIGGER_MAP_PRESS = "press"
        const val ANALYTICS_OPERATION_OPENED = "opened"
        const val ANALYTICS_OPERATION_CLOSED = "closed"
        const val ANALYTICS_OPERATION_QUICK_ACTION = "Quick action"
        const val ANALYTICS_OPERATION_SHOW_ROUTE = "show route"
        const val ANALYTICS_OPERATION_SHOW_SINGLE_ROUTE = "Show single route"
        const val ANALYTICS_OPERATION_SHOW_TRAFFIC = "Show live traffic"
        const val ANALYTICS_OPERATION_CHANGE_MAP_TYPE = "Change style"


        private const val LOCATION_PERMISSIONS_REQUEST_CODE = 1
        const val ANIM_BUTTON_VISIBILITY_DUR = 600L
        const val ANIM_BOTTOM_LAYOUT_DUR = 600L
        const val ANIM_DELAY = 200L
        const val ANIM_ROUTE_SCALE_DUR = 200L
        const val DEFAULT_MAP_TYPE = GoogleMap.MAP_TYPE_NORMAL
        /**
         * Right is tried first in overlap layout and is the gravity new labels start with.
         */
        val TEXT_INFO_GRAVITY_DEFAULT = TextInfoGravity.TEXT_INFO_GRAVITY_RIGHT

    }

    /**
     * Items are the same when their ids match, and their contents are the same when the markers
     * are equal.
     */
    internal inner class MarkerDiffer(val newList: List<MapMarker>, val oldList: List<MapMarker>) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return newList[newItemPosition].id == oldList[oldItemPosition].id
        }

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return newList[newItemPosition] == oldList[oldItemPosition]
        }

    }

    /**
     * Drains the markers-to-add queue. Each marker becomes a cluster item plus a hidden text label at info
     * z-index. Its position is added to the bounds, and markers in a route are kept for routing.
     * Afterwards the map reclusters, the current-location selection is dropped, and the camera
     * fits all markers.
     */
    private inner class AddMarkers : Runnable {
        override fun run() {
            var m: MapMarker?
            while (mMarkersToAdd.peek() != null) {
                m = mMarkersToAdd.poll()
                val markerOp = MarkerOptions()
                // The marker id is stored as the snippet text.
                markerOp.snippet(m.id.toString())
                markerOp.position(m.latLon)
                markerOp.zIndex(MARKERS_Z)
                markerOp.icon(BitmapDescriptorFactory.fromBitmap(MapUtilityHelper.createMarkerIcon(m.bgColor)))
                // The shared bounds include each added position, which centerMarkers then fits.
                builder.include(m.latLon)
                if (m.isInRoute) {
                    mRouteMarkers.add(m)
                }
                val bitmapIcon = MapUtilityHelper.createMarkerIcon(m.bgColor)

                // The pin is added only as a cluster item carrying its icon bitmap, and the
                // cluster renderer draws it.
                val cm = MapClusterItem(m.latLon, MapUtilityHelper.createMarkerIcon(m.bgColor), m.title, m.daoObject)
                mClusterManager?.addItem(cm)
                mOnMapMarkers.add(m)
                val markerOptions1 = MarkerOptions()
                markerOptions1.position(m.latLon)
                val bitmap = MapUtilityHelper.createMarkerText(m.title, m.description)
                markerOptions1.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                // The label is added straight to the map, outside the clusters. It stays hidden
                // until handleTextVisibility decides where it fits.
                val infoMarker = googleMap?.addMarker(markerOptions1)
                setTextAnchor(infoMarker, TEXT_INFO_GRAVITY_DEFAULT)
                infoMarker?.zIndex = MARKERS_INFO_Z
                infoMarker?.snippet = m.description
                // The pin bitmap size is stored as the parent size, so other labels keep off this
                // pin.
                infoMarker?.tag = TextMarkerTag(bitmap.width, bitmap.height,
                        TEXT_INFO_GRAVITY_DEFAULT, bitmapIcon.width, bitmapIcon.height)

                infoMarker?.isVisible = false
                // A null label is still added, to keep this list index-aligned with mOnMapMarkers
                // for removeMarker.
                mInfoMarkers.add(infoMarker)
            }
            mClusterManager?.cluster()
            currentLocationBtn.isSelected = false

            centerMarkers()
        }
    }

    /**
     * Takes the fragment's context, map and cluster manager when it is constructed, so it must be
     * created after googleMap and mClusterManager are set.
     */
    internal inner class MyItemRenderer : DefaultClusterRenderer<MapClusterItem>(this@GoogleMapFragment.context, this@GoogleMapFragment.googleMap, this@GoogleMapFragment.mClusterManager) {
        /**
         * Each pin uses the icon prebuilt for its item and the pin z-index.
         */
        override fun onBeforeClusterItemRendered(person: MapClusterItem?, markerOptions: MarkerOptions?) {

            val bitmap = person?.icon
            markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
            markerOptions?.zIndex(MARKERS_Z)


        }

        override fun onBeforeClusterRendered(cluster: Cluster<MapClusterItem>, markerOptions: MarkerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions)

        }

        /**
         * Example: a group of 6 is drawn as 6 separate pins, and a group of 7 as one cluster
         * marker.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<MapClusterItem>): Boolean {
            // Render as a cluster only above six items.
            return cluster.items.size > 6
        }
    }

}
