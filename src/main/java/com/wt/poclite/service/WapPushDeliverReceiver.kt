/*
 * Receives WAP push deliver broadcasts and only logs the intent and its action, which is null when
 * the intent is null.
 */
package com.wt.poclite.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import roboguice.util.Ln

class WapPushDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        Ln.i("WAP Push deliver received $intent $action")
    }
}
