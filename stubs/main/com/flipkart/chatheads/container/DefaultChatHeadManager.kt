// Stands in for com.flipkart.chatheads.container.DefaultChatHeadManager of Flipkart's chat heads
// library (not served). Each head is a window of its own: dragged, it follows the finger (and,
// unless the config hides the close button, a head dropped at the bottom centre of the screen is
// closed); tapped, it opens the view its adapter attaches in a window below it, or closes it.
package com.flipkart.chatheads.container

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.flipkart.chatheads.ChatHead
import com.flipkart.chatheads.ChatHeadListener
import com.flipkart.chatheads.ChatHeadManager
import com.flipkart.chatheads.ChatHeadViewAdapter
import com.flipkart.chatheads.arrangement.ChatHeadArrangement
import com.flipkart.chatheads.arrangement.MinimizedArrangement
import com.flipkart.chatheads.config.ChatHeadDefaultConfig
import kotlin.math.abs
import kotlin.math.hypot

class DefaultChatHeadManager<T>(private val context: Context, private val container: WindowManagerContainer) :
    ChatHeadManager<T> {
    private var config = ChatHeadDefaultConfig(context)
    private var viewAdapter: ChatHeadViewAdapter<T>? = null
    private var listener: ChatHeadListener? = null
    private var itemSelectedListener: ChatHeadManager.OnItemSelectedListener<T>? = null
    private var arrangement: ChatHeadArrangement? = null
    private val chatHeads = LinkedHashMap<T, ChatHead<T>>()
    // The open head's view is attached to this frame, shown below the head while open.
    private val frame = FrameLayout(context)
    private var openHead: ChatHead<T>? = null

    override fun findChatHeadByKey(key: T): ChatHead<T>? = chatHeads[key]

    override fun addChatHead(key: T, isSticky: Boolean, animated: Boolean): ChatHead<T> {
        chatHeads[key]?.let { return it }
        if (chatHeads.size >= config.maxChatHeads) {
            chatHeads.values.firstOrNull { !it.isSticky }?.let { removeChatHead(it, false) }
        }
        val head = ChatHead(context, key, isSticky)
        head.setImageDrawable(viewAdapter?.getChatHeadDrawable(key))
        // The head is named by its key (the app's "SOS"), as a reader of the screen hears it
        head.contentDescription = key.toString()
        head.setOnClickListener { onSelected(head) }
        head.setOnTouchListener(DragListener(head))
        container.addView(head, config.initialPosition.x, config.initialPosition.y, config.headSize, config.headSize)
        chatHeads[key] = head
        listener?.onChatHeadAdded(key)
        if (animated) {
            head.alpha = 0f
            listener?.onChatHeadAnimateStart(head)
            head.animate().alpha(1f).withEndAction { listener?.onChatHeadAnimateEnd(head) }
        }
        return head
    }

    private fun removeChatHead(head: ChatHead<T>, userTriggered: Boolean) {
        if (openHead == head) {
            close()
        }
        viewAdapter?.removeView(head.key, head, frame)
        container.removeView(head)
        chatHeads.remove(head.key)
        listener?.onChatHeadRemoved(head.key, userTriggered)
    }

    override fun removeAllChatHeads(userTriggered: Boolean) {
        chatHeads.values.toList().forEach { removeChatHead(it, userTriggered) }
    }

    override fun bringToFront(chatHead: ChatHead<T>) {
        container.bringToFront(chatHead)
    }

    override fun setArrangement(arrangement: Class<out ChatHeadArrangement>, extras: Bundle?) {
        val newArrangement = arrangement.getDeclaredConstructor().newInstance()
        if (newArrangement is MinimizedArrangement) {
            close()
        }
        listener?.onChatHeadArrangementChanged(this.arrangement, newArrangement)
        this.arrangement = newArrangement
    }

    override fun setConfig(config: ChatHeadDefaultConfig) {
        this.config = config
    }

    override fun setViewAdapter(chatHeadViewAdapter: ChatHeadViewAdapter<T>) {
        viewAdapter = chatHeadViewAdapter
    }

    override fun setListener(listener: ChatHeadListener) {
        this.listener = listener
    }

    override fun setOnItemSelectedListener(onItemSelectedListener: ChatHeadManager.OnItemSelectedListener<T>) {
        itemSelectedListener = onItemSelectedListener
    }

    private fun onSelected(head: ChatHead<T>) {
        if (itemSelectedListener?.onChatHeadSelected(head.key, head) == true) {
            return
        }
        if (openHead == head) {
            close()
        } else {
            close()
            viewAdapter?.attachView(head.key, head, frame)
            val position = container.getPosition(head)
            container.addView(frame, 0, position.y + config.headSize, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            openHead = head
        }
    }

    private fun close() {
        val head = openHead ?: return
        viewAdapter?.detachView(head.key, head, frame)
        container.removeView(frame)
        openHead = null
    }

    private inner class DragListener(private val head: ChatHead<T>) : View.OnTouchListener {
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var dragging = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    container.getPosition(head).let { startX = it.x; startY = it.y }
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    if (!dragging && hypot(dx, dy) > touchSlop) {
                        dragging = true
                        close()
                    }
                    if (dragging) {
                        container.setPosition(head, startX + dx.toInt(), startY + dy.toInt())
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging) {
                        v.performClick()
                    } else if (!config.isCloseButtonHidden && isOverCloseArea()) {
                        removeChatHead(head, true)
                    }
                }
            }
            return true
        }

        private fun isOverCloseArea(): Boolean {
            val position = container.getPosition(head)
            val screen = container.screenSize
            val centreX = position.x + config.headSize / 2
            val centreY = position.y + config.headSize / 2
            return abs(centreX - screen.x / 2) < config.headSize && centreY > screen.y - 2 * config.headSize
        }
    }
}
