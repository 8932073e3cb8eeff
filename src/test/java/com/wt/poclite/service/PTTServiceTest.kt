package com.wt.poclite.service

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioTrack
import androidx.core.content.ContextCompat
import com.wt.poclite.data.ContactList
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.media.IncomingTLV
import fi.wt.media.OpusCodec
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import start.Device
import start.DeviceServices
import start.Mic
import start.Speaker
import start.SpeakerAudioTrack
import start.Wav
import stub.server.PttServer

/**
 * PTTService started as the app starts it, against the stand-in server, with bob as a second user
 * of the same server: login, the group list's groups joined, presence, a talk burst spoken into the
 * microphone reaching bob, bob's burst reaching the speaker, and group texts both ways.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, SpeakerAudioTrack::class])
@LooperMode(LooperMode.Mode.PAUSED)
class PTTServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()
    private var played = 0

    @After
    fun stop() = endSession(device, server)

    private fun tone(frames: Int) = FloatArray(frames) { 0.5f * sin(2 * PI * 440 * it / 8000).toFloat() }

    @Test
    fun logsInJoinsTalksAndHears() {
        // Bob's burst, encoded beforehand with the program's codec
        val codec = OpusCodec()
        codec.initializeEncoder(160)
        val pcm = tone(8000).map { (it * 32767).toInt().toShort() }.toShortArray()
        val frames = (0 until 50).map { i ->
            val out = ByteArray(codec.getEncodedFrameSize(1))
            out.copyOf(codec.encode(pcm.copyOfRange(i * 160, i * 160 + 160), 160, out, 8000))
        }

        ShadowAudioRecord.setSourceProvider(Mic(Wav(8000, tone(8000 * 20))))
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, data: ByteArray, _: AudioFormat -> played += data.size / 2 }
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        pointAt(server, "alice")
        ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))

        device.until("login and the group list's groups joined") {
            PTTService.clientState.value == ClientState.LOGGED_IN &&
                ContactList.getGroup("team@example.com")?.isJoined == true &&
                ContactList.getGroup("night@example.com")?.isJoined == true
        }
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        device.until("bob's presence") { ContactList.getUser("bob@example.com")?.isOnline == true }

        // Bob speaks to the team: the app plays it
        bob.requestGroupFloor("team@example.com")
        bob.await(StreamCommands.SC_FLOOR_REQUEST)
        bob.startGroupSpeech("team@example.com", 0)
        for (f in frames) bob.writeEncodedAudioSample(f, 0, f.size, codec, null)
        bob.endSpeech()
        bob.flush()
        device.until("bob's burst played") { played >= 8000 * 9 / 10 }

        // Alice holds the PTT key: her microphone reaches bob
        val service = PTTService.service
        device.broadcast("android.intent.action.PTT.down", emptyMap())
        device.run(2500)
        device.broadcast("android.intent.action.PTT.up", emptyMap())
        device.run(500)
        val start = bob.strings(bob.await(StreamCommands.SC_SPEECH_START))
        assertEquals(listOf("team@example.com", "alice@example.com"), start.take(2))
        repeat(25) { bob.await(StreamCommands.SC_MEDIA_OPUS_AUDIO) }
        assertEquals("team@example.com", bob.strings(bob.await(StreamCommands.SC_SPEECH_END))[0])

        // Group texts both ways
        service.sendGroupMessage("team@example.com", "hello: team \\ all")
        val text = bob.strings(bob.await(StreamCommands.SC_MEDIA_GROUP_TEXT))
        assertEquals(listOf("team@example.com", "alice@example.com", "hello: team \\ all"), text.take(3))
        bob.sendGroupMessage(arrayOf("team@example.com", "hi alice"))
        bob.flush()
        val team = ContactList.getGroup("team@example.com")!!
        device.until("bob's text in the team's chat") { team.tailMessages(null, app).any { it.message == "hi alice" } }
        assertTrue(team.tailMessages(null, app).first { it.message == "hi alice" }.user.uid == "bob@example.com")
    }
}
