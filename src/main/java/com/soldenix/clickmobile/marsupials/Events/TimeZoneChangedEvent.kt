/*
 * Puts a time zone ID into an intent under the public tz_id key and reads it back, so senders and
 * receivers share one key.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

class TimeZoneChangedEvent : IEvent
{
    override fun getAction() = "TimeZoneChanged"
    companion object
    {
        const val KEY_TZ_ID = "tz_id"
    }
    var timeZoneId = ""
    constructor(id: String){

        timeZoneId = id

    }
    constructor(intent: Intent){
        fromIntent(intent)
    }
    override fun toIntent(): Intent
    {
        val intent = Intent(action)
        intent.putExtra(KEY_TZ_ID, timeZoneId)
        return intent
    }

    override fun fromIntent(intent: Intent?)
    {
        // A null intent or a missing extra leaves the ID as an empty string.
        timeZoneId = intent?.getStringExtra(KEY_TZ_ID) ?: ""

    }
}
