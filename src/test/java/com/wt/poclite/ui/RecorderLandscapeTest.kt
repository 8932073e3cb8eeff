package com.wt.poclite.ui

import com.wt.poclite.service.PTTService
import com.wt.poclite.service.Peer
import com.wt.poclite.service.endSession
import com.wt.poclite.service.logIn
import fi.wt.media.ConnectionListener
import fi.wt.media.DataPackage.StreamCommands
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceActivity
import start.DeviceServices
import start.Speaker
import stub.server.PttServer

/**
 * Settings > Display and buttons > Orientation LANDSCAPE: the app started again from its icon opens
 * the landscape dispatcher screen, whose "Hold to talk" starts a burst while held and ends it when
 * let go (bob, on the same server, hears its start and end).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, DeviceActivity::class])
@LooperMode(LooperMode.Mode.PAUSED)
class RecorderLandscapeTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()

    @After
    fun stop() = endSession(device, server)

    private fun tap(target: String) {
        device.until("\"$target\" to tap") { device.find(target) != null }
        assertNull(device.tap(target))
        device.settle()
    }

    @Test
    fun landscapeChosenThenItsTalkButtonStartsAndEndsABurst() {
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        logIn(device, server, "alice")

        tap("Open drawer")
        tap("Settings")
        tap("Display and buttons")
        tap("Orientation")
        tap("LANDSCAPE")
        assertNull(device.key("back", null))
        assertNull(device.key("back", null))
        device.until("back on the main screen") { device.top is MainActivity }
        tap("Open drawer")
        tap("Quit")
        device.until("the app quit") { device.top == null && !PTTService.isActive }
        device.launchApp()
        // The screen lists the groups once it has the service
        device.until("the landscape screen, in the team, connected") {
            device.top is RecorderLandscape && device.find("Team") != null && PTTService.service.getCurrentGroup()?.id == "team@example.com" &&
                PTTService.audioSocketState.value == ConnectionListener.ConnectionEvent.CONNECTED
        }

        assertNull(device.hold("Hold to talk"))
        assertEquals("team@example.com", bob.strings(bob.await(StreamCommands.SC_SPEECH_START) { device.run(50) })[0])
        assertNull(device.release())
        assertEquals("team@example.com", bob.strings(bob.await(StreamCommands.SC_SPEECH_END, 10) { device.run(50) })[0])
    }
}
