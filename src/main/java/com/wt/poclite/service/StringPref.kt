/*
 * Pairs a preference key with a String default, as an XmlPref.
 */
package com.wt.poclite.service

data class StringPref(
    override val key: String,
    val default: String,
) : XmlPref(key)
