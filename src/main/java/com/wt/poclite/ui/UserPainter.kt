/*
 * Renders a user's map marker bitmap: a rounded grey label with the outlined name, an optional
 * border coloured by presence status, and below it a white dot or arrow icon tinted with the
 * user's hue and darkened by location age. setPaints must run before paintUser, because it creates
 * the text paints that the non-null getters dereference and it reads the interface scale. The two
 * white icons are built on the first paintUser call and then reused by every later call, at the
 * density of that first context.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.text.TextPaint
import android.text.format.DateUtils
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.getValue
import fi.wt.media.PresenceStatus
import kotlin.math.roundToInt
import roboguice.util.Ln

object UserPainter
{
    private var whiteMarker: Bitmap? = null
    private var whiteMarkerMoving: Bitmap? = null
    private var scale = 1f
    private val transparentGreyPaint = Paint().apply { setARGB(96, 0, 0, 0) }
    private var _strokePaint: Paint? = null
    // Throws NullPointerException until setPaints has assigned the backing field; paintText below
    // behaves the same way.
    private val strokePaint: Paint get() = _strokePaint!!
    private var _paintText: Paint? = null
    private val paintText: Paint get() = _paintText!!

    fun paintUser(context: Context, user: PTTUser, location: Location): BitmapDrawable
    {
        val res = context.resources
        val density = res.displayMetrics.density

        if (whiteMarkerMoving == null)
        {
            val dr = ContextCompat.getDrawable(context, R.drawable.ic_arrow_circle_up_24dp)!!
            // SRC_IN with white at alpha 200 turns every opaque pixel of the vector into
            // semi-opaque white, so the LightingColorFilter applied later can tint it to any hue.
            dr.colorFilter =
                PorterDuffColorFilter(Color.argb(200, 255, 255, 255), PorterDuff.Mode.SRC_IN)
            // The side is 48 dp in pixels; at density 2.75 that is (48 * 2.75).toInt() = 132 px.
            val s = (48 * density).toInt()
            whiteMarkerMoving = dr.toBitmap(s, s, Bitmap.Config.ARGB_8888)
        }

        if (whiteMarker == null)
        {
            val dr = ContextCompat.getDrawable(context, R.drawable.ic_radio_button_checked_24dp)!!
            dr.colorFilter =
                PorterDuffColorFilter(Color.argb(200, 255, 255, 255), PorterDuff.Mode.SRC_IN)
            val s = (48f * density).toInt()
            whiteMarker = dr.toBitmap(s, s, Bitmap.Config.ARGB_8888)
        }

        val bitmapHeight: Int
        val bitmapWidth: Int
        // One scaled dp. With density 2 and scale 1.5 a unit is 3 px, so the insets below grow the
        // text bounds by 15 px on each side and 9 px at top and bottom.
        val labelUnit = res.displayMetrics.density * scale

        val iconSizePx = whiteMarker!!.height
        val iconWidthPx = whiteMarker!!.width

        val message = user.displayName
        val rect = Rect()
        paintText.getTextBounds(message, 0, message.length, rect)
        rect.inset((-5 * labelUnit).roundToInt(), (-3 * labelUnit).roundToInt())
        // Names shorter than three characters get another 5 units per side, which widens very
        // short labels.
        if (user.displayName.length < 3) rect.inset((-5 * labelUnit).roundToInt(), 0)

        val textHeight = rect.height()

        // The height is the label, then the icon, then a blank band as tall as the label. This
        // puts the icon in the vertical middle of the bitmap, where the CENTER hotspot set in
        // UserOverlayItem anchors it to the map point.
        bitmapHeight = textHeight * 2 + iconSizePx + 0
        bitmapWidth = rect.width()

        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        val nai = user.nai
        val status = user.status
        Ln.d("STATUS " + nai + " " + status)

        val rectF = RectF(0f, 0f, rect.width().toFloat(), rect.height().toFloat())
        canvas.drawRoundRect(rectF, 2 * density * scale, 2 * density * scale, transparentGreyPaint)
        val color = when (user.status)
        {
            PresenceStatus.Busy -> ContextCompat.getColor(context, R.color.wt_lightorange)
            PresenceStatus.Unavailable -> ContextCompat.getColor(context, R.color.emergency_red)
            PresenceStatus.Offline -> Color.BLACK
            else -> Color.TRANSPARENT
        }

        // TRANSPARENT stands for every status not listed above, and those statuses get no border.
        if (color != Color.TRANSPARENT)
        {
            val strokeWidth = 3 * res.displayMetrics.density * scale
            val p = Paint(strokePaint)
            p.strokeWidth = strokeWidth
            p.strokeCap = Paint.Cap.ROUND
            p.color = color
            // Insetting by half the stroke width keeps the whole line inside the label rectangle
            // and the bitmap.
            rectF.inset(strokeWidth / 2f, strokeWidth / 2f)
            canvas.drawRoundRect(rectF, 1 * density * scale, 1 * density * scale, p)
        }

        // The name is drawn twice at the same spot, first with the black stroke paint and then
        // with the white fill paint, which gives white text with a black outline.
        canvas.drawText(
            user.displayName,
            (rect.width() / 2).toFloat(),
            (rect.height() / 2 + 6 * density * scale),
            strokePaint
        )
        canvas.drawText(
            user.displayName,
            (rect.width() / 2).toFloat(),
            (rect.height() / 2 + 6 * density * scale),
            paintText
        )

        val age = System.currentTimeMillis() - location.time
        val greyness: Float
        // Location age picks the brightness. For example, a fix 3 hours old gives 0.75, and
        // anything a week or older gives 0, which tints the icon black.
        if (age < DateUtils.HOUR_IN_MILLIS) greyness = 1f
        else if (age < DateUtils.DAY_IN_MILLIS) greyness = 0.75f
        else if (age < DateUtils.WEEK_IN_MILLIS) greyness = 0.5f
        else greyness = 0f

        val hsv = floatArrayOf(user.colorHue.toFloat(), 1f, greyness)
        val paint = Paint()
        // LightingColorFilter multiplies each channel of the white icon by the colour made from
        // (hue, full saturation, greyness). For example, hue 120 with value 0.75 gives about (0,
        // 191, 0), a darker green.
        paint.colorFilter = LightingColorFilter(Color.HSVToColor(1, hsv), 0)

        // A fix counts as moving only when it carries both bearing and speed and the speed is
        // above 1 m/s. Moving fixes get the rotated arrow icon.
        val moving =
            location.hasBearing() && location.hasSpeed() && location.speed > 1
        var matrix = Matrix()
        // Rotation about the icon's own centre happens before the translation. The translation
        // then centres the icon horizontally under the label, with its top at the label's bottom
        // edge.
        if (moving) matrix.setRotate(location.bearing, iconWidthPx / 2f, iconSizePx / 2f)
        matrix.postTranslate(
            (rect.width() / 2 - iconWidthPx / 2).toFloat(),
            rect.height().toFloat()
        )
        canvas.drawBitmap(if (moving) whiteMarkerMoving!! else whiteMarker!!, matrix, paint)

        return BitmapDrawable(res, bitmap)
    }

    @Suppress("DEPRECATION")
    fun setPaints(resources: Resources)
    {
        // The percent preference becomes a factor, so 125 gives 1.25. The factor scales text size,
        // stroke widths, padding and corner radii; paints are rebuilt only when this method is
        // called again.
        scale = getValue(PTTPrefs.PREF_interfaceScalePercent) / 100f
        _strokePaint = Paint().apply {
            textAlign = Paint.Align.CENTER
            textSize = 16 * resources.displayMetrics.density * scale
            isAntiAlias = true
            setARGB(255, 0, 0, 0)
            style = Paint.Style.STROKE
            strokeWidth = 2 * resources.displayMetrics.density * scale
        }
        _paintText = TextPaint().apply {
            textAlign = Paint.Align.CENTER
            textSize = 16 * resources.displayMetrics.density * scale
            isAntiAlias = true
            color = Color.WHITE
        }
    }
}
