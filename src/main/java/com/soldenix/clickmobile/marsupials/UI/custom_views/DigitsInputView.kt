/*
 * Builds a row of EditText fields, one per digit, under an error label, and reports the combined
 * entry to a listener. All three constructors inflate the same structure and hide the label; the
 * styled ones take the field count from the first DigitsInputView styleable attribute, defaulting
 * to 6. Every field shares this view as its text watcher and focus listener. When a field gets a
 * character, focus moves right, the error is cleared and the listener receives the empty-field
 * count and the digits as a Long. setText and setNumber fill the fields from code, and showError
 * and hideError toggle the label together with the fields' selected state.
 */
package com.soldenix.clickmobile.marsupials.UI.custom_views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.soldenix.clickmobile.marsupials.R

class DigitsInputView : LinearLayout, TextWatcher, View.OnFocusChangeListener {
    /**
     * Fields in left-to-right order; getNumber, getEmptyDigits, setText, showError and hideError
     * all work on this list, not on the container's children.
     */
    private val digitsViews = ArrayList<EditText>()
    /**
     * Used as every field's background tint, so the isSelected flag set by showError and hideError
     * can change the tint.
     */
    private val colorStateList =
        ContextCompat.getColorStateList(context, R.color.digits_field_colors)
    private val digitsContainer: LinearLayout
    /**
     * Turned off while setText fills fields, so the focus moves it triggers do not select text.
     */
    private var selectAllEnabled = true
    private val errorTV: TextView

    companion object {
        const val DEFAULT_DIGITS_COUNT = 6
    }

    constructor(context: Context?) : super(context) {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.digits_input_view_structure, this, false)
        addView(view)
        digitsContainer = view.findViewById(R.id.digitsContainer)
        errorTV = view.findViewById(R.id.error)
        errorTV.text = resources.getString(R.string.error_incorrect_code)
        // Runs before any field exists, so it can only hide the label, and does so only if the
        // layout shows it.
        hideError()
        createDigitsViews()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.digits_input_view_structure, this, false)
        addView(view)
        digitsContainer = view.findViewById(R.id.digitsContainer)
        errorTV = view.findViewById(R.id.error)
        errorTV.text = resources.getString(R.string.error_incorrect_code)
        hideError()
        val typedArray = context?.theme?.obtainStyledAttributes(attrs, R.styleable.DigitsInputView, 0, 0)
        try {
            // Field count comes from the attribute at index 0 of the styleable, or 6 when there is
            // no theme or no value; the array is recycled even if creation throws.
            createDigitsViews(typedArray?.getInt(0, DEFAULT_DIGITS_COUNT) ?: DEFAULT_DIGITS_COUNT)
        } finally {
            typedArray?.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.digits_input_view_structure, this, false)
        addView(view)
        digitsContainer = view.findViewById(R.id.digitsContainer)
        errorTV = view.findViewById(R.id.error)
        errorTV.text = resources.getString(R.string.error_incorrect_code)
        hideError()
        val typedArray = context?.theme?.obtainStyledAttributes(attrs, R.styleable.DigitsInputView, 0, 0)
        try {
            createDigitsViews(typedArray?.getInt(0, DEFAULT_DIGITS_COUNT) ?: DEFAULT_DIGITS_COUNT)
        } finally {
            typedArray?.recycle()
        }
    }

    interface OnDigitsValueChangedListener {
        /**
         * emptyDigitsCount is the number of blank fields; value is the non-blank fields' digits
         * joined in order, e.g. "4", "", "7" gives (1, 47).
         */
        fun onDigitsValueChanged(emptyDigitsCount: Int, value: Long)
    }

    var listener: OnDigitsValueChangedListener? = null

    override fun onAttachedToWindow() {
        // The inflated structure is removed on detach; once detached, the error view's root is
        // that structure again, so it is put back here.
        if (childCount == 0) {
            addView(errorTV.rootView)
        }
        super.onAttachedToWindow()
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        for (i in 0 until childCount) {
            (getChildAt(i) as? EditText)?.apply {
                removeTextChangedListener(this@DigitsInputView)
                onFocusChangeListener = null
            }
        }
        removeAllViews()
    }

    /**
     * Field ids equal their index 0..n-1. Each field's nextFocusRightId points at the next one,
     * which the FOCUS_RIGHT search in afterTextChanged follows; the last field gets no right
     * target.
     */
    private fun createDigitsViews(digitsCount: Int = DEFAULT_DIGITS_COUNT) {
        digitsViews.clear()
        val inflater = LayoutInflater.from(context)
        var prevView: View? = null
        repeat(digitsCount) { index ->
            val editText = inflater.inflate(R.layout.digits_input_view_field, this, false) as EditText
            editText.backgroundTintList
            editText.id = index
            editText.contentDescription = "digitsView:digit:$index"
            editText.onFocusChangeListener = this
            editText.backgroundTintList = colorStateList
            editText.addTextChangedListener(this)
            digitsContainer.addView(editText)
            prevView?.nextFocusRightId = editText.id
            digitsViews.add(editText)
            prevView = editText
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // Focus advances only when the edited field now has text, so clearing a field leaves focus
        // where it is.
        if (s?.toString()?.isNotEmpty() == true) {
            digitsContainer.focusedChild?.focusSearch(View.FOCUS_RIGHT)?.requestFocus()
        }
        hideError()
        // Runs for every edit in any field, including the clearing done by setText.
        listener?.onDigitsValueChanged(getEmptyDigits(), getNumber())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (selectAllEnabled && hasFocus && v != null && v is EditText) {
            // Posted so the selection is applied after the current focus event is handled, not
            // during it.
            v.post {
                (v as EditText).selectAll()
            }
        }
    }

    fun setText(text: String) {
        // Filling the fields moves focus; select-all is suspended until the posted reset runs
        selectAllEnabled = false
        // Trimmed text fills fields by position. Characters beyond the field count are dropped,
        // and a non-digit leaves its field unchanged, so "12a4" fills fields 0, 1 and 3.
        text.trim().forEachIndexed { index, char ->
            if (index < digitsViews.size) {
                char.toString().toIntOrNull()?.let {
                    // Clearing and then appending leaves the cursor after the digit; each step
                    // fires afterTextChanged, which moves focus and notifies the listener.
                    digitsViews[index].setText("")
                    digitsViews[index].append(it.toString())
                }
            }
        }
        post {
            selectAllEnabled = true
        }
    }

    /**
     * Any leading zero is lost in the Long, so 012345 becomes "12345", which fills fields 0 to 4
     * and leaves the last field as it was.
     */
    fun setNumber(number: Long) = setText(number.toString())

    /**
     * Blank fields are skipped, not read as 0, and all-blank gives 0L. More digits than a Long
     * holds make toLong throw.
     */
    fun getNumber() = digitsViews.mapNotNull {
        if (it.text.toString().isNotEmpty()) {
            it.text.toString()
        } else {
            null
        }
    }.joinToString(separator = "").let {
        if (it.isEmpty()) 0L else it.toLong()
    }


    fun getEmptyDigits() = digitsViews.count {
        it.text.toString().isEmpty()
    }

    fun showError() {
        // Marking the fields selected lets the tint list show the error state.
        errorTV.visibility = View.VISIBLE
        digitsViews.forEach { view ->
            view.isSelected = true
        }
    }

    fun hideError() {
        // When the label is not visible, the fields' selected state is left as it is.
        if (errorTV.visibility != View.VISIBLE) {
            return
        }
        errorTV.visibility = INVISIBLE
        digitsViews.forEach { view ->
            view.isSelected = false
        }
    }
}
