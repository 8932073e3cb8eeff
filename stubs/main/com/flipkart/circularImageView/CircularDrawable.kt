// Stands in for com.flipkart.circularImageView.CircularDrawable of Flipkart's circularImageView
// library (not served): its content clipped to a circle, with an optional border.
package com.flipkart.circularImageView

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class CircularDrawable : Drawable() {
    var bitmapOrTextOrIcon: BitmapDrawer? = null
        set(value) {
            field = value
            invalidateSelf()
        }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun setBorder(color: Int, width: Float) {
        borderPaint.color = color
        borderPaint.strokeWidth = width
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        val radius = minOf(bounds.width(), bounds.height()) / 2f - borderPaint.strokeWidth / 2
        if (radius <= 0) return
        canvas.save()
        canvas.clipPath(Path().apply { addCircle(cx, cy, radius, Path.Direction.CW) })
        bitmapOrTextOrIcon?.draw(canvas, RectF(cx - radius, cy - radius, cx + radius, cy + radius))
        canvas.restore()
        if (borderPaint.strokeWidth > 0) {
            canvas.drawCircle(cx, cy, radius, borderPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        bitmapOrTextOrIcon?.paint?.alpha = alpha
        borderPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        bitmapOrTextOrIcon?.paint?.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
