/*
 * Builds a screen of time tools from one inflated layout and wires each section's buttons to
 * closures over its views. The debug section shows whether a debug current time is active and what
 * time that gives. The history and horizon fields load integers from the default shared
 * preferences and save them back. The conversion tool reads three text fields at click time and
 * passes them to TimeZoneUtils with DATE_PATTERN. The engineer time zone section runs
 * EngineerTimeZoneHandler work on GlobalScope and posts view updates back through the Main
 * dispatcher.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.time_zone.EngineerTimeZoneHandler
import com.soldenix.clickmobile.marsupials.time_zone.TimeZoneUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fragment for time related tools: debug time state, history and horizon settings,
 * time zone conversion and engineer time zone sync.
 */
class TimeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val ret = inflater.inflate(R.layout.fragment_time, container, false)
        val hasCurrentTimeForDebug = TimeUtils.hasCurrentTimeForDebug()
        val statusTextView: TextView = ret.findViewById(R.id.currentTimeForDebugState)
        statusTextView.text = "Current time for debug is " + (if (hasCurrentTimeForDebug) "ON" else "OFF")


        val valueTextView: TextView = ret.findViewById(R.id.currentTimeForDebugValue)
        val time = TimeUtils.getCurrentTime()
        // getDateInstance returns a DateFormat, so it is cast to SimpleDateFormat before the
        // string resource's pattern replaces the locale default.
        valueTextView.text = "Current time value: " + SimpleDateFormat.getDateInstance().run {
            (this as SimpleDateFormat).applyPattern(getString(R.string.DateFormat_CurrentTimeForDebug))
            this.format(time)
        }

        val history: EditText = ret.findViewById(R.id.history)
        // Missing keys read as 0, so a first run shows "0" in both fields.
        val s1 = PreferenceManager.getDefaultSharedPreferences(context).getInt("History", 0).toString()
        history.setText(s1)
        val horizon: EditText = ret.findViewById(R.id.horizon)
        val s2 = PreferenceManager.getDefaultSharedPreferences(context).getInt("Horizon", 0).toString()
        horizon.setText(s2)

        ret.findViewById<View>(R.id.dispatchSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Trimming drops every character at or below a space, including control
                // characters; a blank field is saved as 0 instead of failing.
                val h = history.text.toString().trim { it <= ' ' }.ifEmpty {
                    "0"
                }
                val z = horizon.text.toString().trim { it <= ' ' }.ifEmpty {
                    "0"
                }
                // This uses the application context rather than the fragment's, so the listener
                // does not depend on the fragment still being attached.
                val editor =
                    PreferenceManager.getDefaultSharedPreferences(ClickMobileApplication.getAppContext()).edit()
                // If either value fails to parse, onClick returns before apply(), so neither key
                // is stored; for example, history "12" with horizon "1x" saves nothing.
                editor.putInt("History", h.toIntOrNull() ?: return)
                editor.putInt("Horizon", z.toIntOrNull() ?: return)
                editor.apply()
            }
        })

        // Time conversion tool
        timeConv_date = (ret.findViewById<View>(R.id.time_conv_date)) as EditText
        // The field is prefilled with the current time in DATE_PATTERN, so the default text always
        // matches the pattern used for conversion.
        timeConv_date.setText(SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(Date()))

        timeConv_from = ret.findViewById(R.id.time_conv_from) as EditText
        // setFromLocal writes into timeConv_from, so it must run after that field is assigned
        // here.
        setFromLocal()

        timeConv_to = ret.findViewById(R.id.time_conv_to) as EditText
        timeConv_to.setText(DEFAULT_TARGET_TIME_ZONE)

        timeConv_result = ret.findViewById(R.id.time_conv_result) as TextView
        timeConv_result.setText("")

        ret.findViewById<View>(R.id.time_conv_time_zones).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val url = "https://en.wikipedia.org/wiki/List_of_tz_database_time_zones"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
        })

        ret.findViewById<View>(R.id.time_conv_local).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setFromLocal()
            }
        })

        // The source, target and date getters read the fields' text at click time, so edits take
        // effect without any extra step.
        ret.findViewById<View>(R.id.time_conv_convert).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    timeConv_result.setText(
                        TimeZoneUtils.timeZoneConversion(
                            date,
                            DATE_PATTERN,
                            sourceTimeZone,
                            targetTimeZone
                        )
                    )
                } catch (exception: ParseException) {
                    exception.printStackTrace()
                    // A parse failure is shown in the result view, so the user sees why the
                    // conversion produced no time.
                    timeConv_result.setText(exception.message)
                }
            }
        })

        // Engineer Time Zone
        engineerTzInfo = ret.findViewById(R.id.engineer_tz_info)
        engineerTzSync = ret.findViewById(R.id.sync_engineer_tz)
        updateSyncEngineerTZButton("Sync", true)
        engineerTzSync?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The button is disabled until the sync finishes, which stops a second sync from
                // starting while one is running.
                updateSyncEngineerTZButton("Syncing", false)
                GlobalScope.launch {
                    EngineerTimeZoneHandler().sync()
                    // This runs on a GlobalScope worker, which works because both update methods
                    // move their view changes onto the Main dispatcher.
                    updateSyncEngineerTZButton("Sync", true)
                    updateEngineerTZInfo()
                }
            }
        })
        updateEngineerTZInfo()

        return ret
    }

    /**
     * Time conversion from time zone
     */
    lateinit var timeConv_date: EditText
    /**
     * These lateinit fields are assigned only in onCreateView; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timeConv_from: EditText
    lateinit var timeConv_to: EditText
    lateinit var timeConv_result: TextView

    /**
     * The device default zone's ID goes into the source field, matching the ID form that the
     * target field expects.
     */
    private fun setFromLocal() {
        val tz = TimeZone.getDefault()
        // Showing tz locations, as in tz database.
        timeConv_from.setText(tz.id)
    }

    private val sourceTimeZone get() = timeConv_from.text.toString()
    private val targetTimeZone get() = timeConv_to.text.toString()
    private val date get() = timeConv_date.text.toString()

    /**
     * DATE_PATTERN drives both the prefilled date and the conversion call, so changing it changes
     * both together.
     */
    companion object {
        /**
         * Default date pattern
         */
        private val DATE_PATTERN = "yyyy-MM-dd HH:mm"
        private val DEFAULT_TARGET_TIME_ZONE = "Europe/Amsterdam"
        // The %s placeholder is replaced with the name returned by
        // EngineerTimeZoneHandler().get().
        val ENGINEER_TZ_INFO_FORMAT = "Engineer time zone: %s"
    }

    /** Engineer time zone  */
    internal var engineerTzInfo: TextView? = null
    /**
     * These stay null until onCreateView runs; the sync button is reached through safe calls, but
     * updateEngineerTZInfo uses !! on the info view.
     */
    internal var engineerTzSync: Button? = null

    fun updateEngineerTZInfo() {
        // get() runs off the main thread, and a nested launch on Dispatchers.Main then sets the
        // text, because views may only change on the main thread.
        GlobalScope.launch {
            var text = EngineerTimeZoneHandler().get().name
            GlobalScope.launch(Dispatchers.Main) {
                // Access the Main dispatcher from the coroutine
                var textAsString = String.format(ENGINEER_TZ_INFO_FORMAT, text)
                engineerTzInfo!!.text = textAsString
            }
        }
    }

    fun updateSyncEngineerTZButton(text: String, enabled: Boolean) {
        // Posting to Main lets callers run on any thread, such as the sync coroutine after it
        // finishes.
        GlobalScope.launch(Dispatchers.Main) {
            // Access the Main dispatcher from the coroutine
            var textAsString = text
            engineerTzSync?.text = textAsString
            engineerTzSync?.setEnabled(enabled)
        }
    }
}
