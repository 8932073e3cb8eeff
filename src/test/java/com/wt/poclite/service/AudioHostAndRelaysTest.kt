package com.wt.poclite.service

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioFormat
import android.media.AudioTrack
import androidx.core.content.ContextCompat
import com.wt.poclite.applentiui.BroadcastListenActivity
import com.wt.poclite.data.ContactList
import com.wt.poclite.ui.EncryptedOneToOneActivity
import com.wt.poclite.ui.MainActivity
import fi.wt.media.DataPackage
import fi.wt.media.OpusCodec
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioTrack
import start.Device
import start.DeviceServices
import start.Speaker
import start.SpeakerAudioTrack
import stub.server.PttServer

/**
 * The app against a server of version 6 (UDP audio forced off, server-data-v6.json), with a second
 * user: a location the other user sends reaches the app through its tracking websocket, an
 * encrypted one-to-one opens the encrypted screen with its talker, and a dispatcher's broadcast is
 * heard in the broadcast screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, SpeakerAudioTrack::class])
@LooperMode(LooperMode.Mode.PAUSED)
class AudioHostAndRelaysTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data-v6.json")).start()
    private val device = Device()
    private val app = device.app

    @After
    fun stop() = endSession(device, server)

    /** The service started (as at boot) and logged in as the user. */
    private fun startAs(user: String) {
        pointAt(server, user)
        PTTPrefs.encryptedSharedPrefs.edit().putBoolean("firstLaunch", false).commit()
        ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))
        device.until("logged in") { PTTService.clientState.value == ClientState.LOGGED_IN }
    }

    @Test
    fun locationReachesTrackingSocket() {
        assumeTrue("the audio host's port 80 is in use", server.servesWeb)
        startAs("bob")
        assertEquals(false, PTTPrefs.hasUDPAudio())

        // Alice shares no joined group with bob: only the tracking socket carries her location
        val alice = Peer(server, "alice@example.com", "alice-pw", emptyList())
        val there = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 60.2055
            longitude = 24.6559
            accuracy = 5f
            time = System.currentTimeMillis()
        }
        DataPackage.setLocationForced(there, alice.outgoingTLV)
        alice.flush()
        device.until("alice's location on bob's map") { ContactList.getUser("alice@example.com")?.lastLocation?.let { it.distanceTo(there) < 1 } == true }
        val seen = ContactList.getUser("alice@example.com")!!.lastLocation!!
        assertEquals(listOf("tracking", "5.0"), listOf(seen.provider, seen.accuracy.toString()))
        alice.close()
    }

    @Test
    fun encryptedOneToOneOpensEncryptedScreen() {
        val alice = Peer(server, "alice@example.com", "alice-pw", listOf("team@example.com"))
        startAs("bob")
        // Bob taps the app's icon a while after the service started: the main screen opens at once
        device.until("the service started 3 s ago") { System.currentTimeMillis() - PTTService.service.startTime > 3000 }
        device.launchApp()
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        device.tap("Allow")
        device.until("the main screen") { device.top is MainActivity }
        // Bob's app connected: alice has his presence in the team
        alice.awaitJoined("bob@example.com", "team@example.com") { device.run(50) }
        alice.startOnetoone("bob@example.com", e2ee = true)
        alice.flush()
        device.until("the encrypted one-to-one with alice") { device.top is EncryptedOneToOneActivity && device.find("Talking with Alice") != null }
        assertEquals("e2eeuser:alice@example.com", PTTService.service.savedTalkTarget.value.toString())
        alice.endSpeech()
        alice.flush()
        alice.close()
    }

    @Test
    fun broadcastHeardInBroadcastScreen() {
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, data: ByteArray, _: AudioFormat -> played += data.size / 2 }
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        val codec = OpusCodec()
        codec.initializeEncoder(160)
        val pcm = ShortArray(8000) { (16000 * sin(2 * PI * 440 * it / 8000)).toInt().toShort() }
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        startAs("alice")
        // Alice's app connected: bob has her presence in the team
        bob.awaitJoined("alice@example.com", "team@example.com") { device.run(50) }

        // Bob, a dispatcher, talks to the domain's broadcast address
        bob.startOnetoone("broadcast@example.com")
        for (i in 0 until 50) {
            val out = ByteArray(codec.getEncodedFrameSize(1))
            val n = codec.encode(pcm.copyOfRange(i * 160, i * 160 + 160), 160, out, 8000)
            bob.writeEncodedAudioSample(out, 0, n, codec, null)
        }
        bob.endSpeech()
        bob.flush()
        device.until("the broadcast screen") { device.top is BroadcastListenActivity && device.find("Broadcast Bob") != null }
        device.until("bob's broadcast played") { played >= 8000 * 9 / 10 }
        bob.close()
    }
}
