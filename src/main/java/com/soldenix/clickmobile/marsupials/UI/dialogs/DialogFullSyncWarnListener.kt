/*
 * Callbacks for the yes and no buttons of the full sync warning dialog.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

interface DialogFullSyncWarnListener
{
	fun onConfirm()

	fun onRefuses()
}
