// Stands in for com.flipkart.chatheads.utils.ChatHeadUtils of Flipkart's chat heads library (not
// served): the unit conversion its callers use.
package com.flipkart.chatheads.utils

import android.content.Context
import kotlin.math.roundToInt

object ChatHeadUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
