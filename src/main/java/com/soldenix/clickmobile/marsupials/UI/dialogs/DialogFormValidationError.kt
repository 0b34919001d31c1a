/*
 * Builds a dialog that lists form validation errors one per line, with an OK button that only
 * closes it.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils

import com.soldenix.clickmobile.marsupials.R

class DialogFormValidationError(errors: List<String>, context: Context) : AlertDialog(context)
{
	init
	{
		setTitle(R.string.form_validation_failed_title)
		setMessage(TextUtils.join("\n", errors))
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok))
		{ _, _ -> }
	}
}
