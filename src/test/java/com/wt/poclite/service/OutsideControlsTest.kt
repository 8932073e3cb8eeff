package com.wt.poclite.service

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.core.content.ContextCompat
import com.wt.poclite.data.ContactList
import com.wt.poclite.ui.EmergencyGroupListenActivity
import com.wt.poclite.ui.FullDuplexCallActivity
import com.wt.poclite.ui.MainActivity
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.media.PresenceStatus
import fi.wt.media.OneToOneSystemMessages
import fi.wt.media.TLVItem
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowSettings
import start.Device
import start.DeviceServices
import start.Speaker
import stub.server.PttServer

/**
 * What reaches the app from outside it while alice is logged in, bob a second user of the server:
 * the control API's and the current-group broadcasts, the Knox PTT key, the installer's result
 * restarting the app through WorkManager, an emergency group closed by its sender, and a call
 * ended by sliding. Each method starts the service afresh (the app's launcher runs once a process:
 * one method launches it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, DeviceServices.Receivers::class])
@LooperMode(LooperMode.Mode.PAUSED)
class OutsideControlsTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()
    private val app = device.app
    private lateinit var bob: Peer

    @After
    fun stop() = endSession(device, server)

    private fun bobGets(command: Byte): TLVItem = bob.await(command, 30) { device.run(50) }

    /** Alice's settings and credentials as the app keeps them, bob logged in, the app launched or only its service started. */
    private fun start(launch: Boolean) {
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        pointAt(server, "alice")
        bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com", "alarm@example.com"))
        if (launch) {
            PTTPrefs.encryptedSharedPrefs.edit().putBoolean("firstLaunch", false).commit()
            device.launchApp()
            device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
            device.tap("Allow")
            device.until("the main screen") { device.top is MainActivity }
        } else {
            ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))
        }
        // Alice's app connected: bob has her presence in the team
        bob.awaitJoined("alice@example.com", "team@example.com") { device.run(50) }
    }

    private fun tap(target: String) {
        device.until("\"$target\" to tap") { device.find(target) != null }
        assertNull(device.tap(target))
        device.settle()
    }

    @Test
    fun controlApiSendsAGroupMessage() {
        start(launch = false)
        device.broadcast("fi.wt.ptt.control", mapOf("command" to "send_group_message", "args[]" to "team@example.com,At the gate\\, now"))
        assertEquals(listOf("team@example.com", "alice@example.com", "At the gate, now"), bob.strings(bobGets(StreamCommands.SC_MEDIA_GROUP_TEXT)).take(3))
    }

    @Test
    fun controlApiTakesCommandsOnlyFromAppsHoldingItsPermission() {
        start(launch = false)
        // An app installed beside this one, not signed as it
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.other"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.other" }
        })
        fun setStatus(sender: Context, status: PresenceStatus) {
            sender.sendOrderedBroadcast(Intent("fi.wt.ptt.control").putExtra("command", "set_status").putExtra("args", arrayOf(status.defaultText)), null)
            device.settle()
        }
        setStatus(app, PresenceStatus.Busy)
        assertEquals("BUSY", PTTPrefs.presenceStatus.value.text)
        setStatus(app.createPackageContext("com.example.other", 0), PresenceStatus.Online)
        assertEquals("BUSY", PTTPrefs.presenceStatus.value.text)
    }

    /** Both reach the service the app's activities have bound, through the receiver's peekService. */
    @Test
    fun textToTheCurrentGroupAndKnoxPttKey() {
        start(launch = true)
        // Exchanging chat messages is switched on below the first screenful of Display and buttons
        tap("Open drawer")
        tap("Settings")
        tap("Display and buttons")
        device.until("the display settings") { device.find("Orientation") != null }
        assertNull(device.tap("Exchange chat messages"))
        device.until("the switch on") { PTTPrefs.getBoolean(PTTPrefs.PREF_exchangeChatMessages) }
        device.broadcast("fi.wt.ptt.MESSAGE_TO_CURRENT_GROUP", mapOf("MESSAGE" to "Truck 4 arrived"))
        assertEquals(listOf("team@example.com", "alice@example.com", "Truck 4 arrived"), bob.strings(bobGets(StreamCommands.SC_MEDIA_GROUP_TEXT)).take(3))

        fun key(type: Int) = device.broadcast("com.samsung.android.knox.intent.action.HARD_KEY_REPORT",
            mapOf("com.samsung.android.knox.intent.extra.KEY_CODE" to "1015", "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE" to "$type"))
        key(1)
        assertEquals(listOf("team@example.com", "alice@example.com"), bob.strings(bobGets(StreamCommands.SC_SPEECH_START)).take(2))
        key(2)
        assertEquals("team@example.com", bob.strings(bobGets(StreamCommands.SC_SPEECH_END))[0])
    }

    @Test
    fun installerResultRestartsTheAppThroughWorkManager() {
        // The person has let the app draw over other apps, as starting from the background needs
        ShadowSettings.setCanDrawOverlays(true)
        start(launch = false)
        assertNull(device.top)
        device.broadcast("com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET", mapOf("com.rich.extra_INSTALLE_RRESULT_INTERFACE_SET_STATE" to "0"))
        device.until("the app started again after the work's delay") { device.top != null }
    }

    /** Closed by its sender, the listen screen is gone, and its countdown ends no later emergency. */
    @Test
    fun emergencyGroupClosedBySenderLeavesTheListenerOnItsGroupsScreen() {
        start(launch = false)
        bob.sendGroupMessage(arrayOf("alarm@example.com", "WT_PTT_MESSAGE_EMERGENCY_START 6"))
        bob.flush()
        device.until("the listen screen") { device.top is EmergencyGroupListenActivity }
        val listen = device.top as EmergencyGroupListenActivity
        // As the sender's app sends it: from its Close, and again as its talking ends
        repeat(2) { bob.sendGroupMessage(arrayOf("alarm@example.com", "WT_PTT_MESSAGE_EMERGENCY_STOP")) }
        bob.flush()
        device.until("the groups screen") { device.top is MainActivity }
        val groups = device.top
        device.run(2000)
        assertSame(groups, device.top)
        device.until("the listen screen closed") { listen.isDestroyed }
        assertFalse(PTTService.service.locationListeners.contains(listen))
        bob.sendGroupMessage(arrayOf("alarm@example.com", "WT_PTT_MESSAGE_EMERGENCY_START 300"))
        bob.flush()
        device.until("the second listen screen") { device.top is EmergencyGroupListenActivity && device.top !== listen }
        val second = device.top
        // Past the end of the first screen's countdown
        device.run(8000)
        assertSame(second, device.top)
    }

    @Test
    fun callEndedBySlidingSendsTheHangUp() {
        start(launch = false)
        device.until("bob online") { ContactList.getUser("bob@example.com")?.isOnline == true }
        app.startActivity(ContactList.getUser("bob@example.com")!!.getFullDuplexCallInitIntent(app))
        val init = bob.strings(bobGets(StreamCommands.SC_MEDIA_ONETOONE_TEXT))
        assertEquals(listOf("alice@example.com", OneToOneSystemMessages.CALL_INIT_REQ.code.toString()), init.take(2))
        device.until("the call screen") { device.top is FullDuplexCallActivity && device.find("Slide to end the call") != null }
        assertNull(device.swipe("Slide to end the call"))
        val bye = bob.strings(bobGets(StreamCommands.SC_MEDIA_ONETOONE_TEXT))
        assertEquals(listOf(OneToOneSystemMessages.CALL_INIT_RESP.code.toString(), "BYE ${init[2]}"), listOf(bye[1], bye[2]))
        device.until("the call screen closed") { device.top !is FullDuplexCallActivity }
    }
}
