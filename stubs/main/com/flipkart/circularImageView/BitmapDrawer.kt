// Stands in for com.flipkart.circularImageView.BitmapDrawer of Flipkart's circularImageView
// library (not served): draws a bitmap, scaled by its scale type, for a CircularDrawable.
package com.flipkart.circularImageView

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.widget.ImageView

class BitmapDrawer {
    var bitmap: Bitmap? = null
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
    internal val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    internal fun draw(canvas: Canvas, bounds: RectF) {
        val bitmap = bitmap ?: return
        val matrix = Matrix()
        val scaleToFit = when (scaleType) {
            ImageView.ScaleType.FIT_XY -> Matrix.ScaleToFit.FILL
            ImageView.ScaleType.FIT_START -> Matrix.ScaleToFit.START
            ImageView.ScaleType.FIT_END -> Matrix.ScaleToFit.END
            else -> Matrix.ScaleToFit.CENTER
        }
        matrix.setRectToRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), bounds, scaleToFit)
        canvas.drawBitmap(bitmap, matrix, paint)
    }
}
