/*
 * Shows a login help screen for one of two SMS problems. The issue passed to newInstance picks a
 * title, subtitle and image. newInstance stores their resource ids in the arguments bundle,
 * onCreate copies them into fields, and onCreateView binds them to the inflated views. The button
 * hands control back to the hosting SignInActivity's username step, and the screen is held in
 * portrait while resumed.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import android.content.pm.ActivityInfo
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

class FragmentLoginSmsIssue : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the three ids keep their default of 0, so only instances built by
        // newInstance carry real resources.
        arguments?.let {
            titleRes = it.getInt(ARG_TITLE)
            subTitleRes = it.getInt(ARG_SUB_TITLE)
            imageRes = it.getInt(ARG_IMAGE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_login_sms_issue, container, false)
        view.findViewById<TextView>(R.id.title).text = resources.getString(titleRes)
        view.findViewById<TextView>(R.id.sub_title).text = resources.getString(subTitleRes)
        view.findViewById<ImageView>(R.id.image).setImageResource(imageRes)
        // The host activity is cast directly, so this fragment may only be shown inside
        // SignInActivity.
        view.findViewById<Button>(R.id.back_to_login).setOnClickListener {
            (activity as SignInActivity).backToUserNameFragment("backToUserNameFragment", true)
        }
        return view
    }


    override fun onResume() {
        // Portrait is locked only while resumed; onPause undoes it, so the two overrides must stay
        // paired.
        if(activity != null) activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onResume()
    }

    override fun onPause() {
        // Rotation goes back to full sensor, not to whatever the activity had before.
        if(activity != null) activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        super.onPause()
    }

    /**
     * Filled in onCreate, which runs before onCreateView reads them.
     */
    private var titleRes: Int = 0
    private var subTitleRes: Int = 0
    private var imageRes: Int = 0

    enum class SmsIssue {
        PHONE_NOT_REGISTERED, SMS_NOT_RECEIVED
    }

    companion object {
        private const val ARG_TITLE = "title_res"
        private const val ARG_SUB_TITLE = "sub_title_res"
        private const val ARG_IMAGE = "image_res"

        fun newInstance(issue: SmsIssue): FragmentLoginSmsIssue {

            val instance = FragmentLoginSmsIssue()
            val args = Bundle()
            // Each branch fixes one title, subtitle and image, so a new SmsIssue value needs its
            // own branch here.
            when (issue) {
                SmsIssue.PHONE_NOT_REGISTERED -> {
                    args.putInt(ARG_TITLE, R.string.fragment_login_sms_title)
                    args.putInt(ARG_SUB_TITLE, R.string.phone_not_registered)
                    args.putInt(ARG_IMAGE, R.mipmap.phone_not_registered)
                }
                SmsIssue.SMS_NOT_RECEIVED -> {
                    args.putInt(ARG_TITLE, R.string.not_getting_sms_title)
                    args.putInt(ARG_SUB_TITLE, R.string.not_getting_sms_sub_title)
                    args.putInt(ARG_IMAGE, R.mipmap.not_getting_sms)
                }
            }
            // Keeping the ids in arguments lets them be read again in onCreate when the fragment
            // is recreated.
            instance.arguments = args
            return instance
        }
    }
}
