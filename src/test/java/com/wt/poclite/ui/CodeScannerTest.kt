package com.wt.poclite.ui

import com.wt.poclite.service.endSession
import com.wt.poclite.service.logIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.CodeScanner
import start.Device
import start.DeviceServices
import start.ScannerScreen
import start.ShadowGmsBarcodeScanning
import start.ShadowModuleInstall
import start.Speaker
import stub.server.PttServer

/**
 * Main menu > Scan code on a device with Play services' code scanner (the host's stand-in): each
 * code the camera sees is posted to the patrol server and the scanner opens again, until Back
 * cancels it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, ShadowGmsBarcodeScanning::class, ShadowModuleInstall::class])
@LooperMode(LooperMode.Mode.PAUSED)
class CodeScannerTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()

    @After
    fun stop() = endSession(device, server)

    private fun codePosts() = synchronized(server.patrol) { server.patrol.posts.filter { it["request"] == "CodePost" }.map { it["tagid"] } }

    @Test
    fun scannedCodesArePostedUntilCancelled() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> device.crash = e }
        // The scanner's outcomes play the app's sounds
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        logIn(device, server, "alice")

        assertNull(device.menuItem("Scan code"))
        device.until("the scanner's screen") { device.top is ScannerScreen }
        assertNull(CodeScanner.scan("ROUTE-A"))
        device.until("the scanner closed") { device.top is MainActivity }
        device.until("the code posted") { codePosts() == listOf("ROUTE-A") }

        // The app scans again; Back cancels that scan and ends the scanning
        device.until("the next scan") { device.top is ScannerScreen }
        assertNull(device.key("back", null))
        device.until("the scanner closed") { device.top is MainActivity }
        device.run(4000)
        assertTrue(device.top is MainActivity)
        assertEquals(listOf("ROUTE-A"), codePosts())
    }
}
