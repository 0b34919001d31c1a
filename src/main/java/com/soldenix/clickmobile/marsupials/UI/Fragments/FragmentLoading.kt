/*
 * Builds the loading overlay for a sign-in step and lays a centred user name label along its
 * bottom edge. The name comes from the fragment arguments and is empty when absent.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.SignInActivity
import com.soldenix.clickmobile.marsupials.UI.LoadingView

/**
 * Sign-in step shown while a fingerprint sign-in runs; shows the loading overlay with the user
 * name of argument "un".
 */
class FragmentLoading : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val loadingView = LoadingView(inflater.context)

        val userNameText = TextView(inflater.context)
        userNameText.text = arguments?.getString(SignInActivity.ARG_USER_NAME, "")
        userNameText.gravity = Gravity.CENTER
        // The label spans the full width so its centred gravity centres the name across the
        // overlay. The margin converts 48 dp to pixels, so a density of 2.0 gives a 96 px gap
        // above the bottom.
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        lp.bottomMargin = (48 * resources.displayMetrics.density).toInt()
        loadingView.addView(userNameText, lp)

        return loadingView
    }
}
