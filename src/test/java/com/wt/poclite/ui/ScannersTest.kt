package com.wt.poclite.ui

import com.journeyapps.barcodescanner.CaptureActivity
import com.wt.poclite.service.ClientState
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.endSession
import com.wt.poclite.service.pointAt
import java.io.File
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceServices
import stub.server.PttServer

/**
 * The libraries' scanners as the app's manifest declares them: main menu > Scan code initialises ML
 * Kit's scanner and asks for Google Play services' scanner module (this device has none, which the
 * app answers as its code says), and the group screen's Scan QR code opens zxing's scanner screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class])
@LooperMode(LooperMode.Mode.PAUSED)
class ScannersTest {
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
    fun scanCodeAndScanQrCode() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> device.crash = e }
        pointAt(server, "alice")
        PTTPrefs.encryptedSharedPrefs.edit().putBoolean("firstLaunch", false).commit()
        device.launchApp()
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        device.tap("Allow")
        device.until("logged in") { device.top is MainActivity && PTTService.clientState.value == ClientState.LOGGED_IN }

        assertNull(device.menuItem("Scan code"))
        device.until("the scanner module asked for") { device.screenTextPeek().contains("Not supported on this device") }

        tap("#groupsButton")
        tap("Team")
        device.until("the group screen") { device.top is GroupActivity }
        assertNull(device.menuItem("Scan QR code"))
        device.until("zxing's scanner screen") { device.top is CaptureActivity }
    }
}
