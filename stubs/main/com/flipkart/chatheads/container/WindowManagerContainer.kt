// Stands in for com.flipkart.chatheads.container.WindowManagerContainer of Flipkart's chat heads
// library (not served): shows a manager's heads and views as windows over other apps.
package com.flipkart.chatheads.container

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager

class WindowManagerContainer(context: Context) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val params = HashMap<View, WindowManager.LayoutParams>()
    private val metrics = context.resources.displayMetrics

    val screenSize: Point
        get() = Point(metrics.widthPixels, metrics.heightPixels)

    fun addView(view: View, x: Int, y: Int, width: Int, height: Int) {
        val lp = WindowManager.LayoutParams(
            width,
            height,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.TOP or Gravity.LEFT
        lp.x = x
        lp.y = y
        params[view] = lp
        windowManager.addView(view, lp)
    }

    fun getPosition(view: View): Point = params.getValue(view).let { Point(it.x, it.y) }

    fun setPosition(view: View, x: Int, y: Int) {
        val lp = params.getValue(view)
        lp.x = x
        lp.y = y
        windowManager.updateViewLayout(view, lp)
    }

    fun bringToFront(view: View) {
        windowManager.removeView(view)
        windowManager.addView(view, params.getValue(view))
    }

    fun removeView(view: View) {
        params.remove(view)
        windowManager.removeView(view)
    }
}
