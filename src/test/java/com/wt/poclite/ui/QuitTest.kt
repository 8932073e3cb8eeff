package com.wt.poclite.ui

import com.wt.poclite.service.ClientState
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.endSession
import com.wt.poclite.service.logIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceActivity
import start.DeviceServices
import stub.server.PttServer

/** Drawer > Quit: the app's screens close and the service stops, and the icon starts the app anew, logged in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, DeviceActivity::class])
@LooperMode(LooperMode.Mode.PAUSED)
class QuitTest {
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
    fun quitThenTheIconLogsInAgain() {
        logIn(device, server, "alice")

        tap("Open drawer")
        tap("Quit")
        device.until("the screens closed and the service stopped") { device.top == null && !PTTService.isActive }

        device.launchApp()
        device.until("logged in again from Launcher") {
            device.top is MainActivity && PTTService.isActive && PTTService.clientState.value == ClientState.LOGGED_IN
        }
    }
}
