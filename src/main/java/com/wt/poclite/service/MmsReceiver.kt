/*
 * Logs each broadcast it receives as an MMS arrival, with the intent and its action. The message
 * content is not read.
 */
package com.wt.poclite.service

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import roboguice.util.Ln

class MmsReceiver : BroadcastReceiver() {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        val action = intent?.getAction()
        Ln.i("MMS received " + intent + " " + action)
    }
}
