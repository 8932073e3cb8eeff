/*
 * Signals device hardware through broadcasts: one intent on login, and green LED on or off intents
 * when the connection state changes.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent

class TeloCompat : DeviceCompatImpl {
    override fun onLogin(context: Context) {
        val loginSuccess = Intent("com.dfl.login")
        // A null receiver permission lets any receiver get it.
        context.sendBroadcast(loginSuccess, null)
    }

    override fun onConnected(connected: Boolean, context: Context) {
        if (connected) {
            val intent = Intent("com.dfl.greenled.on")
            context.sendBroadcast(intent, null)
        } else {
            val intent = Intent("com.dfl.greenled.off")
            context.sendBroadcast(intent, null)
        }
    }
}
