/*
 * Base for the app's simple alert dialogs. onCreateDialog asks the subclass for a title, a message
 * and an optional bold part, then adds only the buttons whose text ids are set. Button clicks come
 * back through onClick and reach the subclass's positive or negative hook.
 */
package com.soldenix.clickmobile.marsupials.activityreport.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.fragment.app.DialogFragment
import com.soldenix.clickmobile.marsupials.ClickMobileApplication

abstract class BaseDialog : DialogFragment(), DialogInterface.OnClickListener {

    /**
     * String resource ids for the button labels; a null id means that button is not added at all.
     */
    var positiveButtonText : Int? = null
    var negativeButtonText : Int? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fails with an exception if the fragment is not attached to an activity when the dialog
        // is built.
        val a = activity ?: throw Exception("Activity null!!")

        AlertDialog.Builder(a).run {
            getTitle() ?.let {
                setTitle(it)
            }

            // The message is the plain text, plus a blank line and the bold part only when
            // getBoldMsg returns non-empty text.
            val spanBuilder = SpannableStringBuilder().apply {
                append(getMsg())
                val boldMsg = getBoldMsg()
                if(boldMsg.isNotEmpty()) {
                    append("\n\n$boldMsg", StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setMessage(this)
                } else setMessage(this)
            }
            positiveButtonText ?.let { setPositiveButton(ClickMobileApplication.getAppContext().getString(it), this@BaseDialog) }
            negativeButtonText ?.let { setNegativeButton(ClickMobileApplication.getAppContext().getString(it), this@BaseDialog) }
            // Not cancelable, so back or an outside tap cannot dismiss it; only a button can.
            setCancelable(false)

            return create()
        }
    }

    /**
     * Any other `which` value, such as a neutral button, is ignored.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(which) {
            DialogInterface.BUTTON_NEGATIVE -> onNegativeButtonClicked()
            DialogInterface.BUTTON_POSITIVE -> onPositiveButtonClicked()
        }
    }

    open fun onNegativeButtonClicked() {}

    open fun onPositiveButtonClicked() {}

    abstract fun getTitle() : Int?

    abstract fun getMsg() : String

    open fun getBoldMsg() : String = ""
}
