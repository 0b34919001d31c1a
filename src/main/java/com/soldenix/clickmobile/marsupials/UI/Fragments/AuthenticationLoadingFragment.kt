/*
 * Shows a single loading view for the whole screen and keeps no state of its own.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.UI.LoadingView

/**
 * Screen shown while the main activity checks the stored authentication.
 */
class AuthenticationLoadingFragment : Fragment() {

    /**
     * The view is built in code from the inflater's context, so no layout is inflated and the
     * container goes unused.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LoadingView(inflater.context)
    }
}
