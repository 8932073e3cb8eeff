/*
 * Describes a string preference by its key and the value used when none is stored. Equality and
 * hashing cover both fields, so the same key with a different default counts as a different
 * descriptor.
 */
package com.wt.poclite.service

class PrivStringPref(override val key: String, val default: String) : XmlPref(key) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrivStringPref) return false

        if (key != other.key) return false
        if (default != other.default) return false

        return true
    }

    override fun toString(): String {
        return "PrivStringPref(key=$key, default=$default)"
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + default.hashCode()
        return result
    }
}
