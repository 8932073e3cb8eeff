package com.wt.poclite.service

/**
 * Each subclass overrides key with its own constructor property.
 */
abstract class XmlPref(open val key: String)
