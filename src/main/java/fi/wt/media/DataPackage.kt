/*
 * Builds outgoing protocol messages as tagged items in an OutgoingTLV, keyed by the one-byte
 * StreamCommands codes. Most methods only append to outgoingTLV; subclasses supply newTLV, flush,
 * getIncomingTLV and close. Sending happens through flush or flushToUDP, and flushToUDP always
 * starts a fresh buffer afterwards. cping, requestGroupFloor and endSpeech flush on their own, and
 * writeEncodedAudioSample flushes once the pending size passes 50. The companion holds state
 * shared by every instance: the floor request counter, plus helpers for location items and for
 * prefixing encrypted audio with its nonce.
 */
package fi.wt.media

import android.location.Location
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PkiMessage
import com.wt.poclite.service.PkiModel
import com.wt.poclite.service.Statistics
import fi.wt.android.MyPhoneStateListener
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import roboguice.util.Ln

abstract class DataPackage {
    /**
     * One-byte codes tagging each TLV item, running 0x00 to 0x33 plus 0x7f for unknown;
     * ENDTOEND_OPUS (0x32) is declared before ENDTOEND_AUDIO (0x31).
     */
    object StreamCommands {
        const val SC_UID: Byte = 0x0
        const val SC_IMEI: Byte = 0x1
        const val SC_LOCATION_COARSE: Byte = 0x02
        const val SC_SELECT_TARGET: Byte = 0x3
        const val SC_CLOSE_CONNECTION: Byte = 0x4
        const val SC_NEW_PRESENCE: Byte = 0x05
        const val SC_LOCATION_FINE: Byte = 0x06
        const val SC_SENSORS: Byte = 0x07
        const val SC_LOCATION_WIFI_SSID: Byte = 0x08
        const val SC_TIMESTAMP: Byte = 0x09
        const val SC_CODEC: Byte = 0x0a
        const val SC_SPEECH_START: Byte = 0x0b
        const val SC_SPEECH_END: Byte = 0x0c
        const val SC_SPEECH_ERROR: Byte = 0x0d
        const val SC_CPING: Byte = 0x0e
        const val SC_CPONG: Byte = 0x0f
        const val SC_MEDIA_AUDIO: Byte = 0x10
        const val SC_MEDIA_PICTURE: Byte = 0x11
        const val SC_SERVER_RELOGIN: Byte = 0x12
        const val SC_EMBEDDED_DATA: Byte = 0x13
        const val SC_SPONG: Byte = 0x14
        const val SC_SPING: Byte = 0x15
        const val SC_CONTACTS_REFRESH: Byte = 0x16
        const val SC_GROUPS_INVITATION: Byte = 0x17
        const val SC_GROUPS_REFRESH: Byte = 0x18
        const val SC_PRESENCE_REFRESH: Byte = 0x19
        const val SC_INCOMING_MESSAGE: Byte = 0x1a
        const val SC_LOCATION_REPORT: Byte = 0x1b
        const val SC_RELOCATE_AUDIO: Byte = 0x1c
        const val SC_RELOCATE_SERVER: Byte = 0x1d
        const val SC_ACCESSORY_URI: Byte = 0x1e
        const val SC_MEDIA_GROUP_TEXT: Byte = 0x1f
        const val SC_ONETOONE_SPEECH_START: Byte = 0x20
        const val SC_SUBSCRIBE_PRESENCE: Byte = 0x21
        const val SC_PROTOCOL_VERSION: Byte = 0x22
        const val SC_CALL_ALERT: Byte = 0x23
        const val SC_MEDIA_ONETOONE_TEXT: Byte = 0x24
        const val SC_MEDIA_ONETOONE_TEXT_RESP: Byte = 0x25
        const val SC_CALL_ALERT_RESPONSE: Byte = 0x26
        const val SC_AMBIENT_LISTENING_REQUEST: Byte = 0x27
        const val SC_MEDIA_AMBIENT_AUDIO: Byte = 0x28
        const val SC_MEDIA_OPUS_AUDIO: Byte = 0x29
        const val SC_GROUPAD: Byte = 0x2a
        const val SC_FLOOR_REQUEST: Byte = 0x2b
        const val SC_ADHOC_GROUP_REQUEST: Byte = 0x2c
        const val SC_ADHOC_GROUP_RESP: Byte = 0x2d
        const val SC_UID_LOGIN_TOKEN: Byte = 0x2e
        const val SC_MEDIA_AUDIO_SEQ: Byte = 0x2f
        const val SC_ONETOONE_ENDTOEND: Byte = 0x30
        const val SC_MEDIA_ENDTOEND_OPUS: Byte = 0x32
        const val SC_MEDIA_ENDTOEND_AUDIO: Byte = 0x31
        const val SC_SUBSCRIBE_LOCATION: Byte = 0x33

