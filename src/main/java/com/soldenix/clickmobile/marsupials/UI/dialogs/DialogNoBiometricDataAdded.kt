/*
 * Tells the user that no fingerprints are set up. It offers a settings button and, when
 * showUsePassword is true, a second button; both clicks go through this class's onClick to the
 * nested listener.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.soldenix.clickmobile.marsupials.R

class DialogNoBiometricDataAdded(context: Context, showUsePassword: Boolean, private var mListner: DialogNoBiometricAddedListener) : AlertDialog(context), android.content.DialogInterface.OnClickListener {

    init {
        this.setTitle(getContext().getString(R.string.fingerprint_error_no_fingerprints))
        this.setMessage(getContext().getString(R.string.finger_print_missing_configuration_msg))
        this.setButton(android.content.DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.action_settings), this)

        // Without this flag the dialog has a single button, and onUseFingerPrintClicked can never
        // fire.
        if (showUsePassword) {
            this.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.use_password), this)
        }
    }

    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        when (which) {
            android.content.DialogInterface.BUTTON_POSITIVE -> {
                mListner.onSettingsButtonclicked()
            }
            // The negative button is labelled with R.string.use_password, yet it calls
            // onUseFingerPrintClicked.
            android.content.DialogInterface.BUTTON_NEGATIVE -> mListner.onUseFingerPrintClicked()
        }
    }

    interface DialogNoBiometricAddedListener {
        fun onSettingsButtonclicked()

        fun onUseFingerPrintClicked()
    }
}
