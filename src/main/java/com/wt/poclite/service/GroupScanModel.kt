/*
 * Works out whether group scanning is single or multi and publishes the result as a state flow.
 * The flow's value pairs that result with a flag saying whether it was derived automatically
 * rather than set by the user. updateScanState can first record which mode auto should use, then
 * recomputes the state from the stored enum preference. An explicit SINGLE or MULTI wins; AUTO
 * gives SINGLE on basic clients and otherwise follows the auto preference.
 */
package com.wt.poclite.service

import kotlin.Pair
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import roboguice.util.Ln

object GroupScanModel {
	/**
	 * Read only when the stored scan preference is AUTO on a non-basic client; true gives MULTI.
	 */
	private val PREF_groupScanWhenAuto = PrivBoolPref("PREF_GROUP_SCAN", true)

	enum class ScanState {
		SINGLE,
		MULTI,
		AUTO
	}

	val PREF_groupScan = EnumPref("groupScan", ScanState.AUTO)

	// first is the actual scan state, second is whether it was automatically determined from something other than user pref
	private val _scanState = MutableStateFlow<Pair<ScanState, Boolean>>(Pair(ScanState.AUTO, true))
	/**
	 * Starts as AUTO marked automatic, and keeps that value until updateScanState is first called.
	 */
	val scanState: StateFlow<Pair<ScanState, Boolean>>
		get() = _scanState.asStateFlow()

	fun justScanState(): ScanState {
		return scanState.value.first
	}

	private fun getGroupScan(): Pair<ScanState, Boolean> {
		val pref = PREF_groupScan
		val sharedPrefs = PTTPrefs.encryptedSharedPrefs
		// A stored value of the wrong type or an unknown name is removed from preferences, and the
		// default AUTO is used instead.
		val storedValue: Enum<*> = try {
			val string = sharedPrefs.getString(pref.key, pref.default.name)
			ScanState.valueOf(string ?: pref.default.name)
		} catch (e: ClassCastException) {
			Ln.e("Invalid settings class for " + pref.key + ", removing old")
			val editor = sharedPrefs.edit()
			editor.remove(pref.key)
			editor.apply()
			pref.default
		} catch (e: IllegalArgumentException) {
			Ln.e("Invalid enum value for " + pref.key + ", removing old")
			val editor = sharedPrefs.edit()
			editor.remove(pref.key)
			editor.apply()
			pref.default
		}
		val scanPref = storedValue as ScanState
		Ln.d("SCANDEBUG group scan pref is $scanPref")
		if (scanPref == ScanState.MULTI) {
			return Pair(ScanState.MULTI, false)
		}
		if (scanPref == ScanState.SINGLE) {
			return Pair(ScanState.SINGLE, false)
		}
		// auto modes
		if (PTTPrefs.isBasicClient) {
			// basic clients are single-group anyway
			return Pair(ScanState.SINGLE, true)
		}
		Ln.d("SCANDEBUG group scan when auto is " + PREF_groupScanWhenAuto.value)
		return if (PREF_groupScanWhenAuto.value) {
			Pair(ScanState.MULTI, true)
		} else {
			Pair(ScanState.SINGLE, true)
		}
	}

	fun updateScanState(whenAuto: ScanState = ScanState.AUTO) {
		Ln.d("SCANDEBUG setting group scan when auto to $whenAuto")
		when (whenAuto) {
			ScanState.SINGLE -> PREF_groupScanWhenAuto.value = false
			ScanState.MULTI -> PREF_groupScanWhenAuto.value = true
			// AUTO leaves the auto preference unchanged and only recomputes the state.
			ScanState.AUTO -> {}
		}
		_scanState.value = getGroupScan()
	}
}
