/*
 * Binding adapters that scale a layout's height and a TextView's text size by a percentage. Each
 * scale is applied to the first value seen, which is cached in a view tag, so repeated bindings do
 * not compound.
 */
package com.wt.poclite.model

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.BindingAdapter

import com.wt.poclite.ui.R

import kotlin.math.roundToInt

@BindingAdapter("scaleLayoutHeight")
fun scaleLayoutHeight(layout: ViewGroup, size: Int) {
    val scale = size/100.0f

    val pOrig = layout.getTag(R.id.container) ?: 0

    // For example, an original of 200 px with size 150 gives scale 1.5 and height 300, and size
    // 100 later restores 200. A stored 0 cannot be told apart from a missing tag.
    val original = if (pOrig == 0) {
        layout.setTag(R.id.container, layout.layoutParams.height)
        layout.layoutParams.height
    } else {
        pOrig as Int
    }
    layout.layoutParams.height = (original*scale).roundToInt()
}

@BindingAdapter("scaleTextSize")
fun scaleTextSize(textView: TextView, size: Int) {
    val scale = size/100.0f

    val pOrig = textView.getTag(R.id.text) ?: 0.0f
    val original = if (pOrig == 0.0f) {
        textView.setTag(R.id.text, textView.textSize)
        textView.textSize
    } else {
        pOrig as Float
    }
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, original*scale)
}
