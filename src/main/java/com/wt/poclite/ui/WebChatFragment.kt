package com.wt.poclite.ui

import android.graphics.Bitmap
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * The new image is set and slides in as soon as the fade-out starts, so both 200 ms animations
 * overlap.
 */
internal fun imageViewAnimatedChange(
    v: ImageView, new_image: Int
) {
    val anim_out = AnimationUtils.loadAnimation(v.context, android.R.anim.fade_out)
    anim_out.duration = 200
    val anim_in = AnimationUtils.loadAnimation(v.context, android.R.anim.slide_in_left)
    anim_in.duration = 200
    val anim_listener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            v.setImageResource(new_image)
            v.startAnimation(anim_in)
        }

        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {}
    }
    anim_out.setAnimationListener(anim_listener)
    v.startAnimation(anim_out)
}

/**
 * Holds the whole compressed image in memory.
 */
internal fun getBitmapInputStream(bitmap: Bitmap, format: Bitmap.CompressFormat): InputStream {
    val bo = ByteArrayOutputStream()
    // Quality 80 applies to lossy formats. PNG ignores it.
    bitmap.compress(format, 80, bo)
    val bs = bo.toByteArray()
    return ByteArrayInputStream(bs)
}
