/*
 * Typed getters and setters for preference keys held by PTTPrefs, in extension, plain-call and
 * property forms. Public preferences go through PTTPrefs or its encrypted store, while the Priv
 * types read the private store directly. Most of the JvmName annotations exist because an
 * extension and a plain function taking the receiver as a parameter compile to the same JVM
 * signature. The file name makes Java see these functions on PTTPrefsKt. The two enum getters
 * validate stored names, remove bad entries, and then apply device, feature or bandwidth
 * overrides.
 */
@file:JvmName("PTTPrefsKt")

package com.wt.poclite.service

import android.content.SharedPreferences
import com.wt.poclite.ui.FlavorConfigBase
import fi.wt.media.ScalingUtilities
import roboguice.util.Ln

fun putString(editor: SharedPreferences.Editor, pref: StringPref, s: String): SharedPreferences.Editor {
    return editor.putString(pref.key, s)
}

/**
 * Stored as a decimal string, not an int; for example, 5 is written as "5".
 */
fun putInt(editor: SharedPreferences.Editor, pref: IntPref, i: Int): SharedPreferences.Editor {
    return editor.putString(pref.key, i.toString())
}

fun SharedPreferences.Editor.putBoolean(pref: BoolPref, b: Boolean): SharedPreferences.Editor {
    return putBoolean(pref.key, b)
}

/**
 * Stores the constant's name, which the enum getters below read back with valueOf or by matching
 * names.
 */
fun putEnum(editor: SharedPreferences.Editor, pref: EnumPref<*>, e: Enum<*>): SharedPreferences.Editor {
    return editor.putString(pref.key, e.name)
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

/**
 * Falls back to default when the stored value is null, so callers always get a non-null String.
 */
fun PrivStringPref.getValue(): String {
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

/**
 * The device flag wins before the store is even read. A stored value that is not a String, or that
 * names no constant, is logged, removed and replaced by the default. AUTO becomes FORCE_OFF when
 * the DEFAULT_TLS_OFF feature is set; explicit FORCE_ON and FORCE_OFF pass through unchanged.
 */
@JvmName("getUseTLSValue")
fun EnumPref<PTTPrefs.UseTLSValues>.getValue(): PTTPrefs.UseTLSValues {
    if (DeviceCompat.hasForceTLSOff)
        return PTTPrefs.UseTLSValues.FORCE_OFF
    val prefs = PTTPrefs.encryptedSharedPrefs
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

/**
 * The MEDIUM feature wins over any stored value. Bad stored values are removed as in the TLS
 * getter. With bandwidth saving on, every choice except MAX becomes LOW: MEDIUM gives LOW, and MAX
 * stays MAX.
 */
@JvmName("getImageScaleValue")
fun EnumPref<ScalingUtilities.ImageScaleValue>.getValue(): ScalingUtilities.ImageScaleValue {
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
    return if (PTTPrefs.AppSettings.bandwidthSaving) {
        when(value) {
            ScalingUtilities.ImageScaleValue.MAX -> ScalingUtilities.ImageScaleValue.MAX
            else -> ScalingUtilities.ImageScaleValue.LOW
        }
    } else {
        value
    }
}

/**
 * Unlike the two getters above, an unknown stored name falls back to the default without being
 * removed. The constants are looked up on the default's declaring class.
 */
fun <T : Enum<T>> getValue(pref: EnumPref<T>): T {
    val name = PTTPrefs.encryptedSharedPrefs.getString(pref.key, pref.default.name)
    return pref.default.declaringJavaClass.enumConstants?.firstOrNull { it.name == name } ?: pref.default
}

// Plain-call forms of the extensions above, for callers that pass the pref as an argument.
@JvmName("getValueOf") fun getValue(pref: IntPref) = pref.getValue()
@JvmName("getValueOf") fun getValue(pref: BoolPref) = pref.getValue()
@JvmName("getValueOf") fun getValue(pref: SessionBoolPref) = pref.getValue()
@JvmName("getValueOf") fun getValue(pref: StringPref) = pref.getValue()
@JvmName("getValueOf") fun getValue(pref: PrivLongPref) = pref.getValue()
@JvmName("getValueOf") fun getValue(pref: PrivIntPref) = pref.getValue()
@JvmName("getValueOf") fun getValue(pref: PrivStringPref) = pref.getValue()
@JvmName("getValueOf") fun getValue(pref: EnumPref<PTTPrefs.UseTLSValues>) = pref.getValue()
@JvmName("setValueOf") fun setValue(pref: IntPref, value: Int) = pref.setValue(value)
@JvmName("setValueOf") fun setValue(pref: BoolPref, value: Boolean) = pref.setValue(value)
@JvmName("setValueOf") fun setValue(pref: StringPref, value: String) = pref.setValue(value)
@JvmName("setValueOf") fun setValue(pref: PrivLongPref, value: Long) = pref.setValue(value)
@JvmName("setValueOf") fun setValue(pref: PrivIntPref, value: Int) = pref.setValue(value)
@JvmName("setValueOf") fun setValue(pref: PrivStringPref, value: String) = pref.setValue(value)

// Property forms of the same.
val IntPref.value @JvmName("value") get() = getValue()
val StringPref.value @JvmName("value") get() = getValue()
val SessionBoolPref.value @JvmName("value") get() = getValue()
val EnumPref<ScalingUtilities.ImageScaleValue>.value @JvmName("value") get() = getValue()
/**
 * Only BoolPref and PrivLongPref get a setter here. Both accessors are renamed so they don't clash
 * with the getValue and setValue functions above.
 */
var BoolPref.value
    @JvmName("value") get() = getValue()
    @JvmName("value") set(value) = setValue(value)
var PrivLongPref.value
    @JvmName("value") get() = getValue()
    @JvmName("value") set(value) = setValue(value)
/**
 * No JvmName is needed because no other function here takes a PrivBoolPref. Reads and writes go
 * directly to the private store, and writes use apply.
 */
var PrivBoolPref.value
    get() = PTTPrefs.privatePrefs.getBoolean(key, default)
    set(value) = PTTPrefs.privatePrefs.edit().putBoolean(key, value).apply()
