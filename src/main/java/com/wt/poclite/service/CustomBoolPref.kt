/*
 * Names a boolean preference by key, which it also passes to XmlPref, and pairs it with a default
 * value.
 */
package com.wt.poclite.service

/**
 * default is kept only in this class.
 */
class CustomBoolPref(private val keyName: String, private val default: Boolean) : XmlPref(
    keyName
) {
    override val key: String
        get() = keyName

    override fun toString(): String {
        return "CustomBoolPref(key=$keyName, default=$default)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomBoolPref) return false
        if (keyName != other.keyName) return false
        if (default != other.default) return false
        return true
    }

    /**
     * Combines the same two fields that equals compares, so equal prefs hash alike.
     */
    override fun hashCode(): Int {
        var result = keyName.hashCode()
        result = 31 * result + default.hashCode()
        return result
    }

}
