/*
 * A Runnable that parses an ObjectKeyReplacedEvent from the stored intent only when run, then
 * passes it to fragment.onObjectKeyReplaced on the running thread.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.Intent
import com.soldenix.clickmobile.marsupials.Events.ObjectKeyReplacedEvent

internal class ObjectKeyReplacedTask (private val fragment:BaseCollectionFragment, private val intent:Intent): Runnable {
    override fun run() {
        val event = ObjectKeyReplacedEvent()
        event.fromIntent(intent)
        fragment.onObjectKeyReplaced(event)
    }

}
