package com.soldenix.clickmobile.marsupials.UI.Fragments

import androidx.fragment.app.FragmentManager

import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner

/**
 * onHide is the counterpart that closes the sheet.
 */
interface BottomSheetActionListner {
    fun show(manager: FragmentManager, listner: BottomSheetListner)
    fun onHide()
}