        const val SC_UNKNOWN: Byte = 0x7f

        /**
         * Maps each code back to its constant name. A new code must be added here as well, and it
         * must keep a unique byte, because mapOf keeps only the last entry for a repeated key.
         */
        val itemToStringMap: Map<Byte, String> = mapOf(
                SC_UID to "SC_UID",
                SC_IMEI to "SC_IMEI",
                SC_LOCATION_COARSE to "SC_LOCATION_COARSE",
                SC_SELECT_TARGET to "SC_SELECT_TARGET",
                SC_CLOSE_CONNECTION to "SC_CLOSE_CONNECTION",
                SC_NEW_PRESENCE to "SC_NEW_PRESENCE",
                SC_LOCATION_FINE to "SC_LOCATION_FINE",
                SC_SENSORS to "SC_SENSORS",
                SC_LOCATION_WIFI_SSID to "SC_LOCATION_WIFI_SSID",
                SC_TIMESTAMP to "SC_TIMESTAMP",
                SC_CODEC to "SC_CODEC",
                SC_SPEECH_START to "SC_SPEECH_START",
                SC_SPEECH_END to "SC_SPEECH_END",
                SC_SPEECH_ERROR to "SC_SPEECH_ERROR",
                SC_CPING to "SC_CPING",
                SC_CPONG to "SC_CPONG",
                SC_MEDIA_AUDIO to "SC_MEDIA_AUDIO",
                SC_MEDIA_PICTURE to "SC_MEDIA_PICTURE",
                SC_SERVER_RELOGIN to "SC_SERVER_RELOGIN",
                SC_EMBEDDED_DATA to "SC_EMBEDDED_DATA",
                SC_SPONG to "SC_SPONG",
                SC_SPING to "SC_SPING",
                SC_CONTACTS_REFRESH to "SC_CONTACTS_REFRESH",
                SC_GROUPS_INVITATION to "SC_GROUPS_INVITATION",
                SC_GROUPS_REFRESH to "SC_GROUPS_REFRESH",
                SC_PRESENCE_REFRESH to "SC_PRESENCE_REFRESH",
                SC_INCOMING_MESSAGE to "SC_INCOMING_MESSAGE",
                SC_LOCATION_REPORT to "SC_LOCATION_REPORT",
                SC_RELOCATE_AUDIO to "SC_RELOCATE_AUDIO",
                SC_RELOCATE_SERVER to "SC_RELOCATE_SERVER",
                SC_ACCESSORY_URI to "SC_ACCESSORY_URI",
                SC_MEDIA_GROUP_TEXT to "SC_MEDIA_GROUP_TEXT",
                SC_ONETOONE_SPEECH_START to "SC_ONETOONE_SPEECH_START",
                SC_SUBSCRIBE_PRESENCE to "SC_SUBSCRIBE_PRESENCE",
                SC_PROTOCOL_VERSION to "SC_PROTOCOL_VERSION",
                SC_CALL_ALERT to "SC_CALL_ALERT",
                SC_MEDIA_ONETOONE_TEXT to "SC_MEDIA_ONETOONE_TEXT",
                SC_MEDIA_ONETOONE_TEXT_RESP to "SC_MEDIA_ONETOONE_TEXT_RESP",
                SC_CALL_ALERT_RESPONSE to "SC_CALL_ALERT_RESPONSE",
                SC_AMBIENT_LISTENING_REQUEST to "SC_AMBIENT_LISTENING_REQUEST",
                SC_MEDIA_AMBIENT_AUDIO to "SC_MEDIA_AMBIENT_AUDIO",
                SC_MEDIA_OPUS_AUDIO to "SC_MEDIA_OPUS_AUDIO",
                SC_GROUPAD to "SC_GROUPAD",
                SC_FLOOR_REQUEST to "SC_FLOOR_REQUEST",
                SC_ADHOC_GROUP_REQUEST to "SC_ADHOC_GROUP_REQUEST",
                SC_ADHOC_GROUP_RESP to "SC_ADHOC_GROUP_RESP",
                SC_UID_LOGIN_TOKEN to "SC_UID_LOGIN_TOKEN",
                SC_MEDIA_AUDIO_SEQ to "SC_MEDIA_AUDIO_SEQ",
                SC_ONETOONE_ENDTOEND to "SC_ONETOONE_ENDTOEND",
                SC_MEDIA_ENDTOEND_OPUS to "SC_MEDIA_ENDTOEND_OPUS",
                SC_MEDIA_ENDTOEND_AUDIO to "SC_MEDIA_ENDTOEND_AUDIO",
                SC_SUBSCRIBE_LOCATION to "SC_SUBSCRIBE_LOCATION",
                SC_UNKNOWN to "SC_UNKNOWN"
        )
    }

