package com.wt.poclite.service

import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Drags a window by the view it is attached to: once the finger has moved past the touch slop,
 * each move reports the window's start position plus the distance moved.
 */
class DraggableTouchListener(
    context: Context,
    view: View,
    private val initialPosition: () -> Point,
    private val positionListener: (x: Int, y: Int) -> Unit
) : View.OnTouchListener {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var start = Point()
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    init {
        view.setOnTouchListener(this)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                start = initialPosition()
                downX = event.rawX
                downY = event.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = (event.rawX - downX).toInt()
                val dy = (event.rawY - downY).toInt()
                if (dragging || dx * dx + dy * dy > touchSlop * touchSlop) {
                    dragging = true
                    positionListener(start.x + dx, start.y + dy)
                }
            }
        }
        return true
    }
}
