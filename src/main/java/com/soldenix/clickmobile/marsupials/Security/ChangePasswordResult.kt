/*
 * Wraps a change-password service response and turns its result code into an outcome and a
 * user-facing message. On construction it picks one indication object: the first entry of the
 * valid-indications array, else the first entry of the error-indications array, else null. Callers
 * then ask isPasswordChangeSuccessful or getErrorReason, both of which read serviceResult from
 * that object. errorMessage is mutable state shared by getErrorReason and getPwdResultState, so
 * whichever of them runs last decides its text.
 */
package com.soldenix.clickmobile.marsupials.Security

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R
import org.json.JSONObject

class ChangePasswordResult (var changePwdJson: JSONObject){


    /**
     * Set only by parseResultArray; null when neither array has entries, in which case the query
     * methods return false and -1.
     */
    var pwdIndicateObject :JSONObject ? = null

    /**
     * Stays -1 until getErrorReason finds a serviceResult in the indication object.
     */
    var serviceResult: Int = -1
    var errorMessage: String? = null
    enum class ChangePwdResultStates{
        UNKNOWN,
        PASSOWRD_EXCEPTION,
        PASSWORD_ALL_GOOD,
        PASSWORD_HISTORY_POLICY_ERROR_OR_BLOCK_LIST,
        PASSWORD_ERROR,
        MOBILE_PASSWORD_COUNTER_ONE_LAST_TRY_BEFORE_BLOCKAGE

    }

    init{
        parseResultArray()
    }

    companion object {
        val JSON_SERVICE_RESULT = "serviceResult"
        val JSON_SECTION = "section"
        val JSON_IMAGE_LINK = "imageLink"
        val JSON_MSG_HEADER1 = "msgHeader1"
        val JSON_MSG_HEADER2 = "msgHeader2"
        val JSON_MSG_BODY = "msgBody"
        val JSON_MSG_CONTANT = "msgContant"
        val JSON_PWD_VALID_INDICATION_KEY = "passwordValidIndications"
        val JSON_PWD_ERROR_INDICATION_KEY = "passwordErrorIndications"
    }

    fun parseResultArray(){
        // The valid array wins even when the error array also has entries; getJSONArray throws if
        // the key holds something other than an array.
        if(changePwdJson.has(JSON_PWD_VALID_INDICATION_KEY) && changePwdJson.getJSONArray(JSON_PWD_VALID_INDICATION_KEY).length()>0){
            pwdIndicateObject =  changePwdJson.getJSONArray(JSON_PWD_VALID_INDICATION_KEY).get(0) as JSONObject
        }else if(changePwdJson.has(JSON_PWD_ERROR_INDICATION_KEY)  && changePwdJson.getJSONArray(JSON_PWD_ERROR_INDICATION_KEY).length()>0){
            pwdIndicateObject =  changePwdJson.getJSONArray(JSON_PWD_ERROR_INDICATION_KEY).get(0) as JSONObject
        }else{
            pwdIndicateObject = null
        }
    }

    fun isPasswordChangeSuccessful():Boolean{
        if(pwdIndicateObject?.has(JSON_SERVICE_RESULT) == true){

            // Example: a serviceResult of 3 maps to PASSWORD_ALL_GOOD and returns true, while 22
            // returns false and also sets errorMessage to the history-policy text.
            return (getPwdResultState(pwdIndicateObject!!.getInt(JSON_SERVICE_RESULT)) == ChangePwdResultStates.PASSWORD_ALL_GOOD)
        }
        return false
    }

    /**
     * Returns the raw code rather than a state and does not call getPwdResultState, so
     * errorMessage here comes only from msgContant.
     */
    fun getErrorReason():Int{
        if(pwdIndicateObject?.has(JSON_SERVICE_RESULT) == true){
            serviceResult = pwdIndicateObject!!.getInt(JSON_SERVICE_RESULT)
            if(pwdIndicateObject!!.has(JSON_MSG_CONTANT)){
                 // msgContant must be a JSONObject containing msgHeader1, or the cast or getString
                 // throws.
                 errorMessage = (pwdIndicateObject!!.get(JSON_MSG_CONTANT) as JSONObject).getString(JSON_MSG_HEADER1)
            }
            return serviceResult
        }
        return -1
    }

    /**
     * Maps 22, 23 and 6 to their states with localized messages; any other code except 3 becomes
     * UNKNOWN with the generic exception text, and 3 leaves errorMessage untouched.
     */
    fun getPwdResultState(serviceResult:Int):ChangePwdResultStates{
        when(serviceResult){
            3->{
                return ChangePwdResultStates.PASSWORD_ALL_GOOD
            }
            22->{
                errorMessage = ClickMobileApplication
                    .getAppContext()
                    .getString(R.string.psw_error_password_history_policy_error)
                return ChangePwdResultStates.PASSWORD_HISTORY_POLICY_ERROR_OR_BLOCK_LIST
            }
            23->{
                errorMessage = ClickMobileApplication
                    .getAppContext()
                    .getString(R.string.psw_error_password_counter_one_last_try_before_block)
                return ChangePwdResultStates.MOBILE_PASSWORD_COUNTER_ONE_LAST_TRY_BEFORE_BLOCKAGE
            }
            6->{
                errorMessage = ClickMobileApplication
                    .getAppContext()
                    .getString(R.string.psw_error_password_error)
                return ChangePwdResultStates.PASSWORD_ERROR
            }
            else->{
                errorMessage = ClickMobileApplication
                    .getAppContext()
                    .getString(R.string.psw_error_password_exception)
                return ChangePwdResultStates.UNKNOWN
            }
        }
    }
}
