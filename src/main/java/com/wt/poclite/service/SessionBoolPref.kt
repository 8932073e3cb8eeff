/*
 * Pairs a preference key with a Boolean default, as an XmlPref.
 */
package com.wt.poclite.service

data class SessionBoolPref(
    override val key: String,
    val default: Boolean,
) : XmlPref(key)
