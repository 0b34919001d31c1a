/*
 * Bottom bar of a time sheet screen that acts as the view side of a submit presenter. The
 * presenter pushes a SubmitButtonState and the total hours in, and the action button sends the
 * current state back to the presenter when tapped. setSubmitButtonState switches between the
 * action button, a loading row and a final state label, then redraws the totals so their colours
 * and caption follow the new state. The remaining methods show dialogs through the application's
 * UI helper, or a snackbar for a successful submit or un-submit.
 */
package com.soldenix.clickmobile.marsupials.UI.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager

import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.activityreport.dialog.CantSubmitOffline
import com.soldenix.clickmobile.marsupials.activityreport.dialog.InvalidActivitiesDialog
import com.soldenix.clickmobile.marsupials.activityreport.dialog.SubmitCollectionUpdated
import com.soldenix.clickmobile.marsupials.activityreport.dialog.SubmitConfirmation
import com.soldenix.clickmobile.marsupials.activityreport.dialog.SubmitFailedDialog
import com.soldenix.clickmobile.marsupials.activityreport.dialog.SubmitValidationFailed
import com.soldenix.clickmobile.marsupials.activityreport.submit.ISubmitView
import com.soldenix.clickmobile.marsupials.activityreport.submit.SubmitButtonState
import com.soldenix.clickmobile.marsupials.activityreport.submit.SubmitPresenter
import com.google.android.material.snackbar.Snackbar

private const val TEXT_SMALL_TV_FORMAT = 2131755447
private const val TEXT_WAITING_FOR_APPROVAL = 2131755479
private const val TEXT_REJECTED = 2131755364
private val TEXT_COLOR_GRAY = 2131099900
private val TEXT_COLOR_REJECTED = 2131099899
private val TEXT_COLOR_BLUE = 2131099702

/**
 * Every dialog method does nothing when its fragment manager is null.
 */
class SubmitBottomView : FrameLayout, ISubmitView {

    /**
     * The button, loading row and final state views are assigned in the init block, which is why
     * they are non-null vars without lateinit.
     */
    private  var actionButton: Button
    private  var loadingContainer: View
    private  var loadingText: TextView

    private  var finalStateContainer: View
    private  var finalStateText: TextView
    private  var finalStateIcon: ImageView

    private  var largeText: TextView
    private  var smallText: TextView
    private var presenter: SubmitPresenter? = null

    /**
     * Last totals passed to showTotal. They are kept so every state change can redraw them and the
     * confirmation dialog can show the total.
     */
    private var totalHours: String? = null
    private var filteredTotalHours: String? = null

    /**
     * Nullable, unlike the other views, and toggled only by the time sheet loading methods.
     */
    private var mainLoading: View? = null