    var blocksize = 0
    /**
     * Items waiting for the next send; clear and flushToUDP swap in a new instance rather than
     * emptying this one.
     */
    var outgoingTLV: OutgoingTLV = newTLV()
    /**
     * Threshold checked in writeEncodedAudioSample: when currentSize is above it, pending items
     * are flushed before more audio is added.
     */
    private val fastBufferAmount = 50
    private var slowBufferAmount = 450

    open fun clear() {
        // Discards pending items without sending them.
        outgoingTLV = newTLV()
    }

    @Throws(IOException::class)
    abstract fun flush()
    /**
     * Runs during construction through the outgoingTLV initializer, before subclass properties are
     * set, so overrides must not depend on them.
     */
    protected abstract fun newTLV(): OutgoingTLV
    abstract fun getIncomingTLV(): IncomingTLV?
    @Throws(IOException::class)
    abstract fun close()

    @Throws(IOException::class)
    fun flushToUDP() {
        try {
            // A null serialization sends nothing but still resets the buffer.
            val serializedPayload = outgoingTLV.serialize()
            if (serializedPayload != null) {
                UDPMedia.writeOutgoingTLVInTriplicate(serializedPayload)
            }
        } finally {
            // Runs even when serializing or sending throws, so failed items are dropped rather
            // than retried; the IOException still reaches the caller.
            outgoingTLV = newTLV()
        }
    }

    @Throws(IOException::class)
    fun cping(time: Long) {
        try {
            // Adds the time as a 64-bit value and sends it at once; a NullPointerException from
            // either step is only logged, while IOException propagates.
            outgoingTLV.putLong64(StreamCommands.SC_CPING, time)
            flush()
        } catch (e: NullPointerException) {
            Ln.e("cping error: $e")
        }
    }

    fun setPresence(status: StatusWithText) {
        outgoingTLV.putPresenceStatus(status)
    }

    fun setWifis(wifis: String?, ssid: String) {
        // Two-element array in fixed order, wifis then ssid; wifis may be null inside it.
        val data = arrayOf(wifis, ssid)
        outgoingTLV.putStringArray(StreamCommands.SC_LOCATION_WIFI_SSID, data)
    }

