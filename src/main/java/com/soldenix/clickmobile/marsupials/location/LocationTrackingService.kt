/*
 * Foreground service that records the device's location and uploads it. onCreate builds two
 * listeners, subscribes to settings and logout events, then activates the provider. If that
 * succeeds and a user is signed in, it reads the GPS settings; when GPS is on, it registers
 * distance updates, starts geofencing and fetches the sync interval for interval updates. Every
 * fix goes through saveLocation into LocationsData and then triggers SyncLocations, which sends
 * the stored rows and deletes the ones sent. Any missing user or failure along this chain stops
 * the service, and onDestroy releases listeners, database handles and geofences.
 */
package com.soldenix.clickmobile.marsupials.location

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.soldenix.clickmobile.marsupials.ClickMobile
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.Events.Events
import com.soldenix.clickmobile.marsupials.ForegroundService
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.exceptions.UserLoggedOutException

import com.soldenix.clickmobile.marsupials.Application.BusinessSettings
import com.soldenix.clickmobile.marsupials.Settings.GPSSettings
import com.soldenix.clickmobile.marsupials.Settings.SynchronizationSettings

import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Top-level constant, so it is visible to the whole package; the log calls below pass their tag as
 * a literal string.
 */
const val TAG = "LocationTrackingService"

class LocationTrackingService: ForegroundService() {

    companion object {
        /**
         * Both are getters, so each read gets the current application context or a new Intent with
         * the action "locationSyncListener".
         */
        private val context: Context get() = ClickMobileApplication.getAppContext()
        private val gpsIntent: Intent get() {
            val intent = Intent()
            intent.action = "locationSyncListener"
            return intent
        }

        private val DEFAULT_SYNC_INTERVAL = 15L
    }

    /**
     * Assigned at the start of onCreate; onDestroy reads all of these without a check.
     */
    private lateinit var mBinder: LocationTrackServiceBinder
    private lateinit var mSettingsChangedListener: BroadcastReceiver
    private lateinit var mUserLoggedOutListener: BroadcastReceiver
    private lateinit var mDistanceListener: ILocationChangeListener
    private lateinit var mIntervalListener: ILocationChangeListener
    private lateinit var mLocationProvider: ILocationProvider
    /**
     * Non-null only after the GPS settings report GPS on. Until then saveLocation's safe call
     * drops fixes, and onDestroy uses it to tell whether geofencing was started.
     */
    private var mLocationData: LocationsData? = null
    /**
     * Created by SyncLocations on its first run and reused by later runs; onDestroy closes the
     * DAL.
     */
    private var mDAL: DAL? = null
    private var mNetwork: Network? = null
    private var mTimer: Timer? = null

