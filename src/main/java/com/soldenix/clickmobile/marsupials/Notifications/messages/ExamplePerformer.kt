package com.soldenix.clickmobile.marsupials.Notifications.messages

import android.widget.Toast
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushAction
import com.soldenix.clickmobile.marsupials.Notifications.LocalPushPerformer
import com.soldenix.clickmobile.marsupials.R

/**
 * Demonstrates an example usage of a [LocalPushPerformer]
 *
 * This performer is to be set on a [LocalMessage] to register the correct actions performed.
 */
class ExamplePerformer : LocalPushPerformer() {

    /**
     * Callback to be called when a local push action is received
     *
     * @param action The corresponding [LocalPushAction] to the selected action
     */
    override fun onActionReceived(action: LocalPushAction) {
        // Actions are told apart by their label resource id, so two actions with the same label
        // are handled the same way.
        when (action.name) {
            R.string.cancel -> {
                Toast.makeText(
                    ctx,
                    "ExamplePerformer: Cancel action clicked",
                    Toast.LENGTH_LONG
                ).show()
            }
            // Any other action name matches no branch and is ignored.
            R.string.ok -> {
                Toast.makeText(
                    ctx,
                    "ExamplePerformer: ok action clicked",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
