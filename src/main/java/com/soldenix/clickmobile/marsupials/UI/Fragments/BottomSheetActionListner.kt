package com.soldenix.clickmobile.marsupials.UI.Fragments

import androidx.fragment.app.FragmentManager

import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner

/**
 * Both arguments of show may be null. onHide is the counterpart that closes the sheet.
 */
interface BottomSheetActionListner {
    fun show(manager: FragmentManager?, listner: BottomSheetListner?)
    fun onHide()
}
