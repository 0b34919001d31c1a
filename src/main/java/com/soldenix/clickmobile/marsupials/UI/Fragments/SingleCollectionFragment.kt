/*
 * Shows one business-object collection, named by the ObjectName argument, as a paged list with an
 * optional map, search results and item selection. Once the view exists, module settings are
 * fetched on a background task and handed to postModuleSettings on the main thread, while
 * setSettings pushes settings into both adapters, the title, the add button and the map. Pages are
 * fetched by GOListLoader on the thread pool, and onGOListLoaderFinish either replaces the adapter
 * data on a full reload or appends one page, then updates the loading view, the no-results view
 * and the map markers. Sync, local-update, settings, key-replacement and time-zone events route
 * back into getData, checkModuleSettings or adapter refreshes, mostly on the main dispatcher.
 * adapterListener must be set in onCreate before any adapter is built.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DataGateway.Cache
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.GOListLoader
import com.soldenix.clickmobile.marsupials.DataGateway.Keywords
import com.soldenix.clickmobile.marsupials.DataGateway.Sync
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.LocalUpdateEvent
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent
import com.soldenix.clickmobile.marsupials.Events.SettingsChangedEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Settings.MapSettings
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.Adapters.ISearchResultsAdapter
import com.soldenix.clickmobile.marsupials.UI.Adapters.SingleCollectiomRecyclerAdapter
import com.soldenix.clickmobile.marsupials.UI.Adapters.TasksRecyclerAdapter
import com.soldenix.clickmobile.marsupials.UI.PagingRecyclerView
import com.soldenix.clickmobile.marsupials.analytics.Analytics
import com.soldenix.clickmobile.marsupials.analytics.Metrics
import com.soldenix.clickmobile.marsupials.maps.IMapAPIsProvider
import com.google.android.material.appbar.AppBarLayout
import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Receives page results as the GOListLoader listener; each loader it starts reports back through
 * onGOListLoaderFinish.
 */
open class SingleCollectionFragment : BaseCollectionFragment(), GOListLoader.GOListLoaderListener {
    // saved list state, restored after the list is refreshed
    internal var mListViewState: Parcelable? = null
    var mRecyclerAdapter: SingleCollectiomRecyclerAdapter? = null
    var searchAdapter: SingleCollectiomRecyclerAdapter? = null
    private var getSettingsTask: GetModuleSettingsAsync? = null
    private var mGOListLoader: GOListLoader? = null
    private var mRecyclerView: PagingRecyclerView? = null
    internal var mRecyclerLayoutManager: LinearLayoutManager? = null
    private var isRefreshed = false
    private var mTimeFilterEndProp: String? = null
    private var mTimeFilterStartProp: String? = null
    /**
     * Id of the running "Open Business View" metric; 0 means none is running.
     */
    private var mMetricId: Int = 0
    internal var settings: Settings? = null
    private val ARG_DATE = "Date"
    override val TAG = "GOListFragment"
    internal var objectName: String = ""
    override val logManager = LogManager.getLogManager()
    private val deviceInfo: DeviceInfo = DeviceInfo()
    private var mCollectionSyncStateListener: Sync.ICollectionSyncStateListener? = null
    /**
     * Makes the "Open View" analytics event go out only for the first finished load after
     * onCreate.
     */
    protected var isAnalyticsSent: Boolean = false

    lateinit var adapterListener: SingleCollectiomRecyclerAdapter.AdapterListener

    private var dispatchHistoryHorizon: Pair<Long, Long>? = null

    protected var taskColorSettings: SettingsTaskStatus = SettingsTaskStatus()
    private var mHasTimeFilterProps: Boolean? = null
    /**
     * When true, getData hides the no-results view while a load is in progress.
     */
    protected var hideNoResultDuringGettingData: Boolean = true
    /**
     * Latest time-zone rebase job, kept so a newer time-zone change or onDestroyView can cancel
     * it.
     */
    private var timeZoneChangedJob: Deferred<Unit>? = null

