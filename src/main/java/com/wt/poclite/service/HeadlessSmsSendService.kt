/*
 * Android service that offers no binding: onBind logs the intent and returns null, so clients get
 * no interface to call.
 */
package com.wt.poclite.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import roboguice.util.Ln

class HeadlessSmsSendService : Service() {
	override fun onBind(intent: Intent?): IBinder? {
		// this service doesn't return data
		Ln.i("HeadlessSmsSendService onBind called with intent: $intent")
		return null
	}
}
