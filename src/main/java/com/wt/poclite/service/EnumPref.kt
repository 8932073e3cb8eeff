/*
 * Pairs a preference key with an enum default value. Equality and hashing use only the key and the
 * default, so two instances with the same pair compare equal.
 */
package com.wt.poclite.service

class EnumPref<T : Enum<T>>(override val key: String, val default: T) : XmlPref(key) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is EnumPref<*>) return false

		if (key != other.key) return false
		if (default != other.default) return false

		return true
	}

	override fun hashCode(): Int {
		var result = key.hashCode()
		result = 31 * result + default.hashCode()
		return result
	}

	override fun toString(): String {
		return "EnumPref(key=$key, default=$default)"
	}
}