    /**
     * The constructors add nothing. All views are inflated and looked up in the init block, which
     * runs for each of them.
     */
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

    }

    init {
        // The layout is inflated unattached and added as the first child, so the findViewById
        // calls below search inside it.
        val v =
            LayoutInflater.from(context).inflate(R.layout.submit_bottom_view, this, false)
        this.addView(v)

        mainLoading = findViewById(R.id.main_loading)

        actionButton = findViewById<Button>(R.id.action_button)

        loadingContainer = findViewById<View>(R.id.loading_container)
        loadingText = findViewById<TextView>(R.id.loading_text)
        finalStateContainer = findViewById<View>(R.id.final_state_container)
        finalStateText = findViewById<TextView>(R.id.final_state_text)
        finalStateIcon = findViewById<ImageView>(R.id.final_state_icon)

        largeText = findViewById<TextView>(R.id.large_text)
        smallText = findViewById<TextView>(R.id.small_text)

        // The button's tag holds the state last set by setSubmitButtonState. A tap sends that
        // state to the presenter, and nothing happens while the tag is not a SubmitButtonState.
        actionButton.setOnClickListener { view ->
            if (view.tag is SubmitButtonState) {
                presenter?.perform(view.tag as SubmitButtonState)
            }
        }

        // Swallow touches so they don't reach views underneath
        this.setOnTouchListener { _, _ -> true }
    }

    /**
     * The presenter is held only here. Until it is set, taps on the action button and
     * showSubmitConfirmation have no effect.
     */
    override fun setPresenter(presenter: SubmitPresenter) {
        this.presenter = presenter
    }


    override fun show() {
        visibility = View.VISIBLE
    }

    /**
     * GONE rather than INVISIBLE, so the bar also gives up its layout space.
     */
    override fun hide() {
        visibility = View.GONE
    }

    override fun showLoadSettingsError() {

    }

    /**
     * This view covers loading of the time sheet only. Submit progress uses the separate loading
     * row set by setSubmitButtonState.
     */
    override fun showLoadingTimeSheet() {
        mainLoading?.visibility = View.VISIBLE
    }

    override fun hideLoadingTimeSheet() {
        mainLoading?.visibility = View.GONE
    }


    /**
     * The tag is set before the when block because showTotal, called at the end of every listed
     * branch, reads it to choose colours and the caption. REJECTED shows the same submit button as
     * SUBMIT, but the stored tag makes the totals show the rejected caption. The three DISABLED
     * states and APPROVED hide the button and show a final label, while SUBMITTING and
     * UN_SUBMITTING show the loading row. Any state not listed changes nothing but the stored tag.
     */
    override fun setSubmitButtonState(state: SubmitButtonState) {
        actionButton.tag = state
        when (state) {
            SubmitButtonState.SUBMIT -> {
                actionButton.setBackgroundResource(R.drawable.submit_button_bg)
                actionButton.text = context.getString(R.string.submit)
                actionButton.visibility = View.VISIBLE
                loadingContainer.visibility = View.GONE
                finalStateContainer.visibility = View.GONE
                showTotal(totalHours, filteredTotalHours)
            }
            SubmitButtonState.UN_SUBMIT -> {
                actionButton.setBackgroundResource(R.drawable.un_submit_button_bg)
                actionButton.text = context.getString(R.string.un_submit)
                actionButton.visibility = View.VISIBLE
                loadingContainer.visibility = View.GONE
                finalStateContainer.visibility = View.GONE
                showTotal(totalHours, filteredTotalHours)
            }
            SubmitButtonState.REJECTED -> {
                actionButton.setBackgroundResource(R.drawable.submit_button_bg)
                actionButton.text = context.getString(R.string.submit)
                actionButton.visibility = View.VISIBLE
                loadingContainer.visibility = View.GONE
                finalStateContainer.visibility = View.GONE
                showTotal(totalHours, filteredTotalHours)
            }
            SubmitButtonState.SUBMITTED_DISABLED -> {
                finalStateText.text = context.getString(R.string.submitted)
                // The transparent colour resource leaves the icon blank; only APPROVED sets a
                // visible icon.
                finalStateIcon.setImageResource(android.R.color.transparent)

                actionButton.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                finalStateContainer.visibility = View.VISIBLE
                showTotal(totalHours, filteredTotalHours)
            }
            SubmitButtonState.APPROVED -> {
                finalStateText.text = context.getString(R.string.approved)
                finalStateIcon.setImageResource(R.drawable.ic_approved)

                actionButton.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                finalStateContainer.visibility = View.VISIBLE
                showTotal(totalHours, filteredTotalHours)
            }
            SubmitButtonState.OPEN_DISABLED -> {
                finalStateText.text = context.getString(R.string.open)
                finalStateIcon.setImageResource(android.R.color.transparent)

                actionButton.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                finalStateContainer.visibility = View.VISIBLE
                showTotal(totalHours, filteredTotalHours)
            }
            SubmitButtonState.REJECTED_DISABLED -> {
                finalStateText.text = context.getString(R.string.rejected)
                finalStateIcon.setImageResource(android.R.color.transparent)

                actionButton.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                finalStateContainer.visibility = View.VISIBLE
                showTotal(totalHours, filteredTotalHours)
            }
            SubmitButtonState.SUBMITTING -> {
                loadingText.text = context.getString(R.string.submitting)
                actionButton.visibility = View.GONE
                loadingContainer.visibility = View.VISIBLE
                finalStateContainer.visibility = View.GONE
                showTotal(totalHours, filteredTotalHours)
            }
            SubmitButtonState.UN_SUBMITTING -> {
                loadingText.text = context.getString(R.string.un_submitting)
                actionButton.visibility = View.GONE
                loadingContainer.visibility = View.VISIBLE
                finalStateContainer.visibility = View.GONE
                showTotal(totalHours, filteredTotalHours)
            }
            else -> {
            }
        }
    }

    private fun isRejectedState(): Boolean {
        return actionButton.tag == SubmitButtonState.REJECTED || actionButton.tag == SubmitButtonState.REJECTED_DISABLED
    }

    /**
     * A non-empty filtered total goes into the large text, and the full total goes into the small
     * caption through the total_s format, both in the time sheet colour whatever the state.
     * Otherwise the large text is the total and the caption depends on the state in the button
     * tag. Example: filtered "3:00" with total "8:00" shows "3:00" large and the formatted "8:00"
     * below it. A null or empty filtered total shows "8:00" large.
     */
    override fun showTotal(total: String?, filteredTotal: String?) {

        totalHours = total
        filteredTotalHours = filteredTotal

        if (filteredTotal?.length ?: 0 > 0) {
            largeText.text = filteredTotalHours
            smallText.text = String.format(context.getString(R.string.total_s), totalHours)
            largeText.setTextColor(context.getColor(R.color.time_sheet_text_color))
            smallText.setTextColor(context.getColor(R.color.time_sheet_text_color))
            smallText.visibility = View.VISIBLE
        } else {
            largeText.text = totalHours
            smallText.text = null

            // REJECTED and REJECTED_DISABLED add a rejected caption, and SUBMITTED_DISABLED and
            // UN_SUBMIT add a waiting-for-approval caption. SUBMIT and APPROVED leave the caption
            // empty. With no tag set yet, no colour is changed and the caption stays empty.
            val buttonState = actionButton.tag
            if (buttonState == SubmitButtonState.REJECTED || buttonState == SubmitButtonState.REJECTED_DISABLED) {
                largeText.setTextColor(context.getColor(R.color.colorPrimary))
                smallText.setText(R.string.rejected)
                smallText.setTextColor(context.getColor(R.color.time_sheet_rejected))
            } else if (buttonState == SubmitButtonState.SUBMIT || buttonState == SubmitButtonState.APPROVED) {
                largeText.setTextColor(context.getColor(R.color.colorPrimary))
            } else if (buttonState == SubmitButtonState.SUBMITTED_DISABLED || buttonState == SubmitButtonState.UN_SUBMIT) {
                largeText.setTextColor(context.getColor(R.color.time_sheet_text_color))
                smallText.setText(R.string.waiting_for_approval)
                smallText.setTextColor(context.getColor(R.color.time_sheet_text_color))
            } else if (buttonState == SubmitButtonState.OPEN_DISABLED || (buttonState == SubmitButtonState.UN_SUBMITTING || buttonState == SubmitButtonState.SUBMITTING)) {
                largeText.setTextColor(context.getColor(R.color.time_sheet_text_color))
            }

            // The caption is hidden whenever it ended up empty, which covers every state that sets
            // no caption text.
            smallText.apply {
                if (text != null && text.isNotEmpty()) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

        }
    }

    /**
     * Shows InvalidActivitiesDialog, which, unlike the validation dialogs, takes no callbacks.
     */
    override fun showActivitiesValidationError(fragmentManager: FragmentManager?) {
        if (fragmentManager != null) {
            UI.getInstance().showDialog(
                fragmentManager,
                InvalidActivitiesDialog()
            )
        }
    }

    /**
     * Shows the validation dialog with false and the caller's submit-anyway and cancel callbacks.
     * preventTimeSheetSubmit uses the same dialog with true and no-op callbacks.
     */
    override fun warnTimeSheetValidationError(
        fragmentManager: FragmentManager?,
        errors: List<String>,
        submitAnyWay: () -> Unit, cancel: () -> Unit
    ) {
        if (fragmentManager != null) {
            UI.getInstance().showDialog(
                fragmentManager,
                SubmitValidationFailed.new(errors, false, submitAnyWay, cancel)
            )
        }
    }

    override fun preventTimeSheetSubmit(fragmentManager: FragmentManager?, errors: List<String>) {
        if (fragmentManager != null) {
            UI.getInstance().showDialog(
                fragmentManager,
                SubmitValidationFailed.new(errors, true, {}, {})
            )
        }
    }

    /**
     * Success is shown as a snackbar on this view rather than as a dialog, so no fragment manager
     * is needed.
     */
    override fun showSubmitSucceeded() {
        showSnackBar(R.string.report_submitted_successfully)
    }

    /**
     * SubmitFailedDialog gets true for a failed submit and false for a failed un-submit.
     */
    override fun showSubmitFailed(fragmentManager: FragmentManager?, msg: String) {
        if (fragmentManager != null) {
            UI.getInstance().showDialog(
                fragmentManager,
                SubmitFailedDialog.new(true)
            )
        }
    }

    override fun showUnSubmitSucceeded() {
        showSnackBar(R.string.report_un_submitted_successfully)
    }

    override fun showUnSubmitFailed(fragmentManager: FragmentManager?, msg: String) {
        if (fragmentManager != null) {
            UI.getInstance().showDialog(
                fragmentManager,
                SubmitFailedDialog.new(false)
            )
        }
    }

    /**
     * Nothing is shown if there is no fragment manager, no period or no dates. Period 1 builds a
     * weekly dialog, 2 a monthly one, any other value a daily one that uses only the first date. A
     * null total is passed as an empty string. hasRunningActivity makes the dialog warn that the
     * running activity is closed.
     */
    override fun showSubmitConfirmation(
        fragmentManager: FragmentManager?,
        hasRunningActivity: Boolean,
        submit: () -> Unit,
        cancel: () -> Unit
    ) {
        if (fragmentManager != null) {

            // Preparing dialog view
            if(presenter?.getTimeSheetPeriod() != null) {
            val status: SubmitConfirmation

            val dateSet = presenter?.getTimeSheetDates()
            if(dateSet != null) {
                val period = presenter?.getTimeSheetPeriod()
                status = if (period == 1) {
                    SubmitConfirmation.newWeekly(
                        totalHours ?: "", dateSet.first,
                        dateSet.second, submit, cancel
                    )
                } else if (period == 2) {
                    SubmitConfirmation.newMonthly(totalHours ?: "", dateSet.first, dateSet.second, submit, cancel)
                } else
                    SubmitConfirmation.newDaily(totalHours ?: "", dateSet.first, submit, cancel)
                // The running-activity flag is added to the dialog's argument bundle after the
                // factory has built it. requireArguments throws if the factory set no arguments.
                status.requireArguments().putBoolean(SubmitConfirmation.ARG_HAS_RUNNING_ACTIVITY, hasRunningActivity)
                UI.getInstance().showDialog(
                    fragmentManager,
                    status
                )
            }
            }

        }
    }

    /**
     * The submit flag is passed straight through to CantSubmitOffline.
     */
    override fun showOfflineLimit(fragmentManager: FragmentManager?, submit: Boolean) {
        if (fragmentManager != null) {
            UI.getInstance().showDialog(
                fragmentManager,
                CantSubmitOffline.new(submit)
            )
        }
    }

    private fun showSnackBar(@StringRes msg: Int) {
        showSnackBar(resources.getString(msg))
    }

    private fun showSnackBar(msg: String) {
        val sb = Snackbar.make(this, msg, Snackbar.LENGTH_LONG)
        // Anchoring to this view places the snackbar above the bottom bar instead of at the
        // screen's bottom edge, so it does not cover the bar.
        sb.anchorView = this
        sb.show()
    }

    /**
     * Before the collection-updated dialog is shown, each of the other submit-related dialogs is
     * removed. removeDialog receives the dialog class's simple name, or an empty string when the
     * class has none.
     */
    override fun showCollectionUpdated(fragmentManager: FragmentManager?, collection: String) {
        if (fragmentManager != null) {
            UI.getInstance().removeDialog(fragmentManager,
                InvalidActivitiesDialog::class.simpleName ?: "")
            UI.getInstance().removeDialog(fragmentManager,
                SubmitValidationFailed::class.simpleName ?: "")
            UI.getInstance().removeDialog(fragmentManager,
                SubmitFailedDialog::class.simpleName ?: "")
            UI.getInstance().removeDialog(fragmentManager,
                SubmitFailedDialog::class.simpleName ?: "")
            UI.getInstance().removeDialog(fragmentManager,
                SubmitConfirmation::class.simpleName ?: "")
            UI.getInstance().removeDialog(fragmentManager,
                CantSubmitOffline::class.simpleName ?: "")

            UI.getInstance().showDialog(
                fragmentManager,
                SubmitCollectionUpdated.new()
            )
        }
    }

}
