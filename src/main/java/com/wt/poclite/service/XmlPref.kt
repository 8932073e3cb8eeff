package com.wt.poclite.service

/**
 * Because key is private, each subclass has to supply getKey() itself.
 */
sealed class XmlPref(private val key: String) {
    abstract fun getKey(): String
}