    override fun onCreate() {
        super.onCreate()
        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "LocationTrackingService created")
        mBinder = LocationTrackServiceBinder()
        // Two distinct listener objects, so distance and interval registrations can each be
        // removed in onDestroy; both end in saveLocation.
        mDistanceListener = object : ILocationChangeListener {
            override fun onLocationChange(location: LocationUnit) {
                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "distance listener: $location")
                saveLocation(location)
            }
            override fun onGetLocationError(exception: Exception) {
                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "distance listener error: ${exception.message}", exception.stackTrace)
            }
        }
        mIntervalListener = object : ILocationChangeListener {
            override fun onLocationChange(location: LocationUnit) {
                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "interval listener: $location")
                saveLocation(location)
            }
            override fun onGetLocationError(exception: Exception) {
                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "interval listener error: ${exception.message}", exception.stackTrace)
            }
        }

        // The shared provider from Locations, the same instance for every run of the service.
        mLocationProvider = Locations.api
        // A settings change stops this instance and asks the application to start tracking again,
        // so the settings are read anew.
        mSettingsChangedListener = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "settings changed, recreate service")
                this@LocationTrackingService.stopSelf()
                ClickMobileApplication.startLocationTracking() //start tracking with new settings
            }
        }
        mUserLoggedOutListener = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "user logged out, stop service")
                this@LocationTrackingService.stopSelf()
            }
        }
        // Subscribed before activation, so a logout or settings change during the asynchronous
        // setup still stops the service; onDestroy unsubscribes both.
        Events.getInstance().register(mSettingsChangedListener, "settings_changed")
        Events.getInstance().register(mUserLoggedOutListener, "userLoggedOut")
        // The try only covers what activate throws at once; errors that arrive later come through
        // the onError callbacks instead.
        try {
            mLocationProvider.activate(true, object : ICallback<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "activate location provider succeeded")

                    // The user is checked again at each asynchronous step because a logout can
                    // happen while a call is pending.
                    if (Authentication.getInstance().hasCurrentUser()) {
                        BusinessSettings.getInstance().getGPSSettings(object : ICallback<GPSSettings> {
                            override fun onSuccess(result: GPSSettings?) {
                                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "get gps settings succeeded")

                                // A null settings result counts as GPS off and falls through to
                                // stopSelf.
                                if (result?.isGPSOn() == true) {
                                    // The store is created before any updates are registered, so
                                    // the first fix already has somewhere to go.
                                    mLocationData = LocationsData(result)
                                    mLocationProvider.registerDistanceUpdates(mDistanceListener, result.minDistance)
                                    // Today's tasks are fenced while the technician is tracked.
                                    GeoFencingController.initialize()

                                    if (Authentication.getInstance().hasCurrentUser()) {
                                        BusinessSettings.getInstance().getSynchronizationSettings(object : ICallback<SynchronizationSettings> {
                                            override fun onSuccess(result: SynchronizationSettings) {
                                                // The interval arrives in seconds and is passed on
                                                // in milliseconds: 60 becomes 60000.
                                                startTimer(result.syncLocationsInSecondsInterval)
                                            }

                                            override fun onError(error: Exception?) {
                                                //fallback to 3 minutes interval
                                                startTimer()
                                            }

                                            // Despite its name, this registers interval updates
                                            // with the provider; the 3-minute default is 180 s,
                                            // which is 180000 ms.
                                            private fun startTimer(intervalInSec: Long = TimeUnit.MINUTES.toSeconds(3)) {
                                                if (Authentication.getInstance().hasCurrentUser()) {
                                                    mLocationProvider.registerIntervalUpdates(mIntervalListener, TimeUnit.SECONDS.toMillis(intervalInSec))
                                                }
                                            }
                                        })
                                    } else {
                                        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.warning, "no user, stop service")
                                        this@LocationTrackingService.stopSelf()
                                    }
                                } else {
                                    // GPS tracking is off in the settings, so the service has
                                    // nothing to do.
                                    this@LocationTrackingService.stopSelf()
                                }
                            }

                            override fun onError(error: Exception?) {
                                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "get gps settings failed: ${error?.message}", error?.stackTrace)
                                this@LocationTrackingService.stopSelf()
                            }
                        })
                    } else {
                        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.warning, "no user, stop service")
                        this@LocationTrackingService.stopSelf()
                    }
                }

                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "activate location provider failed: ${error?.message}", error?.stackTrace)
                    this@LocationTrackingService.stopSelf()
                }
            })
        } catch (e: GpsDisabledException) {
            LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "gps disabled")
            this@LocationTrackingService.stopSelf()
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "activate location provider failed: ${e.message}", e.stackTrace)
            this@LocationTrackingService.stopSelf()
        }
    }

    /**
     * With no signed-in user, the service stops and the fix is dropped. The store call runs on a
     * GlobalScope coroutine, outside the service's lifecycle. Each successful save launches a full
     * SyncLocations run, so every stored fix leads to an upload attempt.
     */
    private fun saveLocation(location: LocationUnit) {
        if (Authentication.getInstance().hasCurrentUser()) {
            GlobalScope.launch {
                mLocationData?.save(location, object : ICallback<Boolean> {
                    override fun onSuccess(result: Boolean?) {
                        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "location saved: $location")
                        GlobalScope.launch { SyncLocations().run() }
                    }

                    override fun onError(error: Exception?) {
                        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "save location failed: $location, reason: ${error?.message}")
                    }
                })
            }
        } else {
            this.stopSelf()
        }
    }

    /**
     * Returns the binder through which a bound client can reach this service instance.
     */
    override fun onBind(intent: Intent?): IBinder = mBinder

    override fun buildNotification(builder: NotificationCompat.Builder): Notification {
        val intent = Intent(this, ClickMobile::class.java)
        // Tapping the notification opens the ClickMobile activity.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        return builder.setSmallIcon(R.mipmap.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(ClickMobileApplication.getAppContext().resources, R.mipmap.app_ic))
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(applicationContext.getString(R.string.location_banner_description_text))
                .setContentIntent(pendingIntent)
                .build()
    }

    /**
     * The unregister calls run for both listeners even if setup stopped before they were
     * registered. mLocationData is set only on the path that calls
     * GeoFencingController.initialize, so stop runs only after an initialize.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDAL?.close()
        mLocationData?.close()
        mTimer?.cancel()
        mLocationProvider.unregisterUpdates(mDistanceListener)
        mLocationProvider.unregisterUpdates(mIntervalListener)
        Events.getInstance().unregister(mSettingsChangedListener)
        Events.getInstance().unregister(mUserLoggedOutListener)
        if (mLocationData != null) GeoFencingController.stop()
        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "LocationTrackingService destroyed")
    }

    private inner class LocationTrackServiceBinder: Binder() {
        /**
         * Gives a bound caller direct access to the running service object.
         */
        val service: LocationTrackingService get() = this@LocationTrackingService
    }

    /**
     * Runs on the calling thread, which here is a GlobalScope coroutine. A UserLoggedOutException
     * raised while the DAL is set up or queried is caught below and only ends this run with a log
     * entry.
     */
    inner class SyncLocations: Runnable {
        override fun run() {
            LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "sync locations")
            try {
                if (mDAL == null)
                    mDAL = DAL(DAL.DBType.USER)
                if (mNetwork == null)
                    mNetwork = Network()
                mDAL?.apply {
                    this.getLocations(object : ICallback<MutableList<LocationUnit>> {
                        override fun onSuccess(result: MutableList<LocationUnit>) {
                            // The rows are copied so the last known location can be added to the
                            // batch without changing the list that came from the DAL.
                            val copy = ArrayList<LocationUnit>(result.size)
                            copy.addAll(result)
                            // The newest stored fix of this batch: the rows up to it are the ones sent.
                            val sentUpTo = result.maxOfOrNull { it.dateTaken.time }
                            // When nothing is stored, the provider's last known location is sent
                            // instead. sentUpTo is then null, so no rows are deleted after that
                            // send.
                            if (copy.isEmpty()) {
                                mLocationProvider.getLastLocation()?.apply {
                                    LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "sync locations: locations list empty, inserting the last known location")
                                    copy.add(this)
                                } ?: run {
                                    LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.warning, "sync locations: locations list empty, failed to get the last known location")
                                }
                            }

                            // Still empty means there was no stored row and no last known
                            // location, so nothing is sent.
                            if(!copy.isEmpty()) {
                                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "send locations list to server")
                                mNetwork?.sendLocations(copy, object : ICallback<Boolean> {
                                    override fun onSuccess(result: Boolean?) {
                                        // Stored rows are deleted only after the server accepts
                                        // the batch, and only those of the batch: fixes saved
                                        // since it was read go out with the next sync, and so do
                                        // the rows of a batch whose sending failed.
                                        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "locations sync succeeded, delete the locations sent")
                                        try {
                                            // The delete is bounded by the newest timestamp read,
                                            // not by the row count, so a fix stored during the
                                            // upload is kept for the next sync.
                                            if (sentUpTo != null) mDAL?.apply {
                                                this.deleteLocations(sentUpTo, object : ICallback<Int> {
                                                    override fun onSuccess(result: Int?) {
                                                        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.info, "delete locations succeeded")
                                                    }

                                                    override fun onError(error: Exception) {
                                                        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "delete locations failed, error: ${error.message}", error.stackTrace)
                                                    }
                                                })
                                            }
                                        } catch (e: UserLoggedOutException) {
                                            LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "get dal failed: $e", e.stackTrace)
                                        }
                                    }

                                    override fun onError(error: Exception) {
                                        LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "locations sync error: ${error.message}", error.stackTrace)
                                    }
                                })
                            }
                        }

                        override fun onError(error: Exception) {
                            LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "locations sync error: ${error.message}", error.stackTrace)
                        }
                    })
                }
            } catch (e: UserLoggedOutException) {
                LogManager.getLogManager().WriteLog("LocationTrackingService", LogManager.LogLevel.error, "get dal failed: $e", e.stackTrace)
            }
        }
    }
}
