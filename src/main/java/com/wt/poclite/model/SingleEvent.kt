package com.wt.poclite.model

/**
 * Only the first reader gets the content; later calls get null, as does null content.
 */
class SingleEvent(private val content: Any?) {

    private var hasBeenHandled = false

    /**
     * Returns the content and prevents its use again.
     */
    fun getContentIfNotHandled(): Any? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }
}
