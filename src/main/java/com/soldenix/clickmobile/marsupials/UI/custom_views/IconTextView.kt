/*
 * Lays out an icon and a single-line text, ellipsized at the end, in a vertically centred
 * horizontal row. Both child views are created in field initializers, are public, and are added in
 * the constructors with the icon first and spaced from the text by an end margin. The attribute
 * constructor reads the IconTextView styleable by index and passes each value to the same public
 * setters callers can use later. The one-argument constructor applies no icon, size, tint or text.
 */
package com.soldenix.clickmobile.marsupials.UI.custom_views

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView

import com.soldenix.clickmobile.marsupials.R

class IconTextView : LinearLayout {
    val textView = TextView(context)
    val icon = AppCompatImageView(context)
    /**
     * Read in pixels and truncated to Int when used as the icon's end margin.
     */
    val horizontalSpace = resources.getDimension(R.dimen.icon_text_view_horizontal_space)

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(icon)
        (icon.layoutParams as MarginLayoutParams).marginEnd = horizontalSpace.toInt()
        addView(textView)
        textView.maxLines = 1
        textView.ellipsize = TextUtils.TruncateAt.END
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(icon)
        (icon.layoutParams as MarginLayoutParams).marginEnd = horizontalSpace.toInt()
        addView(textView)
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.IconTextView, 0, 0)

        try {
            // Styleable indexes used here: 0 icon resource, 1 icon size, 2 icon tint, 7 text size,
            // 6 text resource, 4 text colour, 3 bold.
            setIconRes(typedArray.getResourceId(0, 0))
            setIconSize(
                typedArray.getDimension(
                    1,
                    resources.getDimension(R.dimen.icon_text_view_def_icon_size)
                ).toInt()
            )
            setIconTint(
                typedArray.getColor(
                    2,
                    context.getColor(android.R.color.black)
                )
            )
            // Default 0 makes setTextSize do nothing, so the TextView keeps its own size.
            setTextSize(
                typedArray.getDimensionPixelSize(
                    7,
                    0
                )
            )
            // A missing resource gives 0, which setText(Int) ignores.
            setText(typedArray.getResourceId(6, 0))
            setTextColor(
                typedArray.getColor(
                    4,
                    context.getColor(android.R.color.black)
                )
            )
            setTextBold(typedArray.getBoolean(3, false))
        } finally {
            typedArray.recycle()
        }
        textView.maxLines = 1
        textView.ellipsize = TextUtils.TruncateAt.END
    }

    fun setIconRes(@DrawableRes drawableRes: Int) {
        val drawable = context.getDrawable(drawableRes)
        // Throws if the context returns no drawable for the id.
        setIconDrawable(drawable!!)
    }

    fun setIconDrawable(drawable: Drawable) {
        icon.setImageDrawable(drawable)
    }

    fun setIconSize(@Px size: Int) {
        // The params are changed in place, which does not trigger layout, hence requestLayout.
        icon.layoutParams.width = size
        icon.layoutParams.height = size
        icon.requestLayout()
    }

    fun setIconTint(@ColorInt color: Int) {
        // ImageView.setColorFilter(int) tints with SRC_ATOP, replacing the icon's colours while
        // keeping its shape.
        icon.setColorFilter(color)
    }

    fun setTextSize(@Px size: Int) {
        // Zero or negative sizes are ignored.
        if (size > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        }
    }

    fun setIconTextSpace(@Px size: Int) {
        (icon.layoutParams as MarginLayoutParams).marginEnd = size
    }

    fun setTextColor(@ColorInt color: Int) {
        textView.setTextColor(color)
    }

    fun setEnable(isEnable: Boolean) {
        // Only false acts, greying both text and icon; true changes no colours.
        if (!isEnable) {
            setTextColor(context.getColor(R.color.gray_disabled))
            setIconTint(context.getColor(R.color.gray_disabled))
        }
    }

    fun setText(@StringRes resId: Int) {
        // 0 means no resource, and the current text is kept.
        if (resId != 0) {
            setText(resources.getString(resId))
        }
    }

    fun setText(text: String) {
        textView.text = text
    }

    var text: CharSequence
        get() = textView.text
        set(value) {
            textView.text = value
        }

    fun setTextBold(isBold: Boolean) {
        // A null typeface with a style uses the default family in that style.
        textView.setTypeface(null, if (isBold) Typeface.BOLD else Typeface.NORMAL)
    }
}
