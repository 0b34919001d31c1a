/*
 * Warns before a full sync and adds a second paragraph when DeviceInfo reports no WiFi connection.
 * The yes and no buttons both route through this class's onClick to a DialogFullSyncWarnListener.
 */
package com.soldenix.clickmobile.marsupials.UI.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.R

class DialogFullSyncWarn(context: Context, val listener: DialogFullSyncWarnListener) : AlertDialog(context), DialogInterface.OnClickListener
{
	val mDeviceInfo: DeviceInfo

	init
	{
		mDeviceInfo = DeviceInfo()

		this.setTitle(R.string.sync_all)
		var msg = getContext().getString(R.string.full_sync_warning_dialog_msg)

		// The WiFi note is appended after a blank line only when hasWifiConnection() returns
		// false.
		if (!mDeviceInfo.hasWifiConnection())
		{
			msg += "\n\n" + getContext().getString(R.string.full_sync_warning_dialog_wifi_msg)
		}

		this.setMessage(msg)
		setButton(DialogInterface.BUTTON_POSITIVE, this.getContext().getResources().getString(R.string.yes), this)
		setButton(DialogInterface.BUTTON_NEGATIVE, this.getContext().getResources().getString(R.string.no), this)
	}

	override fun onClick(dialog: DialogInterface, which: Int)
	{
		// Any other button id is ignored; AlertDialog closes itself after either click.
		when (which)
		{
			DialogInterface.BUTTON_POSITIVE -> listener.onConfirm()
			DialogInterface.BUTTON_NEGATIVE -> listener.onRefuses()
		}
	}
}
