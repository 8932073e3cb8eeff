/*
 * Draws a round push-to-talk button whose fill, border and centre icon follow a ButtonState set
 * from outside, and whose inner fill grows with the user's own talk amplitude while they speak.
 * The constructors call setPaints, which builds the Paint objects shared in the companion.
 * onSizeChanged then fixes the centre, radius and icon bitmaps, and onDraw reads all of them, so
 * until a size pass has run the radius is zero and the icons are null. When the TALK_BARS feature
 * is on, drawCircle does nothing and six vertical bars replace the icon. isCoordinateWithinCircle
 * hit-tests touches against the same centre and radius.
 */
package com.wt.poclite.applentiui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.R.attr
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R
import roboguice.util.Ln

open class TalkCircleView : View {

    /**
     * Only changes the colours of the NOONE_TALKING state, and setting it does not call
     * invalidate, so the change shows on the next redraw.
     */
    var listenOnly = false

    /**
     * Fraction from 0 to 1 set by setMyTalkAmplitude; it scales the radius of the amplitude fill,
     * or the height of the amplitude bars when bars are on.
     */
    private var myTalkAmplitude: Float = 0.0f

    private var radius: Float = 0.0f
    private var middlex: Float = 0.0f
    private var middley: Float = 0.0f
    private var ear: Bitmap? = null
    private var mic: Bitmap? = null
    private var warning: Bitmap? = null
    private var busy: Bitmap? = null
    /**
     * UNKNOWN has no branch of its own in onDraw and falls into the else case there.
     */
    private var buttonState = TalkCircleFragment.ButtonState.UNKNOWN

    /**
     * Translucent white (alpha 171) used as the idle fill when the view is not listen-only.
     */
    protected open val nooneTalkingCircleContent: Paint by lazy { Paint().apply { setARGB(171, 255, 255, 255) } }
    protected open val otherTalkingCircleContent: Paint by lazy { Paint().apply { color = ContextCompat.getColor(context, R.color.other_talking_background) } }

    /**
     * Reads a companion Paint that setPaints fills in from the constructors, so it is ready before
     * any draw; subclasses may override it with their own fill.
     */
    protected open val meTalkingCircleContent: Paint
        get() = defaultMeTalkingCircleContent