    /**
     * Created lazily, only once both context and activity are available; later calls return the
     * same instance, so settings and data applied to it persist.
     */
    open fun getAdapter(): SingleCollectiomRecyclerAdapter {
        if (mRecyclerAdapter == null) {
            context?.let {
                activity?.let {
                    mRecyclerAdapter = SingleCollectiomRecyclerAdapter(context!!, activity!!.supportFragmentManager, objectName, adapterListener)
                }
            }
        }

        return mRecyclerAdapter!!
    }

    /**
     * Built the same way as the main adapter but with the extra true argument, and cached in
     * searchAdapter.
     */
    open fun getmSearchAdapter(): SingleCollectiomRecyclerAdapter {
        if (searchAdapter == null) {
            if (activity != null && activity!!.supportFragmentManager != null) {
                searchAdapter = SingleCollectiomRecyclerAdapter(context!!, activity!!.supportFragmentManager, objectName, adapterListener, true)
            }
        }
        return searchAdapter!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments must be present; a missing ObjectName key yields an empty collection name.
        objectName = arguments!!.getString("ObjectName", "")
        isAnalyticsSent = false

        // Set here because the adapters read this lateinit listener when they are created.
        adapterListener = SelectionListener(this)

        // Used when a load finds an empty list while the collection is still syncing: the end of
        // the sync hides the spinner and, on success only, reloads the list.
        mCollectionSyncStateListener = object : Sync.ICollectionSyncStateListener {
            override fun onCollectionSyncStart() {
            }

            override fun onCollectionSyncEnd(syncSuccess: Boolean) {
                mListLoadingView?.hide()
                if (syncSuccess) {
                    refreshAfterSync()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Settings are fetched again each time the view is created, off the main thread, because
        // getModuleSettings may block.
        getSettingsTask = GetModuleSettingsAsync()
        getSettingsTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getContentView(): View {
        mRecyclerView = LayoutInflater.from(context).inflate(
                R.layout.single_collection_fragment_layout, getContentViewContainer(), false) as PagingRecyclerView
        mRecyclerView!!.setAdapter(getAdapter())
        mRecyclerLayoutManager = LinearLayoutManager(context)
        mRecyclerView!!.setLayoutManager(mRecyclerLayoutManager)
        // Each page change appends the next page to the list rather than reloading it.
        mRecyclerView!!.onPageChangedListener = (object : PagingRecyclerView.OnPageChangedListener {
            override fun onPageChanged(pageNumber: Int) {
                getNextPage()
            }
        })

        return mRecyclerView!!
    }

    override fun onStart() {
        super.onStart()

        updateActivityTitle()
    }


    override fun onContentViewAttached() {
        super.onContentViewAttached()

        // Lets the list scroll beneath the app bar inside the CoordinatorLayout; skipped when the
        // list has no layout params.
        val params = mRecyclerView?.layoutParams as CoordinatorLayout.LayoutParams?
        params?.behavior = AppBarLayout.ScrollingViewBehavior(context, null)
    }

    /**
     * A null settings value still updates the title, turns off multi-selection and the add button,
     * and removes any map; only non-null settings reach the adapters.
     */
    open fun setSettings(settings: Settings?, result: SettingsTaskStatus) {
        this.settings = settings
        this.taskColorSettings = result

        if (settings != null) {
            getAdapter().setSettings(settings, result)
            getmSearchAdapter().setSettings(settings, taskColorSettings)

            registerReferenceTables()
        }

        updateActivityTitle()

        getAdapter().isMultiSelectionEnabled = settings?.allowDelete ?: false
        getmSearchAdapter().isMultiSelectionEnabled = settings?.allowDelete ?: false
        setAddButtonVisible(isAddButtonEnabled())

        if (settings == null || !settings.hasMapSettings()) {
            if (hasMap()) {
                removeMap(clearState = true)
                mapProvider = null
            }
        } else {
            // The top container is enabled before the map is created so the map has room to be
            // shown.
            mSwipeRefreshLayout?.mShouldShowTopContainer = true
            mapProvider = createAndAddMap(settings, result)
        }
    }

    override fun isAddButtonEnabled(): Boolean {
        return settings?.allowCreation ?: false
    }

    override fun findFirstVisibleItemPosition(): Int {
        // Returns -1 both when there is no layout manager and when no item is fully visible.
        return mRecyclerLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: -1
    }

    override fun getObjectTypeForSearch(): String {
        return objectName
    }

    override fun getSearchHint(): String {
        return objectName
    }

    override fun getSearchResultsAdapter(): SingleCollectiomRecyclerAdapter {
        // Cleared before being returned so each search starts from an empty result list.
        getmSearchAdapter().clear()
        return getmSearchAdapter()
    }

    /**
     * With forceGetAllPages the list is replaced by daoObjects, as on a reload after sync;
     * otherwise daoObjects is one more page appended to what is shown.
     */
    override fun onGOListLoaderFinish(daoObjects: DAOArray?, cacheMap: HashMap<String, String>?, forceGetAllPages: Boolean) {
        if (mMetricId != 0) {
            Metrics.getInstance().stop(mMetricId)
            mMetricId = 0
        }
        if (!isAnalyticsSent) {
            // Reports the size of the first result set only; later pages or reloads do not send
            // this event again.
            sendAnalyticsEvent(true, noOfObject = daoObjects!!.size.toDouble())
            isAnalyticsSent = true
        }

        getAdapter().keysCacheMap = cacheMap
        if (forceGetAllPages) {
            getAdapter().setData(daoObjects)
        } else {
            getAdapter().addData(daoObjects)
        }

        restoreListViewState()
        // An empty list during a running sync is shown as loading, not as "no results", until the
        // sync listener reports the end.
        if (getAdapter().itemCount == 0 && Sync.getInstance().isCollectionSyncing(objectName)) {
            setListLoadingView(true)
            Sync.getInstance().registerCollectionSyncStateChanges(objectName, mCollectionSyncStateListener!!)
        } else {
            setListLoadingView(false)
            updateNoResultVisibility()
        }

        // if map is enabled for this type and there is at least one item
        if (settings != null && settings!!.hasMapSettings()) {
            if (getAdapter().itemCount == 0) {
                if (hasMap()) {
                    removeMap(clearState = true)
                }
            } else {
                if (settings != null && settings!!.hasMapSettings()) {
                    if (!hasMap()) {
                        mSwipeRefreshLayout?.mShouldShowTopContainer = true
                        createAndAddMap(settings!!, taskColorSettings)
                    }
                    // A full reload rebuilds every marker from the adapter data; an appended page
                    // only adds markers for its own objects.
                    if (forceGetAllPages) {
                        refreshMarkers()
                    } else {
                        addMarkersToMap(daoObjects, false)
                    }
                }
            }
        }
    }

    /**
     * The saved list state is applied once and then dropped, so a later page load does not jump
     * back to the old scroll position.
     */
    private fun restoreListViewState() {
        //refresh state of list view
        if (mRecyclerLayoutManager != null) {
            restoreAppBarState()
            mRecyclerLayoutManager?.onRestoreInstanceState(mListViewState)
            mListViewState = null
        }
    }

    internal fun updateNoResultVisibility() {
        setNoResultsView(getAdapter().itemCount == 0)
    }

    override fun onSettingsChanged(settingsChangedEvent: SettingsChangedEvent) {
        // if the current collection was removed, exit the view
        logManager.WriteLog(TAG, LogManager.LogLevel.debug, "Settings changed event")
        // save state of list view
        mListViewState = mRecyclerLayoutManager?.onSaveInstanceState()
        // The time-filter properties are cleared so they are not carried over from the old
        // settings.
        mHasTimeFilterProps = null
        mTimeFilterEndProp = null
        mTimeFilterStartProp = null
        if (settingsChangedEvent.removedCollections.contains(objectName)) {
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "collection removed, exit from go list")
            activity?.supportFragmentManager?.let {
                UI.getInstance().popBackStack(it)
            }
            return
        }

        // if this collection was modified the screen is recreated, otherwise the module settings are checked again
        if (settingsChangedEvent.modifiedCollections.contains(objectName)) {
            logManager.WriteLog(TAG, LogManager.LogLevel.debug, "collection modified, recreate screen")
            return
        }

        checkModuleSettings()
    }

    override fun onObjectKeyReplaced(objectKeyReplacedEvent: ObjectKeyReplacedEvent) {
        // Only the replacements for this collection are applied, to whichever of the two adapters
        // exists.
        searchAdapter?.replaceKeys(objectKeyReplacedEvent.getReplacements(objectName))
        mRecyclerAdapter?.replaceKeys(objectKeyReplacedEvent.getReplacements(objectName))
    }

    override fun onCollectionSynced(objectSyncedEvent: CollectionSyncedEvent) {
        GlobalScope.launch(Dispatchers.Main) {
            // No scroll position is restored after a sync-driven reload.
            mListViewState = null
            if (objectSyncedEvent.collectionName == objectName) {
                refreshAfterSync()
            } else {
                // A sync of another collection changes no rows here, so the adapters are only
                // redrawn and the markers rebuilt.
                refreshRelatedTableSynced()
            }
        }
    }

    override fun onLocalUpdate(localUpdateEvent: LocalUpdateEvent) {
        if (localUpdateEvent.collection == objectName) {
            GlobalScope.launch(Dispatchers.Main) {
                refreshAfterSync()
            }
        }
    }

    override fun showOnMap() {
        mRecyclerLayoutManager?.scrollToPositionWithOffset(0, 0)
    }

    override fun getCollectionsForListening(): Array<String> {
        // Returns a one-element array holding only this collection's name.
        val listeningCollections = arrayOfNulls<String>(1)
        for (i in 0..0) {
            listeningCollections[i] = objectName
        }
        return listeningCollections.requireNoNulls()
    }

    /**
     * Does nothing when the fragment is not attached; otherwise reruns an open search and reloads
     * every page loaded so far in one request.
     */
    open fun refreshAfterSync() {
        if (isAdded) {
            updateActivityTitle()
            isRefreshed = true
            if (isSearchExpanded) {
                invokeSearch()
            }
            getData(true)
        }
    }

    open fun updateActivityTitle() {
        if (isAdded && !isDetached && activity != null) {
            var title = ""
            if (settings != null) {
                // The title is empty until settings are set or when they have no display name.
                title = settings!!.propertyDisplayName ?: ""
            }
            activity!!.title = title
        }
    }

    open fun refreshRelatedTableSynced() {
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter?.notifyDataSetChanged()
        }

        if (searchAdapter != null) {
            searchAdapter?.notifyDataSetChanged()
        }

        refreshMarkers()
    }

    // refresh the map
    private fun refreshMarkers() {
        // Rebuilds the markers from a copy of the main adapter's data; nothing happens when no
        // main adapter exists.
        val result = DAOArray()
        val list = mRecyclerAdapter?.data
        if (list != null) {
            result.addAll(list)
            addMarkersToMap(result, true)
        }
    }

    /**
     * Reloads the module settings and compares them with the applied ones to decide whether the
     * map must be added or removed, the list rebuilt, or only the markers refreshed.
     */
    private fun checkModuleSettings() {
        BusinessSettings.getInstance().getModuleSettings(objectName, object : ICallback<SettingsGroup> {
            override fun onSuccess(result: SettingsGroup?) {
                val nextSetting = result?.getSettingsByName(objectName)
                var markersNeedToBeRefreshed = false
                var nextMapSettings: MapSettings.MapBusinessObjectSettings? = null
                var currentMapSettings: MapSettings.MapBusinessObjectSettings? = null

                if (nextSetting != null) {
                    nextMapSettings = nextSetting.mapSettings
                }
                currentMapSettings = this@SingleCollectionFragment.settings?.mapSettings
                // remove map
                if (currentMapSettings != null && nextMapSettings == null) {
                    if (hasMap()) {
                        removeMap()
                    }
                } else if (currentMapSettings == null && nextMapSettings != null) {
                    if (!hasMap()) {
                        // currentMapSettings is null on this branch, so the map is created from the
                        // new settings, which carry the map configuration.
                        mapProvider = createAndAddMap(nextSetting!!, taskColorSettings)
                    }
                } else {
                    // Reached when both map settings are null or both are set; only the second
                    // case can flag the markers, and only when the whole settings objects are not
                    // equal.
                    if (currentMapSettings != null) {
                        if (nextMapSettings != null) {
                            markersNeedToBeRefreshed = !(nextSetting == this@SingleCollectionFragment.settings)
                        }
                    }
                }

                // refresh data if the settings have changed
                if (nextSetting != null && !nextSetting.compare(this@SingleCollectionFragment.settings)) {
                    logManager.WriteLog(TAG, LogManager.LogLevel.debug, "ui settings changed, recreate view")
                    setSettings(nextSetting, taskColorSettings)
                    refreshAfterSync()
                } else {

                    if (markersNeedToBeRefreshed) {
                        refreshMarkers()
                    }
                }
            }

            override fun onError(error: Exception) {
                logManager.WriteLog(TAG, LogManager.LogLevel.error, error)
            }
        })
    }

    /**
     * With keepDataForCompare every page already loaded is fetched again from offset 0 and
     * replaces the list; otherwise the list, the markers and the paging are cleared and the first
     * page is fetched.
     */
    internal fun getData(keepDataForCompare: Boolean = false) {
        if (hideNoResultDuringGettingData) {
            setNoResultsView(false)
        }
        // Any loader still running is cancelled first, so only the newest request is meant to
        // deliver results.
        cancelLoader()

        if (keepDataForCompare) {
            getNextPage(mRecyclerView?.page, true)
        } else {
            clear()
            getNextPage()
        }
    }

    private fun cancelLoader() {
        if (mGOListLoader != null) {
            mGOListLoader!!.cancel(true)
            mGOListLoader = null
        }
    }

    open fun createOpenListMetric(): Int {
        return Metrics.getInstance().start("Views", "Open Business View")
    }

    /**
     * Example: pageSize 20 and getData(true) with the view on page 3 gives page 0 and a row count
     * of 60, and forceGetAllPages makes onGOListLoaderFinish replace the list; a page change
     * instead passes 1, so 20 rows are requested from pageStart.
     */
    private fun getNextPage(pagesToFetch: Int? = 1, getAllPages: Boolean = false) {
        if (mRecyclerView != null) {
            //show the loading spinner
            mRecyclerView!!.setLoading(true)
            //start of the page to fetch, from the beginning when all pages are fetched again
            var page: Int?
            if (getAllPages) {
                page = 0
            } else {
                page = mRecyclerView!!.pageStart
            }

            if (page != null && page == 0) {
                // The open-list metric is started only for a load from the start of the list and
                // stopped when that load finishes.
                mMetricId = createOpenListMetric()
            }

            mGOListLoader = GOListLoader(objectName, settings,
                    getDataFilters(), page!!, mRecyclerView!!.pageSize * pagesToFetch!!, this)
            mGOListLoader!!.forceGetAllPages = getAllPages
            mGOListLoader!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Loads with the given filters, offset 0, row count 0 and forceGetAllPages set, and passes the
     * result straight to the listener; the adapters, map and metric are not touched.
     */
    protected fun getData(listener: ICallback<DAOArray>, dataFilters: ArrayList<DataFilter> = getDataFilters()) {
        val loader = GOListLoader(objectName, settings,
                dataFilters, 0, 0, object : GOListLoader.GOListLoaderListener {
            override fun onGOListLoaderFinish(itemList: DAOArray?, noResultMap: HashMap<String, String>?, getAllPages: Boolean) {
                listener.onSuccess(itemList)
            }

        })

        loader.forceGetAllPages = true
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns no filters here; subclasses override it to narrow what the list and getData load.
     */
    open fun getDataFilters(): ArrayList<DataFilter> {
        return ArrayList()
    }

    /**
     * An open event carries the object count and a fixed "Change Date" of 0.0 in a numeric bundle;
     * a close event carries only the object name.
     */
    open fun sendAnalyticsEvent(openForm: Boolean, noOfObject: Double = 0.0) {

        val extras = Bundle()
        val sArr = Bundle()
        sArr.putString("Object Name", objectName)
        extras.putBundle("Strings", sArr)
        if (openForm) {
            val nArr = Bundle()
            nArr.putDouble("Change Date", 0.0)
            nArr.putDouble("Number of Objects", noOfObject)
            extras.putBundle("Numeric", nArr)
        }

        Analytics.send(if (openForm) "Open View" else "Close View",
                "", Bundle(), extras, Bundle(), Bundle())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The close event is sent only when instanceStateSaved is false.
        if (!instanceStateSaved) {
            sendAnalyticsEvent(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()


        // The sync listener is unregistered only while a user is signed in.
        if (Authentication.getInstance().hasCurrentUser()) {
            Sync.getInstance().unregisterCollectionSyncStateChanges(objectName, mCollectionSyncStateListener!!)
        }
        timeZoneChangedJob?.cancel()
    }

    // clear the lists, the map markers and the paging
    override fun clear() {
        super.clear()
        mRecyclerAdapter?.clear()
        searchAdapter?.clear()
        mapProvider?.clearMarkers()
        mRecyclerAdapter?.notifyDataSetChanged()
        searchAdapter?.notifyDataSetChanged()
        // Resetting the page to 0 makes the next getNextPage call start a new list and a new
        // open-list metric.
        mRecyclerView?.page = 0
    }

    open fun openFormScreen(v: View, obj: DAOObject, readOnly: Boolean) {
        val selectedItemType = obj.GetCollectionName()
        // An object without a Key opens the form with -1, the same key openNewObjectForm passes
        // for a new object.
        val itemKey = obj.GetPropertyValue<Int>("Key") ?: -1
        activity?.supportFragmentManager?.let {
            UI.getInstance().initFormScreen(it, selectedItemType, itemKey, readOnly)
        }
    }

    override fun onAddButtonClicked() {
        super.onAddButtonClicked()
        sendActionPerformedEvent("Create New")
        openNewObjectForm()
    }

    open fun openNewObjectForm() {
        activity?.supportFragmentManager?.let {
            UI.getInstance().initFormScreen(it, getObjectTypeForSearch(), -1, false)
        }
    }

    private fun registerReferenceTables() {
        //refresh the relation list in a background
        GlobalScope.launch() {
            val scheme = Cache.getInstance().getScheme(objectName)
            if (scheme != null) {
                val keywordsRelatedObjects = Keywords.getRelatedObjects(scheme, settings?.titleSplit, settings?.secondaryTitleSplit, settings?.descriptionSplit)
                if (settings?.hasStatusTransitionProperty() ?: false) {
                    val statusValue = settings!!.propertyStatusProperty
                    if (scheme.GetPropertyType(statusValue) == "Key") {
                        val relatedObjectName = DataGateway.getInstance().getRelatedObjectName(scheme.GetCollectionName(), statusValue)
                        if (relatedObjectName!!.isNotEmpty()) {
                            keywordsRelatedObjects.add(relatedObjectName)
                        }
                    }
                }
            }
        }
    }

    internal fun refreshDateFields() {
        mRecyclerAdapter?.rebaseTimeZones()
        searchAdapter?.rebaseTimeZones()
    }

    /**
     * A previous rebase that has not finished is cancelled and waited for before a new one starts
     * on the main thread, so only one rebase runs at a time.
     */
    override fun onTimeZoneChanged(timeZone: TimeZone) {
        GlobalScope.launch {
            if (timeZoneChangedJob != null && !timeZoneChangedJob!!.isCompleted) {
                timeZoneChangedJob!!.cancelAndJoin()
            }

            timeZoneChangedJob = GlobalScope.async<Unit>(Dispatchers.Main) {
                mRecyclerAdapter?.rebaseTimeZones()
                searchAdapter?.rebaseTimeZones()
            }
        }
    }

    /**
     * Fetches the module settings for this collection on the thread pool, then, unless cancelled,
     * loads task status colours when the collection is Task and passes them to post on the main
     * thread.
     */
    internal inner class GetModuleSettingsAsync : AsyncTask<String, String, String>() {
        val fragment: SingleCollectionFragment get() = this@SingleCollectionFragment

        var moduleSettings: SettingsGroup? = null

        override fun doInBackground(vararg params: String): String? {
            // The callback stores the settings group in moduleSettings, which post later reads on
            // the main thread.
            BusinessSettings.getInstance().getModuleSettings(objectName, object : ICallback<SettingsGroup> {

                override fun onSuccess(result: SettingsGroup?) {
                    this@GetModuleSettingsAsync.moduleSettings = result
                }

                override fun onError(error: Exception) {
                    logManager.WriteLog(TAG, LogManager.LogLevel.error, error)
                }
            })

            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (!isCancelled) {
                // Only the Task collection loads status colour settings; every other collection,
                // and a failed colour load, uses a default SettingsTaskStatus, so post runs in
                // every non-cancelled case.
                if (objectName == "Task") {
                    BusinessSettings.getInstance().getTaskStatusColorSettings(object : ICallback<SettingsTaskStatus> {
                        override fun onSuccess(result: SettingsTaskStatus?) {
                            post(result ?: SettingsTaskStatus())
                        }

                        override fun onError(error: Exception) {
                            logManager.WriteLog(TAG, LogManager.LogLevel.error, error)
                            post(SettingsTaskStatus())
                        }

                    })
                } else {
                    post(SettingsTaskStatus())
                }
            }
        }

        /**
         * The data is cleared before new settings replace the ones applied, so rows built under the
         * old settings are not kept. The settings are applied, and the list loaded, when none are
         * set yet or when the loaded ones differ.
         */
        fun post(result: SettingsTaskStatus) {
            GlobalScope.launch(Dispatchers.Main) {
                // Example: with no settings applied yet nothing is cleared and the next check
                // applies the result even when moduleSettings is null; with settings applied and
                // an equal group from moduleSettings, nothing is cleared or applied.
                if (settings != null && moduleSettings != null && moduleSettings!!.getSettingsByName(objectName)?.compare(settings) != true) {
                    //clear data
                    clear()
                }
                if (settings == null ||
                        moduleSettings != null && moduleSettings!!.getSettingsByName(objectName)?.compare(settings) != true) {
                    // Applies them and loads the list under them.
                    postModuleSettings(this@GetModuleSettingsAsync, result)
                }
            }
        }

        /**
         * A new search adapter is typed by collection, TasksRecyclerAdapter for Task, and gets the
         * current settings; an existing one is cleared and reused.
         */
        fun getSearchResultsAdapter(): ISearchResultsAdapter {
            if (searchAdapter == null) {
                if (objectName == "Task") {
                    searchAdapter = TasksRecyclerAdapter(context!!, activity!!.supportFragmentManager, objectName, adapterListener, true, SearchQuickActions::class)
                } else {
                    searchAdapter = SingleCollectiomRecyclerAdapter(context!!, activity!!.supportFragmentManager, objectName, adapterListener, true, SearchQuickActions::class)
                }

                if (settings != null) {
                    searchAdapter?.setSettings(settings!!, taskColorSettings)
                    //Keep the multi-selection state of the main list
                    searchAdapter?.isMultiSelectionActivated = mRecyclerAdapter?.isMultiSelectionActivated ?: false
                    searchAdapter?.isMultiSelectionEnabled = mRecyclerAdapter?.isMultiSelectionEnabled ?: false
                }
            } else {
                searchAdapter?.clear()
            }
            return searchAdapter!!
        }

    }
}
