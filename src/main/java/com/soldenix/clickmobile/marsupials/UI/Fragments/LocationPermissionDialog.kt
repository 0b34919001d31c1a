package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.soldenix.clickmobile.marsupials.R

/**
 * Keeps the activity from onCreateView because onDismiss can run after the fragment is detached
 * and activity returns null.
 */
class LocationPermissionDialog : DialogFragment() {

    var myActivity: FragmentActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        myActivity = activity
        val view = inflater.inflate(R.layout.location_permission_dialog, container, false)
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {

        if (myActivity != null) {
            val fragmentManager = myActivity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()

            // The dialog is removed by container id, not by this instance; a missing fragment
            // there throws on the non-null assertion.
            val frag = fragmentManager.findFragmentById(R.id.locationPermissionDialog)
            transaction.remove(frag!!).commit()
        }
        super.onDismiss(dialog)
    }
}
