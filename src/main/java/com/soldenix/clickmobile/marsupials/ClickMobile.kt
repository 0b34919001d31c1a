package com.soldenix.clickmobile.marsupials

import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

/**
 * Main activity opened after sign-in, from notifications and from deep links. Its screens are
 * placed in R.id.activityContent.
 */
class ClickMobile : AppCompatActivity() {

    /**
     * The result a selection screen hands back when it closes.
     */
    var selectionResult: SelectionResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = FrameLayout(this)
        content.id = R.id.activityContent
        setContentView(content)
    }
}
