package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.R

/**
 * Offered after a password sign-in on a device with a fingerprint sensor: the user chooses whether
 * to sign in with the fingerprint from now on.
 */
class AddFingerPrintFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_add_finger_print, container, false)
        // If the host activity does not implement the listener, both buttons do nothing.
        layout.findViewById<Button>(R.id.finger_print_yes).setOnClickListener {
            (activity as? AddFingerPrintFragmentListener)?.onAddFingerPrintAction(true)
        }
        layout.findViewById<Button>(R.id.finger_print_no).setOnClickListener {
            (activity as? AddFingerPrintFragmentListener)?.onAddFingerPrintAction(false)
        }
        return layout
    }

    interface AddFingerPrintFragmentListener {
        /**
         * The value is true for the yes button and false for the no button.
         */
        fun onAddFingerPrintAction(add: Boolean)
    }
}
