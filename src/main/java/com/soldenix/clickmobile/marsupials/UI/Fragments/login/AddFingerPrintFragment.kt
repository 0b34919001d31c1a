package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.R

/**
 * Offered after a password sign-in on a device with a fingerprint sensor: the user chooses whether
 * to sign in with the fingerprint from now on.
 */
class AddFingerPrintFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (24 * resources.displayMetrics.density).toInt()

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)

        val title = TextView(context)
        title.setText(R.string.biometric_title)
        layout.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val message = TextView(context)
        message.text = "Use your fingerprint to sign in?"
        layout.addView(message, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val yesButton = Button(context)
        yesButton.setText(R.string.yes)
        yesButton.setOnClickListener { (activity as? AddFingerPrintFragmentListener)?.onAddFingerPrintAction(true) }
        layout.addView(yesButton, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val noButton = Button(context)
        noButton.setText(R.string.no)
        noButton.setOnClickListener { (activity as? AddFingerPrintFragmentListener)?.onAddFingerPrintAction(false) }
        layout.addView(noButton, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        return layout
    }

    interface AddFingerPrintFragmentListener {
        fun onAddFingerPrintAction(add: Boolean)
    }
}
