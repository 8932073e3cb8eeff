package com.wt.poclite.service

import android.media.AudioFormat
import android.media.AudioTrack
import com.wt.poclite.data.ContactList
import com.wt.poclite.ui.FullDuplexCallActivity
import com.wt.poclite.ui.MainActivity
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.media.OneToOneSystemMessages
import fi.wt.media.OpusCodec
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import start.Device
import start.DeviceServices
import start.Speaker
import start.Mic
import start.SpeakerAudioTrack
import start.Wav
import stub.server.PttServer

/**
 * A full-duplex call (the One-to-one call setting on) from Contacts to bob, a second user of the
 * same server who answers it: alice's microphone reaches bob while she is in the call, and bob's
 * speech at the same time reaches her speaker.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, SpeakerAudioTrack::class])
@LooperMode(LooperMode.Mode.PAUSED)
class FullDuplexCallTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()
    private var played = 0

    @After
    fun stop() = endSession(device, server)

    private fun tone(frames: Int) = FloatArray(frames) { 0.5f * sin(2 * PI * 440 * it / 8000).toFloat() }

    private fun tap(target: String) {
        device.until("\"$target\" to tap") { device.find(target) != null }
        assertNull(device.tap(target))
        device.settle()
    }

    @Test
    fun bothSidesAreHeardInACall() {
        // Bob's speech, encoded beforehand with the program's codec (one encoder in the process)
        val codec = OpusCodec()
        codec.initializeEncoder(160)
        val pcm = tone(8000).map { (it * 32767).toInt().toShort() }.toShortArray()
        val frames = (0 until 50).map { i ->
            val out = ByteArray(codec.getEncodedFrameSize(1))
            out.copyOf(codec.encode(pcm.copyOfRange(i * 160, i * 160 + 160), 160, out, 8000))
        }
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        ShadowAudioRecord.setSourceProvider(Mic(Wav(8000, tone(8000 * 30))))
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, data: ByteArray, _: AudioFormat -> played += data.size / 2 }
        pointAt(server, "alice")
        PTTPrefs.encryptedSharedPrefs.edit().putBoolean("firstLaunch", false).commit()
        setValue(PTTPrefs.PREF_oneToOneCall, true)
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        fun bobGets(command: Byte) = bob.await(command, 30) { device.run(50) }
        device.launchApp()
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        device.tap("Allow")
        device.until("logged in, bob online") { device.top is MainActivity && ContactList.getUser("bob@example.com")?.isOnline == true }

        // Alice calls bob from his row in Contacts; bob answers
        tap("#peopleButton")
        tap("#menuButton")
        tap("One-to-one call")
        val request = bob.strings(bobGets(StreamCommands.SC_MEDIA_ONETOONE_TEXT))
        assertEquals(listOf("alice@example.com", OneToOneSystemMessages.CALL_INIT_REQ.code.toString()), request.take(2))
        bob.sendOneToOneMessage(arrayOf("alice@example.com", OneToOneSystemMessages.CALL_INIT_RESP.code.toString(), "200 ${request[2]}"))
        bob.flush()
        device.until("in the call") { device.top is FullDuplexCallActivity && device.screenTextPeek().contains("In call") }

        // Alice's microphone reaches bob
        assertEquals("alice@example.com", bob.strings(bobGets(StreamCommands.SC_SPEECH_START))[1])
        repeat(10) { bobGets(StreamCommands.SC_MEDIA_OPUS_AUDIO) }

        // Bob speaks meanwhile: alice, speaking herself, hears him
        played = 0
        bob.startOnetoone("alice@example.com")
        for (f in frames) bob.writeEncodedAudioSample(f, 0, f.size, codec, null)
        bob.endSpeech()
        bob.flush()
        device.until("bob's speech played in alice's call") { played >= 8000 * 9 / 10 }
        assertEquals(true, PTTService.isMeSpeaking)
    }
}
