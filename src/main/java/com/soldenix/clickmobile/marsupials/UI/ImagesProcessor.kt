/*
 * Loads, resizes, rotates, blurs and saves bitmaps. Sized decoding runs in two passes. First
 * getImageSize reads only the bounds, then calculateInSampleSize turns them into a power-of-two
 * factor, and decodeSampledBitmap decodes with that factor. Camera photos are turned upright by
 * reading their EXIF orientation and calling rotate, and saveToFile writes the result as JPEG.
 * Failures are logged and become null, the normal orientation or false.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Size
import android.view.View

import androidx.exifinterface.media.ExifInterface

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Logs.LogManager

import java.io.File
import java.io.FileOutputStream

class ImagesProcessor {
    companion object {
        private const val TAG = "ImagesProcessor"
    }

    /**
     * Returns a blurred ARGB_8888 copy and leaves the input unchanged. A RenderScript context is
     * created and destroyed on every call.
     */
    fun blur(context: Context, bitmap: Bitmap): Bitmap {
        val rsContext = RenderScript.create(context)

        val res = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val inAlloc = Allocation.createFromBitmap(
            rsContext, bitmap, Allocation.MipmapControl.MIPMAP_NONE,
            Allocation.USAGE_GRAPHICS_TEXTURE
        )
        val outAlloc = Allocation.createFromBitmap(rsContext, res)
        val script = ScriptIntrinsicBlur.create(rsContext, inAlloc.element)

        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        script.setRadius(25f)
        script.setInput(inAlloc)

        script.forEach(outAlloc)
        outAlloc.copyTo(res)
        rsContext.destroy()

        return res
    }

    /**
     * Width and height are absolute differences, so the corners may come in either order. Equal
     * coordinates give a zero size, which createBitmap rejects.
     */
    fun loadBitmapFromView(v: View, from_x: Int, from_y: Int, to_x: Int, to_y: Int): Bitmap {
        val width = Math.abs(from_x - to_x)
        val height = Math.abs(from_y - to_y)
        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // The new layout bounds stay on the view after this returns.
        v.layout(from_x, from_y, to_x, to_y)
        v.draw(c)
        return b
    }


    /**
     * Any exception is logged and yields null.
     */
    fun decodeSampledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        return try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val srcSize = getImageSize(file)

            // Calculate inSampleSize
            val inSampleSize = calculateInSampleSize(srcSize, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            val options = BitmapFactory.Options()
            options.inSampleSize = inSampleSize

            BitmapFactory.decodeFile(file.absolutePath, options)
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog("Extensions: BitmapFactory", LogManager.LogLevel.error, "decodeSampledBitmap error: ${e.message}")
            null
        }
    }

    /**
     * Reads only the header. On a decode error BitmapFactory leaves both sizes at -1.
     */
    fun getImageSize(file: File): Size {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)
        val imageHeight = options.outHeight
        val imageWidth = options.outWidth

        return Size(imageWidth, imageHeight)
    }

    /**
     * Example: a 4000x3000 source with a 1000x750 request has halves of 2000x1500. At factor 2
     * these are 1000x750, not below the request, so the factor doubles to 4. At 4 they are
     * 500x375, so the loop stops and the image decodes at 1000x750. A source already within the
     * request, or a -1 size, returns 1.
     */
    fun calculateInSampleSize(srcSize: Size, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = srcSize.height
        val width = srcSize.width
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * The Boolean is true only when a rotation was applied. Mirrored orientations fall into the
     * else branch and are left as decoded.
     */
    fun rotateCameraImage(file: File): Pair<Boolean, Bitmap?> {
        var isRotated = false

        val orientation: Int = getImageOrientation(file)

        val rotate = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        return if (rotate != 0) {
            val rotatedBitmap = rotate(bitmap, rotate)
            // The source is recycled once the rotated copy exists, so callers hold only the bitmap
            // in the pair.
            bitmap.recycle()
            isRotated = true
            Pair(isRotated, rotatedBitmap)
        } else {
            Pair(isRotated, bitmap)
        }
    }

    fun rotate(src: Bitmap, angle: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }

    /**
     * A missing tag or any error leaves 1, the normal orientation, so no rotation is applied.
     */
    private fun getImageOrientation(file: File): Int {
        var orientation = 1
        try {
            ExifInterface.BITS_PER_SAMPLE_RGB
            val fileUri = Uri.fromFile(file)
            val appContext = ClickMobileApplication.getAppContext()
            val exif = ExifInterface(appContext.contentResolver.openInputStream(fileUri))
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "getImageOrientation error: ${e.message}", e.stackTrace)
        }
        return orientation
    }

    /**
     * Overwrites the file with quality-100 JPEG, which drops any alpha. Returns false and logs if
     * opening or writing throws.
     */
    fun saveToFile(bitmap: Bitmap, file: File): Boolean {
        return try {
            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            true
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(TAG, LogManager.LogLevel.error, "save bitmap to file error: ${e.message}", e.stackTrace)
            false
        }
    }
}
