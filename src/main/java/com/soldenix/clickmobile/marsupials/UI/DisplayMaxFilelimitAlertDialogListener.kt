/*
 * Dialog click handler that dismisses the dialog whichever button was pressed.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.DialogInterface

object DisplayMaxFilelimitAlertDialogListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
