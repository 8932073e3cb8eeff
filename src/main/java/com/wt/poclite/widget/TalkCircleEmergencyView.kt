/*
 * Overrides the three circle fill paints of TalkCircleView for the emergency variant: white when
 * no one talks or the user talks, and opaque light grey (RGB 200, 200, 200) when another party
 * talks.
 */
package com.wt.poclite.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import com.wt.poclite.applentiui.TalkCircleView

class TalkCircleEmergencyView : TalkCircleView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override val nooneTalkingCircleContent: Paint by lazy {
        Paint().apply {
            color = Color.WHITE
        }
    }

    /**
     * Returns the same lazily created Paint object, so both states share one instance.
     */
    override val meTalkingCircleContent: Paint
        get() = nooneTalkingCircleContent

    override val otherTalkingCircleContent: Paint by lazy {
        Paint().apply {
            setARGB(0xff, 200, 200, 200)
        }
    }
}
