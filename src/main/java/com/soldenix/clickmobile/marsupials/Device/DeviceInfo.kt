/*
 * Reads device state through the application context: connectivity, location providers,
 * permissions, fingerprint and lock-screen support, memory, database file sizes, battery and
 * screen size. Most getters query a system service or Runtime on every access, so values are
 * current but not free to read; only the screen size is cached in the instance after its first
 * lookup. The main database size depends on the user name held by Authentication, while the log
 * database has a fixed name. recordDeviceInfo gathers several of these readings and sends each as
 * a Metrics value, and the two other record methods send bare named markers.
 */
package com.soldenix.clickmobile.marsupials.Device

import android.Manifest
import android.app.KeyguardManager
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.fingerprint.FingerprintManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import android.util.Size
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.analytics.Metrics

import java.io.File

/**
 * Provides access to information about the device.
 */
open class DeviceInfo {
    /**
     * Set by the first getScreenSize call and kept for the life of this instance; each new
     * DeviceInfo starts with an empty cache.
     */
    private var cachedScreenSize: Size? = null
    /**
     * Get if we have network access (data or wifi).
     */
    val isOnline: Boolean
        get() {
            // Cast to a nullable type so a missing service gives false instead of a crash.
            val cm = ClickMobileApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (cm != null) {
                // activeNetworkInfo is null when there is no default network; both that case and a
                // network that is not connected return false.
                val netInfo = cm.activeNetworkInfo
                if (netInfo != null && netInfo.isConnected)
                    return true
            }
            return false
        }

    /**
     * Get if the GPS location provider is enabled.
     */
    val isGpsEnabled: Boolean
        get() {
            val locationManager = ClickMobileApplication.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

    /**
     * Get if we have high accuracy location method
     */
    val isLocatingMethodHighAccuracy: Boolean
        get() {
            // True only when both the GPS and the network providers are enabled; if either is off
            // the result is false, unlike isGpsEnabled which checks GPS alone.
            val locationManager = ClickMobileApplication.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )
        }

