/*
 * Holds a preference key with a boolean default. Equality and hashCode both use the key and the
 * default, so prefs with the same key but different defaults are unequal.
 */
package com.wt.poclite.service

class PrivBoolPref(override val key: String, val default: Boolean) : XmlPref(key) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PrivBoolPref) return false
    return key == other.key && default == other.default
  }

  override fun hashCode(): Int = 31 * key.hashCode() + default.hashCode()

  override fun toString(): String = "PrivBoolPref(key=$key, default=$default)"
}
