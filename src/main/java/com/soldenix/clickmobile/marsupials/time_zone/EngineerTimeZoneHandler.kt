/*
 * Fetches the engineer's time zone over the network and stores it as JSON in the default shared
 * preferences, under a key built from the current user name. Reads fall back to
 * EngineerTimeZone.createLocal() when nothing is stored. sync calls getFromNetwork and then save,
 * and turns any exception from either into false. getFromNetwork turns the callback-based Network
 * call into a suspending one. save needs a signed-in user. get reads the stored value, and
 * getEngineerTimeZone blocks the calling thread around get.
 */
package com.soldenix.clickmobile.marsupials.time_zone

import android.preference.PreferenceManager
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.Security.Authentication
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

open class EngineerTimeZoneHandler {

    companion object {
        const val TAG: String = "EngineerTimeZoneHandler"
        private const val KEY = "tz_"
    }

    /**
     * Network is built on first use, so it is only created once getFromNetwork runs.
     */
    private val network  by lazy {Network()}

    /**
     * An exception from the fetch or the save is caught and returned as false instead of being
     * propagated, so callers only see success or failure.
     */
    suspend fun sync() : Boolean = runBlocking {
        LogManager.getLogManager().WriteLog(TAG,  LogManager.LogLevel.info, "sync engineer time zone started")
        var engTZ: EngineerTimeZone? = null

        try {
            engTZ =  getFromNetwork()
        }catch (e: Exception) {
            return@runBlocking false
        }

        if(engTZ != null){
            try {
                save(engTZ)
            }catch (e: Exception){
                return@runBlocking false
            }
        }
        true
    }

    @Throws(Exception::class)
    internal suspend fun save(engineerTimeZone: EngineerTimeZone) = suspendCoroutine<Any?> {
        val authentication = Authentication.getInstance()
        if(!authentication.hasCurrentUser()){
            LogManager.getLogManager().WriteLog(TAG,  LogManager.LogLevel.warning, "save engineer time zone called without user")
            throw Exception("No user")
        }
        LogManager.getLogManager().WriteLog(TAG,  LogManager.LogLevel.info, "save engineer time zone to local storage")
        val js = engineerTimeZone.toJson().toString()
        PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).edit().putString(
            getKey(),
            js
        ).apply()
        it.resume(null)
    }

    /**
     * When onError gets a null error, it resumes with a plain Exception, because
     * resumeWithException needs a non-null throwable.
     */
    internal suspend fun getFromNetwork() : EngineerTimeZone = suspendCoroutine {
        network.getEngineerTimeZone(object : ICallback<EngineerTimeZone> {
            override fun onSuccess(result: EngineerTimeZone) {
                it.resume(result)
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.info, "get engineer time zone from network succeeded: $result")
            }

            override fun onError(error: Exception?) {
                LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "get engineer time zone from network failed: $error")
                it.resumeWithException(error ?: Exception())
            }

        })
    }

    /**
     * The key depends on the user at call time, so this only sees what save wrote for the same
     * user. A stored string that is not valid JSON makes JSONObject throw.
     */
    open suspend fun get() : EngineerTimeZone {
        val js = PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).getString(getKey(), null)
        return if(js == null) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.warning, "Time zone not found, return local")
            EngineerTimeZone.createLocal()
        }
        else
            EngineerTimeZone.fromJson(JSONObject(js))
    }

    /**
     * Blocks the calling thread until get returns, so non-suspending callers such as TimeZoneUtils
     * can use it.
     */
    open fun getEngineerTimeZone() =  runBlocking{get()}


    // Stored time zones are kept per user
    private fun getKey() : String{
        val authentication = Authentication.getInstance()
        return "${KEY}${authentication.currentUserName}"
    }

}
