/*
 * Shows a full-screen loading view as soon as it is created and reports back presses as not
 * allowed while it is displayed.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.soldenix.clickmobile.marsupials.UI.BackPressedIntercept
import com.soldenix.clickmobile.marsupials.UI.ListLoadingView

class AppLoaderFragment: Fragment(), BackPressedIntercept {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no context, no view is returned.
        return context?.let {
            ListLoadingView(it).apply {
                show()
            }
        }
    }

    override fun allowBackPressed() = false
}
