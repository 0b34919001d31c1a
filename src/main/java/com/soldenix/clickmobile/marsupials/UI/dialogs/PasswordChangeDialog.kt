/*
 * Shows a password change prompt with the same title and message in both modes, where force
 * decides whether the dialog can be cancelled and whether a negative button exists. The show
 * override replaces the positive button's handler so a press calls onClick without closing the
 * dialog. onClick forwards every press to the listener.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.soldenix.clickmobile.marsupials.R

class PasswordChangeDialog(context: Context, force: Boolean, var listener: ChangePwsEnforcementListner?) : AlertDialog(context), DialogInterface.OnClickListener {

    init {

        // The pair holds the positive label resource and an optional negative label; null in
        // forced mode means no negative button is added below.
        val dialogContent: Pair<Int, Int?> = when (force) {
            true -> {
                setTitle(R.string.change_password_dialog_title)
                setMessage(context.getString(R.string.change_password_dialog_message))
                setCancelable(false)
                Pair(R.string.change_password_dialog_button_positive, null)

            }
            false -> {
                setTitle(R.string.change_password_dialog_title)
                setMessage(context.getString(R.string.change_password_dialog_message))
                setCancelable(true)
                Pair(R.string.change_password_dialog_button_positive, R.string.change_password_dialog_button_negative)

            }
        }
        val (constant, resource) = dialogContent
        setButton(BUTTON_POSITIVE, context.getString(constant), this)
        resource?.let {
            setButton(BUTTON_NEGATIVE, context.getString(it), this)
        }

    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Runs for both buttons alike, since which is never checked; the non-null assertion throws
        // if no listener was set.
        listener!!.onUpdateClicked()
    }

    /**
     * The button only exists after super.show(), so its handler must be replaced afterwards; the
     * negative button keeps the standard handling, which calls onClick and then closes the dialog.
     */
    override fun show() {
        super.show()
        // Own click handler, so the positive button does not dismiss the dialog
        getButton(BUTTON_POSITIVE).setOnClickListener {
            onClick(this@PasswordChangeDialog, BUTTON_POSITIVE)
        }
    }

    interface ChangePwsEnforcementListner {
        fun onUpdateClicked()
    }
}
