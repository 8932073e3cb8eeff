/*
 * Declares the callbacks a model-specific implementation can override, each with a default body so
 * an implementation overrides only what its device needs. By default, callbacks do nothing, the
 * SIM list is empty, the package install permission is needed, and installUpdate returns false,
 * which callers treat as not installed.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent

import kotlin.collections.emptyList

internal interface DeviceCompatImpl {

	fun onMeTalk(talking: Boolean, ctx: Context) {}

	fun onOtherTalk(talking:Boolean, ctx: Context) {}

	fun onCreate(service: PTTService) {}

	fun onDestroy() {}

	fun onLogin(ctx: Context) {}

	fun onConnected(connected: Boolean, ctx: Context) {}

	fun getSimList(ctx: Context): List<Boolean> {
		return emptyList()
	}

	fun onVolKeyDown(event: KeyEvent) {
		/* DO NOTHING */
	}

	fun switchToSim(number: Int, ctx: Context) {}

	fun checkGPS(ctx: Context) {}

	fun onVideoRecordingStartStop(flashStatus: Boolean) {}

	fun needsPackageInstallPermission(): Boolean {
		return true
	}

	/**
	 * Returning false makes the caller in DeviceCompat report the update as not installed.
	 */
	fun installUpdate(path: String, context: Context): Boolean {
		return false
	}

	fun onFirstLaunch(editor: SharedPreferences.Editor) {
		// nothing by default
	}

	fun onLoginAttempt(ctx: Context) {}

	fun disconnectedWarning(ctx: Context) {}
}
