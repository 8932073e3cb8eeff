package com.wt.poclite.service

import com.wt.poclite.data.ContactList
import fi.wt.media.DataPackage
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.media.IncomingTLV
import fi.wt.media.PresenceStatus
import fi.wt.media.TLVItem
import java.nio.ByteBuffer
import roboguice.util.Ln

class TLVHandler(private val service: PTTService) {

    @Volatile
    var latestSPONG: Long = 0
        private set

    fun handleTLVItem(t: TLVItem) {
        Ln.i("Got $t")
        val buf: ByteBuffer
        val audioSourceId: Int
        val len: Int
        when(t.command) {
            StreamCommands.SC_SPEECH_START -> {
                val arr = IncomingTLV.getStringArray(t.data)
                if (arr.size < 2) {
                    Ln.e("Too short SC_SPEECH_START array, ignoring")
                    return
                }
                if (PTTPrefs.AppSettings.serverVersion == 1)
                    service.handle_SC_SPEECH_START(arr)
                else {
                    if (arr.size < 4) {
                        Ln.e("Too short SC_SPEECH_START array, ignoring")
                        return
                    }
                    val target = arr[0]
                    val user = arr[1]
                    val sourceId = arr[2].toInt()
                    val priority = arr[3].toInt()
                    val source = AudioSource(sourceId, priority, user == "e2eeuser")
                    // An encrypted one-to-one names its talker only as the source
                    service.handle_SC_SPEECH_START(target, if (source.e2ee) target else user, source)
                }
            }
            StreamCommands.SC_SPEECH_END -> {
                val arr = IncomingTLV.getStringArray(t.data)
                if (arr.size < 2) {
                    Ln.e("Too short SPEECH_END")
                    return
                }
                service.handle_SC_SPEECH_END(arr)
            }
            StreamCommands.SC_NEW_PRESENCE -> {
                val arr = IncomingTLV.getStringArray(t.data)
                if (arr.size < 5) {
                    Ln.e("Too short SC_NEW_PRESENCE array, ignoring")
                    return
                }
                val user = arr[0]
                val groupName = arr[1]
                val statusText = arr[2]
                val status = try {
                    PresenceStatus.newStatus(arr[3].toInt(), statusText)
                } catch (e: NumberFormatException) {
                    Ln.e("Presence status ${arr[3]} not a number")
                    PresenceStatus.Unknown
                }
                val displayName = arr[4]
                val phone = if (arr.size > 5) arr[5] else null
                val publicKey = if (arr.size > 6) arr[6] else null

                if (groupName.isEmpty())
                    Ln.i("PRESDEBUG Got Main Presence ${arr.contentToString()} ${status}")
                else
                    Ln.i("PRESDEBUG Got Group Presence ${arr.contentToString()} ${status}")

                if (publicKey != null) {
                    PkiModel.savePublicKeyForUser(user, publicKey)
                } else {
                    PkiModel.removePublicKeyForUser(user)
                }
                handle_SC_NEW_PRESENCE(
                    user, groupName, status,
                    displayName, phone
                )
            }
            StreamCommands.SC_MEDIA_GROUP_TEXT -> {
                val arr = IncomingTLV.getStringArray(t.data)
                Ln.i("PTTCONTROL Got message: " + arr.contentToString())
                if (arr.size < 4) {
                    Ln.e("Too short SC_MEDIA_GROUP_TEXT array, ignoring")
                    return
                }
                val group = arr[0]
                val user = arr[1]
                val text = arr[2]
                val timestamp = arr[3].parseTimestr()
                service.handle_SC_MEDIA_GROUP_TEXT(group, user, text, timestamp)
            }
            StreamCommands.SC_MEDIA_AUDIO -> {
                if (t.data.size < 5) {
                    Ln.e("Too short audio data")
                    return
                }
                buf = ByteBuffer.wrap(t.data)
                audioSourceId = buf.int
                len = buf.remaining()
                val audio = ByteArray(len)
                buf[audio, 0, len]
                service.handle_SC_MEDIA_AUDIO(audioSourceId, audio)
            }
            StreamCommands.SC_MEDIA_OPUS_AUDIO -> {
                if (t.data.size < 5) {
                    Ln.e("Too short audio data")
                    return
                }
                buf = ByteBuffer.wrap(t.data)
                audioSourceId = buf.int
                len = buf.remaining()
                val audio = ByteArray(len)
                buf[audio, 0, len]
                service.handle_SC_MEDIA_OPUS_AUDIO(audioSourceId, audio)
            }
            StreamCommands.SC_SPEECH_ERROR -> {
                val value = IncomingTLV.getByte8(t.data)
                service.handle_SC_SPEECH_ERROR(value)
            }
            StreamCommands.SC_SERVER_RELOGIN -> {
                var timeout = 2
                try {
                    timeout = IncomingTLV.getInt32(t.data)
                } finally {
                    Ln.d("Server wants us to relogin in $timeout seconds, we'll do it in 2")
                    service.doDelayedFreshLogin(2, "SERVER_RELOGIN")
                }
            }
            StreamCommands.SC_CALL_ALERT -> {
                val arr = IncomingTLV.getStringArray(t.data)
                if (arr.isEmpty()) {
                    Ln.e("Empty SC_CALL_ALERT array, ignoring")
                    return
                }
                val (user, message) = arr[0] to if (arr.size > 1) { arr[1] } else { "" }
                service.handle_SC_CALL_ALERT(user, message)
            }
            StreamCommands.SC_LOCATION_FINE -> {
                val loc = IncomingTLV.getLocation(t.data)
                if (!loc.valid) {
                    Ln.e("Invalid location")
                    return
                }
                service.handle_SC_LOCATION_FINE(loc)
            }
            StreamCommands.SC_MEDIA_ONETOONE_TEXT -> {
                val arr = IncomingTLV.getStringArray(t.data)
                Ln.i("Got 1-1 message: " + arr.contentToString())
                if (arr.size < 4) {
                    Ln.e("Too short SC_MEDIA_ONETOONE_TEXT array, ignoring")
                    return
                }
                val user = arr[0]
                val mid = try {
                    arr[1].toInt()
                } catch (e: NumberFormatException) {
                    Ln.e(e, "Could not parse messageid to integer")
                    return
                }
                var data = arr[2]
                val timestamp = arr[3].parseTimestr()
                if ("ONETOONE_MODE_START" == data) {
                    service.runOnUiThread { service.oneToOneModel.startOneToOneMode(user) }
                    return
                }
                if ("ONETOONE_MODE_STOP" == data) {
                    service.runOnUiThread { service.oneToOneModel.stopOneToOneMode(user) }
                    return
                }
                if (mid < 0) {
                    service.oneToOneModel.handleSystemMessage(user, data, timestamp, mid)
                    return
                }
                if (data.startsWith("WT_ENCRYPTED_1TO1")) {
                    val parsedMessage = PkiMessage.parseMessage(data)
                    if (parsedMessage == null) {
                        Ln.e("Invalid PKI message")
                        return
                    }
                    val decrypted = PkiModel.decryptBytes(parsedMessage.message, parsedMessage.nonce, user)
                    if (decrypted != null) {
                        data = String(decrypted, Charsets.UTF_8)
                        Ln.d("Decrypted message of length ${data.length}")
                        service.handle_SC_MEDIA_ONETOONE_TEXT(user, data, timestamp)
                    }
                    return
                }
                service.handle_SC_MEDIA_ONETOONE_TEXT(user, data, timestamp)
            }
            StreamCommands.SC_MEDIA_ONETOONE_TEXT_RESP -> {
                val arr = IncomingTLV.getStringArray(t.data)
                if (arr.size < 2) {
                    Ln.e("Too short SC_MEDIA_ONETOONE_TEXT_RESP array, ignoring")
                    return
                }
                val messageId = arr[0].toInt()
                val ttl = arr[1].toInt()
                Ln.d("Received message response %d %d", messageId, ttl)
                service.handle_SC_MEDIA_ONETOONE_TEXT_RESP(messageId, ttl, arr)
            }
            StreamCommands.SC_CALL_ALERT_RESPONSE -> {
                val arr = IncomingTLV.getStringArray(t.data)
                if (arr.isEmpty()) {
                    Ln.e("Empty SC_CALL_ALERT_RESP array, ignoring")
                    return
                }
                service.handle_SC_CALL_ALERT_RESPONSE(arr[0])
            }
            StreamCommands.SC_AMBIENT_LISTENING_REQUEST -> {
                val arr = IncomingTLV.getStringArray(t.data)
                if (arr.isEmpty()) {
                    Ln.e("Empty SC_AMBIENT_LISTENING_REQ array, ignoring")
                    return
                }
                Ln.i("Ambient listening request from %s", arr[0])
                service.handle_SC_AMBIENT_LISTENING_REQUEST(arr[0])
            }
            StreamCommands.SC_MEDIA_AMBIENT_AUDIO -> {
                service.playAmbient(t.data)
            }

            StreamCommands.SC_SPONG -> {
                latestSPONG = IncomingTLV.getLong64(t.data)
                val reqTime = Statistics.fetchPingRequestTime(latestSPONG)
                if (reqTime != null) {
                    val tresp = Statistics.logRTT(reqTime)
                    Ln.d("Ping %d took %d ms", latestSPONG, tresp / 1000000)
                } else {
                    Ln.e("Could not find request time for %d", latestSPONG)
                }
            }

            StreamCommands.SC_FLOOR_REQUEST -> {
                val arr = IncomingTLV.getStringArray(t.data)
                Ln.d("FLOORDEBUG Got floor response ${arr.contentToString()}")
                if (arr.size < 2) {
                    Ln.e("FLOORDEBUG Too short floor response ${arr.contentToString()}")
                    return
                }
                val latest = arr[1].toLong()
                val res = DataPackage.LATEST_FLOOR_REQUEST_SEQ.compareAndSet(latest, latest+1)
                if (!res) {
                    Ln.e("FLOORDEBUG got floor request for old seq %d, current is %d, ignoring", latest, DataPackage.LATEST_FLOOR_REQUEST_SEQ.get())
                } else {
                    service.onFloorResponse()
                    val reqTime = Statistics.fetchFloorRequestTime(latest)
                    if (reqTime != null) {
                        val tresp = Statistics.logRTT(reqTime)
                        Ln.d("FLOORDEBUG floor request took %d ms", tresp / 1000000)
                    }
                }
            }

            StreamCommands.SC_MEDIA_ENDTOEND_AUDIO, StreamCommands.SC_MEDIA_ENDTOEND_OPUS -> { // end-to-end encrypted audio
                if (t.data.size < 28) {
                    Ln.e("Too short audio data")
                    return
                }
                buf = ByteBuffer.wrap(t.data)
                audioSourceId = buf.int
                val nonce = ByteArray(24)
                buf[nonce, 0, 24]
                len = buf.remaining()
                val audio = ByteArray(len)
                buf[audio, 0, len]
                Ln.d("Got e2ee audio from $audioSourceId length $len")
                service.handle_SC_MEDIA_ENDTOOEND(audioSourceId, nonce, audio, t.command)
            }

            else -> Ln.i("Ignoring unhandled TLV")
        }
    }

