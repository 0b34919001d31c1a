/*
 * Pinch-zoom handler that builds up the gesture's scale, clamps it to 0.1–10 and applies it
 * equally to the image's X and Y scale.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.view.ScaleGestureDetector
import android.widget.ImageView

import kotlin.math.max
import kotlin.math.min

open class ScaleListener(var imageView:ImageView): ScaleGestureDetector.SimpleOnScaleGestureListener() {
    private var scaleFactor = 1.0f;

    override fun onScale(scaleGestureDetector: ScaleGestureDetector):Boolean{
        // The detector's factor is relative to the previous event, so factors multiply: 2.0 × 1.1
        // = 2.2, while 9.5 × 1.2 = 11.4 is clamped to 10.
        scaleFactor *= scaleGestureDetector.scaleFactor;
        scaleFactor = max(0.1f,  min(scaleFactor, 10.0f));
        imageView.scaleX = scaleFactor;
        imageView.scaleY = scaleFactor;
        // Returning true marks the event as handled, so the detector measures the next factor from
        // this point.
        return true;
    }
}
