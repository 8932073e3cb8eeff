/*
 * Implements the DeviceCompatImpl hooks. On login it may start keepalive recording, and on each
 * talk state change it broadcasts a PTT.light intent whose status extra tells own talk from other
 * talk and start from stop.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent
import android.os.Build

class RgCompat : DeviceCompatImpl {
    companion object {}
    override fun onLogin(context: Context) {
        // Keepalive login only on RG655 running API 30 or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.MODEL == "RG655") {
            KeepaliveRecorder.onKeepaliveLogin()
        }
    }


    override fun onMeTalk(talking: Boolean, context: Context) {
        // A SecurityException from the broadcast is swallowed, so a refused broadcast never breaks
        // the talk state change.
        try {
            val intent = Intent("android.intent.action.PTT.light")
            // Own talk sends status 1 when it starts and 2 when it stops. onOtherTalk uses 3 and 4
            // for the same states.
            if (talking) {
                intent.putExtra("status", 1)
            } else {
                intent.putExtra("status", 2)
            }
            context.sendBroadcast(intent)
        } catch (_: SecurityException) {

        }
    }

    override fun onOtherTalk(talking: Boolean, context: Context) {
        try {
            val intent = Intent("android.intent.action.PTT.light")
            if (talking) {
                intent.putExtra("status", 3)
            } else {
                intent.putExtra("status", 4)
            }
            context.sendBroadcast(intent)
        } catch (_: SecurityException) {

        }
    }
}
