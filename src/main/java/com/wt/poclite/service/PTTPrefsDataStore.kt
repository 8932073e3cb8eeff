/*
 * Lets preference screens and code that expects SharedPreferences share the encrypted store in
 * PTTPrefs. Writes go through one lazily created editor and are applied immediately, so nothing is
 * batched. Reads go straight to PTTPrefs.encryptedSharedPrefs, while contains, edit, getAll and
 * the listener methods use the instance captured at construction. putLong and putFloat are not
 * overridden, so they fall through to the PreferenceDataStore defaults, which throw
 * UnsupportedOperationException.
 */
package com.wt.poclite.service

import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore

/**
 * PreferenceDataStore interface to PTTPrefs encrypted preferences
 */
class PTTPrefsDataStore: PreferenceDataStore(), SharedPreferences {

    private val delegate = PTTPrefs.encryptedSharedPrefs
    /**
     * Shared by all the put methods. apply() writes the pending change each time, so the same
     * editor can be reused.
     */
    private val editor by lazy { PTTPrefs.encryptedSharedPrefs.edit() }

    override fun putString(key: String, value: String?) {
        editor.putString(key, value).apply()
    }

    override fun putStringSet(key: String, values: MutableSet<String>?) {
        editor.putStringSet(key, values).apply()
    }

    override fun putInt(key: String, value: Int) {
        editor.putInt(key, value).apply()
    }

    override fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return PTTPrefs.encryptedSharedPrefs.getBoolean(key, defValue)
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        return PTTPrefs.encryptedSharedPrefs.getFloat(key, defValue)
    }

    override fun getInt(key: String?, defValue: Int): Int {
        return PTTPrefs.encryptedSharedPrefs.getInt(key, defValue)
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return PTTPrefs.encryptedSharedPrefs.getLong(key, defValue)
    }

    override fun getString(key: String?, defValue: String?): String? {
        return PTTPrefs.encryptedSharedPrefs.getString(key, defValue)
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return PTTPrefs.encryptedSharedPrefs.getStringSet(key, defValues)
    }

    override fun contains(key: String?): Boolean {
        return delegate.contains(key)
    }

    /**
     * Returns a fresh editor, separate from the cached one the put methods use.
     */
    override fun edit(): SharedPreferences.Editor {
        return delegate.edit()
    }

    override fun getAll(): MutableMap<String, *> {
        return delegate.all
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        delegate.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