    private fun handle_SC_NEW_PRESENCE(
        user: String,
        groupName: String,
        status: PresenceStatus,
        displayName: String,
        phone: String?
    ) {
        if (!user.contains("@")) {
            Ln.i("Invalid user $user")
            return
        }
        val u = ContactList.getOrCreateUser(service, user)
        if (phone != null) {
            u.phone = phone
        }
        if (displayName.isNotEmpty()) {
            u.setDisplayName(displayName)
        }
        if (groupName.isNotEmpty()) {
            val g = ContactList.getOrCreateGroup(service, groupName)
            g.setJoined(true)
            when (status) {
                PresenceStatus.MapOnly, PresenceStatus.Busy, PresenceStatus.Forced, PresenceStatus.Unavailable, PresenceStatus.Online -> {
                    if (status == PresenceStatus.Forced) {
                        Ln.d("PRESDEBUG updating forced presence for $user")
                        u.status = status
                    } else if (u.status !is PresenceStatus.Forced) { // don't update if forced status
                        u.status = status
                    }
                    g.addMember(u)
                    if (ContactList.subscribePresence(user)) {
                        service.subscribeUser(user)
                    }
                }
                PresenceStatus.Offline -> if (u.id == PTTPrefs.myUserID) {
                    Ln.e("Server claims we're disconnected from group but that can't be right?")
                } else {
                    g.removeMember(u)
                }
                PresenceStatus.Unknown -> {}
            }
        } else {
            u.status = status
        }
        PTTListeners.onRedrawUsers()
    }

    private fun String.parseTimestr(): Long {
        return try {
            toLong()
        } catch (nfe: NumberFormatException) {
            Ln.e(nfe, "Could not parse timestamp into long: " + this)
            System.currentTimeMillis()
        }
    }

}
