/*
 * Reports this app's transmit state (onMeTalk) and receive state (onOtherTalk) as broadcasts,
 * sending a distinct start or stop action for each direction.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent

class BoxchipCompat : DeviceCompatImpl {
    override fun onMeTalk(talking: Boolean, context: Context) {
        if (talking) {
            context.sendBroadcast(Intent("fi.wt.ptt.tx.start"))
        } else {
            context.sendBroadcast(Intent("fi.wt.ptt.tx.stop"))
        }
    }

    override fun onOtherTalk(talking: Boolean, context: Context) {
        if (talking) {
            context.sendBroadcast(Intent("fi.wt.ptt.rx.start"))
        } else {
            context.sendBroadcast(Intent("fi.wt.ptt.rx.stop"))
        }
    }
}
