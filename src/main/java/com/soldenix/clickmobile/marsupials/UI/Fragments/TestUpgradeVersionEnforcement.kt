/*
 * Debug screen that stores two integer app-version thresholds, "latest" and "minimum", in the
 * default shared preferences. onViewCreated fills both fields from those preferences, showing 0
 * when unset, and wires the save button. The button parses both fields, writes them, logs them and
 * reports the outcome in a status text. Both values are parsed before either is written, so a bad
 * entry in one field leaves both stored values unchanged.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R

private const val TAG = "TestUpgradeVersionEnforcement"

class TestUpgradeVersionEnforcement : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.test_upgrde_version_enforcement, container, false)

        return rootView
    }

    /**
     * The fields are filled here rather than in onCreateView because setLatest and setMin look
     * them up through the fragment's view. That view is null until onCreateView has returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btn = view.findViewById<View>(R.id.save)
        btn.setOnClickListener {
            try {
                // toInt throws for empty or non-numeric text such as "3a", and the catch shows it
                // as "Failed: ..." in the status text.
                val latest = getLatest().toInt()
                val min = getMinimum().toInt()
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("latest", latest).apply()
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("minimum", min).apply()
                view.findViewById<TextView>(R.id.save_result).setText("Saved")
                LogManager.getLogManager()
                    .WriteLog(
                        TAG,
                        LogManager.LogLevel.info,
                        "AppVersion: minVersion- $min, latestBuild- $latest"
                    )
            } catch (e: Exception) {
                view.findViewById<TextView>(R.id.save_result).setText("Failed: $e")
            }
        }

        initData()
    }

    private fun initData() {
        setLatest()
        setMin()
    }

    /**
     * Shows the stored value as text, or "0" when nothing was saved. The null checks make this do
     * nothing when the view or field is absent.
     */
    private fun setLatest() {
        val latest =
            PreferenceManager.getDefaultSharedPreferences(context).getInt("latest", 0).toString()

        val v = view

        if (v != null) {
            val latestEditText = v.findViewById(R.id.latest) as EditText?
            if (latestEditText != null) {
                latestEditText.setText(latest, null)
            }
        }
    }

    /**
     * Works like setLatest for the "minimum" key and field.
     */
    private fun setMin() {
        val min =
            PreferenceManager.getDefaultSharedPreferences(context).getInt("minimum", 0).toString()
        val v = view
        if (v != null) {
            val minimumEditText = v.findViewById(R.id.minimum) as EditText?
            if (minimumEditText != null) {
                minimumEditText.setText(min, null)
            }
        }
    }

    private fun getText(editText: EditText): String {
        return editText.text.toString()
    }

    private fun getLatest(): String {
        // If the view or field is missing, a new empty EditText is read instead. That yields an
        // empty string, which makes toInt in the save handler throw.
        val latestEditText: EditText = view?.findViewById(R.id.latest) ?: EditText(context)
        return getText(latestEditText)
    }

    private fun getMinimum(): String {
        // Same fallback as getLatest, applied to the minimum field.
        val minEditText: EditText = view?.findViewById(R.id.minimum) ?: EditText(context)
        return getText(minEditText)
    }
}
