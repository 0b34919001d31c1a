/*
 * A text view that can outline its text. When a positive stroke width is set, each draw paints the
 * text twice: first as a stroke in the outline colour, then as a normal fill on top.
 */
package com.soldenix.clickmobile.marsupials.UI.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import com.soldenix.clickmobile.marsupials.R

class StrokeTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        init(null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private var strokeWidth: Float = 0F
    @ColorInt
    private var strokeColor: Int = Color.WHITE

    /**
     * Secondary constructor bodies run after property initializers, so the values read here are
     * not reset to the defaults. Index 1 is the stroke width (default 0, meaning no outline) and
     * index 0 is the outline colour (default white). Without attributes, both defaults stay.
     */
    private fun init(attrs: AttributeSet?) {
        if (attrs != null) {
            context.theme.obtainStyledAttributes(attrs, R.styleable.StrokeTextView, 0, 0).apply {
                strokeWidth = getDimension(1, 0F)
                strokeColor = getColor(0, Color.WHITE)
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (strokeWidth > 0) {
            // Draw the outline in the stroke color first, then the text fill on top
            val textColor = textColors.defaultColor
            setTextColor(strokeColor)
            paint.strokeWidth = strokeWidth
            paint.style = Paint.Style.STROKE
            super.onDraw(canvas)
            setTextColor(textColor)
            paint.style = Paint.Style.FILL
            super.onDraw(canvas)
        } else {
            super.onDraw(canvas)
        }
    }
}
