/*
 * Tracks one pending incoming call alert and relays alert responses to observers as flows. An
 * incoming alert raises a system notification and becomes the value of incomingAlert. It also
 * starts a background coroutine that replays the alert sound every 15 seconds. A newer alert
 * replaces the older one and restarts the sound. stopSound only silences the sound. clearAlert
 * also removes the notification, answers the sender with an OK system message and resets the alert
 * to null.
 */
package com.wt.poclite.model

import com.wt.poclite.data.ContactList
import com.wt.poclite.service.MySharedFlow
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.SystemNotifications
import com.wt.poclite.ui.R

import fi.wt.media.OneToOneSystemMessages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import roboguice.util.Ln

class CallAlertModel(val service: PTTService) {
    private val _incomingResponse = MySharedFlow<CallAlert>()  // Call alert "ok" responses
    val incomingResponse: SharedFlow<CallAlert> = _incomingResponse.asSharedFlow()

    private val _incomingAlert = MutableStateFlow<CallAlert?>(null) // Call alert to display
    val incomingAlert: StateFlow<CallAlert?> = _incomingAlert.asStateFlow()
    private var timerJob: Job? = null

    fun handleIncomingResponse(uid: String, message: String) {
        _incomingResponse.tryEmit(CallAlert(uid, message))
    }

    fun handleIncomingAlert(uid: String, message: String) {
        val user = ContactList.getOrCreateUser(service, uid)
        SystemNotifications.showCallAlertNotification(service, user)
        _incomingAlert.value = CallAlert(uid, message)
        // Cancelling first keeps a single sound loop alive, so repeated alerts do not play
        // overlapping loops.
        timerJob?.cancel()
        timerJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                // The loop plays 20 times, 15000 ms apart, so it stops by itself after 300 s even
                // if nobody clears the alert.
                for (i in 0 until 20) {
                    service.play(R.raw.callalert_s16)
                    delay(15000)
                }
            } finally {
                Ln.d("CADEBUG alert sound timer cancelled")
            }
        }
    }

    fun stopSound() {
        timerJob?.cancel()
    }

    fun clearAlert() {
        Ln.d("CADEBUG clear call alert: " + incomingAlert.value)
        SystemNotifications.cancelCallAlertNotification(service)
        // The OK is sent only while an alert is set, so a second clearAlert sends nothing.
        incomingAlert.value?.let { service.sendOneToOneSystemMessage(it.uid, OneToOneSystemMessages.CALL_ALERT_RESP, "OK") }
        _incomingAlert.value = null
        timerJob?.cancel()
    }
}
