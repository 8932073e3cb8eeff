package com.wt.poclite.service

/**
 * Int preference that pairs its key with a default value. The value is stored as a string.
 */
data class IntPref(override val key: String, val default: Int) : XmlPref(key)
