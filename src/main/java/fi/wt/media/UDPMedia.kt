/*
 * Sends encoded audio and TLV payloads as UDP datagrams over one shared socket, with one sequence
 * counter and one user ID used by both write methods. initialize stores the hostname and user ID,
 * openConnection then resolves the host and connects, and closeConnection drops the socket. Each
 * packet starts with byte 1, then the user ID length and bytes, then a four-byte sequence number.
 */
package fi.wt.media

import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PkiModel
import roboguice.util.Ln
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.charset.Charset

object UDPMedia {
    private var hostname: String? = null
    private var udpSocket: DatagramSocket? = null
    /**
     * Shared by both write methods, so audio and TLV packets draw numbers from one sequence.
     */
    private var seq = 0
    /**
     * Empty until initialize gets a non-null hostname; its length goes into each header as a
     * single byte.
     */
    private var myUid = ByteBuffer.allocate(0)

    @Throws(IOException::class)
    fun writeEncodedAudioSample(encodedData: ByteArray, length: Int, codec: Codec, nai: String?): Int {
        Ln.i("Sending UDP $length seq ${seq + 1} to ${udpSocket?.inetAddress}:${udpSocket?.port} encryptedNai: $nai")
        // A null socket, or one that openConnection left unconnected because it found no IPv4
        // address, fails here.
        if (udpSocket?.inetAddress == null || udpSocket?.port == -1) {
            throw IOException("UDP Not connected")
        }
        seq += 1 // Wraps
        val buffer = ByteBuffer.allocate(1024)
        buffer.put(1)
        buffer.put(myUid.array().size.toByte())
        buffer.put(myUid.array())
        // ByteBuffer writes big-endian, so with user ID "abc" the header is 1 + 1 + 3 + 4 = 9
        // bytes before the TLV.
        buffer.putInt(seq)

        val tlv = OutgoingTCPTLV()
        // Encrypted if 'nai' was non-null.
        if (nai == null) {
            tlv.putByteArray(codec.streamCommandType, encodedData, 0, length)
        } else {
            // On encryption or nonce failure this returns -1, but seq has already advanced, so
            // that number is never sent.
            val encrypted = PkiModel.encryptBytes(encodedData, length, nai) ?: return -1
            val withNonce = DataPackage.prependWithNonce(encrypted)
            if (withNonce == null) {
                Ln.e("Could not prepend nonce")
                return -1
            }
            tlv.putByteArray(codec.streamCommandEncryptedType, withNonce, 0, withNonce.size)
        }

        val serializedTlv = tlv.serialize()
        if (serializedTlv != null) {
            buffer.put(serializedTlv)
        }

        // Only the first position bytes of the 1024-byte array are sent; the packet has no address
        // because the connected socket supplies it.
        val sndPkg = DatagramPacket(buffer.array(), buffer.position())

        Ln.d("Writing encrypted UDP of size ${sndPkg.length}")
        try {
            udpSocket?.send(sndPkg)
        } catch (e: NullPointerException) {
            Ln.e(e, "Could not send UDP")
            throw IOException("UDP Not connected")
        }
        return seq
    }

    // Sends the same packet three times.
    @Throws(IOException::class)
    fun writeOutgoingTLVInTriplicate(tlvArr: ByteArray): Int {
        Ln.d("UDPDEBUG sending seq ${seq + 1} to ${udpSocket?.inetAddress}:${udpSocket?.port}")
        if (udpSocket?.inetAddress == null || udpSocket?.port == -1) {
            throw IOException("UDP Not connected")
        }
        seq += 1 // wraps
        val buffer = ByteBuffer.allocate(256)
        buffer.put(1)
        buffer.put(myUid.array().size.toByte())
        buffer.put(myUid.array())
        buffer.putInt(seq)
        buffer.put(tlvArr)

        val sndPkg = DatagramPacket(buffer.array(), buffer.position())
        // All three copies carry the same sequence number, and that number is returned.
        try {
            udpSocket?.send(sndPkg)
            Thread.sleep(1L)
            udpSocket?.send(sndPkg)
            Thread.sleep(1L)
            udpSocket?.send(sndPkg)
            return seq
        } catch (e: NullPointerException) {
            Ln.e(e, "Could not send UDP")
            throw IOException("UDP Not connected")
        }
    }

    fun initialize(hostname: String?) {
        this.hostname = hostname
        if (this.hostname == null) {
            Ln.e("UDPDEBUG No hostname")
            return
        }
        myUid = ByteBuffer.wrap(PTTPrefs.getMyUserID().toByteArray(Charset.forName("UTF-8")))
    }

    @Throws(SocketException::class, UnknownHostException::class)
    fun openConnection() {
        // Any earlier socket is closed first, so calling this again replaces the connection.
        udpSocket?.close()
        udpSocket = DatagramSocket()
        val addrs = InetAddress.getAllByName(hostname)
        val pureIPv4 = addrs.filterIsInstance(Inet4Address::class.java)
        val rawIPv4 = pureIPv4.mapNotNull { it.address }
        // Returning here leaves the new socket unconnected, so later writes throw IOException.
        if (rawIPv4.isEmpty()) {
            Ln.e("No ipv4 addresses for $hostname")
            PTTListeners.showToast("Could not connect to $hostname")
            return
        }
        // Now set which server type we connect too
        val noiseCancellerPref = PTTPrefs.PREF_noiseCanceller
        val preferences = PTTPrefs.encryptedSharedPrefs
        // A null stored value falls back to the default; a non-string value or an unknown enum
        // name removes the key and also uses the default.
        val noiseCanceller = try {
            preferences.getString(noiseCancellerPref.key, noiseCancellerPref.default.name)
                ?.let { PTTPrefs.NoiseCanceller.valueOf(it) } ?: noiseCancellerPref.default
        } catch (e: ClassCastException) {
            Ln.e("Invalid settings class for ${noiseCancellerPref.key}, removing old")
            preferences.edit().remove(noiseCancellerPref.key).apply()
            noiseCancellerPref.default
        } catch (e: IllegalArgumentException) {
            Ln.e("Invalid enum value for ${noiseCancellerPref.key}, removing old")
            preferences.edit().remove(noiseCancellerPref.key).apply()
            noiseCancellerPref.default
        }

        // SERVER picks 15989; any other setting picks 15993.
        val port = if (noiseCanceller == PTTPrefs.NoiseCanceller.SERVER) 15989 else 15993

        // Only the first IPv4 address is used, and connecting ties the socket to that address and
        // port.
        udpSocket?.connect(InetAddress.getByAddress(rawIPv4.first()), port)
        Ln.d("UDPDEBUG Connected to ${udpSocket?.inetAddress}:${udpSocket?.port}")
    }

    fun closeConnection() {
        // With the socket null, the write methods throw IOException until openConnection runs
        // again.
        udpSocket?.close()
        udpSocket = null
    }
}
