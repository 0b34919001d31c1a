/*
 * Handles SMS broadcasts by joining the message parts on a private background thread. If the
 * joined text ends in "Code: " followed by six digits, those digits are posted to the listener on
 * the main thread. The worker thread starts when the receiver is built and runs until clear(),
 * which drops pending work on both handlers and stops the thread.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Telephony
import java.util.regex.Pattern

class SmsBroadcastReceiver(
    listener : SmsReceivedListener?) : BroadcastReceiver(){

    /**
     * Mutable and nullable; when it is null, matched codes are discarded.
     */
    var listener = listener

    companion object {
        val TAG = "SmsBroadcastReceiver"
        /**
         * The trailing $ means the code must end the message. For example, "Your Code: 123456"
         * matches, but "Code: 123456." does not.
         */
        val CODE_REGEX = "\\bCode: \\b[0-9]{6}$"
        const val DIGITS_COUNT = 6
    }

    private val handlerThread = HandlerThread(TAG).apply { start() }
    private val workerHandler = Handler(handlerThread.looper)
    val mainHandler = Handler(Looper.getMainLooper())
    val pattern = Pattern.compile(CODE_REGEX)

    override fun onReceive(context: Context?, intent: Intent?) {
        workerHandler.post {
            // Multi-part messages are joined in order before matching.
            val smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            val stringBuilder = StringBuilder()
            for (smsMessage in smsMessages) {
                stringBuilder.append(smsMessage.messageBody)
            }
            val wholeMessage = stringBuilder.toString()

            stringBuilder.setLength(0)

            val patternMatcher = pattern.matcher(wholeMessage)

            if (patternMatcher.find()){
                // Because the match is anchored to the end, the last DIGITS_COUNT characters are
                // the code. For example, "Code: 482910" has length 12, and substring(6, 12) gives
                // "482910".
                val code = wholeMessage.substring(wholeMessage.length - DIGITS_COUNT, wholeMessage.length)
                mainHandler.post {
                    listener?.onCodeReceived(code)
                }
            }
        }
    }

    fun clear() {
        mainHandler.removeCallbacksAndMessages(null)
        workerHandler.removeCallbacksAndMessages(null)
        // After this, onReceive can no longer run work on the stopped thread.
        handlerThread.quitSafely()
    }
    interface SmsReceivedListener {
        fun onCodeReceived(code : String)
    }
}