    /**
     * Returning early when the state is unchanged avoids a redraw for repeated updates of the same
     * state.
     */
    fun setButtonState(newState: TalkCircleFragment.ButtonState) {
        if (buttonState == newState)
            return

        buttonState = newState
        invalidate()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setPaints(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setPaints(context)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Ln.d("onSizeChanged " + w + " " + h)

        val paddingLeft = getPaddingLeft()
        val paddingTop = getPaddingTop()
        val paddingRight = getPaddingRight()
        val paddingBottom = getPaddingBottom()

        val contentWidth = getWidth() - paddingLeft - paddingRight
        val contentHeight = getHeight() - paddingTop - paddingBottom

        // Radius depends on the padded width only. For a 500 px wide view without padding, a
        // height of 600 gives 500 / 2.5 = 200, while a height of 200 gives about 192.
        radius = (if (h < 240) contentWidth.toFloat() / 2.6f else contentWidth.toFloat() / 2.5f)
        middlex = paddingLeft + contentWidth / 2.0f
        middley = paddingTop + contentHeight / 2.0f

        // Bitmaps are decoded once per view, and later size changes reuse them; they are drawn at
        // their own pixel size, not scaled to the radius.
        if (mic == null)
            mic = getBitmapFromDrawable(context, R.drawable.applenti_mic)

        if (ear == null)
            ear = getBitmapFromDrawable(context, R.drawable.applenti_mic_talking)

        if (warning == null)
            warning = getBitmapFromDrawable(context, R.drawable.ic_warning_black_48dp)

        // If the cancel vector cannot be loaded, the busy state falls back to the warning icon
        // instead of leaving busy null.
        if (busy == null) {
            try {
                busy = getBitmapFromDrawable(context, R.drawable.ic_cancel_black_160dp)
            } catch (e: Resources.NotFoundException) {
                Ln.e(e, "vector resource not found?")
                busy = getBitmapFromDrawable(context, R.drawable.ic_warning_black_48dp)

            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Every branch of the when assigns paint, which the non-null assertion before the bar
        // drawing relies on; scale changes only bar height, not icon size.
        var paint: Paint? = null
        var icon: Bitmap? = null
        var scale = 1.0f
        when (buttonState) {
            TalkCircleFragment.ButtonState.NOONE_TALKING -> {
                if (listenOnly) {
                    drawCircle(canvas, middlex, middley, radius, otherTalkingCircleContent)
                    drawCircle(canvas, middlex, middley, radius, otherTalkingCircleBorder)
                } else {
                    drawCircle(canvas, middlex, middley, radius, nooneTalkingCircleContent)
                    drawCircle(canvas, middlex, middley, radius, nooneTalkingCircleBorder)
                }
                icon = mic

                paint = nooneTalkingCircleFilled
            }
            TalkCircleFragment.ButtonState.ME_TALKING -> {
                drawCircle(canvas, middlex, middley, radius, meTalkingCircleContent)
                drawCircle(canvas, middlex, middley, radius, meTalkingCircleBorder)
                // With bars on, a full-height bar set in the filled colour is drawn first, then
                // the amplitude bars on top, and the method returns so the shared bar drawing
                // below does not paint over them.
                if (talkBars) {
                    drawSixVerticalBars(canvas, middlex, middley, radius, meTalkingCircleFilled, 1.2f)
                    drawSixVerticalBars(canvas, middlex, middley, radius, meTalkingCircleAmplitude, myTalkAmplitude * 1.2f)
                    return
                } else {
                    // The amplitude circle sits inside the main one, so at amplitude 0.5 it covers
                    // half the radius.
                    drawCircle(canvas, middlex, middley, radius * myTalkAmplitude, meTalkingCircleAmplitude)
                    icon = mic
                    paint = meTalkingCircleFilled
                }
            }

            TalkCircleFragment.ButtonState.OTHER_TALKING -> {
                drawCircle(canvas, middlex, middley, radius, otherTalkingCircleContent)
                drawCircle(canvas, middlex, middley, radius, otherTalkingCircleBorder)
                paint = blackPaint
                icon = ear
                scale = 1.2f
            }

            TalkCircleFragment.ButtonState.DISCONNECTED -> {
                drawCircle(canvas, middlex, middley, radius, otherTalkingCircleContent)
                drawCircle(canvas, middlex, middley, radius, otherTalkingCircleBorder)
                paint = blackPaint
                icon = warning
            }

            TalkCircleFragment.ButtonState.BUSY -> {
                drawCircle(canvas, middlex, middley, radius, otherTalkingCircleContent)
                drawCircle(canvas, middlex, middley, radius, otherTalkingCircleBorder)
                icon = busy
                paint = blackPaint
            }

            else -> {
                // Handles UNKNOWN and any other state with the ear icon tinted by the amplitude
                // paint.
                drawCircle(canvas, middlex, middley, radius, otherTalkingCircleContent)
                drawCircle(canvas, middlex, middley, radius, otherTalkingCircleBorder)
                icon = ear
                paint = meTalkingCircleAmplitude
            }
        }

        if (talkBars)
            drawSixVerticalBars(canvas, middlex, middley, radius, paint!!, scale)
        else if (icon != null)
            // Icon width and height are halved as integers before subtracting, which centres the
            // bitmap on the middle point to within one pixel.
            canvas.drawBitmap(icon, middlex - icon.width / 2, middley - icon.height / 2, paint)
    }

    /**
     * Uses squared distances to avoid a square root; the comparison is strict, so a point exactly
     * on the edge counts as outside.
     */
    fun isCoordinateWithinCircle(x: Float, y: Float): Boolean {
        return Math.pow((x - middlex).toDouble(), 2.0) + Math.pow((y - middley).toDouble(), 2.0) < Math.pow(radius.toDouble(), 2.0)
    }

    fun setMyTalkAmplitude(i: Int) {
        // Input is divided and clamped at 1, so 5461 gives about 0.5 and anything from 10923
        // upward gives 1.0.
        myTalkAmplitude = Math.min(i / 10922.333f, 1.0f)
    }

    /**
     * State here is shared by every instance; paints are built by the first construction and
     * reused by all later views, so colours come from the first Context seen.
     */
    companion object {
        private lateinit var defaultMeTalkingCircleContent: Paint
        private lateinit var meTalkingCircleBorder: Paint
        private lateinit var meTalkingCircleFilled: Paint
        private lateinit var meTalkingCircleAmplitude: Paint
        private lateinit var nooneTalkingCircleBorder: Paint
        private lateinit var nooneTalkingCircleFilled: Paint
        private lateinit var otherTalkingCircleBorder: Paint
        private val shouldDrawRect: Boolean by lazy { "ua1".startsWith("stc") }
        private val blackPaint = Paint().apply { color = Color.BLACK }
        private var talkBars = false

        private fun setPaints(context: Context) {
            // Unlike the paints, this flag is read again on every construction and applies to all
            // views at once.
            talkBars = FlavorConfigBase.hasFeature(FlavorConfigBase.Features.TALK_BARS)
            val density = context.resources.displayMetrics.density

            // Each isInitialized guard makes a paint get built only once, so later constructions
            // do not rebuild it.
            if (!::otherTalkingCircleBorder.isInitialized) {
                otherTalkingCircleBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = ContextCompat.getColor(context, R.color.other_talking_border)
                    style = Paint.Style.STROKE
                    strokeWidth = 2 * density
                }
            }

            if (!::defaultMeTalkingCircleContent.isInitialized) {
                defaultMeTalkingCircleContent = Paint().apply { color = PTTPrefs.getMeTalkingColor(context, 100) }
            }
            if (!::meTalkingCircleBorder.isInitialized) {
                meTalkingCircleBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = PTTPrefs.getMeTalkingColor(context)
                    style = Paint.Style.STROKE
                    strokeWidth = 2 * density
                    // The SRC_IN filter with the paint's own colour recolours every opaque pixel
                    // of a bitmap drawn with it, which is how the icon gets tinted when this
                    // paint's filled copy is used.
                    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
            }

            if (!::meTalkingCircleFilled.isInitialized) {
                // Copying the border paint keeps its colour, anti-aliasing and colour filter; only
                // the style is switched to fill.
                meTalkingCircleFilled = Paint(meTalkingCircleBorder).apply {
                    style = Paint.Style.FILL
                }
            }

            if (!::meTalkingCircleAmplitude.isInitialized) {
                meTalkingCircleAmplitude = Paint().apply { color = ContextCompat.getColor(context, R.color.wt_darkorange) }
            }

            if (!::nooneTalkingCircleBorder.isInitialized) {
                nooneTalkingCircleBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // If the theme lacks the colorSecondary attribute, the error is logged and a
                    // fixed grey is used so the idle border still has a colour.
                    color = try {
                        PTTPrefs.getColorByAttr(context, attr.colorSecondary)
                    } catch (e: android.content.res.Resources.NotFoundException) {
                        Ln.e(e, "colorSecondaryattribute not found")
                        ContextCompat.getColor(context, R.color.wt_grey_600)
                    }
                    style = Paint.Style.STROKE
                    strokeWidth = 2 * density
                    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
            }

            if (!::nooneTalkingCircleFilled.isInitialized) {
                nooneTalkingCircleFilled = Paint(nooneTalkingCircleBorder).apply {
                    style = Paint.Style.FILL
                }
            }
        }

        /**
         * Bitmap drawables return their own bitmap, and vector drawables are drawn into a new
         * ARGB_8888 bitmap of their intrinsic size; a missing drawable or any other type throws
         * IllegalArgumentException.
         */
        fun getBitmapFromDrawable(context: Context, resId: Int): Bitmap {
            val drawable = ContextCompat.getDrawable(context, resId)
                    ?: throw IllegalArgumentException("unsupported drawable type")

            if (drawable is BitmapDrawable)
                return drawable.bitmap


            if (drawable is VectorDrawableCompat || drawable is VectorDrawable) {
                val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Bounds must match the canvas so the vector fills the whole bitmap rather than
                // drawing at zero size.
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)

                return bitmap
            } else
                throw IllegalArgumentException("unsupported drawable type")
        }

        private fun drawCircle(canvas: Canvas, middlex: Float, middley: Float, radius: Float, paint: Paint) {
            // With bars on, every circle, fill and border is skipped, so only bars are drawn.
            if (talkBars)
                return

            // When shouldDrawRect is true, a square with side 2 × radius around the centre is
            // drawn instead of the circle.
            if (shouldDrawRect)
                canvas.drawRect(middlex - radius, middley - radius, middlex + radius, middley + radius, paint)
            else
                canvas.drawCircle(middlex, middley, radius, paint)
        }

        private fun drawSixVerticalBars(canvas: Canvas, middlex: Float, middley: Float, radius: Float, paint: Paint, scale: Float) {

            // For radius 240: bars are 40 wide with 10 gaps; with scale 1 their half-heights are
            // 60, 80 and 120, mirrored so the two middle bars are tallest.
            val barwidth = radius / 6
            val spacing = radius / 24
            val verticaladjust1 = radius / 4 * scale
            val verticaladjust2 = radius / 3 * scale
            val verticaladjust3 = radius / 2 * scale

            val adjustments = listOf(verticaladjust1, verticaladjust2, verticaladjust3, verticaladjust3, verticaladjust2, verticaladjust1)

            // Half a gap on each side of the centre line, so the inner bars start 5 px from the
            // centre at radius 240, and the left edges land at −145, −95, −45, 5, 55 and 105.
            val middle = (spacing / 2) + barwidth * 0

            val coordinates = listOf(
                    middlex - middle - spacing * 2 - barwidth * 3,
                    middlex - middle - spacing * 1 - barwidth * 2,
                    middlex - middle - spacing * 0 - barwidth * 1,
                    middlex + middle + spacing * 0 + barwidth * 0,
                    middlex + middle + spacing * 1 + barwidth * 1,
                    middlex + middle + spacing * 2 + barwidth * 2
            )

            (0..5).forEach { i ->
                canvas.drawRect(coordinates[i], middley - adjustments[i], coordinates[i] + barwidth, middley + adjustments[i], paint)
            }
        }
    }


}
