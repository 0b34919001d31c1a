/*
 * Drives the time sheet's submit button through a view that may be null and can be detached. On
 * construction it shows a loading state and registers three broadcast receivers with the shared
 * event bus; close() unregisters them and detaches the view. The time sheet, its filter and the
 * settings are injected after construction, and setButtonStateByStatus() maps the sheet's status
 * to a button state. perform() turns a button press into submit or unsubmit work: it updates the
 * UI first and then runs the work in the background. lastButtonState records the last state pushed
 * to the view, which drives saved state and collection-update prompts.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import android.content.BroadcastReceiver
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.FragmentManager
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.DAO.TypeSummary
import com.soldenix.clickmobile.marsupials.DataGateway.DataFilter
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Settings.ActivityReportSettings
import com.soldenix.clickmobile.marsupials.activityreport.activity.ActivityHandler
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheet
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler
import com.soldenix.clickmobile.marsupials.presenter.Presenter
import kotlinx.coroutines.runBlocking

class SubmitPresenter(
    var view: ISubmitView?,
    val fragmentManager: FragmentManager?
) : Presenter() {

    companion object {
        private const val TAG = "SubmitPresenter"

        /**
         * Bundle key written only while the button is SUBMITTING; when it is absent, restoreState
         * reads it as false.
         */
        private const val STATE_IS_IN_SUBMITTING_CONFIRMATION = "is_in_submitting_confirmation"
    }

    // ===========================================
    // Members
    // ===========================================
    private val deviceInfo: DeviceInfo by lazy { SubmitPresenterDeviceInfo() }
    /**
     * Null until setSettings is called, so getTimeSheetPeriod returns null before then.
     */
    internal var settings: ActivityReportSettings? = null
    /**
     * When null, getOrCreateTimeSheetDao builds a temporary sheet from timeFilter instead.
     */
    internal var timeSheetDao: DAOObject? = null
    var timeFilter: DataFilter? = null
    /**
     * Only SUBMITTING is checked elsewhere, by saveState and onCollectionUpdated; other values
     * just mirror the view.
     */
    internal var lastButtonState: SubmitButtonState? = null
    /**
     * Lazy, but the init block reads it, so it is created during construction.
     */
    private val keyReplacedListener: BroadcastReceiver by lazy { SubmitPresenterKeyReplacedListener(this)() }

    private val actionsReceiver: BroadcastReceiver = SubmitPresenterActionsReceiver(this)
    private val submissionProgressReceiver: BroadcastReceiver = SubmissionProgressReceiver(this)

    // ===========================================
    // Initialization
    // ===========================================

    init {
        // The loading indicator stays up until setButtonStateByStatus hides it.
        ui { view?.showLoadingTimeSheet() }
        // Every receiver registered here must be unregistered in close(), or it keeps receiving
        // events for this presenter.
        Events.getInstance()
            .register(keyReplacedListener, "objKeyChanged")

        Events.getInstance()
            .register(
                actionsReceiver,
                "TimeSheetSubmission",
                "TimeSheetSubmissionCancellation"
            )

        Events.getInstance()
            .register(
                submissionProgressReceiver,
                "TimeSheetSubmissionProgress",
                "TimeSheetUnSubmissionProgress"
            )
    }

    fun loadingTimeSheet() {
        ui { view?.showLoadingTimeSheet() }
    }

    // ===========================================
    // Overrides
    // ===========================================

    override fun saveState(): Bundle {
        val state = Bundle()
        // Only SUBMITTING is persisted, so an in-flight UN_SUBMITTING is not restored.
        if (isInSubmittingProgress()) {
            state.putBoolean(STATE_IS_IN_SUBMITTING_CONFIRMATION, true)
        }
        return state
    }

    private fun isInSubmittingProgress(): Boolean {
        return lastButtonState == SubmitButtonState.SUBMITTING
    }

    override fun restoreState(state: Bundle) {
        val withSubmitting = state.getBoolean(STATE_IS_IN_SUBMITTING_CONFIRMATION, false)
        if (withSubmitting) {
            // Other states are not restored here; they come back when setButtonStateByStatus runs.
            ui { updateViewWithButtonState(SubmitButtonState.SUBMITTING) }
        }
    }

    override fun close() {
        super.close()
        // Clearing the view turns later ui or bg callbacks that use view?. into no-ops.
        this.view = null
        Events.getInstance().unregister(keyReplacedListener)
        Events.getInstance().unregister(actionsReceiver)
        Events.getInstance().unregister(submissionProgressReceiver)
    }

    /**
     * This method initializes all fields which concern the Activity Report Time Sheet.
     */
    fun setTimeSheet(timeSheetDao: DAOObject?, timeFilter: DataFilter) {
        // Blocks the calling thread until the suspend overload has stored the sheet and filter.
        runBlocking {
            setTimeSheet(this@SubmitPresenter, timeFilter, timeSheetDao)
        }
    }

    internal fun setButtonStateByStatus() {
        // The status is read synchronously on the caller's thread; only the button update and
        // hiding the loader run on the UI.
        val statusName = runBlocking { TimeSheet.getStatusName(timeSheetDao) }
        ui {
            setButtonState(statusName)
            view?.hideLoadingTimeSheet()
        }
    }

    fun setTotalSummary(
        activitiesSummary: SparseArray<TypeSummary>?,
        filteredTypes: MutableSet<Int>?
    ) {
        bg {
            // The action object is built and invoked entirely on the background.
            SetTotalSummaryAction(this, activitiesSummary, filteredTypes)()
        }
    }

    /**
     * This method stores Activity Report settings.
     */
    fun setSettings(activityReportSettings: ActivityReportSettings) {
        this.settings = activityReportSettings
    }

    /**
     * This method updates the view according to the given button state.
     */
    fun updateViewWithButtonState(buttonState: SubmitButtonState) {
        LogManager.getLogManager().WriteLog(
            TAG,
            LogManager.LogLevel.debug,
            "updateViewWithButtonState: $buttonState"
        )
        // The state is stored before the view call, so saveState sees it even when the view is
        // already null.
        this.lastButtonState = buttonState
        view?.setSubmitButtonState(buttonState)
    }

    /**
     * This method sets the state of the Submit Button according to the given status name.
     */
    fun setButtonState(statusName: String?) {
        runBlocking {  setButtonState(this@SubmitPresenter, statusName) }
    }

    /**
     * This method determines which operation should be performed according to the state of the Submit Button.
     */
    fun perform(currentState: SubmitButtonState) {
        when (currentState) {
            // REJECTED reuses the submit path. Offline, the limit dialog gets true for submit and
            // false for unsubmit.
            SubmitButtonState.SUBMIT, SubmitButtonState.REJECTED -> {
                if (deviceInfo.isOnline) {
                    // Update view state to SUBMITTING.
                    ui { updateViewWithButtonState(SubmitButtonState.SUBMITTING) }
                    // The submit work is handed to bg as an action object together with the
                    // pressed state.
                    bg(PerformSubmitAction(this, currentState))
                } else {
                    view?.showOfflineLimit(fragmentManager, true)
                }
            }
            SubmitButtonState.UN_SUBMIT -> {
                if (deviceInfo.isOnline) {
                    ui { updateViewWithButtonState(SubmitButtonState.UN_SUBMITTING) }
                    bg {
                        // Passing null activities means a newly created sheet has none. If both
                        // the sheet and the filter are null, nothing runs and the button stays
                        // UN_SUBMITTING.
                        getOrCreateTimeSheetDao(null)?.let {
                            // An unsubmit passes submit=false, an empty time-frame array and no
                            // running activities.
                            submitOrUnSubmit(
                                false,
                                it,
                                DAOArray(), null, currentState
                            )
                        }
                    }
                } else {
                    view?.showOfflineLimit(fragmentManager, false)
                }
            }
            else -> {
                // no op.
            }
        }
    }

    // Returns the stored time sheet, or a new base time sheet built from the time filter (not stored).
    internal fun getOrCreateTimeSheetDao(activities: DAOArray?): DAOObject? {
        // Copying the var into a local lets the null check smart-cast.
        val timeSheetDao = this.timeSheetDao
        if (timeSheetDao != null) {
            return timeSheetDao
        }
        val timeFilter = this.timeFilter
        return if (timeFilter != null) {
            // The created sheet is not assigned to the field, so each call without a stored sheet
            // builds a fresh one.
            TimeSheetHandler.createBaseTimeSheetDao(timeFilter, activities)
        } else {
            null
        }
    }

    internal fun submitOrUnSubmit(
        submit: Boolean,
        timeSheetDao: DAOObject,
        timeFrameActivities: DAOArray,
        runningActivities: DAOArray?,
        currentState: SubmitButtonState
    ) {
        runBlocking {
            submitOrUnSubmit(runningActivities, submit, timeSheetDao, timeFrameActivities)
        }
    }

    fun getTimeSheetPeriod(): Int? {
        return settings?.getPeriod()
    }

    fun getTimeSheetDates(): Pair<Long, Long>? {
        val timeSheet = getOrCreateTimeSheetDao(null)
        // Either property missing gives null, and then the whole result is null. A non-String
        // value makes the cast throw.
        val startTime = timeSheet?.GetPropertyValue("StartTime_SO") as String?
        val finishTime = timeSheet?.GetPropertyValue("FinishTime_SO") as String?
        return if ((startTime != null) && (finishTime != null)) {
            // Returns (start, finish), both converted with the application context.
            Pair(
                TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), startTime),
                TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), finishTime)
            )
        } else {
            null
        }
    }

    fun isActivityAttached(activityDao: DAOObject?): Boolean {
        if ((activityDao != null) && (timeSheetDao != null)) {
            return ActivityHandler.isActivityAttached(activityDao, timeSheetDao!!)
        }
        return false
    }

    fun getAttachedActivities(): HashSet<Int> {
        return runBlocking {
            // A null sheet yields an empty set, and duplicate keys collapse into one entry.
            val activitiesArray = timeSheetDao?.let { TimeSheet.getActivitiesKeys(it) }
            activitiesArray?.toHashSet() ?: HashSet()
        }
    }

    fun isTimeSheetSubmitted(): Boolean {
        // The possibly null sheet is passed through, and the call blocks until the status check
        // returns.
        return runBlocking {  TimeSheet.isSubmitted(timeSheetDao) }
    }

    fun onCollectionUpdated(objectSyncedEvent: CollectionSyncedEvent) {
        // A sync event only prompts the user while a submission is in flight; in any other state
        // it is ignored.
        if (isInSubmittingProgress()) {
            view?.showCollectionUpdated(fragmentManager, objectSyncedEvent.collectionName)
        }
    }
}
