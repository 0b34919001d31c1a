package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.soldenix.clickmobile.marsupials.UI.NoResultsView

/**
 * Shown when no business views are configured for the user: an empty-list placeholder.
 */
class EmptySettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The BV state is set before the view is returned, so the placeholder for no business
        // views shows from the first layout.
        return NoResultsView(context).also { it.state = NoResultsView.State.BV }
    }
}
