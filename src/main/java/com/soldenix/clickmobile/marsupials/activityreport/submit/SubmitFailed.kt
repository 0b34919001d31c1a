/*
 * Exception whose msg is also passed on as the Exception message.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

class SubmitFailed(val msg: String): Exception(msg) {}
