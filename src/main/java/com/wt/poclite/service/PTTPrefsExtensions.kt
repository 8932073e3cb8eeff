@file:JvmName("PTTPrefsKt")

package com.wt.poclite.service

import android.content.SharedPreferences
import com.wt.poclite.ui.FlavorConfigBase
import fi.wt.media.ScalingUtilities
import roboguice.util.Ln

fun SharedPreferences.Editor.putString(pref: StringPref, s: String): SharedPreferences.Editor {
    return putString(pref.key, s)
}

fun SharedPreferences.Editor.putInt(pref: IntPref, i: Int): SharedPreferences.Editor {
    // Integers are stored as strings, so 5 is saved as "5". Reading back must parse them rather
    // than use getInt.
    return putString(pref.key, i.toString())
}

fun SharedPreferences.Editor.putBoolean(pref: BoolPref, b: Boolean): SharedPreferences.Editor {
    return putBoolean(pref.key, b)
}

fun SharedPreferences.Editor.putEnum(pref: EnumPref<*>, e: Enum<*>): SharedPreferences.Editor {
    return putString(pref.key, e.name)
}

fun IntPref.getValue(): Int {
    return PTTPrefs.getInteger(this)
}

fun BoolPref.getValue(): Boolean {
    return PTTPrefs.getBoolean(this)
}

fun SessionBoolPref.getValue(): Boolean {
    return PTTPrefs.getBoolean(this)
}

fun StringPref.getValue(): String? {
    return PTTPrefs.getString(this)
}

fun PrivLongPref.getValue(): Long {
    return PTTPrefs.privatePrefs.getLong(key, default)
}

fun PrivIntPref.getValue(): Int {
    return PTTPrefs.privatePrefs.getInt(key, default)
}

fun PrivStringPref.getValue(): String {
    // Falls back to the default if the stored value is null.
    return PTTPrefs.privatePrefs.getString(key, default) ?: default
}

inline fun StringPref.setValue(value: String) {
    PTTPrefs.setPreference(this, value)
}

inline fun PrivLongPref.setValue(value: Long) {
    PTTPrefs.setPreference(this, value)
}

inline fun PrivIntPref.setValue(value: Int) {
    PTTPrefs.setPreference(this, value)
}
inline fun IntPref.setValue(value: Int) {
    PTTPrefs.setPreference(this, value)
}
inline fun PrivStringPref.setValue(value: String) {
    PTTPrefs.setPreference(this, value)
}

inline fun BoolPref.setValue(value: Boolean) {
    PTTPrefs.setPreference(this, value)
}

fun EnumPref<PTTPrefs.UseTLSValues>.getValue(): PTTPrefs.UseTLSValues {
    // The device override wins over both the stored value and the flavor features.
    if (DeviceCompat.hasForceTLSOff)
        return PTTPrefs.UseTLSValues.FORCE_OFF
    val prefs = PTTPrefs.encryptedSharedPrefs
    // A stored value of the wrong type or an unknown enum name is removed and the default is used.
    // Removing it keeps the next read from failing the same way.
    val value : PTTPrefs.UseTLSValues = try {
        PTTPrefs.UseTLSValues.valueOf(prefs.getString(key, default.name) ?: default.name)
    } catch (e : ClassCastException) {
        Ln.e("Invalid settings class for ${key}, removing old")
        prefs.edit().remove(key).apply()
        default
    } catch (e : IllegalArgumentException) {
        Ln.e("Invalid enum value for ${key}, removing old")
        prefs.edit().remove(key).apply()
        default
    }
    // Only AUTO is changed, and only by the DEFAULT_TLS_OFF feature. An explicit FORCE_ON or
    // FORCE_OFF choice is returned unchanged.
    return when(value) {
        PTTPrefs.UseTLSValues.AUTO -> {
            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.DEFAULT_TLS_OFF)) {
                Ln.e("TLS disabled in features configuration")
                PTTPrefs.UseTLSValues.FORCE_OFF
            } else
                PTTPrefs.UseTLSValues.AUTO
        }
        PTTPrefs.UseTLSValues.FORCE_ON -> PTTPrefs.UseTLSValues.FORCE_ON
        PTTPrefs.UseTLSValues.FORCE_OFF -> PTTPrefs.UseTLSValues.FORCE_OFF
    }
}

fun EnumPref<ScalingUtilities.ImageScaleValue>.getValue(): ScalingUtilities.ImageScaleValue {
    // The feature forces MEDIUM before any stored value is read.
    if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.FORCE_IMAGE_UPLOAD_SCALING_MEDIUM)) {
        return ScalingUtilities.ImageScaleValue.MEDIUM
    }
    val prefs = PTTPrefs.encryptedSharedPrefs
    val value : ScalingUtilities.ImageScaleValue = try {
        ScalingUtilities.ImageScaleValue.valueOf(prefs.getString(key, default.name) ?: default.name)
    } catch (e : ClassCastException) {
        Ln.e("Invalid settings class for ${key}, removing old")
        prefs.edit().remove(key).apply()
        default
    } catch (e : IllegalArgumentException) {
        Ln.e("Invalid enum value for ${key}, removing old")
        prefs.edit().remove(key).apply()
        default
    }
    // With bandwidth saving on, MAX stays MAX and every other value is lowered to LOW, MEDIUM
    // included.
    return if (PTTPrefs.AppSettings.bandwidthSaving) {
        when(value) {
            ScalingUtilities.ImageScaleValue.MAX -> ScalingUtilities.ImageScaleValue.MAX
            else -> ScalingUtilities.ImageScaleValue.LOW
        }
    } else {
        value
    }
}