    fun requestGroupFloor(group: String): Long {
        // Counter is shared by all instances and starts at 0, so the first request in the process
        // gets 1, the next 2.
        val seq = LATEST_FLOOR_REQUEST_SEQ.incrementAndGet()
        val data = arrayOf(group, seq.toString())
        outgoingTLV.putStringArray(StreamCommands.SC_FLOOR_REQUEST, data)
        try {
            flush()
            Statistics.addFloorRequest(seq)
            return seq
        } catch (e: IOException) {
            // -1 tells the caller sending failed; the sequence number stays consumed and
            // Statistics is not updated.
            return -1
        }
    }

    fun startGroupSpeech(target: String, priority: Int) {
        Ln.i("Start speech to $target priority $priority")
        // Servers at version 2 or above get target and priority as a string array; older servers
        // get only the target, and the priority is dropped.
        if (PTTPrefs.AppSettings.serverVersion >= 2) {
            outgoingTLV.putStringArray(StreamCommands.SC_SPEECH_START, arrayOf(target, priority.toString()))
        } else {
            outgoingTLV.putString(StreamCommands.SC_SPEECH_START, target)
        }
    }

    fun startOnetoone(target: String, e2ee: Boolean = false) {
        // The e2ee flag only selects the command code; the payload is the target string in both
        // cases.
        outgoingTLV.putString(if (e2ee) StreamCommands.SC_ONETOONE_ENDTOEND else StreamCommands.SC_ONETOONE_SPEECH_START, target)
    }

    @Throws(IOException::class)
    fun endSpeech() {
        // Flushes what is pending first, so the end marker is queued alone and goes out with the
        // next flush, not this one.
        flush()
        Ln.i("endSpeech")
        outgoingTLV.putString(StreamCommands.SC_SPEECH_END, "")
    }

    // With a recipient the audio is encrypted and sent with its nonce prepended
    @Throws(IOException::class)
    fun writeEncodedAudioSample(arr: ByteArray, offset: Int, encodedSize: Int, codec: Codec,
                                recipient: String?) {
        // Checks the size before adding, so a batch can pass 50: at a currentSize of 45 a 32-byte
        // frame brings it to 77, and the next call flushes first.
        if (outgoingTLV.currentSize > fastBufferAmount) {
            flush()
        }

        if (recipient == null) {
            // Plain path: the frame slice is written directly under the codec's plain audio
            // command.
            outgoingTLV.putByteArray(codec.streamCommandType, arr, offset, encodedSize)
        } else {
            // Encrypts a copy of just the frame slice; a null result drops this frame without
            // logging.
            var encrypted = PkiModel.encryptBytes(arr.copyOfRange(offset, offset + encodedSize), encodedSize, recipient)
            if (encrypted == null) {
                return
            }
            Ln.d("Encrypted " + encodedSize + " bytes to " + encrypted.message.size + " bytes")
            // Payload is the 24-byte nonce followed by the ciphertext, tagged with the codec's
            // encrypted command so the two cases can be told apart.
            val payload = prependWithNonce(encrypted)
            if (payload == null) {
                Ln.e("Could not prepend nonce")
                return
            }
            outgoingTLV.putByteArray(codec.streamCommandEncryptedType, payload, 0, payload.size)
        }
    }

    fun sendGroupMessage(args: Array<String>) {
        outgoingTLV.putStringArray(StreamCommands.SC_MEDIA_GROUP_TEXT, args)
    }

    fun sendOneToOneMessage(args: Array<String>) {
        outgoingTLV.putStringArray(StreamCommands.SC_MEDIA_ONETOONE_TEXT, args)
    }

    fun sendSubscribePresence(subscriptions: Array<String>?) {
        // Null or empty lists add no item.
        if (subscriptions == null || subscriptions.size == 0) {
            return
        }
        outgoingTLV.putStringArray(StreamCommands.SC_SUBSCRIBE_PRESENCE, subscriptions)
    }

