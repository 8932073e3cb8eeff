@file:JvmName("PTTChatHeadManagerKt")

package com.wt.poclite.service

import android.view.View

/**
 * The listener attaches itself when constructed. The object is neither kept nor returned.
 */
fun View.registerDraggableTouchListener(initialPosition: () -> Any, positionListener: (x: Any, y: Any) -> Unit) {
    DraggableTouchListener(context, this, initialPosition, positionListener)
}
