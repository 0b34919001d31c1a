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
        return inflater.inflate(R.layout.location_permission_dialog, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {

        if (myActivity != null) {
            val fragmentManager = myActivity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()

            // The screen is removed by its id, not by this instance. Inflated into the dialog, it is
            // the dialog's own child and goes with it, so the activity may hold none.
            val frag = fragmentManager.findFragmentById(R.id.locationPermissionDialog)
            frag?.let { transaction.remove(it).commit() }
        }
        super.onDismiss(dialog)
    }
}
