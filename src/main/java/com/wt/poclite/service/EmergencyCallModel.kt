/*
 * Places a phone call to the emergency number from settings. startEmergencyCall checks the enable
 * preference and then the stored number, shows a toast and hands off to startCall. startCall
 * checks the call permission before launching the call activity, and each checked failure returns
 * false instead of throwing.
 */
package com.wt.poclite.service

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.content.ContextCompat

import com.wt.poclite.ui.R

import roboguice.util.Ln

object EmergencyCallModel  {

	/**
	 * If a number is defined in settings, use that number to initiate a call
	 */
	fun startEmergencyCall(context: Context): Boolean {
		if(!PTTPrefs.PREF_emergencyMsisdn.value) {
			Ln.d("Emergency buttons pressed but no emergency call active in settings")
			return false
		}

		var emergencyMsisdn = PTTPrefs.AppSettings.emergency_msisdn
		if(emergencyMsisdn.isNullOrBlank()) {
			Ln.i("Emergency buttons pressed but no emergency number defined")
            return false
        }

		Ln.i("Emergency buttons pressed, starting emergency call")
        PTTListeners.showToast(R.string.StartEmergencyCallToast)
        return startCall(context, emergencyMsisdn)
    }

	fun startCall(context: Context, number: String): Boolean {
		val intent = Intent(Intent.ACTION_CALL)
		// The context may not be an Activity, and starting an activity from a non-Activity context
		// requires a new task.
		intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		intent.data = Uri.parse("tel:$number")
        // The permission is checked after the intent is built but before it is started, so a
        // denied permission gives a toast and false.
        if(!hasPermission(context)) {
            PTTListeners.showToast(R.string.missing_permission)
            return false
        }
		try {
			context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
			Ln.e(ex, "No CALL_PHONE")
			return false
        }
		return true
    }

	/**
	 * True if we have Manifest.permission.CALL_PHONE permission
	 */
	fun hasPermission(context: Context): Boolean {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED
    }
}
