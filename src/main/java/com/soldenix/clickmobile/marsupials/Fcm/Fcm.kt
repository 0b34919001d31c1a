/*
 * Keeps a Firebase API key from the server, encrypted, in the default shared preferences, and
 * builds a Firebase app named "FIREBASE" from it to fetch a push token. refreshAppKey gets the key
 * through Network, and saveAppKey encrypts it, stores the bytes as text and sets a rebuild flag
 * when the stored text changed. getToken runs on a GlobalScope coroutine: it decrypts the stored
 * key, reuses or rebuilds the named app according to the flag, and passes the instance-ID token to
 * the callback. The stored key and the rebuild flag are the shared state, so a key must be saved
 * before getToken can succeed.
 */
package com.soldenix.clickmobile.marsupials.Fcm

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.Networking.Network
import com.soldenix.clickmobile.marsupials.await
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import java.util.Arrays
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private const val TAG = "FireBaseRemotePush"

private const val SP_ARG_APP_KEY = "f_b_a_k"
private const val APP_KEY_ALIAS = "f_b_a_k_a"
private const val APP_ID = "YOUR_FIREBASE_APP_ID"
private const val PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
private const val NAME = "FIREBASE"
private const val SP_ARG_CREATE_NEW_APP = "f_b_c_n_a"

class Fcm {

    companion object {

        @JvmStatic
        internal fun getSp(): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext())
        }

        @JvmStatic
        internal fun getFireBaseInstance(): FirebaseInstanceId? {
            // Null when no key is stored or when parsing or decryption failed; getToken then
            // reports an error to its callback.
            val key1 = getAppKeyFromSp()
            key1?.let { key ->
                return FirebaseInstanceId.getInstance(createApp(key, APP_ID, PROJECT_ID))
            }
            return null
        }

        @JvmStatic
        private fun createApp(key: String, appId: String = APP_ID, projId: String = PROJECT_ID): FirebaseApp {

            // The flag defaults to true when it was never written, so the first call after install
            // always builds a new app.
            val createNewApp = isNewAppCreationNeeded()
            var firebaseApp = FirebaseApp.getApps(ClickMobileApplication.getAppContext())?.find { app: FirebaseApp? ->
                app?.name == NAME
            }
            // An existing app is reused only while the flag is false; otherwise it is deleted and
            // rebuilt so that a changed key takes effect.
            if (firebaseApp == null || createNewApp) {

                if (firebaseApp != null) {

                    firebaseApp.delete()
                }

                FirebaseApp.getApps(ClickMobileApplication.getAppContext())?.remove(firebaseApp)
                // Cleared before the build, so later calls reuse this app until saveAppKey stores
                // a different key.
                setNewAppCreationNeeded(false)
                val builder = FirebaseOptions.Builder()
                    .setApiKey(key)
                    .setProjectId(projId)
                    .setApplicationId(appId)
                    .build()

                firebaseApp = FirebaseApp.initializeApp(ClickMobileApplication.getAppContext(), builder, NAME)
            }

            return firebaseApp
        }

        @JvmStatic
        fun getToken(callback: ICallback<in String>) {

            // With no dispatcher given, this runs on Dispatchers.Default, so the callback is
            // invoked from that thread and not from the caller's.
            GlobalScope.launch {
                LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Get token called")
                try {
                    val firebaseInstance = getFireBaseInstance()
                    if (firebaseInstance == null) {
                        LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Get firebase instance failed, the returned instance is null")
                        callback.onError(Exception("Firebase instance is null"))
                        return@launch
                    }

                    LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Get firebase instance succeeded")
                    val instance = firebaseInstance.instanceId
                    val result = instance.await()
                    // The token can be null, and it is passed to onSuccess as it is.
                    val token = result?.token
                    callback.onSuccess(token)
                } catch (e: Exception) {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "Get token failed: $e")
                    callback.onError(e)
                    return@launch
                }
            }
        }

        @JvmStatic
        fun clearAppKey() {
            LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Clear app key from sp")
            // Without a stored key, getAppKeyFromSp returns null until refreshAppKey saves one;
            // that save compares against null and so sets the rebuild flag.
            getSp().edit().remove(SP_ARG_APP_KEY).apply()
            FirebaseApp.getApps(ClickMobileApplication.getAppContext())?.forEach {
                it.delete()
            }
            FirebaseApp.getApps(ClickMobileApplication.getAppContext())?.clear()
        }

        @JvmStatic
        suspend fun refreshAppKey() {
            // A null from the server leaves the stored key as it was.
            val appKey : String? = getAppKeyFromServer()
            appKey?.let { key ->
                saveAppKey(key)
            }
        }

        @JvmStatic
        internal suspend fun getAppKeyFromServer(): String? = suspendCoroutine{ cont ->
            Network().getFcmAppKey(object : ICallback<String?> {
                override fun onSuccess(fcmKey: String?) {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Get fcm app key from server succeeded, app key valid: ${!fcmKey.isNullOrEmpty()}")
                    cont.resume(fcmKey)
                }

                override fun onError(error: Exception?) {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "Get fcm app key from server failed: $error")
                    cont.resume(null)
                }
            })
        }

        @JvmStatic
        private fun saveAppKey(appKey: String) {
            runBlocking {
                LogManager.getLogManager().WriteLog(TAG, LogLevel.info, "Saving app key to sp")
                val encryption = com.soldenix.clickmobile.marsupials.Security.Encryption()
                val encryptedAppKey = encryption.encrypt(APP_KEY_ALIAS, appKey)
                // Arrays.toString gives text such as "[12, -3, 7]", which is JSON array syntax, so
                // getAppKeyFromSp can parse it back.
                val newAppKeyString = Arrays.toString(encryptedAppKey)

                // Compared before the overwrite: the same ciphertext keeps the current app, while
                // a first or changed key forces a rebuild.
                setNewAppCreationNeeded(newAppKeyString != getSp().getString(SP_ARG_APP_KEY, null))
                getSp().edit().putString(SP_ARG_APP_KEY, newAppKeyString).apply()
            }
        }

        @JvmStatic
        private fun getAppKeyFromSp(): String? {
            var appKey : String? = null
            val appKeyString = getSp().getString(SP_ARG_APP_KEY, null)

            if(appKeyString != null) {
                try {
                    val jsonArray = org.json.JSONArray(appKeyString)
                    //convert the jsonArray to a ByteArray
                    val byteArray = ByteArray(jsonArray.length())
                    for (i in 0 until jsonArray.length()) {
                        // Each int is narrowed back to a signed byte, so -3 becomes the byte -3,
                        // which undoes Arrays.toString.
                        byteArray[i] = jsonArray.getInt(i).toByte()
                    }
                    val encryption = com.soldenix.clickmobile.marsupials.Security.Encryption()
                    appKey = encryption.decrypt(APP_KEY_ALIAS, byteArray)
                } catch (e: Exception) {
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "parse app key failed: $e")
                }
            }
            return appKey
        }

        @JvmStatic
        private fun isNewAppCreationNeeded(): Boolean {
            return getSp().getBoolean(SP_ARG_CREATE_NEW_APP, true)
        }

        @JvmStatic
        internal fun setNewAppCreationNeeded(isNeeded: Boolean): SharedPreferences.Editor {
            // apply writes asynchronously; the editor is returned after it has already been
            // applied.
            val editor = getSp().edit().putBoolean(SP_ARG_CREATE_NEW_APP, isNeeded)
            editor.apply()
            return editor
        }
    }
}
