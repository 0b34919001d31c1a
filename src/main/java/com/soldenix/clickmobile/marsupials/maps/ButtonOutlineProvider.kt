/*
 * Supplies a round outline for a view, sized from a fixed number rather than from the view.
 */
package com.soldenix.clickmobile.marsupials.maps

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class ButtonOutlineProvider(val buttonSize: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View?, outline: Outline?) {
        // The bounds come from buttonSize, not from the view's measured size, so a buttonSize of
        // 48 gives a 48-pixel circle at the view's top-left.
        outline?.setOval(0, 0, buttonSize, buttonSize)
    }
}
