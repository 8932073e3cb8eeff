package com.wt.poclite.service

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.wt.poclite.data.ContactList
import com.wt.poclite.ui.MainActivity
import fi.wt.media.DataPackage
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.media.IncomingTLV
import fi.wt.media.OneToOneSystemMessages
import fi.wt.media.TLVItem
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceServices
import start.Sensors
import stub.server.PttServer

/**
 * What the service carries between alice (the app) and bob (a second user of the same server),
 * besides talk and group texts: one-to-one texts with their delivery response, call alerts both
 * ways, locations both ways, and the man-down alarm. Each method starts the service afresh.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class])
@LooperMode(LooperMode.Mode.PAUSED)
class ServiceMessagesTest {
    // Man-down after 1 s of stillness instead of the sample's minute
    private val data = File.createTempFile("server-data", ".json").apply {
        writeText(File("stubs/host/stub/server/server-data.json").readText().replace("\"mandown_time\": 60", "\"mandown_time\": 1"))
    }
    private val server = PttServer(data).start()
    private val device = Device()
    private val app = device.app
    private lateinit var bob: Peer

    @After
    fun stop() = endSession(device, server)

    /** The next item of that command that bob gets, the device running meanwhile. */
    private fun bobGets(command: Byte): TLVItem = bob.await(command, 30) { device.run(50) }

    /** Alice's settings and credentials as the app keeps them, bob logged in, and the service started. */
    private fun start(launch: Boolean) {
        pointAt(server, "alice")
        bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        if (launch) {
            // Alice has run the app before: the first run's defaults are behind her
            PTTPrefs.encryptedSharedPrefs.edit().putBoolean("firstLaunch", false).commit()
            device.launchApp()
            device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
            device.tap("Allow")
        } else {
            ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))
        }
        bob.awaitJoined("alice@example.com", "team@example.com") { device.run(50) }
    }

    @Test
    fun oneToOneTextsAndCallAlertsBothWays() {
        start(launch = true)
        device.until("bob on the main screen") { device.top is MainActivity && device.find("#callAlertButton") != null }

        // A text to bob, and the server's delivery response
        PTTService.service.sendOneToOneMessage("bob@example.com", "Are you at the gate?")
        val text = bob.strings(bobGets(StreamCommands.SC_MEDIA_ONETOONE_TEXT))
        assertEquals(listOf("alice@example.com", "Are you at the gate?"), listOf(text[0], text[2]))
        device.until("the delivery response") { OutgoingMessage.messagesBySeq.isEmpty() }
        // Bob's answer: in alice's messages
        bob.sendOneToOneMessage(arrayOf("alice@example.com", "1", "Yes, at the gate"))
        bob.flush()
        device.until("bob's text in the chat") { ContactList.getUser("bob@example.com")!!.tailMessages(null, app).any { it.message == "Yes, at the gate" } }
        device.tap("#messagesButton")
        device.until("bob's text in the messages list") { device.screenTextPeek().contains("Yes, at the gate") }

        // Alice's call alert to bob, from bob's row; bob's response is shown
        device.tap("#contactsButton")
        device.until("bob's row") { device.find("#callAlertButton") != null }
        device.tap("#callAlertButton")
        device.until("the call alert sheet") { device.find("#sendLayout") != null }
        device.tap("#sendLayout")
        assertEquals("alice@example.com", bob.strings(bobGets(StreamCommands.SC_CALL_ALERT))[0])
        bob.sendCallalertResponse(arrayOf("alice@example.com"))
        bob.flush()
        device.until("the delivery toast") { device.screenText().contains("Call alert delivered") }

        // Bob's call alert: bob is told it arrived, alice sees it and answers OK
        bob.sendCallAlert(arrayOf("alice@example.com", "Come to the office"))
        bob.flush()
        assertEquals("alice@example.com", bob.strings(bobGets(StreamCommands.SC_CALL_ALERT_RESPONSE))[0])
        device.until("the call alert on the screen") { device.screenTextPeek().contains("Come to the office") }
        assertTrue(device.screenTextPeek(), device.screenTextPeek().contains("notification: \"Call alert: Bob\""))
        device.tap("#startLayout")
        val ok = bob.strings(bobGets(StreamCommands.SC_MEDIA_ONETOONE_TEXT))
        assertEquals(listOf("alice@example.com", OneToOneSystemMessages.CALL_ALERT_RESP.code.toString(), "OK"), ok.take(3))
        assertTrue(device.screenTextPeek(), !device.screenTextPeek().contains("Call alert: Bob"))
    }

    @Test
    fun locationsBothWaysAndManDown() {
        // The app allowed to use its location, alice's man-down threshold set, and she walks about
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        setValue(PTTPrefs.PREF_mandown_acc_threshold, 3)
        Sensors.sensor(listOf("sensor", "shake"))
        start(launch = false)

        // The device's fix: alice's location reaches bob
        Sensors.location(listOf("location", "60.1699", "24.9384", "12.5"))
        val seen = IncomingTLV.getLocation(bobGets(StreamCommands.SC_LOCATION_FINE).data)
        assertEquals(listOf("alice@example.com", "team@example.com"), listOf(seen.user, seen.groupName))
        assertEquals(listOf(60.1699, 24.9384, 12.5), listOf(seen.lastLocation!!.latitude, seen.lastLocation!!.longitude, seen.lastLocation!!.accuracy.toDouble()).map { "%.4f".format(it).toDouble() })

        // Bob's location reaches alice
        val there = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 60.2055
            longitude = 24.6559
            accuracy = 5f
            time = System.currentTimeMillis()
        }
        DataPackage.setLocationForced(there, bob.outgoingTLV)
        bob.flush()
        device.until("bob's location") { ContactList.getUser("bob@example.com")?.lastLocation?.let { it.distanceTo(there) < 1 } == true }

        // No alarm while she walks; she falls and lies still: the man-down alarm goes to her groups
        assertTrue(runCatching { bob.await(StreamCommands.SC_MEDIA_GROUP_TEXT, 3) { device.run(50) } }.isFailure)
        Sensors.sensor(listOf("sensor", "fall"))
        val alarm = bob.strings(bobGets(StreamCommands.SC_MEDIA_GROUP_TEXT))
        assertEquals(listOf("team@example.com", "alice@example.com"), alarm.take(2))
        assertTrue(alarm[2], MandownMessage.isMandownMessage(alarm[2]) && alarm[2].startsWith("WT_MANDOWN_MESSAGE 60.169900, 24.938400, 13,"))
    }
}
