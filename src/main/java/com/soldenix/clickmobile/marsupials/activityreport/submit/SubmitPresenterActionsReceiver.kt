/*
 * Routes submit broadcasts for a SubmitPresenter and decides whether a time sheet submission runs,
 * gets blocked or needs the user's confirmation. For a "TimeSheetSubmission" action, it collects
 * the running and in-range activities on the presenter's background path and gets or creates the
 * time sheet DAO. It submits directly when the event is flagged with a violation, when there are
 * no settings, or when validations are off. Otherwise it runs the "Timesheet_SO" validator and
 * submits only on a valid result. Invalid results are handled by the settings' validation type;
 * "TimeSheetSubmissionCancellation" just restores the button state.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetSubmission
import com.soldenix.clickmobile.marsupials.Events.timesheet.TimeSheetSubmissionCancellation
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.activityreport.timesheet.TimeSheetHandler
import com.soldenix.clickmobile.marsupials.validations.ValidatorsFactory
import kotlinx.coroutines.runBlocking

internal class SubmitPresenterActionsReceiver(private val presenter: SubmitPresenter) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Both submission and cancellation are ignored until the presenter has a time filter.
        if(presenter.timeFilter == null || intent == null)
            return
        val action = intent.action ?: return
        // Without a last button state there is nothing to pass to submitOrUnSubmit, so every
        // action, including cancellation, is dropped here.
        val buttonState = presenter.lastButtonState ?: return

        when (action) {
            "TimeSheetSubmission" -> {
                // All of the following runs through presenter.bg; view updates further down are
                // switched back with presenter.ui.
                presenter.bg {
                    // The time filter is read again inside the block, with !!, even though it was
                    // checked when the broadcast arrived.
                    val isRunning = TimeSheetHandler.getRunningActivities(presenter.timeFilter!!)
                    val needToSubmit = TimeSheetHandler.getActivitiesInTimeFrame(presenter.timeFilter!!)
                    // If no DAO can be obtained, the block ends silently without resetting the
                    // button state.
                    val daosForSubmit = presenter.getOrCreateTimeSheetDao(needToSubmit)
                            ?: return@bg
                    val evnt = TimeSheetSubmission()
                    evnt.fromIntent(intent)
                    // A violation flag means the user already accepted the warnings, so validation
                    // is skipped.
                    if (evnt.withViolation) {
                        // A null activity list is replaced by an empty DAOArray, here and in the
                        // other submit calls.
                        presenter.submitOrUnSubmit(true, daosForSubmit, needToSubmit
                                ?: DAOArray(), isRunning, buttonState)
                        return@bg
                    }
                    val settings = presenter.settings
                    // Missing settings are treated the same as validations being turned off.
                    if (settings == null || !settings.runTimeSheetValidations()) {
                        LogManager.getLogManager().WriteLog("SubmitPresenter", LogManager.LogLevel.info, "time sheet validations not executed according to the settings")
                        // Run without validations.
                        presenter.submitOrUnSubmit(true, daosForSubmit, needToSubmit
                                ?: DAOArray(), isRunning, buttonState)
                        return@bg
                    }

                    LogManager.getLogManager().WriteLog("SubmitPresenter", LogManager.LogLevel.info, "run time sheet validations")
                    // runBlocking holds the background thread until the validator's result is
                    // ready.
                    val validationResult = runBlocking {
                        val validatorExtras = ValidatorsFactory.ValidatorExtras(true).apply {
                            // The validator gets the in-range activities as children, alongside
                            // the time sheet DAOs it validates.
                            children = needToSubmit
                        }
                        val timeSheetValidator =
                                ValidatorsFactory.getValidator("Timesheet_SO", validatorExtras)
                        timeSheetValidator.validate(daosForSubmit)
                    }

                    if (validationResult.isValid) {
                        LogManager.getLogManager().WriteLog("SubmitPresenter", LogManager.LogLevel.info, "time sheet is valid for submitting")
                        presenter.submitOrUnSubmit(true, daosForSubmit, needToSubmit
                                ?: DAOArray(), isRunning, buttonState)
                    } else {
                        LogManager.getLogManager().WriteLog("SubmitPresenter", LogManager.LogLevel.info, "time sheet is invalid for submitting")
                        // A null validation type, or any value other than "Prevent" or "Warn",
                        // matches no branch, so nothing further happens.
                        when (presenter.settings?.validationType) {
                            "Prevent" -> {
                                LogManager.getLogManager().WriteLog("SubmitPresenter", LogManager.LogLevel.info, "time sheet is invalid, validation type is to prevent submitting")
                                presenter.ui {
                                    // The button is reset from the time sheet status before the
                                    // blocking dialog appears.
                                    presenter.setButtonStateByStatus()
                                    presenter.view?.preventTimeSheetSubmit(presenter.fragmentManager, validationResult.additionalValidationsErrors)
                                }
                            }

                            "Warn" -> {
                                LogManager.getLogManager().WriteLog("SubmitPresenter", LogManager.LogLevel.info, "time sheet is invalid, validation type is warn and continue")
                                presenter.ui {
                                    // These callbacks do not submit directly. Accepting posts a
                                    // submission flagged as a violation, which takes the direct
                                    // path at the withViolation check, and cancelling posts a
                                    // cancellation event.
                                    presenter.view?.warnTimeSheetValidationError(presenter.fragmentManager, validationResult.additionalValidationsErrors,
                                            @JvmSerializableLambda {
                                                // The user agreed to warnings, so we'll raise a "with violations" submit event.
                                                Events.getInstance().post(TimeSheetSubmission(true))
                                            },
                                            @JvmSerializableLambda {
                                                // The user canceled, so we'll raise a "cancel submission" event.
                                                Events.getInstance().post(TimeSheetSubmissionCancellation(true))
                                            })
                                }
                            }
                        }
                    }
                }
            }

            "TimeSheetSubmissionCancellation" -> {
                // The only effect of a cancellation is to reset the button from the current
                // status.
                presenter.setButtonStateByStatus()
            }
        }
    }
}