    /**
     * Get this device's Android ID.
     */
    fun getDeviceId(): String {
        val context = ClickMobileApplication.getAppContext()
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Get devices serial number.
     */
    val serial: String
        get() = android.os.Build.SERIAL

    /**
     * Get devices manufacturer.
     */
    val manufacturer: String
        get() = android.os.Build.MANUFACTURER


    /**
     * Get devices model.
     */
    val model: String
        get() = android.os.Build.MODEL


    /**
     * Needs an active network first, then looks at that network's capabilities; a null
     * capabilities object also gives false.
     */
    fun hasWifiConnection(): Boolean {
        val cm = ClickMobileApplication.getAppContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (cm != null && cm.activeNetworkInfo != null) {
            val nc: NetworkCapabilities? = cm.getNetworkCapabilities(cm.activeNetwork)
            if(nc != null)
                return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            return false
        }
        return false
    }

    /**
     * Get devices amount of free memory.
     */
    val freeMemory: Long
        get() = Runtime.getRuntime().freeMemory()

    /**
     * Get devices amount of total memory.
     */
    val totalMemory: Long
        get() =
            Runtime.getRuntime().totalMemory()

    val mainDBsize: Long
        get() {
            val auth = Authentication.getInstance()
            val userDbName = auth.currentUserName.replace("@", "_")
            return getDBfileSize(userDbName)
        }


    /**
     * The log database lives in the same databases directory under the fixed name "LOG".
     */
    val logDBsize: Long
        get() = getDBfileSize("LOG")

    val batteryLevel: Int
        get() {
            // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage; the non-null cast
            // means a missing service throws here.
            val bm = ClickMobileApplication.getAppContext().getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }

    val networkConnectionType: Int
        get() {
            val cm = ClickMobileApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (cm != null && cm.activeNetworkInfo != null) {
                val nc: NetworkCapabilities? = cm.getNetworkCapabilities(cm.activeNetwork)
                if(nc != null) {

                    // Wi-Fi is checked first, so a network reporting both transports returns
                    // TRANSPORT_WIFI; no active network, no capabilities, or neither transport
                    // (such as ethernet) gives -1.
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        return NetworkCapabilities.TRANSPORT_WIFI
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        return NetworkCapabilities.TRANSPORT_CELLULAR

                }
            }
            return -1
        }

    fun hasLocationAccess(): Boolean
    {
        return ContextCompat.checkSelfPermission(ClickMobileApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun hasExternalStorageAccess(): Boolean
    {
        // True only when both the read and the write storage permissions are granted.
        return ContextCompat.checkSelfPermission(ClickMobileApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ClickMobileApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    fun hasCameraAndStorageAccess(): Boolean
    {
        // Requires all three: storage read, storage write and camera.
        return ContextCompat.checkSelfPermission(ClickMobileApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ClickMobileApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ClickMobileApplication.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    fun hasFingerPrintSensor(): Boolean {
        val fingerprintManager = ClickMobileApplication.getAppContext().getSystemService(FingerprintManager::class.java)

        // The manager is null on devices without fingerprint support, which gives false.
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
    }


    fun hasSecuredLockScreen(): Boolean {
        val keyguardManager = ClickMobileApplication.getAppContext().getSystemService(KeyguardManager::class.java)

        // isKeyguardSecure is true when a PIN, pattern or password protects the lock screen.
        return keyguardManager != null && keyguardManager.isKeyguardSecure()
    }


    fun hasFingerPrintsEnrolled(): Boolean {
        val fingerprintManager = ClickMobileApplication.getAppContext().getSystemService(FingerprintManager::class.java)
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints()
    }

    /**
     * Returns a fixed constant; open so a subclass can supply another value.
     */
    open fun getBuildNumber(): Int {
        return 3635
    }


    /**
     * Always false whatever permissions have been granted; it does not consult smsPermissions.
     */
    fun hasReadSmsPermission(): Boolean {
        return false
    }

    /**
     * Builds a new array on every access.
     */
    val smsPermissions: Array<String>
        get() = arrayOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS
        )

    fun isSyncAutoActive(): Boolean {
        return ContentResolver.getMasterSyncAutomatically()
    }

    fun getScreenSize(): Size {
        if (cachedScreenSize == null) {
            val mWindowManager = ClickMobileApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = mWindowManager.getDefaultDisplay()
            val realSize = Point()
            // Display.getSize gives the area available to the app, which can be smaller than the
            // physical display.
            display.getSize(realSize)
            cachedScreenSize = Size(realSize.x, realSize.y)
        }
        return cachedScreenSize!!
    }

    private fun getDBfileSize(userDbName: String?): Long {
        // A null or empty name returns 0 without touching disk, and a missing file also returns 0,
        // so 0 does not tell an absent database from an empty one.
        if (userDbName != null && userDbName.length > 0) {
            val dbPath = ClickMobileApplication.getAppContext().getDatabasePath(userDbName).absolutePath
            val dbFile = File(dbPath)
            return if (dbFile.exists()) dbFile.length() else 0
        }
        return 0
    }

    val CPUinfo: String
        get() {
            // Produces a single line, "abi: " followed by Build.CPU_ABI and a newline.
            val build = java.lang.StringBuffer()
            build.append("abi: ")
            build.append(android.os.Build.CPU_ABI)
            build.append("\n")

            return build.toString()
        }

    fun recordDeviceInfo() {
        // Each reading is reported as a start immediately followed by a stop carrying the value,
        // so the recorded duration is close to zero and the value carries the data: battery
        // percent, transport type or -1, memory in bytes, database sizes in bytes.
        var opId = Metrics.getInstance().start("Device", "Battery")
        Metrics.getInstance().stop(opId, batteryLevel!!.toLong())
        opId = Metrics.getInstance().start("Device", "Network")
        Metrics.getInstance().stop(opId, networkConnectionType!!.toLong())
        opId = Metrics.getInstance().start("Device", "FreeMemory")
        Metrics.getInstance().stop(opId, freeMemory)
        opId = Metrics.getInstance().start("Device", "TotalMemory")
        Metrics.getInstance().stop(opId, totalMemory)
        opId = Metrics.getInstance().start("Device", "DBsize")
        // mainDBsize reads Authentication's current user name, so this step relies on that
        // instance being available.
        Metrics.getInstance().stop(opId,  mainDBsize)
        opId = Metrics.getInstance().start("Device", "LogFileSize")
        Metrics.getInstance().stop(opId,  logDBsize)
    }

    fun recoredErrorHandling(errorHandlingAction: String) {
        // Sends a start and stop pair named by the action with no value, marking only that the
        // action happened.
        val opId = Metrics.getInstance().start("Device", errorHandlingAction)
        Metrics.getInstance().stop(opId)
    }

    fun recoredFileStatus(fileStatus: String) {
        // Works like recoredErrorHandling: a start and stop pair named by the status, with no
        // value.
        val opId = Metrics.getInstance().start("Device", fileStatus)
        Metrics.getInstance().stop(opId)
    }
}
