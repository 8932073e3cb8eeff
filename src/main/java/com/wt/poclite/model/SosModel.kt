/*
 * Handles SOS alarms. A button press reads the configured SOS target, then sends a location
 * message to every joined group or as a one-to-one domain system message. Unless the client is
 * basic, it then opens the emergency group start screen. An incoming SOS message is stored once
 * and then announced by sound, a notification and optionally a map screen. The shared
 * emergencyGroupSeq counter advances when a group is stopped and before each listen screen starts,
 * so each listen screen gets a new number.
 */
package com.wt.poclite.model

import android.content.Intent

import com.wt.poclite.applentiui.ManDownMapActivity
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.SosMessage
import com.wt.poclite.service.SqliteHelper
import com.wt.poclite.service.SystemNotifications
import com.wt.poclite.service.getValue
import com.wt.poclite.ui.EmergencyGroupListenActivity
import com.wt.poclite.ui.EmergencyGroupStartActivity
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R

import fi.wt.android.PTTLocationer
import fi.wt.media.OneToOneSystemMessages

import java.util.Locale

import kotlin.math.roundToInt

import roboguice.util.Ln

class SosModel(private val service: PTTService) {
    companion object {
        /**
         * Readable from anywhere, but changed only by stopEmergencyGroup and by each incoming
         * emergency group start.
         */
        var emergencyGroupSeq = 0
            private set
    }

    fun onSosButtonPressed() {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_SOS)) {
            Ln.e("SOS button disabled")
            return
        }
        val pref = PTTPrefs.PREF_sosTarget
        val prefs = PTTPrefs.encryptedSharedPrefs
        // Read the stored enum, dropping values of the wrong type or unknown names
        val target = try {
            // Both failure paths delete the bad stored value, so the next press reads the default
            // without error.
            PTTPrefs.SosTarget.valueOf(prefs.getString(pref.key, pref.default.name) ?: pref.default.name)
        } catch (e: ClassCastException) {
            Ln.e("Invalid settings class for " + pref.key + ", removing old")
            prefs.edit().remove(pref.key).apply()
            pref.default
        } catch (e: IllegalArgumentException) {
            Ln.e("Invalid enum value for " + pref.key + ", removing old")
            prefs.edit().remove(pref.key).apply()
            pref.default
        }
        Ln.i("SOS Button pressed, target $target")
        when (target) {
            PTTPrefs.SosTarget.DOMAIN ->
                if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_DOMAIN_SOS)) {
                    Ln.e("Overriding SOS target to groups")
                    sendSosToGroups()
                } else {
                    sendSosToDomain()
                }
            PTTPrefs.SosTarget.GROUPS -> sendSosToGroups()
            // DISABLED returns before the emergency group screen, so nothing is sent or opened.
            PTTPrefs.SosTarget.DISABLED -> return
        }
        if (PTTPrefs.isBasicClient) {
            Ln.e("No emergency group support in basic client")
            return
        }
        val intent = EmergencyGroupStartActivity.newInstance(PTTService.service)?.apply {
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK
            // removes any activities already in that task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        if (intent == null) {
            Ln.e("No emergency group activity")
            return
        }
        service.startActivity(intent)
    }

    fun handleIncomingSosMessage(pu: PTTUser, msg: String) {
        Ln.d("SOSDEBUG received SOS message")
        // Our own SOS comes back to us and becomes a confirmation toast instead of an alarm.
        if (pu.isMe) {
            Ln.i("SOSDEBUG but it was from us")
            PTTListeners.showToast(R.string.sosDomainSent)
            return
        }
        val sm = SosMessage.newMessage(pu.id, pu.displayName, msg, 0)
        if (sm == null) {
            Ln.e("SOSDEBUG but it was invalid")
            return
        }
        // A false result is treated as an already stored message, so the sound, notification and
        // popup happen once per message.
        if (SqliteHelper.insertSos(sm)) {
            if (PTTPrefs.PREF_sosSfx.getValue()) {
                service.play(R.raw.callalert_s16)
            }
            PTTListeners.onUpdateMessages()
            val intent = ManDownMapActivity.newIntent(service, sm)
            SystemNotifications.showSosNotification(service, intent, sm)
            Ln.i("popup? " + PTTPrefs.PREF_mandownPopup.getValue())
            if (PTTPrefs.PREF_mandownPopup.getValue()) {
                service.startActivity(intent)
            }
        } else {
            Ln.d("SOSDEBUG but the message was already received")
        }
    }

    private fun sendSosToGroups() {
        Ln.e("Sending SOS to ${ContactList.joinedGroups.size} group(s), emergency group ${PTTPrefs.emergencyGroup}")
        val msg = createSosMessage()
        for (pg in ContactList.joinedGroups) {
            service.sendGroupMessage(pg.id, msg)
        }
        PTTListeners.showToast(R.string.GroupSOSSent)
    }

    private fun createSosMessage(): String {
        val loc = PTTLocationer.lastUnfilteredLocation.value
        // Locale.ROOT keeps a dot as the decimal separator. With no location known, every field
        // falls back to 0, giving "WT_SOS_MESSAGE 0.000000, 0.000000, 0, " followed by the current
        // millis.
        return String.format(Locale.ROOT, "WT_SOS_MESSAGE %f, %f, %d, %d", loc?.latitude ?: 0.0, loc?.longitude ?: 0.0, loc?.accuracy?.roundToInt() ?: 0, System.currentTimeMillis())
    }

    private fun sendSosToDomain() {
        Ln.e("SOSDEBUG sending SOS to domain " + PTTPrefs.authDomain)
        // This forced status marks this user as the emergency victim before the SOS message is
        // sent.
        PTTPrefs.setForcedStatus(service, "{\"emergency\":{\"role\":\"victim\"}}")
        val msg = createSosMessage()
        service.sendOneToOneSystemMessage("DOMAIN_SOS@server", OneToOneSystemMessages.DOMAIN_SOS, msg)
    }

    fun stopEmergencyGroup() {
        Ln.i("Stopping emergency group")
        // After this increment, any sequence number handed out before the stop no longer equals
        // the current value.
        emergencyGroupSeq++
        service.audioSourceManager.clearExclusiveMute()
        PTTListeners.stopEmergencyGroup()
    }

    fun handleIncomingEmergencyGroupStartMessage(userID: String, group: String, msg: String) {
        if (PTTPrefs.isBasicClient) {
            Ln.e("No emergency group support in basic client")
            PTTListeners.showToast("No emergency group support in basic client")
            return
        }
        Ln.i("Emergency group start listen message, pausing talk and launching")
        // Our own talking is paused before the listen screen opens. The pre-increment below gives
        // that screen the new sequence value.
        service.pauseTalking()
        service.startActivity(
            EmergencyGroupListenActivity.newInstance(service, userID, group, ++emergencyGroupSeq, msg)
        )
    }
}
