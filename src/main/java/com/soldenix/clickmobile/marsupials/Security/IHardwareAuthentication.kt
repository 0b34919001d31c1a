package com.soldenix.clickmobile.marsupials.Security

import android.content.Intent

import com.soldenix.clickmobile.marsupials.ICallback

import kotlin.Pair

/**
 * IHardwareAuthentication
 * Interface for local hardware authentication mechanism
 * isSupportedDevice    - check if hardware authentication is supported on current device (Finger)
 * isRegister           - check if current user is register in hardware authentication mechanism
 * register             - register current user to hardware authentication mechanism
 * authenticate         - authenticate current user
 * unregister           - unregister current user
 * cancel               - cancel current hardware authentication operation
 */
interface IHardwareAuthentication {
    fun isSupportedDevice()     : Boolean

    /**
     * Answers synchronously for the given user name; the other operations report through
     * callbacks.
     */
    fun isRegister          (userName: String)                      : Boolean
    fun register            (userName: String, callback: ICallback<*>)  : Unit
    fun authenticate        (userName: String, callback: ICallback<*>)  : Unit
    fun unregister          (userName: String, callback: ICallback<*>)  : Unit

    /**
     * Cancels the operation in progress, if any.
     */
    fun cancel              ()                      : Unit

    /**
     * The listener receives help tips produced during the operation.
     */
    fun setHelpTipsListener (listener: HelpListener?): Unit

    /**
     * @return pair of string and intent. intent is the intent to navigate to perform the needed operation
     *  string is the type of operation to perform
     */
    fun getDeviceConfigurationsNeeds () : Pair<String, Intent>? = null
}
