/*
 * Shows a screen that lets the user turn on GPS, grant fine location and, on Android 10 (Q) and
 * later, background location. Only the buttons for steps still undone are enabled, as read from
 * DeviceInfo. The action buttons get click listeners only after the disclosure panel is closed, so
 * the disclosure must be dismissed first. Each button opens system settings or a permission
 * request under its own request code, and the result callbacks refresh button states and decide
 * whether to prompt for background access or close. Closing pops the back stack, dismisses any
 * dialog tagged LOCATION_PERMISSION_DIALOG and starts location tracking.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.soldenix.clickmobile.marsupials.Application.UI
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.R

/**
 * The result callbacks branch on these codes, so they must stay distinct.
 */
private const val PERMISSIONS_REQUEST_CODE = 1
private const val ENABLE_GPS_REQUEST_CODE = 2
private const val PERMISSIONS_BACKGROUND_REQUEST_CODE = 3

class LocationOffFragment : Fragment(), View.OnClickListener {

    /**
     * backgroundAccess is dereferenced with !! in onRequestPermissionsResult, so the layout must
     * contain its id.
     */
    private var gpsBtn: Button? = null
    private var accessBtn: Button? = null
    private var goBackBtn: Button? = null
    private var backgroundAccess: Button? = null
    private var title: TextView? = null
    private var secondaryTitle: TextView? = null
    private var prominentDisclosure: RelativeLayout? = null
    private var closeDisclosure: TextView? = null

    private val deviceInfo = DeviceInfo()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view : View = inflater.inflate(R.layout.fragment_location_off, container, false)

        gpsBtn = view.findViewById(R.id.location_off_btn_gps)
        accessBtn = view.findViewById(R.id.location_off_btn_permission)
        goBackBtn = view.findViewById(R.id.location_off_btn_no_thanks)
        backgroundAccess = view.findViewById(R.id.location_off_btn_background_permission)
        title = view.findViewById(R.id.location_off_title)
        secondaryTitle = view.findViewById<TextView>(R.id.location_off_sec_title)
        prominentDisclosure = view.findViewById(R.id.prominentDisclosure)
        closeDisclosure = view.findViewById(R.id.closeDisclosure)

        // Background location is a separate permission only from Q on, so the button is hidden on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundAccess?.visibility = View.VISIBLE
        } else {
            backgroundAccess?.visibility = View.GONE
        }
        // Only the disclosure close is wired here, so the four action buttons ignore taps until
        // that tap calls setClickListeners.
        closeDisclosure?.setOnClickListener(this)
        activity?.setTitle(R.string.app_name)

        return view
    }

    override fun onStart() {
        super.onStart()
        // Refreshing in onStart picks up changes the user made in system settings while away from
        // this screen.
        updateAccessState()
        updateGpsState()
        // With no transformation method, labels show exactly as written rather than in any caps
        // transform the button style applies.
        goBackBtn?.transformationMethod = null
        gpsBtn?.transformationMethod = null
        accessBtn?.transformationMethod = null
        backgroundAccess?.transformationMethod = null

        activity?.setTitle(getString(R.string.app_name))
    }

    /**
     * The two buttons are mutually exclusive. Without access only accessBtn is enabled, and once
     * fine location is granted accessBtn greys out and backgroundAccess becomes enabled.
     */
    private fun updateAccessState() {
        accessBtn?.setEnabled(!deviceInfo.hasLocationAccess())
        backgroundAccess?.setEnabled(deviceInfo.hasLocationAccess())
    }

    private fun updateGpsState() {
        // Enabled only while GPS is off.
        gpsBtn?.setEnabled(!deviceInfo.isGpsEnabled)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        gpsBtn?.setOnClickListener(null)
        accessBtn?.setOnClickListener(null)
        backgroundAccess?.setOnClickListener(null)
    }

    /**
     * Called only from the closeDisclosure branch of onClick.
     */
    private fun setClickListeners() {
        gpsBtn?.setOnClickListener(this)
        accessBtn?.setOnClickListener(this)
        goBackBtn?.setOnClickListener(this)
        backgroundAccess?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {

        // Ids not listed here fall through with no action.
        when (v?.id) {
            R.id.location_off_btn_gps -> {
                // The user's choice is not read from the result; onActivityResult re-queries
                // DeviceInfo under code 2.
                val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivityForResult(intent, ENABLE_GPS_REQUEST_CODE)
            }
            R.id.location_off_btn_permission -> {
                // Only fine location is requested, and the answer arrives in
                // onRequestPermissionsResult under code 1.
                val permissions = mutableListOf<String>()
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                requestPermissions(permissions.toTypedArray(), PERMISSIONS_REQUEST_CODE)
            }
            R.id.location_off_btn_background_permission -> {
                val permissions = mutableListOf<String>()
                // Below Q there is no background permission, so a tap there does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    requestPermissions(permissions.toTypedArray(), PERMISSIONS_BACKGROUND_REQUEST_CODE)
                }
            }
            R.id.location_off_btn_no_thanks -> {
                close()
            }
            R.id.closeDisclosure -> {
                setClickListeners()
                prominentDisclosure?.visibility = View.GONE
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs first so the backgroundAccess.isEnabled check below reflects the answer just given.
        updateAccessState()
        // Any answer to the background request closes the screen, whether granted or denied.
        if (requestCode == PERMISSIONS_BACKGROUND_REQUEST_CODE) {
            close()
        }
        // If GPS is still off, the screen stays so the user can enable it. Otherwise
        // updateAccessState has just enabled backgroundAccess, so on Q and later the title
        // switches to the background prompt, and below Q the screen closes.
        if (requestCode == PERMISSIONS_REQUEST_CODE && deviceInfo.hasLocationAccess() && deviceInfo.isGpsEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && backgroundAccess!!.isEnabled()) {
                title?.text = getString(R.string.location_off_screen_title_background_access)
                secondaryTitle?.visibility = View.GONE
            } else {
                close()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored, and the GPS state is read again from DeviceInfo.
        updateGpsState()
        // Closes only when both now hold. For example, GPS on but no permission keeps the screen
        // open for accessBtn.
        if (requestCode == ENABLE_GPS_REQUEST_CODE && deviceInfo.hasLocationAccess() && deviceInfo.isGpsEnabled) {
            close()
        }
        // Unlike close, this path pops the back stack without starting tracking.
        if(requestCode == PERMISSIONS_BACKGROUND_REQUEST_CODE) {
            val activity = activity
            if (activity != null) {
                val fm = activity.getSupportFragmentManager()
                if (fm != null)
                    UI.getInstance().popBackStack(fm)
            }
        }
    }


    /**
     * Tracking starts even when getActivity returns null, because that call sits outside both
     * checks.
     */
    private fun close() {
        val activity : FragmentActivity? = getActivity()
        if (activity != null) {
            val fm  = activity.getSupportFragmentManager()
            if (fm != null) {
                 UI.getInstance().popBackStack(fm)
            }
        }

        val myActivity: FragmentActivity? = getActivity()

        if(myActivity != null) {
            val fm  = myActivity.getSupportFragmentManager()
            if (fm != null) {
                // The cast assumes whatever carries this tag is a DialogFragment.
                if (fm.findFragmentByTag("LOCATION_PERMISSION_DIALOG") != null) {
                    val dialogFragment = fm.findFragmentByTag("LOCATION_PERMISSION_DIALOG")
                    (dialogFragment as DialogFragment).dismiss()
                }
            }
        }
        ClickMobileApplication.startLocationTracking()
    }
}
