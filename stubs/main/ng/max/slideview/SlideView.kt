// Stands in for ng.max.slideview.SlideView of the SlideView library (not served): a slide-to-
// confirm view. A knob at the start of a rounded track, the view's text (android:text) over it;
// slid to the end, the knob tells the OnSlideCompleteListener, then slides back.
package ng.max.slideview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView

class SlideView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun interface OnSlideCompleteListener {
        fun onSlideComplete(slideView: SlideView)
    }

    private val textView = TextView(context)
    private val knob = TextView(context)
    private var listener: OnSlideCompleteListener? = null
    private var sliding = false

    init {
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()
        val accent = TypedValue().let {
            if (context.theme.resolveAttribute(android.R.attr.colorAccent, it, true)) it.data else Color.DKGRAY
        }
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            textView.text = getText(0)
            recycle()
        }
        background = GradientDrawable().apply {
            cornerRadius = size / 2f
            setStroke(size / 24, accent)
        }
        textView.gravity = Gravity.CENTER
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, size, Gravity.CENTER))
        knob.text = "»"
        knob.gravity = Gravity.CENTER
        knob.setTextColor(Color.WHITE)
        knob.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(accent)
        }
        addView(knob, LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL))
    }

    fun setText(text: CharSequence) {
        textView.text = text
    }

    fun setOnSlideCompleteListener(listener: OnSlideCompleteListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val end = (width - knob.width).toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a touch on the knob starts a slide.
                sliding = isEnabled && event.x <= knob.right + knob.translationX
                return sliding
            }
            MotionEvent.ACTION_MOVE -> if (sliding && end > 0) {
                knob.translationX = (event.x - knob.width / 2f).coerceIn(0f, end)
                textView.alpha = 1 - knob.translationX / end
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (sliding) {
                sliding = false
                if (event.actionMasked == MotionEvent.ACTION_UP && end > 0 && knob.translationX >= end * 0.9f) {
                    listener?.onSlideComplete(this)
                }
                knob.animate().translationX(0f)
                textView.animate().alpha(1f)
            }
        }
        return true
    }
}
