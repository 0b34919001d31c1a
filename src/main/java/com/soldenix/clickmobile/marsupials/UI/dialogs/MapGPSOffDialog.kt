/*
 * Builds an alert dialog that reports location as disabled and offers a neutral cancel button and
 * a positive button that opens the system location-source settings screen, with the dialog itself
 * acting as the click listener for both buttons.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

import com.soldenix.clickmobile.marsupials.R

class MapGPSOffDialog(ctx: Context) : AlertDialog(ctx), DialogInterface.OnClickListener {

    init {
        setTitle(R.string.toast_text_gps_disabled)

        val msg = context.getText(R.string.location_off_screen_title)
        setMessage(msg)

        setButton(BUTTON_NEUTRAL, ctx.getText(R.string.cancel), this)
        setButton(BUTTON_POSITIVE, ctx.getText(R.string.go_to_settings), this)
    }

    /**
     * Only the positive button has a branch here, so the neutral button does nothing beyond the
     * dialog's standard button handling, which closes it.
     */
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE ->
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }
}