    fun sendCallAlert(args: Array<String>) {
        outgoingTLV.putStringArray(StreamCommands.SC_CALL_ALERT, args)
    }

    fun sendAmbientListenRequest(args: Array<String>) {
        outgoingTLV.putStringArray(StreamCommands.SC_AMBIENT_LISTENING_REQUEST, args)
    }

    fun sendCallalertResponse(args: Array<String>) {
        outgoingTLV.putStringArray(StreamCommands.SC_CALL_ALERT_RESPONSE, args)
    }

    fun sendGroupAd(args: Array<String>) {
        outgoingTLV.putStringArray(StreamCommands.SC_GROUPAD, args)
    }

    fun sendOneToOneResponse(args: Array<String>) {
        outgoingTLV.putStringArray(StreamCommands.SC_MEDIA_ONETOONE_TEXT_RESP, args)
    }

    fun sendAdhocGroupRequest(args: Array<String>) {
        outgoingTLV.putStringArray(StreamCommands.SC_ADHOC_GROUP_REQUEST, args)
    }

    companion object {
        /**
         * incrementAndGet gives distinct, increasing numbers even when requests come from
         * different threads or instances.
         */
        val LATEST_FLOOR_REQUEST_SEQ: AtomicLong = AtomicLong(0L)

        // Provider code: 1 = gps, 2 = network, 0 = anything else
        private fun setLocation(location: Location, writetlv: OutgoingTLV) {
            var providerCode: Byte = 0
            // Provider strings other than "gps" and "network" keep code 0.
            when (location.provider) {
                "gps" -> {
                    providerCode = 1
                }
                "network" -> {
                    providerCode = 2
                }
            }

            // Battery level and power source travel with every location item.
            val batteryState: MyPhoneStateListener.Companion.BatteryState = MyPhoneStateListener.getBatteryState()
            // Any missing optional field is sent as -1; for example, a fix without altitude sends
            // -1.0 and one without speed sends -1f.
            writetlv.putLocation(StreamCommands.SC_LOCATION_FINE, providerCode, location.time,
                    location.latitude, location.longitude,
                    if (location.hasAltitude()) location.altitude else -1.0,
                    if (location.hasAccuracy()) location.accuracy else -1f,
                    if (location.hasSpeed()) location.speed else -1f,
                    if (location.hasBearing()) location.bearing else -1f,
                    batteryState.level, batteryState.powerSource)
        }

        fun setLocationForced(location: Location?, writetlv: OutgoingTLV) {
            // Always writes exactly one SC_LOCATION_FINE item, delegating to setLocation whenever
            // a fix exists.
            if (location != null) {
                setLocation(location, writetlv)
                return
            }
            val batteryState: MyPhoneStateListener.Companion.BatteryState = MyPhoneStateListener.getBatteryState()
            // No location available: position fields are sent as unknown
            writetlv.putLocation(StreamCommands.SC_LOCATION_FINE, 0.toByte(), System.currentTimeMillis(),
                    Double.NaN, Double.NaN, -1.0, -1f, -1f, -1f,
                    batteryState.level, batteryState.powerSource)
        }

        fun prependWithNonce(encryptedMessage: PkiMessage): ByteArray? {
            // Only a 24-byte nonce is accepted; any other size returns null, which makes
            // writeEncodedAudioSample drop the frame.
            if (encryptedMessage.nonce.size != 24) {
                Ln.e("sendOneToOneEncrypted: nonce size " + encryptedMessage.nonce.size + " != 24 maybe libsodium changed")
                return null
            }

            // Output length is nonce plus ciphertext, so a 40-byte message gives 24 + 40 = 64
            // bytes.
            return ByteBuffer.allocate(encryptedMessage.nonce.size + encryptedMessage.message.size)
                    .put(encryptedMessage.nonce)
                    .put(encryptedMessage.message)
                    .array()
        }
    }
}
