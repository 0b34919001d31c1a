/*
 * Builds a receiver that updates the presenter's time sheet DAO when its temporary key is
 * replaced. It acts only if the DAO still has a temporary key. It then reads an
 * ObjectKeyReplacedEvent from the intent and writes the replacement key into the DAO's "Key"
 * property.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent

internal class SubmitPresenterKeyReplacedListener(private val presenter: SubmitPresenter) : () -> BroadcastReceiver {

    override fun invoke() = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            presenter.timeSheetDao?.let { tsDao ->
                if(!tsDao.hasTempKey()) {
                    return@let
                }

                val event = ObjectKeyReplacedEvent()
                event.fromIntent(intent)

                // If the event lists no replacement for the current key, the DAO is left
                // unchanged.
                event.getReplacement(presenter.timeSheetDao!!.key)?.let {
                    presenter.timeSheetDao?.SetPropertyValue("Key", it.toKey)
                }
            }
        }
    }
}
