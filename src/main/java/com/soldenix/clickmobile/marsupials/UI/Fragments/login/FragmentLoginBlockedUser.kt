/*
 * Tells the user they are blocked by reusing the SMS-issue layout. It hides that layout's image,
 * sets the title from the SMS title string and the subtitle to a fixed text, and wires the back
 * button to SignInActivity.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.SignInActivity

/**
 * Shown when the server reports the user as blocked; the only way on is back to the user name
 * step.
 */
class FragmentLoginBlockedUser : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login_sms_issue, container, false)
        // The shared layout's image has no use on this screen; GONE also gives up the space it
        // took.
        view.findViewById<ImageView>(R.id.image).visibility = View.GONE
        view.findViewById<TextView>(R.id.title).text = resources.getString(R.string.fragment_login_sms_title)
        view.findViewById<TextView>(R.id.sub_title).text = "This user is blocked"
        // The cast throws ClassCastException if any other activity hosts this fragment.
        view.findViewById<Button>(R.id.back_to_login).setOnClickListener {
            (activity as SignInActivity).backToUserNameFragment(SignInActivity.EXTRA_BACK_TO_USERNAME_FRAGMANT, true)
        }
        return view
    }
}
