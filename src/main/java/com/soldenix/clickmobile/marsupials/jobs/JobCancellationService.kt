/*
 * Cancels an alarm that was scheduled with a service PendingIntent. It rebuilds that PendingIntent
 * from the request code in extra "ji" and the wrapped Intent in extra "ci", then passes it to
 * AlarmManager.cancel.
 */
package com.soldenix.clickmobile.marsupials.jobs

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.soldenix.clickmobile.marsupials.ClickMobileApplication

class JobCancellationService : IntentService(JobCancellationService::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The cancel only matches if the request code and Intent equal those used when scheduling;
        // a missing "ji" falls back to request code 0.
        val pi = PendingIntent.getService(ClickMobileApplication.getAppContext(), intent?.getIntExtra("ji",0)?:0,
                intent?.getParcelableExtra<Intent>("ci"), 0)
        alarmManager.cancel(pi)
    }
}
