/*
 * Holds one bottom sheet row's name, icon, id, enabled flag and optional tints, where -1 means no
 * tint; two objects count as equal when their names match.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.graphics.drawable.Drawable

class BottomSheetObject {
    lateinit var name: String
    lateinit var imageDrawable: Drawable
    var isEnable: Boolean = true
    lateinit var id:String
    var iconTint = -1
    var textTint = -1
    override fun equals(other: Any?): Boolean {
        if (other != null && other is BottomSheetObject) {
            return other.name == name
        }
        return false
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }
}
