/*
 * Screens each incoming call for the telecom framework and answers it from one preference. When
 * blocking of incoming calls and SMS is off, the call passes untouched. Otherwise it is
 * disallowed, rejected, and kept out of the call log and notifications.
 */
package com.wt.poclite.service

import android.content.Intent
import android.os.IBinder
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.CallResponse
import roboguice.util.Ln

class MyCallScreeningService : CallScreeningService() {
    override fun onBind(intent: Intent?): IBinder? {
        Ln.d("MyCallScreeningService onBind called with intent: $intent")
        return super.onBind(intent)
    }

    override fun onScreenCall(callDetails: Call.Details) {
        Ln.e("Incoming call from: ${callDetails.handle}")
        val response: CallResponse
        // The preference is read on every screened call, so a change applies from the next call.
        if (!getValue(PTTPrefs.PREF_blockIncomingCallsSms)) {
            response =
                CallResponse
                    .Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSkipCallLog(false)
                    .setSkipNotification(false)
                    .build()
        } else {
            response =
                CallResponse
                    .Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build()
        }

        // Both branches end here, so each screened call gets exactly one response.
        respondToCall(callDetails, response)
    }
}
