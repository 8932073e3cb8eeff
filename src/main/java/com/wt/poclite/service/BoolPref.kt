/*
 * Pairs a preference key, passed on to XmlPref, with a Boolean default.
 */
package com.wt.poclite.service

data class BoolPref(override val key: String, val default: Boolean) : XmlPref(key)
