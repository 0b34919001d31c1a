/*
 * Exception holding the message of a failed unsubmit.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

class UnSubmitFailed(val msg: String) : Exception(msg)
