/*
 * Receives broadcasts and only logs the intent and its action; a null intent is logged as null
 * rather than causing a failure.
 */
package com.wt.poclite.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import roboguice.util.Ln

class SmsDeliverReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
		val action = intent?.action
		Ln.i("SMS deliver received $intent $action")
	}
}
