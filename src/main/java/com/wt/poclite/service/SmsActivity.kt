/*
 * Activity whose only action on creation is a debug log entry; it sets no content view.
 */
package com.wt.poclite.service

import android.app.Activity
import android.os.Bundle

import roboguice.util.Ln

class SmsActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		Ln.d("Created")
	}
}
