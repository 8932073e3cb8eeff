/*
 * Holds a preference key with a string default; equality requires both key and default to match,
 * and hashCode mixes both so it agrees with equals.
 */
package com.wt.poclite.service

class SessionStringPref(override val key: String, val default: String) : XmlPref(key) {
	override fun equals(other: Any?) = when {
		this === other -> true
		other is SessionStringPref -> {
			when {
				key != other.key -> false
				default != other.default -> false
				else -> true
			}
		}
		else -> false
	}

	override fun hashCode() = key.hashCode() * 31 + default.hashCode()

	override fun toString() = "SessionStringPref(key=$key, default=$default)"
}
