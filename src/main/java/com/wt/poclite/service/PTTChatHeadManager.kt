/*
 * Manages two overlay widgets for the service: an SOS chat head shown through a window-manager
 * container, and a floating PTT button. initSosChatHead reuses the existing manager only while it
 * still holds the "SOS" head, and otherwise rebuilds it around the same lazily created container
 * and adapter. The floating button is tracked by a nullable field, so show and hide can be called
 * repeatedly without duplicating or double-closing it.
 */
package com.wt.poclite.service

import android.content.Context
import android.graphics.Point
import android.view.View
import com.flipkart.chatheads.ChatHead
import com.flipkart.chatheads.ChatHeadListener
import com.flipkart.chatheads.ChatHeadManager
import com.flipkart.chatheads.arrangement.ChatHeadArrangement
import com.flipkart.chatheads.arrangement.MinimizedArrangement
import com.flipkart.chatheads.config.ChatHeadDefaultConfig
import com.flipkart.chatheads.container.DefaultChatHeadManager
import com.flipkart.chatheads.container.WindowManagerContainer
import com.flipkart.chatheads.utils.ChatHeadUtils
import roboguice.util.Ln

class PTTChatHeadManager constructor(private val service: PTTService) {

    /**
     * Null until initSosChatHead first runs, and reset to null whenever the SOS head is found to
     * be gone.
     */
    var sosChatHeadMAnager: ChatHeadManager<String>? = null
        private set


    /**
     * Caps the manager at one chat head and places it at x = 0, 288 dp down, with the close button
     * visible.
     */
    inner class SosChatHeadConfig(context: Context) : ChatHeadDefaultConfig(context) {
        init {
            setCloseButtonHidden(false)
            setInitialPosition(Point(0, ChatHeadUtils.dpToPx(context, 288)))
            setMaxChatHeads(1)
        }
    }

    fun initSosChatHead() {

        Ln.d("Adding SOS chat head")

        // This also holds when the manager is still null, because the safe call yields null;
        // removeAllChatHeads is then skipped and a fresh manager is built below.
        if (sosChatHeadMAnager?.findChatHeadByKey("SOS") == null) {
            Ln.d("Sos head removed, re-create")
            sosChatHeadMAnager?.removeAllChatHeads(false)
            sosChatHeadMAnager = null
        }

        if (sosChatHeadMAnager == null) {
            sosChatHeadMAnager = DefaultChatHeadManager(service, sosContainer)
        }

        // Config, adapter, listener and selection handler are reapplied on every call, including
        // when an existing manager is reused.
        sosChatHeadMAnager?.apply {
            setConfig(SosChatHeadConfig(service))
            setViewAdapter(sosAdapter)
            setListener(object : ChatHeadListener {
                override fun onChatHeadAdded(chathead: Any?) {
                    Ln.d("onChatHeadAdded %s", chathead)
                }

                override fun onChatHeadRemoved(chathead: Any?, isCloseAction: Boolean) {
                    Ln.d("onChatHeadRemoved %s", chathead)
                }

                override fun onChatHeadArrangementChanged(oldArrangement: ChatHeadArrangement?, newArrangement: ChatHeadArrangement?) {
                    Ln.d("onArrangementChanged")
                }

                override fun onChatHeadAnimateEnd(head: ChatHead<*>?) {
                }

                override fun onChatHeadAnimateStart(head: ChatHead<*>?) {
                }
            })

            setOnItemSelectedListener(object : ChatHeadManager.OnItemSelectedListener<String> {
                override fun onChatHeadSelected(key: String, chatHead: ChatHead<String>): Boolean {
                    return false
                }
            })


            // Called on every init, even when the reused manager already holds the "SOS" head; the
            // config limits the manager to one head.
            bringToFront(addChatHead("SOS", true, true))

            setArrangement(MinimizedArrangement::class.java, null)
        }
    }

    /**
     * Non-null exactly while the floating button is open.
     */
    private var fButton : FloatingPTTButton? = null

    fun showFloatingPTTButton() {
        if (fButton != null) {
            Ln.d("Floating button already exists")
            return
        }
        fButton = FloatingPTTButton(service)
        fButton?.open()
    }

    fun hideFloatingPTTButton() {
        if (fButton == null) {
            Ln.d("Floating button already hidden")
            return
        }
        fButton?.close()
        fButton = null
    }

    fun onConfigurationChanged() {
        fButton?.onConfigurationChanged()
    }

    /**
     * Created once per manager instance and shared across rebuilt chat-head managers, so its
     * countdown state and handler survive re-creation.
     */
    private val sosAdapter: PTTChatHeadSosViewAdapter by lazy {
        PTTChatHeadSosViewAdapter(service)
    }

    private val sosContainer: WindowManagerContainer by lazy {
        WindowManagerContainer(service)
    }

}

/**
 * Attaches drag handling to this view by creating a DraggableTouchListener with the view's
 * context, an initial-position supplier and a callback for new coordinates.
 */
fun View.registerDraggableTouchListener(initialPosition: () -> Point, positionListener: (x: Int, y: Int) -> Unit) {
    DraggableTouchListener(context, this, initialPosition, positionListener)
}
