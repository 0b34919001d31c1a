/*
 * An alert dialog warning that auto sync is off, with a settings button, a close button and a
 * don't-show-again checkbox. The checkbox choice is saved whenever the dialog is dismissed.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.CheckBox
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.createAutoSuncSettingsIntent

class DialogAutoSyncOff(ctx: Context) : AlertDialog(ctx), DialogInterface.OnClickListener {

    private val inflatedView = LayoutInflater.from(ctx).inflate(R.layout.dialog_auto_sync_off, null, false)
    private val dontShowMeAgainCB: CheckBox = inflatedView.findViewById(R.id.checkbox)

    init {
        dontShowMeAgainCB.setText(R.string.dont_show_me_again)
        setView(inflatedView)
        setTitle(R.string.auto_sync_off)
        setMessage(ctx.getString(R.string.auto_sync_off_msg))
        setButton(DialogInterface.BUTTON_POSITIVE, ctx.getText(R.string.action_settings), this)
        setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getText(R.string.close), this)
    }

    /**
     * Both buttons share this listener, but only the positive one acts, calling
     * createAutoSuncSettingsIntent on the context. The alert dialog closes after either button.
     */
    override fun onClick(dialog: DialogInterface?, btn: Int) {
        if (btn == DialogInterface.BUTTON_POSITIVE) {
            context.createAutoSuncSettingsIntent()
        }
    }

    /**
     * Saving in dismiss covers both buttons and cancelling. A checked box stores false.
     */
    override fun dismiss() {
        super.dismiss()
        ClickMobileApplication.setShowAutoSyncOffDialog(dontShowMeAgainCB.isChecked.not())
    }

}
