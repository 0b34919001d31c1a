/*
 * Deletes old records from the user database, per business view, at most once every PURGE_DAYS
 * days. run fetches the views' settings, and a background task then reads each purgeable view's
 * last-purged date and deletes objects older than that view's purgeDays. It posts a sync event
 * when anything was removed and stores today as the new last-purged date. Nothing runs without a
 * signed-in user, and that check is repeated before the work.
 */
package com.soldenix.clickmobile.marsupials

import android.annotation.SuppressLint
import android.os.AsyncTask

import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.DataGateway.GetBusinessViews
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Events.CollectionSyncedEvent
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.Events.IEvent
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.Settings.SettingsGroup

import java.util.HashSet
import java.util.concurrent.TimeUnit

class Purge {
    companion object {
        private const val TAG = "Purge"
        /**
         * Minimum number of days between two purges of one collection, separate from each view's
         * purgeDays, which sets how old a record must be to be deleted.
         */
        private const val PURGE_DAYS = 2
    }

    @SuppressLint("StaticFieldLeak")
    fun run() {
        // Without a signed-in user, run schedules no work at all.
        if (Authentication.getInstance().hasCurrentUser()) {
            val getBusinessViews = GetBusinessViews(object : ICallback<SettingsGroup> {
                override fun onSuccess(result: SettingsGroup?) {
                    // The database work runs off the calling thread on SERIAL_EXECUTOR, queued
                    // behind any other serial AsyncTask.
                    object : AsyncTask<Void?, Void?, Void?>() {
                        override fun doInBackground(vararg voids: Void?): Void? {
                            // The user is checked again because the settings arrive later and the
                            // user may have signed out meanwhile; a null or empty settings map
                            // only logs and returns.
                            if (result?.settingsList != null && result.settingsList.size > 0 && Authentication.getInstance().hasCurrentUser()) {
                                val dal = DAL(DAL.DBType.USER)
                                // Iterates over an array copy of the keys; views whose settings
                                // are null or lack a purge property are skipped.
                                for (businessViewName in result.settingsList.keys.toTypedArray()) {
                                    val settings = result.settingsList[businessViewName]
                                    if (settings != null && settings.hasPurgeProperty()) {
                                        // A sign-out during the loop stops the remaining views
                                        // from being processed.
                                        if (!Authentication.getInstance().hasCurrentUser()) {
                                            break
                                        }
                                        dal.getCollectionLastPurged(businessViewName, object : ICallback<String?> {
                                            override fun onSuccess(lastPurgedStr: String?) {
                                                val currentTime = TimeUtils.getStartOfDay(TimeUtils.getCurrentTime())
                                                val currentTimeStr = TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(), currentTime)
                                                // A missing or empty last-purged string is compared
                                                // against 0, the epoch, so a never-purged collection
                                                // gets a large count and is purged now; with
                                                // PURGE_DAYS 2, a count of 1 is skipped and 2 or
                                                // more purges.
                                                val count = TimeUtils.getDaysDiff(currentTime, if (lastPurgedStr != null && lastPurgedStr.isNotEmpty()) TimeUtils.getStartOfDay(TimeUtils.convertDAOObjectDateString(ClickMobileApplication.getAppContext(), lastPurgedStr)) else 0)
                                                // Purge at most once every PURGE_DAYS days
                                                if (count >= PURGE_DAYS) {
                                                    // The cutoff is the start of today minus purgeDays;
                                                    // for example, purgeDays 30 gives 2,592,000,000 ms,
                                                    // so only records dated before the start of the day
                                                    // 30 days ago are deleted.
                                                    val millisInPast = TimeUnit.DAYS.toMillis(settings.purgeDays.toLong())
                                                    val purgeTime = currentTime - millisInPast
                                                    val queryObject = QueryObject()
                                                    queryObject.set_queryType(QueryObject.QueryType.DeleteData)
                                                    queryObject.set_ObjectType(businessViewName)
                                                    val filterList = ArrayList<String>(1)
                                                    val purgeTimeStr = TimeUtils.convertToDAOObjectDateString(ClickMobileApplication.getAppContext(), purgeTime)
                                                    // Builds one filter of the form property < 'date',
                                                    // compared against the string from
                                                    // convertToDAOObjectDateString; the property value
                                                    // is concatenated into the text as is.
                                                    filterList.add(settings.purgeProperty.toString() + " < '" + purgeTimeStr + "'")
                                                    queryObject.set_filterList(filterList)
                                                    dal.deleteBusinessObjects(queryObject, object : ICallback<Int?> {
                                                        override fun onSuccess(result: Int?) {
                                                            // The event, carrying two empty sets, is posted only
                                                            // when at least one object was deleted, so a purge
                                                            // that removed nothing posts no event.
                                                            if (result != null && result > 0) {
                                                                Events.getInstance().post(CollectionSyncedEvent(businessViewName, HashSet(), HashSet()) as IEvent)
                                                            }

                                                            LogManager.getLogManager().WriteLog(TAG, LogLevel.debug, businessViewName + ": purged succeeded by date: " + purgeTimeStr + ", " + result + " objects deleted")
                                                            // Today's start is stored even when zero objects
                                                            // were deleted, which holds off the next purge for
                                                            // PURGE_DAYS; after a failed delete it is not
                                                            // stored, so the next run tries again.
                                                            dal.setCollectionLastPurged(businessViewName, currentTimeStr, object : ICallback<Any?> {
                                                                override fun onSuccess(result: Any?) {
                                                                    LogManager.getLogManager().WriteLog(TAG, LogLevel.debug, businessViewName + ": set last purged time to " + currentTimeStr + " succeeded")
                                                                }

                                                                override fun onError(e: Exception?) {
                                                                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error, businessViewName + ": set last purged time to " + currentTimeStr + " failed, error: " + e?.message, e?.stackTrace)
                                                                }
                                                            })
                                                        }

                                                        override fun onError(e: Exception?) {
                                                            LogManager.getLogManager().WriteLog(TAG, LogLevel.error, businessViewName + ": purged failed, error: " + e?.message, e?.stackTrace)
                                                        }
                                                    })
                                                } else {
                                                    LogManager.getLogManager().WriteLog(TAG, LogLevel.debug, businessViewName + ": purged " + count + " days ago, the minimum time for purge is " + PURGE_DAYS + " days")
                                                }
                                            }

                                            override fun onError(e: Exception?) {
                                                LogManager.getLogManager().WriteLog(TAG, LogLevel.error, businessViewName + ": get last purged error: " + e?.message, e?.stackTrace)
                                            }
                                        })
                                    }
                                }

                                dal.close()
                                return null
                            } else {
                                LogManager.getLogManager().WriteLog(TAG, LogLevel.debug, "Business views list empty")
                                return null
                            }
                        }
                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
                }

                override fun onError(e: Exception?) {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "Run purge failed, get business views error: " + e?.message, e?.stackTrace)
                }
            })
            // Starts the settings fetch; all the purge work above runs from its callback.
            getBusinessViews.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
        }
    }
}
