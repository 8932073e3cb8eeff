/*
 * Logs each broadcast it receives as an incoming SMS, with the intent and its action. Nothing else
 * is read from the intent, and a null intent is logged as null.
 */
package com.wt.poclite.service

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import roboguice.util.Ln

class IncomingSmsReceiver : BroadcastReceiver() {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        val action = intent?.getAction()
        Ln.i("Incoming SMS received " + intent + " " + action)
    }
}
