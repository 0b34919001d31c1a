/*
 * A banner that states how many activities are still unsubmitted. Each constructor inflates the
 * warning layout and clears the message. The message stays empty until
 * setNumOfUnSubmittedActivities fills it with the count.
 */
package com.soldenix.clickmobile.marsupials.activityreport.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.soldenix.clickmobile.marsupials.R

class UnSubmittedWarning : FrameLayout {
    val msg: TextView

    constructor(context: Context) : super(context) {
        addView(LayoutInflater.from(context).inflate(R.layout.activity_report_not_submitted_warning, this, false))
        msg = findViewById(R.id.msg)
        // Cleared so the banner shows no text until a count is set.
        msg.text = ""
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addView(LayoutInflater.from(context).inflate(R.layout.activity_report_not_submitted_warning, this, false))
        msg = findViewById(R.id.msg)
        msg.text = ""
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int ) : super(context, attrs, defStyleAttr) {
        addView(LayoutInflater.from(context).inflate(R.layout.activity_report_not_submitted_warning, this, false))
        msg = findViewById(R.id.msg)
        msg.text = ""
    }

    fun setNumOfUnSubmittedActivities(numOfUnSubmittedActivities: Int) {
        val str = context.getString(R.string.activity_report_unsubmitted_warning)
        // Formats with the default locale. The resource needs exactly one integer placeholder such
        // as %d, since a non-integer specifier throws IllegalFormatConversionException.
        msg.text = String.format(str, numOfUnSubmittedActivities)
    }
}
