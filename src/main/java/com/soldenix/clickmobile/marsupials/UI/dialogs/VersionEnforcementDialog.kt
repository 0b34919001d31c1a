/*
 * Asks the user to update the app, either forced or as a suggestion, and can never be cancelled by
 * back press or an outside touch. Both modes get a positive and a negative button whose texts are
 * chosen by force. The show override rebinds both buttons so only onClick decides what happens.
 * Positive always reports an update click, while negative signs out in forced mode and just
 * dismisses in suggest mode.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.soldenix.clickmobile.marsupials.R

class VersionEnforcementDialog(context: Context, val force: Boolean, var listener: VersionEnforcementListener?) : AlertDialog(context), DialogInterface.OnClickListener {

    init {
        this.setCancelable(false)

        // Each pair is the positive label followed by the negative label; in forced mode the
        // negative button becomes the sign-out action.
        val dialogContent: Pair<Int, Int> = when (force) {
            true -> {
                setTitle(R.string.version_enforcement_force_title)
                setMessage(context.getString(R.string.version_enforcement_force_msg))
                Pair(R.string.version_enforcement_force_button_pos, R.string.sign_me_out)

            }
            false -> {
                setTitle(R.string.version_enforcement_suggest_title)
                setMessage(context.getString(R.string.version_enforcement_suggest_msg))
                Pair(R.string.version_enforcement_suggest_button_pos, R.string.version_enforcement_suggest_button_neg)

            }
        }
        val (constant1, constant2) = dialogContent
        setButton(BUTTON_POSITIVE, context.getString(constant1), this)
        setButton(BUTTON_NEGATIVE, context.getString(constant2), this)
    }

    /**
     * Any other which value is ignored, and with a null listener the update and sign-out presses
     * do nothing and the dialog stays open.
     */
    override fun onClick(di: DialogInterface?, which: Int) {

        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                when (force) {
                    true -> listener?.onSignOutClicked()
                    false -> dismiss()
                }
            }
            DialogInterface.BUTTON_POSITIVE -> {
                listener?.onUpdateClicked()
            }
        }
    }

    /**
     * Must run after super.show(), since the buttons only exist once the dialog is created;
     * without these handlers the standard handling would close the dialog after every press, even
     * when forced.
     */
    override fun show() {
        super.show()
        // Own click handlers, so the buttons do not dismiss the dialog by themselves
        getButton(BUTTON_POSITIVE).setOnClickListener {
            onClick(this@VersionEnforcementDialog, BUTTON_POSITIVE)
        }
        getButton(BUTTON_NEGATIVE).setOnClickListener {
            onClick(this@VersionEnforcementDialog, BUTTON_NEGATIVE)
        }
    }


    /**
     * Callbacks for the two actions that keep the dialog open; closing the dialog after them is up
     * to the implementer.
     */
    interface VersionEnforcementListener {
        fun onUpdateClicked()

        fun onSignOutClicked()
    }

}
