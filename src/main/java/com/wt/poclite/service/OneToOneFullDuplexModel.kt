/*
 * Handles call setup for one-to-one full-duplex calls and passes other system message types to the
 * base model. A call request is rejected with 486, rung in the background with a 180 reply, or
 * opened in an answer screen. A call response goes to listeners; if it is a BYE while the app is
 * not in front, it may stop the ringing and always logs a missed call. The ringtone is a
 * self-reposting runnable on the service handler, and the ringing session id is kept in
 * FullDuplexCallActivity.screenOffSessionId to match a later BYE.
 */
package com.wt.poclite.service

import com.wt.poclite.data.ContactList
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.FullDuplexCallActivity
import com.wt.poclite.ui.R
import fi.wt.media.OneToOneSystemMessages
import fi.wt.media.PresenceStatus
import roboguice.util.Ln

class OneToOneFullDuplexModel(service : PTTService) : OneToOneModel(service) {

    private val mPlayRingtone: Runnable = object : Runnable {
        override fun run() {
            service.play(R.raw.old_phone_s16)
            // Reposts itself every 5000 ms, so the tone repeats until stopRingtone removes it.
            service.handler.postDelayed(this, 5000)
        }
    }

    override fun stopRingtone() {
        service.handler.removeCallbacks(this.mPlayRingtone)
    }

    override fun handleSystemMessage(
        uid: String,
        msg: String,
        time: Long,
        messageType: OneToOneSystemMessages,
        extra: String?
    ) {

        Ln.d("Handling system message $uid $msg $messageType $extra")

        if (messageType == OneToOneSystemMessages.CALL_INIT_REQ) {
            Ln.i("CALLDEBUG 1-1 call request from $uid sessionId $msg")
            // Speaking, Busy status or the one-group-at-a-time feature rejects the call before the
            // GUI is considered. For example, msg "42" is answered with "486 42".
            if (PTTService.isMeSpeaking || PTTPrefs.status == PresenceStatus.Busy
                || FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME)) {
                // Reject
                service.sendOneToOneSystemMessage(
                    uid,
                    OneToOneSystemMessages.CALL_INIT_RESP,
                    "486 $msg"
                )
            } else if (!service.hasGui()) {
                // Start ringing
                Ln.i("CALLDEBUG No GUI, let's start foreground notification and ringtone")
                val user = ContactList.getOrCreateUser(service, uid)
                SystemNotifications.showFdCall(service, user, msg, true)
                FullDuplexCallActivity.screenOffSessionId = msg
                service.handler.post(mPlayRingtone)

                service.sendOneToOneSystemMessage(
                    uid,
                    OneToOneSystemMessages.CALL_INIT_RESP,
                    "180 $msg"
                )
            } else if (PTTListeners.canAcceptIncomingOneToOneCall(uid)) {
                // Start activity
                val user = ContactList.getOrCreateUser(service, uid)
                service.startActivity(user.getFullDuplexCallAnswerIntent(service, msg))
                SystemNotifications.showFdCall(service,  user, msg, false)
            } else {
                // Reject
                Ln.i("Cannot accept incoming call")
                service.sendOneToOneSystemMessage(
                    uid,
                    OneToOneSystemMessages.CALL_INIT_RESP,
                    "486 $msg"
                )
            }
        } else if (messageType == OneToOneSystemMessages.CALL_INIT_RESP) {
            Ln.i("CALLDEBUG 1-1 call response from $uid, code $msg")
            PTTListeners.onOneToOneSystemMessage(uid, msg, time, messageType.code)
            // substring(4) strips the "BYE " prefix, so "BYE 42" compares "42" with the ringing
            // session.
            if (!service.isUserInForeground && msg.startsWith("BYE ")) {
                if (FullDuplexCallActivity.screenOffSessionId == msg.substring(4)) {
                    Ln.d("CALLDEBUG matches with ongoing call")
                    stopRingtone()
                    // Cleared so that a repeated BYE for this session no longer matches.
                    FullDuplexCallActivity.screenOffSessionId = ""
                    SystemNotifications.startInForeground(service)
                }
                val user = ContactList.getOrCreateUser(service, uid)

                // A missed call is logged for every such BYE, whether or not it matched the
                // ringing session.
                SqliteHelper.insertMissedCall(user, null, "call")
            }
        } else {
            super.handleSystemMessage(uid, msg, time, messageType, extra)
        }
    }
}
