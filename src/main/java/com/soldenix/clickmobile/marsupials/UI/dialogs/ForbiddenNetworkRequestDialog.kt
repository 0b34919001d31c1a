/*
 * Tells the user that a network request is forbidden. The single neutral button has an empty
 * handler and relies on AlertDialog dismissing itself on click.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

import com.soldenix.clickmobile.marsupials.R

class ForbiddenNetworkRequestDialog(activity: Activity) : AlertDialog(activity) {

    init {
        setTitle(R.string.forbidden_network_request_title)
        setMessage(getContext().getString(R.string.forbidden_network_request_msg))
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.close))
        { _ , _ -> }

    }
}
