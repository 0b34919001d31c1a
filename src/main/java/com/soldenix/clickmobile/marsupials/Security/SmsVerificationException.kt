/*
 * Exception for failed SMS verification whose message is picked from the given Reason; UNKNOWN has
 * no branch of its own and gets the general message.
 */
package com.soldenix.clickmobile.marsupials.Security

class SmsVerificationException(val reason: Reason) : Exception(when(reason) {
    Reason.PHONE_NOT_REGISTERED -> "User phone number not registered"
    Reason.INCORRECT_CODE -> "Incorrect sms code"
    Reason.BLOCKED_USER -> "USER_IS_BLOCKED"
    Reason.SMS_NOT_RECEIVED -> "SENDING_SMS_FAILED"


    else -> "Sms verification general error"
}) {
    enum class Reason { PHONE_NOT_REGISTERED, INCORRECT_CODE, BLOCKED_USER, SMS_NOT_RECEIVED, UNKNOWN }


}
