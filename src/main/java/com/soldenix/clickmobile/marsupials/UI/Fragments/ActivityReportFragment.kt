/*
 * Lists the Activity_SO records for one time-sheet period (day, week or month) around a date kept
 * in the fragment arguments. The fragment also shows a toolbar calendar, activity-group filters
 * and a bottom submit view driven by a SubmitPresenter. Assigning `time` drives everything: it
 * stores the date, reloads the list through getData and runs updatePresenterAndFilters, which
 * recomputes per-type counts and hands the period's time sheet to the presenter. buildFilters
 * loads the activity report settings and activity types, fills filterIdTypesMap with group filter
 * id to type keys and typesKeysFilter with the selected filters' keys, and getDataFilters turns
 * those keys into the type restriction. Loading runs in GlobalScope, and UI changes are posted to
 * Dispatchers.Main.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DAO.TypeSummary
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter
import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway
import com.soldenix.clickmobile.marsupials.DataGateway.DateRangeFilter
import com.soldenix.clickmobile.marsupials.DataGateway.InSetFilter
import com.soldenix.clickmobile.marsupials.DataGateway.StartAtFilter
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.SettingsChangedEvent
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.QueryObject
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings
import com.soldenix.clickmobile.marsupials.Settings.Settings
import com.soldenix.clickmobile.marsupials.Settings.SettingsTaskStatus
import com.soldenix.clickmobile.marsupials.UI.Adapters.ActivitiesAdapter
import com.soldenix.clickmobile.marsupials.UI.Adapters.SingleCollectiomRecyclerAdapter
import com.soldenix.clickmobile.marsupials.UI.NoResultsView
import com.soldenix.clickmobile.marsupials.UI.custom_views.SubmitBottomView
import com.soldenix.clickmobile.marsupials.UI.filters.Filter
import com.soldenix.clickmobile.marsupials.UI.filters.OnFilterSelectionChanged
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarCalendarExtensionListener
import com.soldenix.clickmobile.marsupials.UI.toolbar_extensions.ToolBarExpandableCalendarExtension
import com.soldenix.clickmobile.marsupials.activityreport.submit.ISubmitView
import com.soldenix.clickmobile.marsupials.activityreport.submit.SubmitPresenter
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler
import com.soldenix.clickmobile.marsupials.activityreport.views.EmptyTimeFrame
import com.soldenix.clickmobile.marsupials.activityreport.views.UnSubmittedWarning
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private const val STATE_PRESENTER = "presenter"

class ActivityReportFragment : SingleCollectionFragment() {

    private var calendarExt: ToolBarExpandableCalendarExtension? = null
    private var unSubmittedWarning: UnSubmittedWarning? = null
    /**
     * Period from the activity report settings; it stays 0 until they load, so dateFilter covers a
     * single day until then.
     */
    private var period: Int = 0
    /**
     * Instance state from onCreate. updatePresenterAndFilters reads its presenter bundle once,
     * after the first time sheet load, and then removes it.
     */
    internal var savedStateBundle: Bundle? = null
    /**
     * Total activities of all types in the current period, summed from typeSummaries; it feeds the
     * All filter count and the unsubmitted warning.
     */
    var allCount = 0
    /**
     * Maps a group filter id (the hash of the group title) to that group's activity type keys. It
     * is filled on a background coroutine and read on both background and main threads.
     */
    internal val filterIdTypesMap = ConcurrentHashMap<Int, HashSet<Int>>()
    var activityReportSettings: ActivityReportSettings? = null

    var presenter: SubmitPresenter? = null
    var submitView: ISubmitView? = null

    /**
     * Per-type summaries for the current dateFilter, keyed by type key; null after a failed load.
     */
    var typeSummaries: SparseArray<TypeSummary>? = null
    /**
     * Union of the type keys of the selected filters; All has no entry in filterIdTypesMap, so
     * selecting only All leaves this empty and the list unrestricted by type.
     */
    internal val typesKeysFilter = HashSet<Int>()

    /**
     * Adds Timesheet_SO to the parent's collections so time sheet changes are listened for too.
     */
    override fun getCollectionsForListening(): Array<String> {
        val result = ArrayList<String>()
        result.addAll(super.getCollectionsForListening())
        result.add("Timesheet_SO")
        return result.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        objectName = "Activity_SO"
        // Kept so the presenter state saved in onSaveInstanceState can be restored once the time
        // sheet has loaded.
        savedStateBundle = savedInstanceState
        hideNoResultDuringGettingData = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Same key that updatePresenterAndFilters reads back; with no presenter, null is stored.
        outState.putBundle("presenter", presenter?.saveState())
    }

    /**
     * Creates one ActivitiesAdapter on first use and reuses it afterwards; context and activity
     * are force-unwrapped, so the fragment must be attached.
     */
    override fun getAdapter(): SingleCollectiomRecyclerAdapter {
        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = ActivitiesAdapter(context!!, activity!!.supportFragmentManager, objectName, adapterListener)
        }

        return mRecyclerAdapter!!
    }

    override fun getmSearchAdapter(): SingleCollectiomRecyclerAdapter {
        if (searchAdapter == null) {
            // Search variant of the same adapter, created once with the trailing flag set to true.
            searchAdapter = ActivitiesAdapter(context!!, activity!!.supportFragmentManager, objectName, adapterListener, true)
        }

        return searchAdapter!!
    }

    override fun updateActivityTitle() {
        activity?.title = getString(R.string.activity_report_menu_item_name)
    }

    override fun getNoResultView(ctx: Context): View {
        return EmptyTimeFrame(ctx)
    }

    /**
     * When the list is empty, the empty view shows the period taken from dateFilter: a
     * DateRangeFilter gives its from and to dates, and a StartAtFilter gives that day from its
     * start to its end of day. Any other filter shows no dates.
     */
    override fun setNoResultsView(visible: Boolean) {
        (mNoResultsView as? EmptyTimeFrame)?.let {
            if (visible) {
                val range = dateFilter.let {
                    when (it) {
                        is DateRangeFilter -> Pair(TimeUtils.convertDAOObjectDateString(context, it.fromDate), TimeUtils.convertDAOObjectDateString(context, it.toDate))
                        is StartAtFilter -> TimeUtils.convertDAOObjectDateString(context, it.date)?.let { startDate -> Pair(startDate, TimeUtils.getEndOfDay(startDate)) }
                        else -> null
                    }
                } ?: Pair(null, null)

                val startDate = range.first
                val endDate = range.second
                // If either date fails to convert, no range is shown rather than a half-filled
                // one.
                if (startDate != null && endDate != null) {
                    it.show(startDate, endDate)
                } else {
                    it.show(null, null)
                }
            } else {
                it.hide()
            }
        }

        // An empty list hides the submit view. The filter bar hides only when All is selected;
        // with a group filter selected it stays visible.
        if(visible) {
            submitView?.hide()
            if(filtersController?.getSelected()?.any { it.id == FILTER_ALL_ID } == true) filtersController?.hide()
            else filtersController?.show()
        } else {
            submitView?.show()
            filtersController?.show()
        }
    }

    /**
     * Wraps the parent's content at index 0 of the fragment_activity_report CoordinatorLayout and
     * wires its bottom view to a new SubmitPresenter. Without a context, the parent's view is
     * returned unwrapped.
     */
    override fun getContentView(): View {
        var view = super.getContentView()
        (mNoResultsView as? NoResultsView)?.state = NoResultsView.State.ACTIVITY_REPORT
        calendarExt = addCalendarView(time, object : ToolBarCalendarExtensionListener {
            override fun onDateSet(date: Long) {
                // A picked date is ignored until settings exist; assigning time reloads the list
                // and the time sheet.
                settings ?: return
                time = date
            }
        })

        // Once the time sheet's period is known, the list and the time sheet are read for it.
        buildFilters { if (settings != null) time = time }

        unSubmittedWarning = context?.let { ctx ->
            UnSubmittedWarning(ctx)
        }
        context?.let {
            view = (LayoutInflater.from(it).inflate(R.layout.fragment_activity_report, null, false) as CoordinatorLayout).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                addView(view, 0)

                val bottomView = findViewById<SubmitBottomView>(R.id.submit_bottom_view).apply {
                    val params = this.layoutParams as CoordinatorLayout.LayoutParams
                    // Makes the submit bar slide away while the list scrolls.
                    params.behavior = HideBottomViewOnScrollBehavior<SubmitBottomView>()
                }
                submitView = bottomView
                // Closes a presenter left from an earlier view before replacing it.
                presenter?.close()
                presenter = SubmitPresenter(bottomView, fragmentManager).apply {
                    // Settings may already be loaded here; buildFilters also passes them to the
                    // presenter when they arrive.
                    activityReportSettings?.let {
                        setSettings(it)
                    }
                }
                GlobalScope.launch {
                    updateAttachedActivitiesMap()
                }
                submitView?.setPresenter(presenter!!)
            }
        }
        return view
    }

    /**
     * The presenter lives only as long as the view; getContentView creates a new one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.close()
        presenter = null
    }

    /**
     * Rebuilds the filter bar. It clears both key maps, loads settings and activity types in the
     * background, then on the main thread replaces the filters controller, ensures a selection,
     * runs doAfter and refreshes the counts. A load failure is only logged, so the maps stay empty
     * and the main-thread part does not run.
     */
    private fun buildFilters(doAfter: () -> Unit) {
        filterIdTypesMap.clear()
        typesKeysFilter.clear()

        // All uses id 0 and has no type keys, so it adds no type restriction.
        val filterAll = Filter(FILTER_ALL_ID, getString(R.string.activity_report_filters_all), 0)
        val filters = arrayListOf(filterAll)
        GlobalScope.launch {
            try {
                activityReportSettings = loadActivityReportSettings()
                activityReportSettings?.let {
                    // The time sheet's period (day, week or month) is the report's date frame.
                    period = it.getPeriod()
                    presenter?.setSettings(it)
                }
                val activityTypes = getActivitiesTypes()
                activityReportSettings?.activityGroups?.activityGroupsArray?.forEach { activityGroup ->
                    if(activityGroup.propertie?.type_so != null) {
                        // The filter id is the title's hashCode. Two groups with the same title,
                        // or two untitled groups, share an id, and the later group's keys replace
                        // the earlier group's in filterIdTypesMap.
                        val title = activityGroup.title ?: ""
                        val filter = Filter(title.hashCode(), title, 0)
                        val typeKeys = HashSet<Int>(activityGroup.propertie?.type_so?.size ?: 0)
                        // Group type names that match no ActivityType_SO name are skipped; if
                        // several types share a name, the first one wins.
                        activityGroup.propertie?.type_so?.forEach { type ->
                            activityTypes.firstOrNull { it.name == type }?.key?.let { typeKeys.add(it) }
                        }
                        filterIdTypesMap[filter.id] = typeKeys
                        filters.add(filter)
                    }
                }

                launch(Dispatchers.Main) {
                    // Collects the activity type keys of all selected filters
                    val applyFilters = { selectedFilters: Set<Filter> ->
                        typesKeysFilter.clear()
                        selectedFilters.forEach { filter ->
                            filterIdTypesMap[filter.id]?.forEach { typesKeysFilter.add(it) }
                        }
                    }

                    removeFiltersController()
                    // The old controller is removed so filters from previous settings do not
                    // remain.
                    addFiltersController()?.setFilters(filters)?.addDivider(1)
                        ?.setDefaultFilter(filterAll)
                        ?.setOnFilterSelectionChangedListener(object : OnFilterSelectionChanged {
                            override fun onFilterSelectionChanged(selectedFilters: Set<Filter>) {
                                // typesKeysFilter must be updated before getData, because
                                // getDataFilters reads it to build the query.
                                applyFilters(selectedFilters)
                                presenter?.setTotalSummary(typeSummaries, typesKeysFilter)
                                getData()
                            }
                        })?.apply {
                            // If nothing is selected, All is selected; typesKeysFilter is then
                            // filled from the actual selection.
                            if(getSelected().isEmpty()) {
                                val selected = HashSet<Filter>()
                                selected.add(filterAll)
                                setSelected(selected)
                            }
                            applyFilters(getSelected())
                        }

                    // doAfter runs after the selection is applied, so the data it reloads uses the
                    // right type keys; getContentView reassigns time here, and onSettingsChanged
                    // calls getData.
                    doAfter()
                    updateFiltersAndMaps()
                }

            } catch (e: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "activity report settings failed, error: $e")
            }
        }
    }

    /**
     * Turns the settings callback into a suspend call; a null result becomes an exception, so
     * buildFilters' catch logs it.
     */
    private suspend fun loadActivityReportSettings(): ActivityReportSettings {
        return suspendCoroutine { continuation ->
            BusinessSettings.getInstance().getActivityReportSettings(object : ICallback<ActivityReportSettings>{
                override fun onSuccess(result: ActivityReportSettings?) {
                    if (result == null) {
                        continuation.resumeWithException(Exception("activity report settings return null"))
                    } else {
                        continuation.resume(result)
                    }
                }

                override fun onError(error: Exception?) {
                    continuation.resumeWithException(error ?: Exception("unknown error"))
                }
            })
        }
    }

    /**
     * Loads every ActivityType_SO so group type names can be mapped to keys; a null result becomes
     * an empty array and errors are rethrown.
     */
    private suspend fun getActivitiesTypes(): DAOArray {
        return suspendCoroutine { continuation ->
            val queryObject = QueryObject()
            queryObject._ObjectType = "ActivityType_SO"
            DataGateway.getInstance().getBussinessObjectList(queryObject, object : ICallback<DAOArray> {
                override fun onSuccess(result: DAOArray?) {
                    continuation.resume(result ?: DAOArray())
                }

                override fun onError(error: Exception?) {
                    continuation.resumeWithException(error ?: Exception("unknown error"))
                }
            })
        }
    }

    private suspend fun getActivitiesSummary() : SparseArray<TypeSummary>? {
        return DataGateway.getInstance().getActivitiesSummary(dateFilter)
    }

    /**
     * In the background, reloads per-type summaries for the current dateFilter, sums the counts
     * for each group filter and for All, and updates the presenter totals and the warning. It then
     * posts the counts to the filter bar. Example: a group with keys {3,5} and summaries 3→4, 5→2,
     * 7→1 gives the group 6 and All 7.
     */
    internal fun updateFiltersAndMaps(){
        GlobalScope.launch {
            try {
                typeSummaries = getActivitiesSummary()
            } catch (e: Exception) {
                // A failed load gives every filter a count of 0.
                typeSummaries = null
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get all activities for filters count failed: $e")
            }

            val filtersAmount = HashMap<Int, Int>()
            filterIdTypesMap.forEach{ filter ->
                var typeCount = 0
                filter.value.forEach{ key ->
                    typeCount += typeSummaries?.get(key)?.count ?: 0
                }
                filtersAmount[filter.key] = typeCount
            }

            presenter?.setTotalSummary(typeSummaries, typesKeysFilter)

            var count = 0
            val arraySize = typeSummaries?.size() ?: 0
            // All counts every type in the summary, including types that belong to no group.
            for(i in 0 until arraySize) {
                count += typeSummaries?.keyAt(i)?.let { typeSummaries?.get(it)?.count } ?: 0
            }
            filtersAmount[FILTER_ALL_ID] = count
            allCount = count
            // The warning is computed again once the count for the current period is known.
            updateAttachedActivitiesMap()

            GlobalScope.launch(Dispatchers.Main) {
                filtersController?.updateFilterCount(filtersAmount)
            }
        }
    }

    /**
     * Marks attached activities in the adapter only when the period's time sheet is submitted and
     * clears the marks otherwise. It then rebuilds the warning on the main thread: unsubmitted is
     * allCount minus the attached count when both are positive. For example, 10 activities with 7
     * attached shows 3, and the warning appears only for a submitted time sheet.
     */
    internal suspend fun updateAttachedActivitiesMap() {
        presenter?.getAttachedActivities()?.let { activitiesSet ->
            if(presenter?.isTimeSheetSubmitted() == true) (mRecyclerAdapter as? ActivitiesAdapter)?.setAttachedActivitiesSet(activitiesSet)
            else (mRecyclerAdapter as? ActivitiesAdapter)?.setAttachedActivitiesSet(HashSet())
        }

        GlobalScope.launch(Dispatchers.Main) {
            unSubmittedWarning?.let {
                // The old warning is removed first so it is never added twice.
                removeTopCustomView(it)
            }
            val unsubmittedActCount = run {
                val totalAttachedCount = presenter?.getAttachedActivities()?.size ?: 0
                val listCount = allCount
                return@run if (totalAttachedCount > 0 && allCount > 0) {
                    listCount - totalAttachedCount
                } else 0
            }
            if(unsubmittedActCount > 0 && presenter?.isTimeSheetSubmitted() == true) {
                unSubmittedWarning?.apply {
                    setNumOfUnSubmittedActivities(unsubmittedActCount)
                    addTopCustomView(this)
                }
            }
        }
    }

    /**
     * Blocks the calling thread until the time sheet for the current dateFilter is read;
     * updatePresenterAndFilters calls it from a background coroutine.
     */
    internal fun getTimeSheet() : DAOObject? {
        return runBlocking {
            TimeSheetHandler.getTimeSheet(dateFilter)
        }
    }

    override fun getDataFilters(): ArrayList<DataFilter> {
        val filters = super.getDataFilters()
        val dateFilter = dateFilter
        if(typesKeysFilter.isNotEmpty()) {
            // A copy is used because applyFilters clears and refills typesKeysFilter, which would
            // otherwise change the set held by this query.
            val typeFilter = HashSet<Int>().apply {
                addAll(typesKeysFilter)
            }
            filters.add(InSetFilter("Type_SO", typeFilter))
        }
        // The period's date filter is always added, with or without a type filter.
        filters.add(dateFilter)
        return filters
    }

    /**
     * Selected date in milliseconds, stored in the arguments under ARG_DATE; without arguments it
     * reads as the current time. Every assignment, even time = time, reloads the list and
     * refreshes the presenter and the counts.
     */
    private var time: Long
        get() = arguments?.getLong(ARG_DATE, TimeUtils.getCurrentTime()) ?: TimeUtils.getCurrentTime()
        set(value) {
            arguments?.putLong(ARG_DATE, value)
            getData()
            updatePresenterAndFilters()
        }

    // period: 0 = day, 1 = week, anything else = month
    internal val dateFilter: DataFilter
        get() {
            // Recomputed on every read. With period 1, any date in a week gives a range from that
            // week's start to its end on StartTime_SO and FinishTime_SO; period 0 gives only the
            // start of the day.
            val _date = time
            return when (period) {
                0 -> {
                    val start = TimeUtils.convertToDAOObjectDateString(TimeUtils.getStartOfDay(_date))
                    StartAtFilter("StartTime_SO", start)
                }
                1 -> {
                    val start = TimeUtils.convertToDAOObjectDateString(TimeUtils.getStartOfWeek(_date))
                    val end = TimeUtils.convertToDAOObjectDateString(TimeUtils.getEndOfWeek(_date))
                    DateRangeFilter("StartTime_SO", "FinishTime_SO", start, end)
                }
                else -> {
                    val start = TimeUtils.convertToDAOObjectDateString(TimeUtils.getStartOfMonth(_date))
                    val end = TimeUtils.convertToDAOObjectDateString(TimeUtils.getEndOfMonth(_date))
                    DateRangeFilter("StartTime_SO", "FinishTime_SO", start, end)
                }
            }
        }

    /**
     * Counts are refreshed and the presenter is put into a loading state before the time sheet is
     * read in the background.
     */
    private fun updatePresenterAndFilters() {
        updateFiltersAndMaps()

        presenter?.loadingTimeSheet()

        GlobalScope.launch {
            val timeSheet = getTimeSheet()
            // The presenter receives the same dateFilter the time sheet was read with.
            presenter?.setTimeSheet(timeSheet, dateFilter)

            // Saved presenter state is restored only once, after the first time sheet load; it is
            // removed from the bundle so later refreshes do not apply old state, and the restore
            // is posted to the main thread.
            savedStateBundle?.let { bundle ->
                bundle.getBundle("presenter")?.let {
                    bundle.remove("presenter")
                    GlobalScope.launch(Dispatchers.Main) {
                        presenter?.restoreState(it)
                    }
                }
            }

            // Runs after setTimeSheet so the attached set and submitted state come from the new
            // time sheet.
            updateAttachedActivitiesMap()
        }
    }

    override fun onSettingsChanged(settingsChangedEvent: SettingsChangedEvent) {
        super.onSettingsChanged(settingsChangedEvent)
        // New settings can change the groups, so the filters are rebuilt before the list reloads.
        buildFilters { getData() }
    }

    override fun setSettings(settings: Settings?, result: SettingsTaskStatus) {
        super.setSettings(settings, result)
        // Self-assignment runs the time setter, which reloads the data and the time sheet under
        // the new settings.
        time = time
    }

    override fun onCollectionSynced(objectSyncedEvent: CollectionSyncedEvent) {
        super.onCollectionSynced(objectSyncedEvent)
        // The presenter is told about the synced collection before the time sheet and counts
        // reload.
        presenter?.onCollectionUpdated(objectSyncedEvent)
        updatePresenterAndFilters()
    }

    override fun refreshAfterSync() {
        super.refreshAfterSync()
        updatePresenterAndFilters()
    }

    /**
     * Opens a new activity form with the current user's engineer key prefilled as both Engineer_SO
     * and ReportingEngineer_SO; with no key, the form opens with empty data.
     */
    override fun openNewObjectForm() {
        val fragmentManager: FragmentManager? = activity?.supportFragmentManager
        if (fragmentManager != null) {
            val data = Bundle()
            val engineerKey = Authentication.getInstance().currentUser?.engineerKey
            if(engineerKey != null){
                data.putInt("Engineer_SO", engineerKey)
                data.putInt("ReportingEngineer_SO", engineerKey)
            }
            UI.getInstance().initFormScreen(fragmentManager,
                    objectName,
                    -1,
                    data,
                    false)
        }
    }


    companion object {
        private const val TAG = "ActivityReportFragment"
        private const val ARG_DATE = "Date"
        /**
         * Group ids are title hashes, so a group whose title hashes to 0 shares this id and its
         * keys apply when All is selected.
         */
        private const val FILTER_ALL_ID = 0
    }
}
