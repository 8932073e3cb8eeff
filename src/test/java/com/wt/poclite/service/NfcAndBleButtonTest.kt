package com.wt.poclite.service

import android.Manifest
import android.content.Intent
import androidx.core.content.ContextCompat
import com.wt.poclite.ui.NfcActivity
import fi.wt.media.DataPackage.StreamCommands
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import start.Ble
import start.Device
import start.DeviceServices
import start.Mic
import start.Nfc
import start.Speaker
import start.SpeakerAudioTrack
import stub.server.PttServer

/**
 * The device's NFC and Bluetooth LE stand-ins driving the app's own code while alice is logged in:
 * patrol tags touched are posted to the server and the route's next tag is shown; the Blu-PTT
 * button is found, connected, and its press is a talk burst that bob (a second user) gets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, SpeakerAudioTrack::class])
@LooperMode(LooperMode.Mode.PAUSED)
class NfcAndBleButtonTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()
    private val app = device.app

    @After
    fun stop() = endSession(device, server)

    private fun logIn() {
        ShadowAudioRecord.setSourceProvider(Mic(null))
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        pointAt(server, "alice")
        ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))
        device.until("login") { PTTService.clientState.value == ClientState.LOGGED_IN }
    }

    @Test
    fun patrolTagsShowTheRoutesNextTag() {
        logIn()
        assertEquals(null, Nfc.touch(app, "ROUTE-A"))
        device.until("the route's first tag") { device.top is NfcActivity && device.screenTextPeek().contains("\"Check that the gate is locked\" #resultText") }
        // The next touch comes to the same screen
        assertEquals(null, Nfc.touch(app, "GATE"))
        device.until("the next tag") { device.screenTextPeek().contains("\"Stay 1 minute at the dock\" #resultText") }
    }

    @Test
    fun bleButtonPressTalksToTheGroup() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        logIn()
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        val idle: () -> Unit = { device.run(50) }
        bob.awaitJoined("alice@example.com", "team@example.com", idle)

        // Bluetooth and the button on: the app's scan finds it and connects; pressed once it is connected
        assertEquals(null, Ble.step(app, listOf("ble", "on")))
        device.until("the button connected and pressed") { Ble.step(app, listOf("ble", "down")) == null }
        assertEquals(listOf("team@example.com", "alice@example.com"), bob.strings(bob.await(StreamCommands.SC_SPEECH_START, 30, idle)).take(2))
        device.run(1000)
        assertEquals(null, Ble.step(app, listOf("ble", "up")))
        assertEquals("team@example.com", bob.strings(bob.await(StreamCommands.SC_SPEECH_END, 30, idle))[0])
    }
}
